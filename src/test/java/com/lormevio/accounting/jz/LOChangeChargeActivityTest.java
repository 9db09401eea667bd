/*
 * Checks the two kinds of change row on a loan's detail list: the opening lend and a later balance
 * change. A loan of 1000 gets a change of 200 before the main screen opens. Each row is then
 * opened in its own change screen. The opening row offers only editing the loan, and the balance
 * change offers only deleting. Deleting it is checked against the stored account balances.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.balance;
import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.text;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.LoanOwedDetailActivityTest.openChange;
import static com.lormevio.accounting.jz.LoanOwedRecordActivityTest.lendToWang;
import static com.lormevio.accounting.jz.LoanOwedRecordActivityTest.openLoan;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.LoanOwed;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The opening charge and a balance change of the loan to 小王, opened from its change list.
 */
@Config(qualifiers = "h1200dp")
public class LOChangeChargeActivityTest extends MainScreenTestCase {

    @Test
    public void deletesABalanceChangeAndOffersEditingTheOpening() throws Exception {
        String userId = userWithDefaults(context());
        LoanOwed loan = lendToWang(context(), userId);
        loan.setLoanOwedMoney(1200);
        // The loan carries its new total of 1200 while 200 is passed as the change, which matches
        // the 1000 it was opened with; the call must write at least one row.
        assertTrue(DaoProvider.getInstance().getReportQuery().updateLoanOwedAddRemind(context(), userId, loan, 200, null).blockingGet() > 0);
        server = standIn();
        main = openMain(context());
        LoanOwedDetailActivity detail = openLoan(main);
        // The row titled 借出款 is the opening lend, so its screen shows the first 1000 and hides
        // delete, while its edit button starts AddLoanOwedActivity.
        LOChangeChargeActivity opening = open(LOChangeChargeActivity.class, openChange(detail, "借出款")).get();
        assertEquals("1000.00", text(opening, R.id.money));
        assertEquals(View.GONE, opening.findViewById(R.id.delete).getVisibility());
        opening.findViewById(R.id.edit_loan_owed).performClick();
        assertEquals(AddLoanOwedActivity.class.getName(), shadowOf(opening).getNextStartedActivity().getComponent().getClassName());

        LOChangeChargeActivity activity = open(LOChangeChargeActivity.class, openChange(detail, "借出款余额变更")).get();
        assertEquals("200.00", text(activity, R.id.money));
        assertEquals("借给小王", text(activity, R.id.account));
        assertEquals(View.GONE, activity.findViewById(R.id.edit_loan_owed).getVisibility());
        // settle lets the delete's background work end before the finish and the balances are
        // checked.
        activity.findViewById(R.id.delete).performClick();
        settle();
        assertTrue(activity.isFinishing());
        // Once the change is gone, the lending account (-5) holds 1000 and cash (-1) is down 1000,
        // the opening lend alone.
        assertEquals(1000, balance(context(), userId, userId + "-5"), 0.001);
        assertEquals(-1000, balance(context(), userId, userId + "-1"), 0.001);
    }
}
