/*
 * Tests ChargeCategoryActivity, the category picker opened on the user's current category. Tapping
 * a category finishes the screen with that category as the result. Its add tile first opens
 * AddUserBillTypeActivity and then passes the new category on as its own result. Both tests open
 * on 餐饮 so the list shows the expense kind.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.UserBillType;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class ChargeCategoryActivityTest extends AppTestCase {

    /**
     * Opens the screen on the new user's 餐饮 (1001), an expense category.
     */
    private ActivityController<ChargeCategoryActivity> openOnDining() throws Exception {
        String userId = userWithDefaults(context());
        // The category is read from storage through the scheduler and blocked on, so the screen
        // opens on a real stored category.
        UserBillType current = DaoProvider.getInstance().getScheduler()
                .getBillTypeByBillId(context(), userId, "1001", userId).blockingGet().get();
        // The category passed to newIntent decides which kind of categories the list shows.
        return open(ChargeCategoryActivity.class, ChargeCategoryActivity.newIntent(context(), current));
    }

    @Test
    public void picksACategoryOfTheKindAndReturnsIt() throws Exception {
        ActivityController<ChargeCategoryActivity> controller = openOnDining();
        ChargeCategoryActivity activity = controller.get();
        ViewGroup list = activity.findViewById(R.id.charge_type);
        // the six expense categories and the add tile
        assertEquals(7, ((RecyclerView) list).getAdapter().getItemCount());

        // A single tap both picks the category and finishes the screen, with no confirm step.
        row(list, "交通").performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        UserBillType picked = shadowOf(activity).getResultIntent()
                .getParcelableExtra(ChargeCategoryActivity.userBillExtraKey);
        assertEquals("1002", picked.getBillId());
        assertEquals("交通", picked.getName());
        controller.destroy();
    }

    @Test
    public void itsAddTileAddsACategoryOfTheListsKindAndReturnsIt() throws Exception {
        ActivityController<ChargeCategoryActivity> controller = openOnDining();
        ChargeCategoryActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.charge_type);
        // A RecyclerView only has child views for laid-out items. The list is scrolled to its last
        // item, the add tile, and settled so row can find it among the children.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle();
        row(list, "添加").performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        ActivityController<AddUserBillTypeActivity> screen = open(AddUserBillTypeActivity.class, add);
        ((EditText) screen.get().findViewById(R.id.bill_type_name)).setText("宠物");
        screen.get().findViewById(R.id.save).performClick();
        settle();
        // The result is routed back by hand. The list screen then finishes with the new category
        // under userBillExtraKey instead of staying open.
        shadowOf(activity).receiveResult(add, Activity.RESULT_OK, shadowOf(screen.get()).getResultIntent());

        assertTrue(activity.isFinishing());
        UserBillType added = shadowOf(activity).getResultIntent()
                .getParcelableExtra(ChargeCategoryActivity.userBillExtraKey);
        assertEquals("宠物", added.getName());
        // The added category takes type 1, the same kind as the 餐饮 list it was added from.
        assertEquals(1, added.getType());
        screen.destroy();
        controller.destroy();
    }
}
