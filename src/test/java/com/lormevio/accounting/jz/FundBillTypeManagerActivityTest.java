/*
 * One end-to-end test of linking an expense category to a fund account and removing the link. It
 * starts at the add-record screen, goes through the account picker to the book's fund setup, and
 * picks "交通" on FundBillTypeSelActivity. Robolectric does not hand results back between
 * activities, so the test passes the picker's result to the setup screen itself. It then links 储蓄卡
 * and saves, opens the manager, opens the link and deletes it. Finally it checks that the list and
 * the stored links are both empty.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.addCard;
import static com.lormevio.accounting.jz.AddRecordActivityTest.hintsSeen;
import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.pickAccount;
import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.text;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class FundBillTypeManagerActivityTest extends AppTestCase {

    @Test
    public void aCategoryLinkedOnThePickerIsListedAndDeletedInTheManager() throws Exception {
        String userId = userWithDefaults(context());
        addCard(context(), userId);
        hintsSeen(context());
        // A default user, a savings card and hintsSeen are set up first, so the record screen
        // opens with these in place.
        ActivityController<AddRecordActivity> record = open(AddRecordActivity.class, new Intent(context(), AddRecordActivity.class));
        record.get().findViewById(R.id.account_type_layout).performClick();
        // The account picker dialog offers a fund setup entry; tapping it starts
        // SetupFundBillTypeActivity from the record screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.fund_setup_layout).performClick();
        ActivityController<SetupFundBillTypeActivity> setup = open(SetupFundBillTypeActivity.class,
                shadowOf(record.get()).getNextStartedActivity());
        SetupFundBillTypeActivity activity = setup.get();
        assertEquals("日常账本", text(activity, R.id.books_name));

        activity.findViewById(R.id.bill_type_layout).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        ActivityController<FundBillTypeSelActivity> picker = open(FundBillTypeSelActivity.class, pick);
        ListView types = picker.get().findViewById(R.id.bill_types);
        assertEquals("所有支出类型", rowText(types, 0));
        // The explicit position 2 is handed to the click together with the view and has to be the
        // index of 交通's row, below the "所有支出类型" row at 0.
        types.performItemClick(row(types, "交通"), 2, 0);
        assertTrue(picker.get().isFinishing());
        // The result is delivered by hand, with the same intent the setup screen started, so the
        // setup screen treats it as the answer to its own request.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        settle();
        assertEquals("交通", text(activity, R.id.bill_type_name));
        pickAccount(activity, R.id.account_layout, "储蓄卡");
        activity.findViewById(R.id.save).performClick();
        settle();

        activity.findViewById(R.id.manager).performClick();
        ActivityController<FundBillTypeManagerActivity> manager = open(FundBillTypeManagerActivity.class,
                shadowOf(activity).getNextStartedActivity());
        ListView links = manager.get().findViewById(R.id.fund_bill_types);
        assertEquals(1, links.getCount());
        // The manager shows each link as category, an arrow, then account.
        assertEquals("交通 → 储蓄卡", rowText(links, 0));
        links.performItemClick(links.getChildAt(0), 0, 0);
        ActivityController<SetupFundBillTypeActivity> edit = open(SetupFundBillTypeActivity.class,
                shadowOf(manager.get()).getNextStartedActivity());
        edit.get().findViewById(R.id.delete).performClick();
        settle();
        // Pausing and resuming the manager makes it run its resume path again, and only after that
        // is the list expected to be empty.
        manager.pause().resume();
        settle();

        assertEquals(0, links.getCount());
        // The stored links are checked through the DAO as well, so the test also fails if the list
        // empties while the link is still stored.
        assertEquals(0, DaoProvider.getInstance().getFundBillTypeDao().listBillTypes(context(), userId, userId).blockingGet().size());
        // Every controller opened during the test is destroyed at the end.
        setup.destroy();
        edit.destroy();
        manager.destroy();
        picker.destroy();
        record.destroy();
    }

    /**
     * Rows must be plain TextViews, and getChildAt sees only rows that are laid out, so the
     * position counts from the first visible row.
     */
    private static String rowText(ListView list, int position) {
        return ((TextView) list.getChildAt(position)).getText().toString();
    }
}
