/*
 * Exercises AddUserBillTypeActivity three ways: opened from the record screen's 添加 tile, opened
 * from the category popup's edit button, and opened on its own. The name helper drives the screen
 * itself. It types a name, saves, and then hands the result intent back to the record screen
 * through receiveResult, because Robolectric does not deliver activity results between screens.
 * Each test then checks the record screen's category grid or what was stored. Shared helpers such
 * as open, settle and row come from AddRecordActivityTest.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.hintsSeen;
import static com.lormevio.accounting.jz.AddRecordActivityTest.key;
import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.pickAccount;
import static com.lormevio.accounting.jz.AddRecordActivityTest.pickCategory;
import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.save;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.shows;
import static com.lormevio.accounting.jz.AddRecordActivityTest.storedCharge;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AddUserBillTypeActivityTest extends AppTestCase {

    /**
     * Names the category on the screen the intent opens and saves it; hands the result to the
     * record screen that started it.
     */
    private UserBillType name(AddRecordActivity record, Intent intent, String name) {
        // The controller is destroyed before returning, so callers only ever get the returned
        // category and never a live screen.
        ActivityController<AddUserBillTypeActivity> controller = open(AddUserBillTypeActivity.class, intent);
        AddUserBillTypeActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.bill_type_name)).setText(name);
        // A click alone only queues work; settle runs it before the screen's finishing state is
        // read.
        activity.findViewById(R.id.save).performClick();
        settle();
        // If the save were refused, the screen would stay open and getResultIntent would be null.
        // The receiveResult and getParcelableExtra calls below would then fail, so this assertion
        // reports the real cause first.
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        // Robolectric pairs this result with the earlier start-for-result by the same intent, so
        // the caller must pass the very intent the record screen started.
        shadowOf(record).receiveResult(intent, Activity.RESULT_OK, result);
        // The second settle lets the record screen rebuild its category grid from the result
        // before the caller counts rows.
        settle();
        controller.destroy();
        // The key is a bare literal here, so a rename of the extra on the screen must be repeated
        // in this helper.
        return result.getParcelableExtra("RESULT_USER_BILL");
    }

    /**
     * A new record, as AccountFragment's "记一笔" button opens it, after the first visit's hints.
     */
    private ActivityController<AddRecordActivity> newRecord() {
        hintsSeen(context());
        return open(AddRecordActivity.class, new Intent(context(), AddRecordActivity.class));
    }

    /**
     * Counts every child whose view shows the text, not just the first. A category added twice
     * would give 2 and fail the tests' expectation of exactly 1.
     */
    private static int rowsShowing(ViewGroup list, String text) {
        int count = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            count += shows(list.getChildAt(i), text) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void aCategoryAddedOnTheRecordScreenIsBookedWithTheUsersOwnMember() throws Exception {
        // The returned id is reused below to build the member id and the stored-category query.
        String userId = userWithDefaults(context());
        ActivityController<AddRecordActivity> controller = newRecord();
        AddRecordActivity record = controller.get();
        ViewGroup categories = record.findViewById(R.id.charge_types);
        row(categories, "添加").performClick();
        // getNextStartedActivity pops the intent the 添加 tile started, which is the intent name
        // needs for both opening the screen and routing its result.
        UserBillType pet = name(record, shadowOf(record).getNextStartedActivity(), "宠物");

        // Type 1 is the kind of the list the tile was tapped in.
        assertEquals(1, pet.getType());
        assertEquals(1, rowsShowing(categories, "宠物"));
        // Every tile, including the new one, must have an icon drawable set, not just a label.
        for (int i = 0; i < categories.getChildCount(); i++) {
            assertNotNull(((ImageView) categories.getChildAt(i).findViewById(R.id.category_img)).getDrawable());
        }
        pickCategory(record, "宠物");
        pickAccount(record, R.id.account_type_layout, "现金");
        // The two key presses build the amount 30 digit by digit.
        key(record, "3");
        key(record, "0");
        save(record);

        assertTrue(record.isFinishing());
        UserCharge returned = shadowOf(record).getResultIntent()
                .getParcelableExtra(AddRecordActivity.EXTRA_ADD_RECORD_RESULT);
        // The charge is reloaded by id so the check covers what was persisted, not only the parcel
        // handed back.
        UserCharge stored = storedCharge(context(), returned.getChargeId());
        assertEquals(pet.getBillId(), stored.getBillId());
        // The first member charge carries the member id userId + "-0", which the test name calls
        // the user's own member.
        assertEquals(userId + "-0", stored.getMemberCharges().iterator().next().getMember().getMemberId());
        controller.destroy();
    }

    @Test
    public void aCategoryRenamedOnTheRecordScreenKeepsItsPlace() throws Exception {
        String userId = userWithDefaults(context());
        ActivityController<AddRecordActivity> controller = newRecord();
        AddRecordActivity record = controller.get();
        ViewGroup categories = record.findViewById(R.id.charge_types);
        record.findViewById(R.id.account_edit_finish).performClick();
        settle();
        row(categories, "交通").performClick();
        settle();
        // The category tap shows a popup window rather than an activity. Its edit_type button is
        // what starts the rename screen.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.edit_type).performClick();
        name(record, shadowOf(record).getNextStartedActivity(), "出行");

        assertEquals(0, rowsShowing(categories, "交通"));
        assertEquals(1, rowsShowing(categories, "出行"));
        // blockingGet waits for the scheduler's result. Index 1 is the second of the user's type-1
        // categories, the slot 交通 held before the rename.
        UserBillType stored = DaoProvider.getInstance().getScheduler()
                .getUserBillTypes(context(), userId, userId, 1).blockingGet().get(1);
        // The same bill id 1002 under the new name shows that the rename updated the category in
        // place rather than appending a new one.
        assertEquals("1002", stored.getBillId());
        assertEquals("出行", stored.getName());
        controller.destroy();
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        userWithDefaults(context());
        // getAddIntent opens the screen directly for kind 1, with no record screen waiting for its
        // result.
        ActivityController<AddUserBillTypeActivity> controller = open(AddUserBillTypeActivity.class,
                AddUserBillTypeActivity.getAddIntent(context(), 1));
        AddUserBillTypeActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.bill_type_name)).setText("  ");
        activity.findViewById(R.id.save).performClick();
        settle();

        assertEquals("请输入类别名称", ShadowToast.getTextOfLatestToast());
        // After a refusal the screen stays open, so the user can correct the name.
        assertFalse(activity.isFinishing());
        controller.destroy();
    }
}
