/*
 * Tests the project screen reached from the expense screen: its totals and open claims, renaming
 * under the rule that no other open project may have the name, redating that may not pass the
 * first claim, and settling through ExpenseSettleActivity. openTrip writes two projects with
 * claims, opens the expense screen, clicks the trip's row and opens the intent that click starts,
 * so the screen is reached the way a user reaches it. openTrip also sets the trip field, which
 * stored() reads back from the DAO, so stored() must only be called after openTrip.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.pickDay;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.text;
import static com.lormevio.accounting.jz.ExpenseActivityTest.addProject;
import static com.lormevio.accounting.jz.ExpenseActivityTest.claim;
import static com.lormevio.accounting.jz.ExpenseActivityTest.rowText;
import static com.lormevio.accounting.jz.ExpenseActivityTest.saveClaim;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.charge.ChargeTestCase;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.util.DateUtil;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A project opened from the expense screen, renamed, and settled on ExpenseSettleActivity.
 */
public class ExpenseProjectDetailActivityTest extends ChargeTestCase {

    /**
     * Set by openTrip and read by stored(); it stays null in a test that never calls openTrip.
     */
    private ExpenseProject trip;

    private void addClaim(double money, String day, ExpenseProject project, String memo) throws Exception {
        saveClaim(context(), row(db().getExpenseChargeDao(), new ExpenseCharge(), claim(userId, "1002", money, day, project, memo)));
    }

    /**
     * Two projects with claims; the expense screen's row of the trip opens it.
     */
    private ActivityController<ExpenseProjectDetailActivity> openTrip() throws Exception {
        // The trip holds 200 and 100 of open claims. The other project holds 50, which is still
        // owed after the trip is settled.
        trip = addProject(context(), userId, "出差", "2026-05-01");
        addClaim(200, "2026-05-02", trip, "机票");
        addClaim(100, "2026-05-03", trip, "酒店");
        addClaim(50, "2026-04-02", addProject(context(), userId, "培训", "2026-04-01"), "教材");
        ActivityController<ExpenseActivity> expense = open(ExpenseActivity.class, new Intent(context(), ExpenseActivity.class));
        AddRecordActivityTest.row((RecyclerView) expense.get().findViewById(R.id.rv_expense), "出差").performClick();
        // Robolectric only records the started intent, so the test takes it here and opens it
        // after the expense screen is destroyed.
        Intent intent = shadowOf(expense.get()).getNextStartedActivity();
        expense.destroy();
        return open(ExpenseProjectDetailActivity.class, intent);
    }

    /**
     * Renames the project on its screen and, given a day (month from 0), dates it on that day.
     */
    static void rename(ExpenseProjectDetailActivity activity, String name, int... day) {
        activity.findViewById(R.id.btn_rename).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText(name);
        // The day must be empty or hold three numbers: year, month from 0, and day. One or two
        // numbers would fail at day[1] or day[2], and anything past three is ignored.
        if (day.length > 0) {
            pickDay(dialog.findViewById(R.id.tv_date), day[0], day[1], day[2]);
        }
        // The positive button saves both fields, and settle lets the check and the store finish
        // before the caller reads storage or toasts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private ExpenseProject stored() {
        // Reads the stored project afresh on each call, so the asserts see what was saved and not
        // the field that openTrip set.
        return daos.getExpenseProjectDao().getProject(context(), trip.getPid()).blockingGet().get();
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void listsItsOpenClaimsAndTakesANameNoOtherOpenProjectHas() throws Exception {
        ActivityController<ExpenseProjectDetailActivity> controller = openTrip();
        ExpenseProjectDetailActivity activity = controller.get();
        assertEquals("出差", activity.getTitle().toString());
        // The two open claims of 200 and 100 make 300 in total.
        assertEquals("2条消费明细/0条已报销 合计300.00", text(activity, R.id.tv_total));
        RecyclerView list = activity.findViewById(R.id.rv_expense);
        assertEquals("+200.00", rowText(list, "机票", R.id.tv_cmoney));
        // an open claim is not marked settled
        assertEquals(View.GONE, AddRecordActivityTest.row(list, "机票").findViewById(R.id.iv_done).getVisibility());

        // "培训" is the other open project's name, so the rename is refused with a toast and storage
        // keeps "出差".
        rename(activity, "培训");
        assertEquals("已有同名的项目", ShadowToast.getTextOfLatestToast());
        assertEquals("出差", stored().getpName());
        rename(activity, "差旅");
        assertEquals("差旅", stored().getpName());
        // A rename that succeeds also changes the screen's title.
        assertEquals("差旅", activity.getTitle().toString());
        controller.destroy();
    }

    @Test
    public void renameAndDeleteWaitForAProjectThatIsFound() {
        // "gone" is an id with no stored project, so the buttons must then open no dialog.
        ActivityController<ExpenseProjectDetailActivity> controller = open(ExpenseProjectDetailActivity.class,
                ExpenseProjectDetailActivity.newIntent(context(), "gone", false));
        controller.get().findViewById(R.id.btn_rename).performClick();
        controller.get().findViewById(R.id.btn_delete).performClick();
        assertEquals(null, ShadowDialog.getLatestDialog());
        controller.destroy();
    }

    @Test
    public void aDateAfterTheFirstClaimIsRefusedAndAnEarlierOneMendsIt() throws Exception {
        ActivityController<ExpenseProjectDetailActivity> controller = openTrip();
        // (2026, 4, 3) is 2026-05-03, one day after the first claim on 05-02. Nothing is stored,
        // the name included.
        rename(controller.get(), "差旅", 2026, 4, 3);
        assertEquals("项目日期不能晚于最早的报销日期", ShadowToast.getTextOfLatestToast());
        assertEquals("出差 2026-05-01", stored().getpName() + " " + DateUtil.formatDate(stored().getpDate()));
        // the day of the first claim will do
        rename(controller.get(), "差旅", 2026, 4, 2);
        // A date on the first claim's day is accepted, and the name is saved with it.
        assertEquals("差旅 2026-05-02", stored().getpName() + " " + DateUtil.formatDate(stored().getpDate()));
        controller.destroy();
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void settlingItWithASubsidyMovesTheTotalsAndTheBalance() throws Exception {
        ActivityController<ExpenseProjectDetailActivity> controller = openTrip();
        controller.get().findViewById(R.id.btn_settle).performClick();
        ActivityController<ExpenseSettleActivity> settling = open(ExpenseSettleActivity.class,
                shadowOf(controller.get()).getNextStartedActivity());
        // The settle screen opens on the cash account.
        assertEquals("到账账户：现金", text(settling.get(), R.id.tv_account));
        ((EditText) settling.get().findViewById(R.id.et_extra)).setText("10");
        // Saving with an extra of 10 is a subsidy, so the trip's 300 comes back as 310.
        settling.get().findViewById(R.id.btn_save).performClick();
        settle();
        // A save that succeeds finishes the settle screen.
        assertTrue(settling.get().isFinishing());
        settling.destroy();
        // 350 paid in cash, 310 of it came back; the training's 50 is still owed
        assertEquals(-40, balance(cash), 0.001);
        assertEquals(50, balance(userId + "-9"), 0.001);

        ActivityController<ExpenseActivity> expense = open(ExpenseActivity.class, new Intent(context(), ExpenseActivity.class));
        RecyclerView projects = expense.get().findViewById(R.id.rv_expense);
        // Only the training's 50 is left on the open side.
        assertEquals("+50.00", rowText(projects, "项目", R.id.head_money));
        expense.get().findViewById(R.id.rb_reimbursed).performClick();
        settle();
        assertEquals("+310.00", rowText(projects, "出差", R.id.tv_pmoney));
        // The reimbursed side shows the trip at 310 and the project gain of 10.
        assertEquals("报销损益：10.00", rowText(projects, "项目", R.id.tv_extra));
        expense.destroy();

        // back on the project, its subsidy opens the settlement, which is only shown
        controller.pause().resume();
        // Pausing and resuming reloads the now settled project, and settle lets that finish before
        // its settle button is checked.
        settle();
        assertEquals(View.GONE, controller.get().findViewById(R.id.btn_settle).getVisibility());
        // The row is found by its text, and its intent is opened by hand, as with the settle
        // button.
        AddRecordActivityTest.row((RecyclerView) controller.get().findViewById(R.id.rv_expense), "报销结余-全项目").performClick();
        ActivityController<ExpenseSettleActivity> shown = open(ExpenseSettleActivity.class,
                shadowOf(controller.get()).getNextStartedActivity());
        assertEquals("到账账户：现金", text(shown.get(), R.id.tv_account));
        assertEquals("10.00", text(shown.get(), R.id.et_extra));
        assertEquals(View.GONE, shown.get().findViewById(R.id.btn_save).getVisibility());
        shown.destroy();
        controller.destroy();
    }
}
