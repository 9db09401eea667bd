/*
 * Tests the instalment detail screen of a credit card's May 2024 bill, split into three periods.
 * charge() builds a charge on the card userId + "-c". A repayment plan is stored, and each period
 * is settled with a principal charge of 100 under bill 11 and a fee charge of 5 under bill 12 on
 * the 20th of May, June and July. The test opens the card's screen, waits for the third period's
 * row and taps it. It then checks that the detail screen lists a header and all three periods.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.AddRecordActivityTest.waitFor;
import static com.lormevio.accounting.jz.CreditAccountDetailActivityTest.creditCardFromServer;
import static com.lormevio.accounting.jz.CreditRefundListActivityTest.repayment;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static com.lormevio.accounting.jz.NormalAccountDetailActivityTest.detailList;
import static com.lormevio.accounting.jz.NormalAccountDetailActivityTest.openAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.DateUtil;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * May 2024's bill of a credit card in three instalments, opened from a charge on the card's screen.
 */
@Config(qualifiers = "h1200dp")
public class InstallmentDetailActivityTest extends MainScreenTestCase {

    /**
     * Used by this test for the principal and fee charges of each instalment period.
     */
    static UserCharge charge(String userId, String billId, double money, String day) {
        // The id joins the bill id and the day, so the principal and fee charges of one day never
        // collide, and neither do the same bill's charges on different days.
        UserCharge charge = new UserCharge(billId + "-" + day);
        charge.setUserId(userId);
        charge.setBillId(billId);
        // The account id must match the card created with userId + "-c" in the test.
        charge.setFundAccount(new FundAccount(userId + "-c"));
        charge.setMoney(money);
        charge.setDate(DateUtil.parseDate(day));
        return charge;
    }

    @Test
    public void showsThePlanWithEachPeriod() throws Exception {
        String userId = userWithDefaults(context());
        creditCardFromServer(context(), userId, userId + "-c", "招商信用卡");
        // The plan is for the 2024-05 bill in 3 periods with 300 in all, which the three principal
        // charges of 100 add up to.
        CreditRepayment plan = repayment(userId, "plan", "2024-05", 3, 300, DateUtil.parseDate("2024-05-20"));
        // each period's principal and fee on the card
        for (String day : new String[]{"2024-05-20", "2024-06-20", "2024-07-20"}) {
            // Each period's settle call gets the same plan with that day's principal and fee
            // charges, and must report rows written.
            assertTrue(DaoProvider.getInstance().getCreditRepaymentDao().settleRepaymentWithCharge(context(), plan,
                    charge(userId, "11", 100, day), charge(userId, "12", 5, day), false).blockingGet() > 0);
        }
        server = standIn();
        main = openMain(context());
        CreditAccountDetailActivity card = openAccount(main, CreditAccountDetailActivity.class, "招商信用卡");
        ExpandableListView cycles = detailList(card);
        // The third period's row reads "3/3期" after a "5月账单分期本金" label; waiting for it ensures the
        // card's list is filled before the row is tapped.
        waitFor(() -> AddRecordActivityTest.shows(cycles, "5月账单分期本金    3/3期"));
        row(cycles, "5月账单分期本金    3/3期").performClick();
        InstallmentDetailActivity activity = open(InstallmentDetailActivity.class,
                shadowOf(card).getNextStartedActivity()).get();

        ListView rows = activity.findViewById(R.id.record_list);
        // There are four rows: one header for the plan and one row for each of the three periods.
        assertEquals(4, rows.getChildCount());
        // The header names the bill month, the number of periods and which period the tapped
        // charge is, here the 3rd.
        assertEquals("2024-05账单分期 共3期 本笔为第3期", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("第1期 2024-05-20 本金100.00 手续费5.00", ((TextView) rows.getChildAt(1)).getText().toString());
        // Each period row shows its number, its date, the principal of 100.00 and the fee of 5.00.
        assertEquals("第3期 2024-07-20 本金100.00 手续费5.00", ((TextView) rows.getChildAt(3)).getText().toString());
    }
}
