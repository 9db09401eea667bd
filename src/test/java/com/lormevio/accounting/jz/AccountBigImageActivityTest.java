/*
 * Drives AccountBigImageActivity from a charge's stored image through swapping in an album picture
 * to saving it. A saved test image is opened, and the change button's dialog starts the album
 * picker. A faked result then carries the picked file path under "selector_results". The activity
 * shows that picture and, on save, finishes with RESULT_OK and a new image name that CameraUtils
 * resolves to an existing .webp file.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.pictureFile;
import static com.lormevio.accounting.jz.AddRecordActivityTest.saveImage;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.util.CameraUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AccountBigImageActivityTest extends AppTestCase {

    @Test
    public void showsTheImageAndReturnsTheOneChosen() throws Exception {
        // The numbers given to saveImage and pictureFile differ so the two pictures can be told
        // apart; the wait below expects an intrinsic width of 9 once the album pick has loaded.
        String shown = saveImage(context(), 8);
        // the record screen opens it on its charge's image
        ActivityController<AccountBigImageActivity> controller = open(AccountBigImageActivity.class,
                AccountBigImageActivity.newChargeIntent(context(), "charge-1", shown));
        AccountBigImageActivity activity = controller.get();
        ImageView image = activity.findViewById(R.id.image);
        // The picture appears only after loading, so the test waits for a drawable instead of
        // reading it at once.
        waitFor(() -> image.getDrawable() != null);

        // another picture from the album
        File picked = pictureFile(context(), 9);
        activity.findViewById(R.id.image_change).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.from_album).performClick();
        Intent album = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                "selector_results", new ArrayList<>(Collections.singletonList(picked.getPath()))));
        // the new picture shows in place of the old
        waitFor(() -> image.getDrawable().getIntrinsicWidth() == 9);
        // "save" hands the name back once the picture is stored
        waitFor(() -> {
            // The click is repeated on each poll until isFinishing turns true, so a click made
            // before the picture is stored is simply tried again.
            activity.findViewById(R.id.image_save).performClick();
            return activity.isFinishing();
        });

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String chosen = shadowOf(activity).getResultIntent()
                .getStringExtra(AccountBigImageActivity.RESULT_IMAGE_NAME_KEY);
        // The returned name differs from the one first shown, so saving stored a new file rather
        // than handing back the old name.
        assertNotEquals(shown, chosen);
        assertTrue(chosen.endsWith(".webp"));
        assertTrue(new File(CameraUtils.getImageUri(context(), chosen).getPath()).isFile());
        // Pending work is settled before the activity is destroyed.
        settle();
        controller.destroy();
    }
}
