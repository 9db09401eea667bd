/*
 * Exercises the screen that adds or edits a loan for a lending account. New loans are added from
 * that account's records screen, which is reached through the fund tab. Edits and deletes come
 * from a loan's detail screen, whose edit button opens the same screen prefilled. Each save moves
 * two balances in step: the loan account (userId-5) gains the amount and the cash account
 * (userId-1) loses it. The loan data comes from accountFromServer and lendToWang in sibling test
 * classes.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AccountMergeActivityTest.accountFromServer;
import static com.lormevio.accounting.jz.AddRecordActivityTest.balance;
import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.text;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.AddRecordActivityTest.waitFor;
import static com.lormevio.accounting.jz.LoanOwedDetailActivityTest.fill;
import static com.lormevio.accounting.jz.LoanOwedRecordActivityTest.lendToWang;
import static com.lormevio.accounting.jz.LoanOwedRecordActivityTest.openLoan;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static com.lormevio.accounting.jz.NormalAccountDetailActivityTest.openAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Adding a loan from its lending account's screen, and editing or deleting one from its detail.
 */
@Config(qualifiers = "h1200dp")
public class AddLoanOwedActivityTest extends MainScreenTestCase {

    /**
     * Opens the account's loan records from the fund tab and, from there, the add screen.
     */
    static AddLoanOwedActivity openAdd(ActivityController<MainActivity> main, String account) throws Exception {
        // The records screen opens from the fund tab row named by account; its add button starts
        // the add screen plainly, so the intent is taken with getNextStartedActivity.
        LoanOwedRecordActivity records = openAccount(main, LoanOwedRecordActivity.class, account);
        records.findViewById(R.id.add_loan_owed).performClick();
        return open(AddLoanOwedActivity.class, shadowOf(records).getNextStartedActivity()).get();
    }

    @Test
    public void addsALoanFromCashAndRefusesAnEmptyAmount() throws Exception {
        String userId = userWithDefaults(context());
        // Stores a loan account with id userId-5 named 借给小王 before the main screen opens, so the
        // fund tab lists it.
        accountFromServer(context(), userId, userId + "-5", "借给小王", "10");
        server = standIn();
        main = openMain(context());
        AddLoanOwedActivity activity = openAdd(main, "借给小王");
        assertEquals("借款人", text(activity, R.id.person_label));
        activity.findViewById(R.id.save).performClick();
        // The toast is read without settling, so the empty amount is refused on the click itself,
        // before any background work.
        assertEquals("请输入有效金额", ShadowToast.getTextOfLatestToast());

        fill(activity, R.id.loan_owed_person, "小王");
        fill(activity, R.id.loan_owed_money, "1000");
        // The rate is typed as a percentage: 5 is stored as 0.05.
        fill(activity, R.id.rate, "5");
        activity.findViewById(R.id.save).performClick();
        settle();
        assertTrue(activity.isFinishing());
        // The paying account shows 现金 when none was picked.
        assertEquals("现金", text(activity, R.id.account));
        // The loan is read back through the account that holds it, named by fund id only.
        LoanOwed loan = DaoProvider.getInstance().getReportQuery()
                .getLoanOwedInAccount(context(), userId, new FundAccount(userId + "-5")).blockingGet().get(0);
        assertEquals("小王", loan.getLenderOrBorrower());
        assertEquals(0, loan.getType());
        assertEquals(0.05, loan.getRate(), 0.0001);
        // 1000 lent from cash raises the loan account to 1000 and drops cash to -1000.
        assertEquals(1000, balance(context(), userId, userId + "-5"), 0.001);
        assertEquals(-1000, balance(context(), userId, userId + "-1"), 0.001);
    }

    @Test
    public void editsTheAmountAsABalanceChange() throws Exception {
        String userId = userWithDefaults(context());
        lendToWang(context(), userId);
        server = standIn();
        main = openMain(context());
        LoanOwedDetailActivity detail = openLoan(main);
        detail.findViewById(R.id.edit_loan_owed).performClick();
        AddLoanOwedActivity activity = open(AddLoanOwedActivity.class, shadowOf(detail).getNextStartedActivity()).get();
        // The stored loan shows with two decimals, and its rate as 5.00.
        assertEquals("1000.00", text(activity, R.id.loan_owed_money));
        assertEquals("5.00", text(activity, R.id.rate));
        assertEquals("2024-05-01", text(activity, R.id.date_start));
        assertEquals("现金", text(activity, R.id.account));

        fill(activity, R.id.loan_owed_money, "1200");
        activity.findViewById(R.id.save).performClick();
        settle();
        // Changing 1000 to 1200 sets both balances to the new amount rather than adding 1200 on
        // top.
        assertEquals(1200, balance(context(), userId, userId + "-5"), 0.001);
        assertEquals(-1200, balance(context(), userId, userId + "-1"), 0.001);
        // The detail screen refreshes on IO threads, so its remaining-money label is polled until
        // it shows 1200.00.
        waitFor(() -> text(detail, R.id.loan_owed_left_money).equals("1200.00"));
    }

    @Test
    public void deletesTheLoanAndItsCharges() throws Exception {
        String userId = userWithDefaults(context());
        lendToWang(context(), userId);
        server = standIn();
        main = openMain(context());
        LoanOwedDetailActivity detail = openLoan(main);
        detail.findViewById(R.id.edit_loan_owed).performClick();
        AddLoanOwedActivity activity = open(AddLoanOwedActivity.class, shadowOf(detail).getNextStartedActivity()).get();
        activity.findViewById(R.id.delete).performClick();
        settle();
        // Deleting from the add screen also finishes the detail screen that opened it.
        assertTrue(detail.isFinishing());
        // Removing the loan removes its charges too, so both balances return to 0.
        assertEquals(0, balance(context(), userId, userId + "-5"), 0.001);
        assertEquals(0, balance(context(), userId, userId + "-1"), 0.001);
    }
}
