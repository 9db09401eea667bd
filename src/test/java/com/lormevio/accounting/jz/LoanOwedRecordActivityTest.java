/*
 * Sets up a loan the way a synced record arrives and checks how the lending account's screen lists
 * it. lendToWang builds the account and the loan and stores them. openLoan and list walk the
 * screens from the fund tab to the loan's detail, waiting for the pager's pages to fill, and other
 * loan tests use them too. The test checks the row's amount, date and memo, the page total, and
 * that a tap starts the detail screen with the loan's id.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AccountMergeActivityTest.accountFromServer;
import static com.lormevio.accounting.jz.AccountMergeActivityTest.fromServer;
import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.AddRecordActivityTest.waitFor;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static com.lormevio.accounting.jz.MainActivityTest.text;
import static com.lormevio.accounting.jz.NormalAccountDetailActivityTest.openAccount;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.LoanOwed;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * A loan of 1000 to 小王 from the cash account, listed on its lending account's screen, opened
 * from the account's row on the fund tab; its helpers serve the loan detail test too.
 */
@Config(qualifiers = "h1200dp")
public class LoanOwedRecordActivityTest extends MainScreenTestCase {

    /**
     * A lending account of the user, "借给小王", and a loan of 1000 from cash on 2024-05-01, due
     * 2024-12-01 at 5% a year, saved as the loan screen saves it; returns the stored loan.
     */
    static LoanOwed lendToWang(Context context, String userId) throws Exception {
        // The lending account gets the id userId-5, which the loan names as its own fund below;
        // cash is userId-1.
        accountFromServer(context, userId, userId + "-5", "借给小王", "10");
        // The {userId} marks in the JSON take the user's id, so the loan's id comes out as
        // userId-loan, the id it is read back by below.
        LoanOwed loan = fromServer(userId, "{\"bk_loan\":[{\"loanid\":\"{userId}-loan\",\"cuserid\":\"{userId}\","
                + "\"itype\":0,\"lender\":\"小王\",\"jmoney\":1000,\"cborrowdate\":\"2024-05-01\","
                + "\"crepaymentdate\":\"2024-12-01\",\"rate\":0.05,\"interest\":1,\"interesttype\":0,\"iend\":0,"
                + "\"cmemo\":\"买车\",\"cthefundid\":\"{userId}-5\",\"ctargetfundid\":\"{userId}-1\","
                + "\"operatortype\":0}]}").readReportQuery().next();
        // addLoanOwed is held to a result of 3 here; any other count fails the setup.
        assertEquals(3, (int) DaoProvider.getInstance().getReportQuery().addLoanOwed(context, loan, null).blockingGet());
        // The loan is read back from the store rather than returned as parsed, so callers get its
        // fields as saved.
        return DaoProvider.getInstance().getReportQuery().getLoanOwedById(context, userId + "-loan").blockingGet().get();
    }

    /**
     * Opens the lending account's screen from the fund tab and, from the loan's row on it, the
     * loan's detail.
     */
    static LoanOwedDetailActivity openLoan(ActivityController<MainActivity> main) throws Exception {
        LoanOwedRecordActivity records = openAccount(main, LoanOwedRecordActivity.class, "借给小王");
        // Page 0 lists the open loans, where this unsettled one appears.
        row(list(records, 0), "被小王借").performClick();
        return open(LoanOwedDetailActivity.class, shadowOf(records).getNextStartedActivity()).get();
    }

    /**
     * The rows of the open (0) or settled (1) records.
     */
    static ViewGroup list(LoanOwedRecordActivity activity, int page) throws Exception {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The pager builds its pages and the list fills its rows in the background, so this waits
        // until the page exists and shows at least one row; a page that stays empty never meets
        // the condition, and waitFor fails.
        waitFor(() -> pager.getChildCount() > page && ((ViewGroup) pager.getChildAt(page).findViewById(R.id.data_list)).getChildCount() > 0);
        return pager.getChildAt(page).findViewById(R.id.data_list);
    }

    @Test
    public void listsTheLoansAndATapOpensOne() throws Exception {
        String userId = userWithDefaults(context());
        lendToWang(context(), userId);
        server = standIn();
        main = openMain(context());
        LoanOwedRecordActivity activity = openAccount(main, LoanOwedRecordActivity.class, "借给小王");

        ViewGroup list = list(activity, 0);
        // This loan is the only row on the open page.
        assertEquals(1, list.getChildCount());
        View loan = row(list, "被小王借");
        assertEquals("+1000.00", text(loan, R.id.money));
        View page = ((ViewPager) activity.findViewById(R.id.view_pager)).getChildAt(0);
        assertEquals("累计借出款：+1000.00", text(page, R.id.total_money));
        assertEquals("借出日期：2024-05-01", text(loan, R.id.date));
        assertEquals("买车", text(loan, R.id.memo));
        loan.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoanOwedDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The tap passes the loan's id to the detail screen in EXTRA_LOAN_OWED_ID.
        assertEquals(userId + "-loan", opened.getStringExtra(LoanOwedDetailActivity.EXTRA_LOAN_OWED_ID));
    }
}
