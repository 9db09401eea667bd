/*
 * Covers ending loans from their detail screen: a loan to 小王 settled with interest, and a debt to
 * 小李 added, partly repaid with interest and then settled. Each step saves through a screen,
 * settles, and checks the balances of the loan account and of cash (userId + "-1"). The numbers of
 * each step follow from the one before.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AccountMergeActivityTest.accountFromServer;
import static com.lormevio.accounting.jz.AddLoanOwedActivityTest.openAdd;
import static com.lormevio.accounting.jz.AddRecordActivityTest.balance;
import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.text;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.AddRecordActivityTest.waitFor;
import static com.lormevio.accounting.jz.LoanOwedDetailActivityTest.change;
import static com.lormevio.accounting.jz.LoanOwedDetailActivityTest.fill;
import static com.lormevio.accounting.jz.LoanOwedRecordActivityTest.lendToWang;
import static com.lormevio.accounting.jz.LoanOwedRecordActivityTest.openLoan;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Settling the loan to 小王 from its detail screen, and a debt to 小李 from its start to its end.
 */
@Config(qualifiers = "h1200dp")
public class EndLoanOwedActivityTest extends MainScreenTestCase {

    @Test
    public void settlesTheRestIntoCashWithInterest() throws Exception {
        String userId = userWithDefaults(context());
        lendToWang(context(), userId);
        server = standIn();
        main = openMain(context());
        LoanOwedDetailActivity detail = openLoan(main);
        detail.findViewById(R.id.close_account).performClick();
        EndLoanOwedActivity activity = open(EndLoanOwedActivity.class, shadowOf(detail).getNextStartedActivity()).get();
        // The end screen opens with the loan's remaining amount and its memo filled in.
        assertEquals("1000.00", text(activity, R.id.money));
        assertEquals("买车", text(activity, R.id.memo));
        fill(activity, R.id.interest, "20");
        activity.findViewById(R.id.save).performClick();
        settle();
        assertTrue(activity.isFinishing());
        LoanOwed loan = DaoProvider.getInstance().getReportQuery().getLoanOwedById(context(), userId + "-loan").blockingGet().get();
        assertEquals(1, loan.getIsEnd());
        assertEquals(0, balance(context(), userId, userId + "-5"), 0.001);
        // The loan account ends at 0 and cash at 20, the interest entered.
        assertEquals(20, balance(context(), userId, userId + "-1"), 0.001);
        // The detail screen closes after the end screen does, so the test waits for it.
        waitFor(detail::isFinishing);
    }

    @Test
    public void aDebtIsAddedRepaidWithInterestAndSettled() throws Exception {
        String userId = userWithDefaults(context());
        // Parent type "11" makes the account a debt, which labels the person as the creditor.
        accountFromServer(context(), userId, userId + "-6", "欠小李", "11");
        server = standIn();
        main = openMain(context());
        AddLoanOwedActivity add = openAdd(main, "欠小李");
        assertEquals("债权人", text(add, R.id.person_label));
        fill(add, R.id.loan_owed_person, "小李");
        fill(add, R.id.loan_owed_money, "500");
        add.findViewById(R.id.save).performClick();
        settle();
        // Borrowing 500 puts the debt account at -500 and cash at +500.
        assertEquals(-500, balance(context(), userId, userId + "-6"), 0.001);
        assertEquals(500, balance(context(), userId, userId + "-1"), 0.001);

        // The debt is read back through its account to get the id and type the detail intent
        // needs; it is the account's only one.
        LoanOwed debt = DaoProvider.getInstance().getReportQuery()
                .getLoanOwedInAccount(context(), userId, new FundAccount(userId + "-6")).blockingGet().get(0);
        LoanOwedDetailActivity detail = open(LoanOwedDetailActivity.class,
                LoanOwedDetailActivity.newIntent(context(), debt.getLoanId(), debt.getType())).get();
        ReceiveRefundMoneyActivity refund = open(ReceiveRefundMoneyActivity.class, change(detail, R.id.receive_refund)).get();
        assertEquals("还款", refund.getTitle().toString());
        fill(refund, R.id.money, "200");
        fill(refund, R.id.interest, "5");
        refund.findViewById(R.id.save).performClick();
        settle();
        // Repaying 200 lowers the debt to -300. Cash pays the 200 and the 5 of interest: 500 - 205
        // = 295.
        assertEquals(-300, balance(context(), userId, userId + "-6"), 0.001);
        assertEquals(295, balance(context(), userId, userId + "-1"), 0.001);

        detail.findViewById(R.id.close_account).performClick();
        EndLoanOwedActivity end = open(EndLoanOwedActivity.class, shadowOf(detail).getNextStartedActivity()).get();
        // The end screen offers the 300 still owed.
        assertEquals("300.00", text(end, R.id.money));
        end.findViewById(R.id.save).performClick();
        settle();
        assertEquals(0, balance(context(), userId, userId + "-6"), 0.001);
        // Ending pays the 300 from cash, 295 - 300 = -5, and leaves the debt at 0.
        assertEquals(-5, balance(context(), userId, userId + "-1"), 0.001);
    }
}
