/*
 * Tests AddAutoAccountActivity, the form that turns a charge into a periodic AutoConfig. In one
 * path a third 工资 income of 5000 is booked on the record screen, whose dialog then starts the
 * form; the form is saved with a cycle and its result returned to the record screen. In another
 * the form is opened directly and its category is changed through ChargeCategoryActivity. In a
 * third the form's intent goes through a Parcel, as the system does. Changing the form's category
 * then leaves the record screen's charge untouched, and cancelling still books the charge without
 * a config.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.hintsSeen;
import static com.lormevio.accounting.jz.AddRecordActivityTest.key;
import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.pickAccount;
import static com.lormevio.accounting.jz.AddRecordActivityTest.pickCategory;
import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.save;
import static com.lormevio.accounting.jz.AddRecordActivityTest.saveCharge;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.storedCharge;
import static com.lormevio.accounting.jz.AddRecordActivityTest.text;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.SpUtils;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AddAutoAccountActivityTest extends AppTestCase {

    /**
     * Saves the screen's charge as a periodic record with the cycle; returns the user's one config.
     */
    private AutoConfig savePeriodic(ActivityController<AddAutoAccountActivity> controller, int cycle) {
        ((Spinner) controller.get().findViewById(R.id.auto_cycle)).setSelection(cycle);
        controller.get().findViewById(R.id.save).performClick();
        settle();
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        controller.destroy();
        // The size check of 1 relies on the current user having no configs before this save.
        List<AutoConfig> configs = DaoProvider.getInstance().getAutoConfigDao()
                .listAutoConfigs(context(), JZApp.getCurrentUserId()).blockingGet();
        assertEquals(1, configs.size());
        return configs.get(0);
    }

    /**
     * Books 工资 5000 a third time on the record screen and answers its dialog with 去设置, which
     * opens the periodic form; gives the record screen.
     */
    private ActivityController<AddRecordActivity> thirdSalaryToPeriodic(String userId) throws Exception {
        hintsSeen(context());
        // StartActivity stores the category names that are offered as periodic records
        SpUtils.putStringSet(context(), "SP_AUTOCONFIG_KEY", Collections.singleton("工资"));
        // These two earlier 5000 salaries on the cash account make the one typed below the third,
        // and with 工资 in the stored set this leads the screen to show its dialog after saving.
        saveCharge(context(), userId, "2001", userId + "-1", 5000, "2024-04-10", null, null);
        saveCharge(context(), userId, "2001", userId + "-1", 5000, "2024-05-10", null, null);
        ActivityController<AddRecordActivity> controller = open(AddRecordActivity.class,
                new Intent(context(), AddRecordActivity.class));
        AddRecordActivity record = controller.get();
        // The income side is chosen and settled first, so that 工资 can be picked from the
        // categories.
        record.findViewById(R.id.recordType_in).performClick();
        settle();
        pickCategory(record, "工资");
        pickAccount(record, R.id.account_type_layout, "现金");
        for (String digit : new String[]{"5", "0", "0", "0"}) {
            key(record, digit);
        }
        save(record);
        // next is the dialog's 去设置 button, which starts the periodic form.
        ShadowDialog.getLatestDialog().findViewById(R.id.next).performClick();
        return controller;
    }

    @Test
    public void aRepeatedChargeSavedAsAMonthlyRecordIsBookedOnceWithItsConfig() throws Exception {
        String userId = userWithDefaults(context());
        ActivityController<AddRecordActivity> controller = thirdSalaryToPeriodic(userId);
        AddRecordActivity record = controller.get();
        // Robolectric only records the started form, so its intent is taken and the form is opened
        // by hand.
        Intent periodic = shadowOf(record).getNextStartedActivity();

        AutoConfig config = savePeriodic(open(AddAutoAccountActivity.class, periodic), AutoConfig.EVERY_MONTH);
        // The form's RESULT_OK is handed back to the record screen, which then books its charge
        // and finishes.
        shadowOf(record).receiveResult(periodic, Activity.RESULT_OK, null);

        assertTrue(record.isFinishing());
        // the record screen hands the booked charge to the account page, which lists it
        UserCharge returned = shadowOf(record).getResultIntent().getParcelableExtra(AddRecordActivity.EXTRA_ADD_RECORD_RESULT);
        // The booked charge's type id equals the config id, which ties the charge to its periodic
        // record.
        assertEquals(config.getConfigId(), storedCharge(context(), returned.getChargeId()).getTypeId());
        assertEquals(AutoConfig.EVERY_MONTH, config.getCycle());
        assertEquals(AutoConfig.STATE_OPEN, config.getState());
        assertEquals("2001", config.getbillId());
        assertEquals(5000, config.getMoney(), 0.001);
        assertEquals(userId + "-0", config.getMemberIds());
        List<UserCharge> charges = DBHelper.getInstance(context()).getUserChargeDao().queryForEq("ibillid", "2001");
        // Three 2001 charges means the two saved earlier plus the one booked from the screen, so
        // saving the config adds no extra charge.
        assertEquals(3, charges.size());
        // Exactly one charge carries the config's id in cid.
        assertEquals(1, DBHelper.getInstance(context()).getUserChargeDao().queryForEq("cid", config.getConfigId()).size());
        controller.destroy();
    }

    @Test
    public void theCategoryOfAPeriodicRecordIsPickedOnChargeCategoryActivity() throws Exception {
        String userId = userWithDefaults(context());
        UserCharge charge = saveCharge(context(), userId, "2001", userId + "-1", 5000, "2024-05-10", null, null);
        ActivityController<AddAutoAccountActivity> controller = open(AddAutoAccountActivity.class,
                AddAutoAccountActivity.createIntent(context(), charge, userId + "-0"));
        AddAutoAccountActivity activity = controller.get();
        assertEquals("工资", text(activity, R.id.auto_bill_type));
        activity.findViewById(R.id.auto_bill_type).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        ActivityController<ChargeCategoryActivity> categories = open(ChargeCategoryActivity.class, pick);
        row((ViewGroup) categories.get().findViewById(R.id.charge_type), "奖金").performClick();
        // The category screen's result intent is delivered to the form by hand.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(categories.get()).getResultIntent());
        assertEquals("奖金", text(activity, R.id.auto_bill_type));

        // Picking 奖金 changes the saved bill id from 2001 to 2002.
        assertEquals("2002", savePeriodic(controller, AutoConfig.EVERY_YEAR).getbillId());
        categories.destroy();
    }

    @Test
    public void aCategoryPickedForThePeriodicRecordLeavesTheRecordScreensCharge() throws Exception {
        ActivityController<AddRecordActivity> controller = thirdSalaryToPeriodic(userWithDefaults(context()));
        AddRecordActivity record = controller.get();
        Intent periodic = shadowOf(record).getNextStartedActivity();
        // the system hands a started screen its extras through a parcel: the form's charge is a copy
        Parcel parcel = Parcel.obtain();
        periodic.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ActivityController<AddAutoAccountActivity> form = open(AddAutoAccountActivity.class,
                Intent.CREATOR.createFromParcel(parcel));
        form.get().findViewById(R.id.auto_bill_type).performClick();
        Intent pick = shadowOf(form.get()).getNextStartedActivity();
        ActivityController<ChargeCategoryActivity> categories = open(ChargeCategoryActivity.class, pick);
        row((ViewGroup) categories.get().findViewById(R.id.charge_type), "奖金").performClick();
        shadowOf(form.get()).receiveResult(pick, Activity.RESULT_OK, shadowOf(categories.get()).getResultIntent());
        settle();

        assertEquals("奖金", text(form.get(), R.id.auto_bill_type));
        // The record screen still shows 工资, so the form's pick changed only its own copy.
        assertEquals("工资", text(record, R.id.type_name));
        // back on the periodic form: the record screen books its charge without a config
        shadowOf(record).receiveResult(periodic, Activity.RESULT_CANCELED, null);
        settle();
        // Cancelling still books the third 2001 charge, and none is booked under 2002, so the
        // form's pick never reached the record screen's charge.
        assertEquals(3, DBHelper.getInstance(context()).getUserChargeDao().queryForEq("ibillid", "2001").size());
        assertEquals(0, DBHelper.getInstance(context()).getUserChargeDao().queryForEq("ibillid", "2002").size());
        categories.destroy();
        form.destroy();
        controller.destroy();
    }
}
