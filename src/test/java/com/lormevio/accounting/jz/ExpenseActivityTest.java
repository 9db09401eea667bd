/*
 * Drives the expense account's screen under Robolectric against claims and projects written
 * straight to the database, then checks the totals, row texts and account balances that result.
 * The static helpers build that state in a fixed order: addProject stores a project, claim and
 * ChargeTestCase.row fill an ExpenseCharge, saveClaim books it, and settleClaim settles the stored
 * copy. The other expense screen tests import these helpers. Each test opens the screen only after
 * its data is in place, calls settle after the clicks whose effects it then reads, and destroys
 * the controller at the end.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.pickAccount;
import static com.lormevio.accounting.jz.AddRecordActivityTest.pickDay;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.charge.ChargeTestCase;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.SpUtils;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The expense account's screen, and the helpers that the tests of the other expense screens share.
 */
public class ExpenseActivityTest extends ChargeTestCase {

    /**
     * Adds an open project of the user as AddProjectActivity adds it.
     */
    static ExpenseProject addProject(Context context, String userId, String name, String day) {
        // A fresh random id on every call keeps each project a test adds distinct.
        ExpenseProject project = new ExpenseProject(UUID.randomUUID().toString());
        project.setUserId(userId);
        project.setpName(name);
        project.setpDate(DateUtil.parseDate(day));
        // The DAO reports one row added, and blockingGet waits for it, so the project exists
        // before any screen is opened.
        assertEquals(1, (int) DaoProvider.getInstance().getExpenseProjectDao().addExpenseProject(context, project).blockingGet());
        return project;
    }

    /**
     * The columns of a claim paid in cash, for ChargeTestCase.row: the entity has no setters for them.
     */
    static Object[] claim(String userId, String billId, double money, String day, ExpenseProject project, String memo) {
        // The array holds pairs of column name and value. The fund is userId + "-1", the account
        // the claim is paid from, and a null project leaves the claim outside any project.
        return new Object[]{"ecid", UUID.randomUUID().toString(), "cuserid", userId, "ibillid", billId, "imoney", money,
                "ifundid", userId + "-1", "paydate", DateUtil.parseDate(day), "projectid",
                project == null ? null : project.getPid(), "cmemo", memo};
    }

    /**
     * Saves the claim: paid from its account, owed on the claim account.
     */
    static ExpenseCharge saveClaim(Context context, ExpenseCharge claim) {
        // The claim is saved with no images; any positive count passes, and blockingGet waits for
        // it.
        assertTrue(DaoProvider.getInstance().getExpenseChargeDao().saveExpenseWithImages(context, claim, null).blockingGet() > 0);
        return claim;
    }

    /**
     * Settles the claim back into cash with the allowance (above 0) or bad debt (below 0).
     */
    static void settleClaim(Context context, ExpenseCharge claim, String day, double extra) {
        // The claim is read back from storage instead of being settled from the passed object, so
        // the settle works on the stored state.
        ExpenseCharge stored = DaoProvider.getInstance().getExpenseChargeDao().queryExpenseCharge(context, claim.getId()).blockingGet();
        // The claim is settled into the userId + "-1" account, the same one that claim() pays
        // from.
        stored.setSettleFund(new FundAccount(stored.getUserId() + "-1"));
        stored.setSettleDate(DateUtil.parseDate(day));
        // The extra changes what comes back: in the first test, an 80 claim settled with 20 shows
        // as +100, and its side's amount received is 100.
        assertTrue(DaoProvider.getInstance().getExpenseChargeDao().updateExpenseAmount(context, stored, extra).blockingGet() > 0);
    }

    /**
     * The row of the list that shows the text, and the text of one of its views.
     */
    static String rowText(RecyclerView list, String shown, int id) {
        // The found view is cast to TextView, so the id must name a text view inside that row.
        return ((TextView) AddRecordActivityTest.row(list, shown).findViewById(id)).getText().toString();
    }

    /**
     * The tests below share this helper, and every claim it makes is paid from the userId + "-1"
     * account.
     */
    private ExpenseCharge addClaim(String billId, double money, String day, ExpenseProject project, String memo)
            throws Exception {
        return saveClaim(context(), row(db().getExpenseChargeDao(), new ExpenseCharge(),
                claim(userId, billId, money, day, project, memo)));
    }

    /**
     * RecyclerView binds only the rows that fit, so the tall screen lets every row the test reads
     * be laid out.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void listsTheProjectsAndClaimsOfEachSideWithTheirTotals() throws Exception {
        // The trip stays open with 200 and 100, the course is settled at 150 with no extra,
        // lunch's 50 stays open outside any project, and dinner's 80 is settled with a 20
        // allowance.
        ExpenseProject trip = addProject(context(), userId, "出差", "2026-05-01");
        addClaim("1002", 200, "2026-05-02", trip, null);
        addClaim("1002", 100, "2026-05-03", trip, null);
        ExpenseProject course = addProject(context(), userId, "培训", "2026-04-01");
        settleClaim(context(), addClaim("1001", 150, "2026-04-02", course, null), "2026-04-10", 0);
        addClaim("1001", 50, "2026-05-04", null, "午饭");
        settleClaim(context(), addClaim("1001", 80, "2026-05-05", null, "晚饭"), "2026-05-20", 20);

        // the fund tab opens it for the expense account (kind 22)
        ActivityController<ExpenseActivity> controller = open(ExpenseActivity.class,
                new Intent(context(), ExpenseActivity.class));
        ExpenseActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.rv_expense);
        // head, project, head, date, charge
        assertEquals(5, list.getAdapter().getItemCount());
        // The open side counts only open claims. The project head and the trip both show 200 + 100
        // = 300 and leave out the settled course, and the flow head shows only lunch's 50.
        assertEquals("+300.00", rowText(list, "项目", R.id.head_money));
        assertEquals("+300.00", rowText(list, "出差", R.id.tv_pmoney));
        assertEquals("2条消费明细/0条已报销", rowText(list, "出差", R.id.p_detail));
        assertEquals("+50.00", rowText(list, "流水", R.id.head_money));
        assertEquals("+50.00", rowText(list, "午饭", R.id.tv_cmoney));

        // Switching to the reimbursed side rebuilds the list, so settle runs before the rows are
        // read.
        activity.findViewById(R.id.rb_reimbursed).performClick();
        settle();
        assertEquals(5, list.getAdapter().getItemCount());
        // On this side the head hides its money and shows the amount received and the gain or loss
        // instead.
        assertEquals(View.GONE, AddRecordActivityTest.row(list, "项目").findViewById(R.id.head_money).getVisibility());
        assertEquals("领款金额：150.00", rowText(list, "项目", R.id.tv_done));
        assertEquals("报销损益：0.00", rowText(list, "项目", R.id.tv_extra));
        assertEquals("+150.00", rowText(list, "培训", R.id.tv_pmoney));
        assertEquals("1条消费明细/1条已报销", rowText(list, "培训", R.id.p_detail));
        // Dinner's 80 plus its 20 allowance gives 100 received, and the 20 is the flow side's
        // gain.
        assertEquals("领款金额：100.00", rowText(list, "流水", R.id.tv_done));
        assertEquals("报销损益：20.00", rowText(list, "流水", R.id.tv_extra));
        assertEquals("+100.00", rowText(list, "晚饭", R.id.tv_cmoney));
        assertEquals("含补贴+20.00", rowText(list, "晚饭", R.id.tv_extra));
        controller.destroy();
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void theAddFormBooksClaimsInAndOutsideAProject() throws Exception {
        // A card account is added first so that the account dialog can offer it alongside cash.
        AddRecordActivityTest.addCard(context(), userId);
        ExpenseProject trip = addProject(context(), userId, "出差", "2026-05-01");
        ActivityController<ExpenseActivity> controller = open(ExpenseActivity.class,
                new Intent(context(), ExpenseActivity.class));
        ExpenseActivity activity = controller.get();
        activity.findViewById(R.id.btn_add).performClick();
        // Saving with the money field still empty is refused with a toast.
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals("请输入有效金额", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.money)).setText("200");
        activity.findViewById(R.id.type_name).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.option_list))
                .clickFirstItemContainingText("交通");
        pickAccount(activity, R.id.tv_account, "储蓄卡");
        // Months count from 0 here, so (2026, 4, 2) shows on the form as 2026-05-02.
        pickDay(activity.findViewById(R.id.tv_date), 2026, 4, 2);
        ExpenseChargeDetailActivityTest.projectRow(ExpenseChargeDetailActivityTest.openProjectDialog(activity), "出差")
                .performClick();
        ((EditText) activity.findViewById(R.id.memo)).setText("机票");
        // All picks are checked on the form before saving, joined into one string so that a
        // mismatch shows every field at once.
        assertEquals("类别：交通 支付账户：储蓄卡 消费日期：2026-05-02 出差", text(activity, R.id.type_name) + " "
                + text(activity, R.id.tv_account) + " " + text(activity, R.id.tv_date) + " " + text(activity, R.id.tv_project));
        activity.findViewById(R.id.btn_save).performClick();
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_add).getVisibility());

        // a claim outside any project, paid in cash
        activity.findViewById(R.id.btn_add).performClick();
        ((EditText) activity.findViewById(R.id.money)).setText("50");
        pickAccount(activity, R.id.tv_account, "现金");
        ((EditText) activity.findViewById(R.id.memo)).setText("午饭");
        activity.findViewById(R.id.btn_save).performClick();
        settle();

        RecyclerView list = activity.findViewById(R.id.rv_expense);
        assertEquals("+200.00", rowText(list, "出差", R.id.tv_pmoney));
        assertEquals("1条消费明细/0条已报销", rowText(list, "出差", R.id.p_detail));
        assertEquals("+50.00", rowText(list, "午饭", R.id.tv_cmoney));
        ExpenseCharge ticket = db().getExpenseChargeDao().queryForEq("cmemo", "机票").get(0);
        assertEquals("1002", ticket.getBillId());
        assertEquals("2026-05-02", DateUtil.formatDate(ticket.getPayDate()));
        // The card paid 200 and cash paid 50, and userId + "-9" now holds the 250 owed back on
        // both claims.
        assertEquals(-200, balance(userId + "-2"), 0.001);
        assertEquals(-50, balance(cash), 0.001);
        assertEquals(250, balance(userId + "-9"), 0.001);
        controller.destroy();
    }

    @Test
    public void noClaimIsBookedWithoutAPayingAccount() throws Exception {
        // the account last chosen is gone, so the dialog selects none
        SpUtils.putString(context(), "SP_KEY_LAST_CHOOSE_FUND_ID", "gone");
        ActivityController<ExpenseActivity> controller = open(ExpenseActivity.class,
                new Intent(context(), ExpenseActivity.class));
        ExpenseActivity activity = controller.get();
        activity.findViewById(R.id.btn_add).performClick();
        ((EditText) activity.findViewById(R.id.money)).setText("50");
        // No paying account is selected, so the save must store nothing; countOf checks this after
        // the pending work settles.
        activity.findViewById(R.id.btn_save).performClick();
        settle();
        assertEquals(0, db().getExpenseChargeDao().countOf());
        controller.destroy();
    }

    @Test
    public void aPayDatePickedOnceTheListHasRowsShowsOnTheFormAndTheRowsKeepTheirs() throws Exception {
        // A single claim on a project gives the list a row whose date can be compared before and
        // after the pick.
        addClaim("1002", 200, "2026-05-02", addProject(context(), userId, "出差", "2026-05-01"), "机票");
        ActivityController<ExpenseActivity> controller = open(ExpenseActivity.class,
                new Intent(context(), ExpenseActivity.class));
        ExpenseActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.rv_expense);
        // The row's date is read before the pick, so a pick that changed it would show in the last
        // assert.
        String rowDate = rowText(list, "出差", R.id.tv_date);
        activity.findViewById(R.id.btn_add).performClick();
        // The form's date view is looked up under ll_add so that it is not confused with a row's
        // view of the same id.
        TextView formDate = activity.findViewById(R.id.ll_add).findViewById(R.id.tv_date);
        pickDay(formDate, 2026, 5, 1);
        // Month 5, counting from 0, is June, hence 2026-06-01.
        assertEquals("消费日期：2026-06-01", formDate.getText().toString());
        assertEquals(rowDate, rowText(list, "出差", R.id.tv_date));
        controller.destroy();
    }
}
