/*
 * Follows the record screen's account dialog into SetupFundBillTypeActivity, links the 交通 category
 * to the 储蓄卡 account, and checks that the link is stored and that the next new record preselects
 * that account once the category is picked. Helpers from AddRecordActivityTest create a user with
 * default data and a card account, and open and drive the activities.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.addCard;
import static com.lormevio.accounting.jz.AddRecordActivityTest.hintsSeen;
import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.pickAccount;
import static com.lormevio.accounting.jz.AddRecordActivityTest.pickCategory;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.text;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.FundBillType;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SetupFundBillTypeActivityTest extends AppTestCase {

    /**
     * A new record, as AccountFragment's "记一笔" button opens it.
     */
    private ActivityController<AddRecordActivity> newRecord() {
        // The intent has no extras, so the record screen starts as a fresh record.
        return open(AddRecordActivity.class, new Intent(context(), AddRecordActivity.class));
    }

    @Test
    public void linksTheCategoryToAnAccountThatTheNextRecordPreselects() throws Exception {
        // The returned user id is used later to query the stored links.
        String userId = userWithDefaults(context());
        addCard(context(), userId);
        hintsSeen(context());
        ActivityController<AddRecordActivity> record = newRecord();
        pickCategory(record.get(), "交通");
        // the account dialog of the record screen opens the setup for its category
        record.get().findViewById(R.id.account_type_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.fund_setup_layout).performClick();
        // The setup screen's intent is taken from what the record screen started and is opened
        // here by hand.
        Intent intent = shadowOf(record.get()).getNextStartedActivity();

        ActivityController<SetupFundBillTypeActivity> controller = open(SetupFundBillTypeActivity.class, intent);
        SetupFundBillTypeActivity activity = controller.get();
        assertEquals("支出", text(activity, R.id.in_out_type));
        assertEquals("交通", text(activity, R.id.bill_type_name));
        pickAccount(activity, R.id.account_layout, "储蓄卡");
        assertEquals("储蓄卡", text(activity, R.id.account_name));
        // The hint combines the category name and the chosen account name.
        assertEquals("后续交通支出将默认从储蓄卡账户扣取", text(activity, R.id.hint_text));
        activity.findViewById(R.id.save).performClick();
        // settle lets the save finish before the toast, the finishing state and the store are
        // checked.
        settle();

        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        List<FundBillType> links = DaoProvider.getInstance().getFundBillTypeDao()
                .getFundBillTypes(context(), userId, userId, 1).blockingGet();
        assertEquals(1, links.size());
        // The single stored link pairs bill id 1002 with fund id userId + "-2", the ids that the
        // picked category and the 储蓄卡 account have in this user's data.
        assertEquals("1002", links.get(0).getBillId());
        assertEquals(userId + "-2", links.get(0).getFundAccount().getFundId());
        // Both earlier screens are destroyed before a new record opens, so the next record reads
        // the saved link fresh.
        controller.destroy();
        record.destroy();

        ActivityController<AddRecordActivity> next = newRecord();
        // Before a category is picked, the account field shows its placeholder; picking the linked
        // category then fills in 储蓄卡.
        assertEquals("选择账户", text(next.get(), R.id.account_type));
        pickCategory(next.get(), "交通");
        assertEquals("储蓄卡", text(next.get(), R.id.account_type));
        next.destroy();
    }
}
