/*
 * Records money that 小王 pays back on the loan made by lendToWang, with interest, and then deletes
 * it again. Before the repayment, the loan account (suffix -5) holds 1000 and cash (suffix -1)
 * holds -1000. The balances are checked after saving and again after the deletion, and the detail
 * screen is checked as it refreshes.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.balance;
import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.text;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.AddRecordActivityTest.waitFor;
import static com.lormevio.accounting.jz.LoanOwedDetailActivityTest.change;
import static com.lormevio.accounting.jz.LoanOwedDetailActivityTest.fill;
import static com.lormevio.accounting.jz.LoanOwedDetailActivityTest.openChange;
import static com.lormevio.accounting.jz.LoanOwedRecordActivityTest.lendToWang;
import static com.lormevio.accounting.jz.LoanOwedRecordActivityTest.openLoan;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lormevio.accounting.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Money that 小王 pays back into cash, with interest, from the loan's detail screen, and its deletion
 * from the interest row.
 */
@Config(qualifiers = "h1200dp")
public class ReceiveRefundMoneyActivityTest extends MainScreenTestCase {

    @Test
    public void receives300With10InterestAndTheInterestRowDeletesBoth() throws Exception {
        String userId = userWithDefaults(context());
        // The loan is created in the database before the main screen opens, so openLoan can find
        // it.
        lendToWang(context(), userId);
        server = standIn();
        main = openMain(context());
        LoanOwedDetailActivity detail = openLoan(main);
        ReceiveRefundMoneyActivity activity = open(ReceiveRefundMoneyActivity.class, change(detail, R.id.receive_refund)).get();
        fill(activity, R.id.money, "300");
        fill(activity, R.id.interest, "10");
        activity.findViewById(R.id.save).performClick();
        settle();
        assertTrue(activity.isFinishing());
        // 300 is paid back out of the 1000 lent, so 700 remains on the loan.
        assertEquals(700, balance(context(), userId, userId + "-5"), 0.001);
        // Cash gets the 300 back plus the interest of 10: -1000 + 310 = -690.
        assertEquals(-690, balance(context(), userId, userId + "-1"), 0.001);
        waitFor(() -> text(detail, R.id.interest_money).equals("10.00"));

        // Opening the repayment from its interest row brings back both amounts and the cash
        // account.
        activity = open(ReceiveRefundMoneyActivity.class, openChange(detail, "利息收入")).get();
        assertEquals("300.00", text(activity, R.id.money));
        assertEquals("10.00", text(activity, R.id.interest));
        assertEquals("现金", text(activity, R.id.account));
        activity.findViewById(R.id.delete).performClick();
        settle();
        // Deleting from the interest row removes the repayment and the interest together, so both
        // balances return to their state right after the loan.
        assertEquals(1000, balance(context(), userId, userId + "-5"), 0.001);
        assertEquals(-1000, balance(context(), userId, userId + "-1"), 0.001);
        // Only one change record is left, the one made by the loan itself.
        waitFor(() -> text(detail, R.id.change_count).equals("变更记录:1条"));
    }
}
