/*
 * Checks the detail screen of a settled loan and its delete. The loan is marked ended on
 * 2024-12-01, back into cash, and closed through endLoanOwed before the main screen opens. Its row
 * is then taken from the lending account's settled page, and the screen must show both dates and
 * both changes. The delete is checked in the stored loan and in the cash balance.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.balance;
import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.text;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.LoanOwedRecordActivityTest.lendToWang;
import static com.lormevio.accounting.jz.LoanOwedRecordActivityTest.list;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static com.lormevio.accounting.jz.NormalAccountDetailActivityTest.openAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.util.DateUtil;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The loan to 小王, settled on 2024-12-01, opened from the settled page of its lending account.
 */
@Config(qualifiers = "h1200dp")
public class LoanOwedEndDetailActivityTest extends MainScreenTestCase {

    @Test
    public void showsTheSettledLoanWithItsChangesAndDeletesIt() throws Exception {
        String userId = userWithDefaults(context());
        LoanOwed loan = lendToWang(context(), userId);
        // The end flag, date and target fund are set on the loan before endLoanOwed gets it; the
        // call must write at least one row.
        loan.setIsEnd(1);
        loan.setEndDate(DateUtil.parseDate("2024-12-01"));
        loan.seteTargetFund(new FundAccount(userId + "-1"));
        assertTrue(DaoProvider.getInstance().getReportQuery().endLoanOwed(context(), userId, loan, 1000, 0).blockingGet() > 0);
        server = standIn();
        main = openMain(context());
        LoanOwedRecordActivity records = openAccount(main, LoanOwedRecordActivity.class, "借给小王");
        // Page 1 of the account's pager holds the settled loans.
        row(list(records, 1), "被小王借").performClick();
        LoanOwedEndDetailActivity activity = open(LoanOwedEndDetailActivity.class, shadowOf(records).getNextStartedActivity()).get();
        assertEquals("小王", text(activity, R.id.loan_owed_person));
        assertEquals("2024-05-01", text(activity, R.id.date_start));
        assertEquals("2024-12-01", text(activity, R.id.date_end));
        ViewGroup changes = activity.findViewById(R.id.change_list);
        assertEquals("1000.00", MainActivityTest.text(row(changes, "借出款结清"), R.id.money));
        assertEquals("2024-05-01", MainActivityTest.text(row(changes, "借出款"), R.id.date));

        activity.findViewById(R.id.delete).performClick();
        settle();
        assertTrue(activity.isFinishing());
        // The loan's row stays in the store after the delete, with operation type 2, so the lookup
        // still finds it.
        assertEquals(2, DaoProvider.getInstance().getReportQuery().getLoanOwedById(context(), userId + "-loan").blockingGet().get().getOperationType());
        // With the settled loan deleted, cash nets to 0.
        assertEquals(0, balance(context(), userId, userId + "-1"), 0.001);
    }
}
