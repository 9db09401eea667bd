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

import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.util.DateUtil;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Money that 小王 pays back into cash, with interest, from the loan's detail screen.
 */
@Config(qualifiers = "h1200dp")
public class ReceiveRefundMoneyActivityTest extends MainScreenTestCase {

    @Test
    public void receives300With10Interest() throws Exception {
        String userId = userWithDefaults(context());
        lendToWang(context(), userId);
        server = standIn();
        main = openMain(context());
        LoanOwedDetailActivity detail = open(LoanOwedDetailActivity.class, openLoan(main)).get();
        ReceiveRefundMoneyActivity activity = open(ReceiveRefundMoneyActivity.class, change(detail, R.id.receive_refund)).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.interest_row).getVisibility());
        fill(activity, R.id.money, "300");
        fill(activity, R.id.interest, "10");
        activity.findViewById(R.id.save).performClick();
        settle();
        assertTrue(activity.isFinishing());
        assertEquals(700, balance(context(), userId, userId + "-5"), 0.001);
        assertEquals(-690, balance(context(), userId, userId + "-1"), 0.001);
        waitFor(() -> text(detail, R.id.interest_money).equals("10.00"));
    }

    @Test
    public void anInterestRowOpensItsReceiptAndDeletingDropsBoth() throws Exception {
        String userId = userWithDefaults(context());
        LoanOwed loan = lendToWang(context(), userId);
        assertTrue(DaoProvider.getInstance().getReportQuery().generateChangeCharge(context(), loan,
                new FundAccount(userId + "-1"), DateUtil.parseDate("2024-06-01"), 300, 10, "还了一部分").d() > 0);
        server = standIn();
        main = openMain(context());
        LoanOwedDetailActivity detail = open(LoanOwedDetailActivity.class, openLoan(main)).get();
        ReceiveRefundMoneyActivity activity = open(ReceiveRefundMoneyActivity.class, openChange(detail, "利息收入")).get();
        assertEquals("300.00", text(activity, R.id.money));
        assertEquals("10.00", text(activity, R.id.interest));
        assertEquals("现金", text(activity, R.id.account));

        activity.findViewById(R.id.delete).performClick();
        settle();
        assertEquals(1000, balance(context(), userId, userId + "-5"), 0.001);
        assertEquals(-1000, balance(context(), userId, userId + "-1"), 0.001);
        waitFor(() -> text(detail, R.id.change_count).equals("变更记录:1条"));
    }
}
