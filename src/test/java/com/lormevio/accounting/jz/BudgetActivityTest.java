/*
 * Checks budgets end to end. One test adds a budget from the account tab and reads the remaining
 * amount there and on BudgetActivity. The other adds a two-category budget through
 * SelectBillTypeActivity, edits a budget into a yearly one, and deletes one. Charges are stored
 * first with today's date so they count toward the current period. Every spent and remaining
 * figure is derived from those seeded amounts.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.saveCharge;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.text;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.MainActivityTest.fragment;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.settleMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static com.lormevio.accounting.jz.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.util.DateUtil;
import com.sun.net.httpserver.HttpServer;

import java.util.Date;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Budgets added from the account tab and managed on BudgetActivity.
 */
public class BudgetActivityTest extends AppTestCase {

    /**
     * Types the amount, taps save and settles. An empty string is allowed, which is how the
     * refusal case is driven.
     */
    private static void save(AddBudgetActivity screen, String money) {
        ((EditText) screen.findViewById(R.id.budget_money)).setText(money);
        screen.findViewById(R.id.budget_save).performClick();
        settle();
    }

    @Test
    public void aMonthlyBudgetForAllCategoriesShowsWhatIsLeftOnTheAccountTabAndItsScreen() throws Exception {
        String userId = userWithDefaults(context());
        String today = DateUtil.formatDate(new Date());
        // The two charges of 200 and 100 make 300 spent, so a 1000 budget leaves 700.
        saveCharge(context(), userId, "1001", userId + "-1", 200, today, null, null);
        saveCharge(context(), userId, "1002", userId + "-1", 100, today, null, null);
        HttpServer server = standIn();
        ActivityController<MainActivity> main = openMain(context());
        // The finally block destroys the main screen and stops the server even when an assertion
        // fails, so neither leaks into later tests.
        try {
            View account = fragment(main.get(), AccountFragment.class).getView();
            // With no budget set, the account tab offers 添加预算, and tapping it starts
            // AddBudgetActivity.
            assertEquals("添加预算", text(account, R.id.budget_msg));
            account.findViewById(R.id.budget_msg).performClick();
            AddBudgetActivity add = open(AddBudgetActivity.class, shadowOf(main.get()).getNextStartedActivity()).get();
            // A new budget starts out covering all categories.
            assertEquals("全部类别", text(add, R.id.budget_bill_type));
            save(add, "");
            // The empty amount is refused and the screen stays open, so the same activity is
            // reused for the valid save below.
            assertEquals("请输入预算金额", ShadowToast.getTextOfLatestToast());
            save(add, "1000");
            assertTrue(add.isFinishing());
            // The account tab reloads asynchronously after the budget is saved, so it is settled
            // before its text is read.
            settleMain();
            // 1000 − 300 = 700.00.
            assertEquals("剩余 700.00", text(account, R.id.budget_msg));

            account.findViewById(R.id.budget_msg).performClick();
            BudgetActivity budgets = open(BudgetActivity.class, shadowOf(main.get()).getNextStartedActivity()).get();
            View budget = row((ViewGroup) budgets.findViewById(R.id.budget_list), "月预算 · 全部类别");
            assertEquals("预算 1000.00", text(budget, R.id.budget_money));
            assertEquals("已支出 300.00", text(budget, R.id.budget_spent));
            assertEquals("剩余 700.00", text(budget, R.id.budget_left));
        } finally {
            main.destroy();
            server.stop(0);
        }
    }

    @Test
    public void itAddsABudgetForTwoCategoriesEditsAndDeletes() throws Exception {
        String userId = userWithDefaults(context());
        String today = DateUtil.formatDate(new Date());
        saveCharge(context(), userId, "1001", userId + "-1", 200, today, null, null);
        saveCharge(context(), userId, "1002", userId + "-1", 100, today, null, null);
        saveCharge(context(), userId, "1003", userId + "-1", 50, today, null, null);
        // getStartIntent with null opens a new budget rather than an edit. This one is the monthly
        // all-categories budget of 1000.
        save(open(AddBudgetActivity.class, AddBudgetActivity.getStartIntent(context(), null)).get(), "1000");
        BudgetActivity budgets = open(BudgetActivity.class, new Intent(context(), BudgetActivity.class)).get();
        ListView list = budgets.findViewById(R.id.budget_list);

        // 添加预算, its categories picked on SelectBillTypeActivity
        budgets.findViewById(R.id.budget_add).performClick();
        AddBudgetActivity add = open(AddBudgetActivity.class, shadowOf(budgets).getNextStartedActivity()).get();
        add.findViewById(R.id.budget_bill_type).performClick();
        ShadowActivity.IntentForResult request = shadowOf(add).getNextStartedActivityForResult();
        SelectBillTypeActivity select = open(SelectBillTypeActivity.class, request.intent).get();
        // Select-all is tapped before the two rows, and the result counts exactly the two rows
        // tapped after it, shown as 2个类别.
        select.findViewById(R.id.fl_select_all).performClick();
        settle();
        row((ViewGroup) select.findViewById(R.id.bill_type_list), "交通").performClick();
        row((ViewGroup) select.findViewById(R.id.bill_type_list), "购物").performClick();
        select.findViewById(R.id.select_bill_ok).performClick();
        // The selection result is routed back by hand, matched by the request intent popped above.
        shadowOf(add).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals("2个类别", text(add, R.id.budget_bill_type));
        save(add, "500");
        View two = row(list, "月预算 · 2个类别");
        // Of the three charges only the 100 and the 50 fall in the two picked categories: 100 + 50
        // = 150, and 500 − 150 = 350.
        assertEquals("已支出 150.00", text(two, R.id.budget_spent));
        assertEquals("剩余 350.00", text(two, R.id.budget_left));

        // a tap edits a budget
        View all = row(list, "月预算 · 全部类别");
        // A tap is driven through performItemClick with the row's adapter position, which opens
        // the budget for editing.
        list.performItemClick(all, list.getPositionForView(all), 0);
        AddBudgetActivity edit = open(AddBudgetActivity.class, shadowOf(budgets).getNextStartedActivity()).get();
        assertEquals("1000.00", text(edit, R.id.budget_money));
        edit.findViewById(R.id.budget_year).performClick();
        save(edit, "1200");
        // Switched to yearly and set to 1200, the budget counts all three charges: 1200 − (200 +
        // 100 + 50) = 850.
        assertEquals("剩余 850.00", text(row(list, "年预算 · 全部类别"), R.id.budget_left));

        // a long press deletes one
        two = row(list, "月预算 · 2个类别");
        // The long-click listener is called directly with the row's position. The deletion happens
        // only after the dialog's ok is tapped and the work settles.
        list.getOnItemLongClickListener().onItemLongClick(list, two, list.getPositionForView(two), 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        settle();
        // Two budgets existed, so exactly one is left after the delete.
        assertEquals(1, list.getCount());
    }
}
