/*
 * Checks the credit card detail screen: charges grouped into bill cycles, repayments counted
 * against the bill they name, a Huabei repay day that is kept, and the strike-through of an
 * instalment cycle. Each test seeds the database first, merging the card in as sync data and
 * writing charges or repayments through the DAOs. Only then does it start the server and the main
 * screen and open the account by name from the fund tab. creditCardFromServer is package-visible
 * because CreditRefundListActivityTest builds its card the same way. The tall h1200dp screen gives
 * the lists room to lay out the rows that getChildAt reads.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AccountMergeActivityTest.accountFromServer;
import static com.lormevio.accounting.jz.AccountMergeActivityTest.fromServer;
import static com.lormevio.accounting.jz.AccountMergeActivityTest.version;
import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.saveCharge;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.AddRecordActivityTest.waitFor;
import static com.lormevio.accounting.jz.CreditRefundListActivityTest.repay;
import static com.lormevio.accounting.jz.CreditRefundListActivityTest.repayment;
import static com.lormevio.accounting.jz.InstallmentDetailActivityTest.charge;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static com.lormevio.accounting.jz.MainActivityTest.text;
import static com.lormevio.accounting.jz.NormalAccountDetailActivityTest.detailList;
import static com.lormevio.accounting.jz.NormalAccountDetailActivityTest.openAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ExpandableListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A credit card with bill day 10, its charges grouped by bill cycle, opened from its row on the
 * fund tab; its helper serves the repayment list test too.
 */
@Config(qualifiers = "h1200dp")
public class CreditAccountDetailActivityTest extends MainScreenTestCase {

    /**
     * A credit card account of the user as the server sends it, with its card details: bill day
     * 10 (in the bill), repay day 25, a limit of 5000, months by bill cycle.
     */
    static void creditCardFromServer(Context context, String userId, String fundId, String name) throws Exception {
        // Parent type "3" makes the account a credit card; the card details are the same for both
        // kinds.
        creditAccountFromServer(context, userId, fundId, name, "3");
    }

    /**
     * The same for a credit card ("3") or a Huabei ("16") account.
     */
    private static void creditAccountFromServer(Context context, String userId, String fundId, String name, String parent)
            throws Exception {
        accountFromServer(context, userId, fundId, name, parent);
        // The user's sync version is read after accountFromServer and passed as both version
        // arguments of the credit detail merge.
        long version = version(context, userId);
        // Asserting the merge result makes a failed merge stop the test here, in setup, and not
        // later as a wrong screen.
        assertTrue(DaoProvider.getInstance().getCreditExtraDao().mergeSyncData(context, fromServer(userId,
                "{\"bk_user_credit\":[{\"ccardid\":\"" + fundId + "\",\"cfundid\":\"" + fundId + "\","
                        + "\"cuserid\":\"{userId}\",\"ibilldate\":10,\"irepaydate\":25,\"ibilldateinbill\":1,"
                        + "\"iusebilldate\":1,\"iquota\":5000,\"iversion\":1,\"operatortype\":0,"
                        + "\"cwritedate\":\"2024-01-01 00:00:00.000\"}]}").readCreditExtra(), version, version));
    }

    @Test
    public void groupsTheChargesByBillCycle() throws Exception {
        String userId = userWithDefaults(context());
        creditCardFromServer(context(), userId, userId + "-c", "招商信用卡");
        saveCharge(context(), userId, "1001", userId + "-c", 30, "2024-04-12", "午饭", null);
        saveCharge(context(), userId, "1002", userId + "-c", 20, "2024-05-10", "地铁", null);
        saveCharge(context(), userId, "1001", userId + "-c", 45, "2024-05-11", "晚饭", null);
        server = standIn();
        main = openMain(context());
        CreditAccountDetailActivity activity = openAccount(main, CreditAccountDetailActivity.class, "招商信用卡");

        assertEquals("招商信用卡", text(activity.findViewById(android.R.id.content), R.id.account_name));
        ExpandableListView list = detailList(activity);
        // With bill day 10, the charges of 04-12 and 05-10 fall in the cycle 04.11-05.10 and the
        // one of 05-11 in 05.11-06.10, giving two groups.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // The newest cycle comes first and is named by the month it ends in.
        View june = list.getChildAt(0);
        assertEquals("06月", text(june, R.id.month));
        assertEquals("05.11-06.10", text(june, R.id.bill_cycle));
        // Only the 45 of 05-11 lies in this cycle.
        assertEquals("-45.00", text(june, R.id.total_money));
        assertEquals("-45.00", text(row(list, "晚饭"), R.id.money));
        View may = row(list, "04.11-05.10");
        // The 30 and the 20 of the earlier cycle.
        assertEquals("-50.00", text(may, R.id.total_money));
        assertEquals("本期账单", text(may, R.id.repay_state));
    }

    @Test
    public void theHuabeiRepayDayPickedIsKept() throws Exception {
        String userId = userWithDefaults(context());
        creditAccountFromServer(context(), userId, userId + "-h", "花呗", "16");
        server = standIn();
        main = openMain(context());
        CreditAccountDetailActivity activity = openAccount(main, CreditAccountDetailActivity.class, "花呗");
        // The repay day row shows only after the account's card details are loaded, so the test
        // waits for it before reading the day.
        waitFor(() -> activity.findViewById(R.id.repay_day).getVisibility() == View.VISIBLE);
        assertEquals("每月25日", text(activity.findViewById(android.R.id.content), R.id.repay_day_text));
        activity.findViewById(R.id.repay_day).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_day_one).performClick();
        settle();

        // A new screen for the same account must show the picked day again and mark the same
        // option in its dialog, iv_ok1 beside ll_day_one.
        CreditAccountDetailActivity reopened = openAccount(main, CreditAccountDetailActivity.class, "花呗");
        waitFor(() -> text(reopened.findViewById(android.R.id.content), R.id.repay_day_text).equals("每月9日"));
        reopened.findViewById(R.id.repay_day).performClick();
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.iv_ok1).getVisibility());
    }

    /**
     * A repayment counts once, in the bill it repays, and not again in the cycle of its day.
     */
    @Test
    public void eachCycleCountsTheRepaymentsOfItsBill() throws Exception {
        String userId = userWithDefaults(context());
        creditCardFromServer(context(), userId, userId + "-c", "招商信用卡");
        saveCharge(context(), userId, "1003", userId + "-c", 100, "2024-04-15", null, null);
        saveCharge(context(), userId, "1003", userId + "-c", 80, "2024-05-15", null, null);
        // May's bill is repaid on 05-20, a day inside the cycle 05.11-06.10, yet the repayment
        // belongs to the bill of 04.11-05.10.
        repay(context(), userId, "may", "2024-05", 100, DateUtil.parseDate("2024-05-20"));
        repay(context(), userId, "june", "2024-06", 30, DateUtil.parseDate("2024-06-20"));
        server = standIn();
        main = openMain(context());
        ExpandableListView list = detailList(openAccount(main, CreditAccountDetailActivity.class, "招商信用卡"));

        // Repayments add no groups of their own: there is still one group per cycle with charges.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        View june = row(list, "05.11-06.10");
        assertEquals("本期账单", text(june, R.id.repay_state));
        // The 80 charged on 05-15, less the 30 repaid for June's bill. Had May's 100 also counted
        // here by its day, nothing would be left.
        assertEquals("剩余应还：50.00元", text(june, R.id.left_repay_money));
        // The 100 charged on 04-15, less the 100 repaid for May's bill.
        assertEquals("账单已还清", text(row(list, "04.11-05.10"), R.id.repay_state));
    }

    /**
     * Only the cycle with an instalment shows its amount struck through, also in a group view that
     * the list reuses.
     */
    @Test
    public void onlyTheInstalmentCycleIsStruckThrough() throws Exception {
        String userId = userWithDefaults(context());
        creditCardFromServer(context(), userId, userId + "-c", "招商信用卡");
        saveCharge(context(), userId, "1001", userId + "-c", 30, "2024-03-12", null, null);
        // Settles a repayment of May's bill in three instalments of 300, with two charges on 05-20
        // of 100 and 5. A result above 0 shows that something was written.
        assertTrue(DaoProvider.getInstance().getCreditRepaymentDao().settleRepaymentWithCharge(context(),
                repayment(userId, "plan", "2024-05", 3, 300, DateUtil.parseDate("2024-05-20")),
                charge(userId, "11", 100, "2024-05-20"), charge(userId, "12", 5, "2024-05-20"), false).blockingGet() > 0);
        server = standIn();
        main = openMain(context());
        ExpandableListView list = detailList(openAccount(main, CreditAccountDetailActivity.class, "招商信用卡"));

        List<String> struck = new ArrayList<>();
        View view = null;
        // Each group view is built through the adapter with the previous view passed in for reuse,
        // so a view struck through for one cycle must be reset for the next.
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            view = list.getExpandableListAdapter().getGroupView(i, true, view, list);
            if (view.findViewById(R.id.line_delete).getVisibility() == View.VISIBLE) {
                struck.add(text(view, R.id.bill_cycle));
            }
        }
        // The 03-12 charge lies in 03.11-04.10 and must stay unstruck; only 04.11-05.10, the cycle
        // of May's bill, holds the instalment.
        assertEquals(Collections.singletonList("04.11-05.10"), struck);
    }
}
