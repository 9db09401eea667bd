/*
 * Checks that the reimbursed side of the expense screen shortens its claim list, and that its
 * "查看更多" row hands over to ExpenseListActivity, which lists every settled claim with its date. The
 * data is written first. The expense screen is then opened and switched to the reimbursed side,
 * and the intent it starts is opened by hand once that screen is destroyed.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.shows;
import static com.lormevio.accounting.jz.ExpenseActivityTest.addProject;
import static com.lormevio.accounting.jz.ExpenseActivityTest.claim;
import static com.lormevio.accounting.jz.ExpenseActivityTest.rowText;
import static com.lormevio.accounting.jz.ExpenseActivityTest.saveClaim;
import static com.lormevio.accounting.jz.ExpenseActivityTest.settleClaim;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.charge.ChargeTestCase;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class ExpenseListActivityTest extends ChargeTestCase {

    /**
     * Every claim here has bill id "1001" and is paid from the userId + "-1" account through
     * claim().
     */
    private ExpenseCharge addClaim(double money, String day, ExpenseProject project, String memo) throws Exception {
        return saveClaim(context(), row(db().getExpenseChargeDao(), new ExpenseCharge(),
                claim(userId, "1001", money, day, project, memo)));
    }

    /**
     * The reimbursed side of the expense screen shows three of its four claims and a "more" row,
     * which opens the list of all four; the open claim stays out.
     */
    @Test
    @Config(qualifiers = "h1500dp")
    public void theMoreRowListsAllClaimsOfItsSide() throws Exception {
        // two ended projects, so that the expense screen shortens the claims below them
        settleClaim(context(), addClaim(150, "2026-04-02", addProject(context(), userId, "培训", "2026-04-01"), null),
                "2026-04-10", 0);
        settleClaim(context(), addClaim(90, "2026-03-02", addProject(context(), userId, "展会", "2026-03-01"), null),
                "2026-03-10", 0);
        String[] memos = {"早饭", "午饭", "晚饭", "夜宵"};
        // The loop makes four claims of 10, 20, 30 and 40, dated 2026-05-01 to 05-04 and all
        // settled on 05-20; the built date string only works up to nine days. The last claim takes
        // -5, a bad debt.
        for (int i = 0; i < memos.length; i++) {
            settleClaim(context(), addClaim(10 * (i + 1), "2026-05-0" + (i + 1), null, memos[i]), "2026-05-20",
                    i == 3 ? -5 : 0);
        }
        // This claim stays open, so neither list may show it.
        addClaim(60, "2026-05-06", null, "咖啡");

        ActivityController<ExpenseActivity> expense = open(ExpenseActivity.class,
                new Intent(context(), ExpenseActivity.class));
        expense.get().findViewById(R.id.rb_reimbursed).performClick();
        settle();
        RecyclerView shortList = expense.get().findViewById(R.id.rv_expense);
        // The earliest claim is left off the short list.
        assertFalse(shows(shortList, "早饭"));
        AddRecordActivityTest.row(shortList, "查看更多").performClick();
        Intent more = shadowOf(expense.get()).getNextStartedActivity();
        expense.destroy();

        ActivityController<ExpenseListActivity> controller = open(ExpenseListActivity.class, more);
        RecyclerView list = controller.get().findViewById(R.id.rv_expense);
        // a date row and a claim for each day
        assertEquals(8, list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            // The first three claims were settled with no extra, so each shows its own amount.
            assertEquals(String.format("+%d.00", 10 * (i + 1)), rowText(list, memos[i], R.id.tv_cmoney));
        }
        // The 40 claim with a bad debt of 5 shows as 35.
        assertEquals("+35.00", rowText(list, "夜宵", R.id.tv_cmoney));
        assertEquals("含坏账-5.00", rowText(list, "夜宵", R.id.tv_extra));
        assertFalse(shows(list, "咖啡"));
        controller.destroy();
    }
}
