/*
 * Tests ChargeImageActivity's pager over the user's charges that have images. The pager opens on
 * the charge it was started for, titles each page with that charge's date, and shows a toast on
 * reaching the last page. Only charges with an image are paged, so the fourth charge is left out.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.saveCharge;
import static com.lormevio.accounting.jz.AddRecordActivityTest.saveImage;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.DateUtil;

import java.text.DateFormat;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ChargeImageActivityTest extends AppTestCase {

    private static String title(ChargeImageActivity activity) {
        // The page's date is read from the toolbar title, which changes as the pager moves.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void pagesThroughTheChargesWithImagesFromTheOneOpened() throws Exception {
        String userId = userWithDefaults(context());
        // The same image name is shared by three charges. The 1004 charge has none, so the pager
        // counts 3.
        String image = saveImage(context(), 8);
        saveCharge(context(), userId, "1001", userId + "-1", 30, "2024-05-01", null, image);
        UserCharge opened = saveCharge(context(), userId, "1002", userId + "-1", 8, "2024-05-02", null, image);
        saveCharge(context(), userId, "1003", userId + "-1", 99, "2024-05-03", null, image);
        saveCharge(context(), userId, "1004", userId + "-1", 50, "2024-05-04", null, null);

        // a charge's detail screen opens it on its image
        ActivityController<ChargeImageActivity> controller = open(ChargeImageActivity.class,
                ChargeImageActivity.newIntentForChargeId(context(), opened.getChargeId(), null));
        ChargeImageActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.pager);
        // newest first: 05-03, 05-02, 05-01
        assertEquals(3, pager.getAdapter().getCount());
        // The opened charge sits at index 1 in that order, so the pager starts there rather than
        // at 0.
        assertEquals(1, pager.getCurrentItem());
        // The expected title uses the default locale's date format, the same one the screen
        // formats its titles with.
        DateFormat format = DateFormat.getDateInstance();
        assertEquals(format.format(DateUtil.parseDate("2024-05-02")), title(activity));

        // Index 2 is the last page, the oldest charge.
        pager.setCurrentItem(2);
        settle();
        assertEquals(format.format(DateUtil.parseDate("2024-05-01")), title(activity));
        // Reaching the last page raises the 已经是最后一张咯 toast.
        assertEquals("已经是最后一张咯", ShadowToast.getTextOfLatestToast());
        controller.destroy();
    }
}
