/*
 * Covers lending 小王 more money from a loan's detail screen, then editing that addition. lendToWang
 * seeds the loan and standIn starts the server the main screen talks to. The tests store that
 * server and the main controller in the inherited server and main fields. Balances are read
 * straight from storage, while the detail screen's remaining amount is awaited because it
 * refreshes on its own.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lormevio.accounting.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Lending 小王 more from cash, from the loan's detail screen, and editing the addition.
 */
@Config(qualifiers = "h1200dp")
public class AdditionalLoanOwedActivityTest extends MainScreenTestCase {

    @Test
    public void lendsMoreFromCashAndEditsItFromTheChangeList() throws Exception {
        String userId = userWithDefaults(context());
        lendToWang(context(), userId);
        server = standIn();
        main = openMain(context());
        LoanOwedDetailActivity detail = openLoan(main);
        // change taps the detail's additional button and returns the intent it started, which is
        // then opened as a real screen.
        AdditionalLoanOwedActivity activity = open(AdditionalLoanOwedActivity.class, change(detail, R.id.additional)).get();
        assertEquals("追加借出", activity.getTitle().toString());
        fill(activity, R.id.money, "200");
        fill(activity, R.id.memo, "再借");
        activity.findViewById(R.id.save).performClick();
        settle();
        assertTrue(activity.isFinishing());
        // The two balances move in opposite directions by the addition. The account ending -5 goes
        // from 1000 to 1200 (1000 + 200), and the one ending -1 falls from -1000 to -1200.
        assertEquals(1200, balance(context(), userId, userId + "-5"), 0.001);
        assertEquals(-1200, balance(context(), userId, userId + "-1"), 0.001);
        // The detail screen updates its remaining amount asynchronously, so this polls until it
        // shows 1200.00 instead of asserting once.
        waitFor(() -> text(detail, R.id.loan_owed_left_money).equals("1200.00"));

        // openChange finds the 追加借出 row in the detail's change list and returns the intent it
        // starts. The screen then reopens filled with the stored amount, account and memo.
        activity = open(AdditionalLoanOwedActivity.class, openChange(detail, "追加借出")).get();
        assertEquals("200.00", text(activity, R.id.money));
        assertEquals("现金", text(activity, R.id.account));
        assertEquals("再借", text(activity, R.id.memo));
        fill(activity, R.id.money, "250");
        activity.findViewById(R.id.save).performClick();
        settle();
        // Editing 200 to 250 gives 1250, not 1450, so saving an edit replaces the earlier amount
        // rather than adding to it.
        assertEquals(1250, balance(context(), userId, userId + "-5"), 0.001);
        assertEquals(-1250, balance(context(), userId, userId + "-1"), 0.001);
    }

    @Test
    public void refusesAnAmountThatIsNoNumber() throws Exception {
        lendToWang(context(), userWithDefaults(context()));
        server = standIn();
        main = openMain(context());
        AdditionalLoanOwedActivity activity = open(AdditionalLoanOwedActivity.class,
                change(openLoan(main), R.id.additional)).get();
        // A lone "." is text that parses to no number, so it is refused with a toast instead of
        // being saved as zero.
        fill(activity, R.id.money, ".");
        activity.findViewById(R.id.save).performClick();
        settle();
        assertEquals("请输入有效金额", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
