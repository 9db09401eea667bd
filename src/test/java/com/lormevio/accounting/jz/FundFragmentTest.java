package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.addCard;
import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.saveCharge;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.MainActivityTest.fragment;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.settleMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static com.lormevio.accounting.jz.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.util.DateUtil;
import com.sun.net.httpserver.HttpServer;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The fund tab, on a tall screen so that the whole list is laid out; its helpers serve the
 * transfer tests too.
 */
@Config(qualifiers = "h1200dp")
public class FundFragmentTest extends AppTestCase {

    /**
     * This is assigned inside the test and stopped by stopStandIn after each test.
     */
    private HttpServer server;

    /**
     * Taps the fund tab of the main screen; returns the fund page.
     */
    static View openFundTab(MainActivity main) throws Exception {
        // Tapping the fund tab and settling the main screen puts FundFragment's view in place
        // before it is returned.
        main.findViewById(R.id.fund_layout).performClick();
        settleMain();
        return fragment(main, FundFragment.class).getView();
    }

    /**
     * The row of the account list that names the account.
     */
    static View accountRow(View fundPage, String name) {
        // Only children of account_list are searched, so a row outside the laid-out area is
        // reported as missing.
        ViewGroup list = fundPage.findViewById(R.id.account_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView nameView = list.getChildAt(i).findViewById(R.id.account_name);
            // Group rows without an account_name view are skipped by the null check, and
            // contentEquals compares the text exactly, with no trimming or partial match.
            if (nameView != null && name.contentEquals(nameView.getText())) {
                return list.getChildAt(i);
            }
        }
        // Throwing AssertionError makes a missing row fail the test with the account's name in the
        // message.
        throw new AssertionError("no account " + name);
    }

    private static void addCreditCard(Context context, String userId) {
        // The id userId + "-3" is the account the third charge below is booked to.
        FundAccount card = new FundAccount(userId + "-3", "招商信用卡", null, "ft_xinyongka", new FundAccount("3"),
                userId, "#f2a33b", "0", "3");
        // updateAccount reports the number of rows written, and anything above zero counts as
        // stored.
        assertTrue(DaoProvider.getInstance().getFundAccountDao().updateAccount(context, card, true).blockingGet() > 0);
    }

    @After
    public void stopStandIn() {
        server.stop(0);
    }

    @Test
    public void listsTheAccountsWithBalancesAndTotalsAndATapOpensOne() throws Exception {
        String userId = userWithDefaults(context());
        addCard(context(), userId);
        addCreditCard(context(), userId);
        String today = DateUtil.formatDate(new Date());
        // The charges are 30 on cash (userId-1), 100 on the savings card (userId-2) and 50 on the
        // credit card (userId-3), all dated today.
        saveCharge(context(), userId, "1001", userId + "-1", 30, today, null, null);
        saveCharge(context(), userId, "2001", userId + "-2", 100, today, null, null);
        saveCharge(context(), userId, "1003", userId + "-3", 50, today, null, null);
        server = standIn();
        ActivityController<MainActivity> controller = openMain(context());
        View fund = openFundTab(controller.get());

        // The three accounts are counted in the header.
        assertEquals("全部账户(3)", text(fund, R.id.tv_fund_type));
        // The totals follow from the charges: assets are -30 + 100 = 70, the debt is the card's
        // 50, and the head amount is 70 - 50 = 20.
        assertEquals("20.00", text(fund, R.id.head_money));
        assertEquals("70.00", text(fund, R.id.tv_means_money));
        assertEquals("50.00", text(fund, R.id.tv_debt_money));
        ViewGroup list = fund.findViewById(R.id.account_list);
        // Group rows are found by type name with row(), and each group's total equals its single
        // account's balance.
        assertEquals("-30.00", text(row(list, "现金"), R.id.total_money));
        assertEquals("-50.00", text(row(list, "信用卡"), R.id.total_money));
        assertEquals("-30.00", text(accountRow(fund, "现金"), R.id.account_left_money));
        assertEquals("100.00", text(accountRow(fund, "储蓄卡"), R.id.account_left_money));
        View credit = accountRow(fund, "招商信用卡");
        assertEquals("-50.00", text(credit, R.id.account_left_money));
        // The credit card row's memo shows the card's limit text.
        assertEquals("信用卡额度0.0", text(credit, R.id.account_memo));

        accountRow(fund, "储蓄卡").performClick();
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(NormalAccountDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The tap passes the savings card's id, userId + "-2", under EXTRA_FUND_ID.
        assertEquals(userId + "-2", opened.getStringExtra(NormalAccountDetailActivity.EXTRA_FUND_ID));
        credit.performClick();
        opened = shadowOf(controller.get()).getNextStartedActivity();
        // A credit card row starts CreditAccountDetailActivity instead of the normal account
        // screen.
        assertEquals(CreditAccountDetailActivity.class.getName(), opened.getComponent().getClassName());
        controller.destroy();
    }
}
