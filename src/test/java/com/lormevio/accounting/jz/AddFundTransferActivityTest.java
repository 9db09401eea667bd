/*
 * Covers the transfer screen opened from the fund tab: its defaults, the fee arithmetic, the
 * refusal of a transfer to the same account, and one-time versus weekly transfers. setUp gives the
 * user the default data plus a savings card before the main activity opens, so the fund tab lists
 * two accounts. Each test saves through transfer_ok and then reads the TransferCycle rows straight
 * from the database. It also reads the balances of the cash account (userId-1) and the card
 * (userId-2). A saved transfer both writes a cycle row and moves the two balances at once.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.addCard;
import static com.lormevio.accounting.jz.AddRecordActivityTest.balance;
import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.pickAccount;
import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.text;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.FundFragmentTest.accountRow;
import static com.lormevio.accounting.jz.FundFragmentTest.openFundTab;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.settleMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.util.DateUtil;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Transfers between the cash account and a savings card, from the fund tab's "转账" button.
 */
@Config(qualifiers = "h1200dp")
public class AddFundTransferActivityTest extends MainScreenTestCase {

    /**
     * Set in setUp and reused to build the account ids userId-1 and userId-2.
     */
    private String userId;
    /**
     * The card is added before openMain, so it is already stored when the main screen first loads.
     */
    @Before
    public void setUp() throws Exception {
        userId = userWithDefaults(context());
        addCard(context(), userId);
        server = standIn();
        main = openMain(context());
    }

    private AddFundTransferActivity openTransfer() throws Exception {
        View fund = openFundTab(main.get());
        // The transfer screen is started plainly rather than for result, so its intent is taken
        // with getNextStartedActivity.
        fund.findViewById(R.id.btn_transform).performClick();
        return open(AddFundTransferActivity.class, shadowOf(main.get()).getNextStartedActivity()).get();
    }

    /**
     * An empty fee string is allowed; the recurring test passes "" and expects a poundage of 0.
     */
    private static void enter(AddFundTransferActivity activity, String money, String fee) {
        ((EditText) activity.findViewById(R.id.transfer_money)).setText(money);
        ((EditText) activity.findViewById(R.id.transfer_fee_money)).setText(fee);
    }

    /**
     * Reads every stored cycle; the tests start with none, so get(0) is the transfer just saved.
     */
    private List<TransferCycle> cycles() throws Exception {
        return DBHelper.getInstance(context()).getTransferCycleDao().queryForAll();
    }

    @Test
    public void oneTimeTransferWithAFeeIsBookedAndTheSameAccountOnBothSidesIsRefused() throws Exception {
        AddFundTransferActivity activity = openTransfer();
        // the first two accounts are the default sides
        assertEquals("现金", text(activity, R.id.account_out_name));
        assertEquals("储蓄卡", text(activity, R.id.account_in_name));
        assertEquals("仅一次", text(activity, R.id.transfer_type));
        assertEquals("转账日期", text(activity, R.id.date_type));
        // The start date defaults to today, in DateUtil's format.
        assertEquals(DateUtil.formatDate(new Date()), text(activity, R.id.transfer_start_date));
        enter(activity, "100", "2");
        // With 100 sent and a fee of 2, the receiving side gets 100 - 2 = 98, shown with two
        // decimals.
        assertEquals("实际到账金额为：98.00元", text(activity, R.id.fund_transfer_dest_get));

        // Setting the receiving side to 现金 as well puts the cash account on both sides.
        pickAccount(activity, R.id.account_in_container, "现金");
        activity.findViewById(R.id.transfer_ok).performClick();
        settleMain();
        assertEquals("不可向同账户转账", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The refused save leaves the screen open and writes no cycle.
        assertTrue(cycles().isEmpty());

        pickAccount(activity, R.id.account_in_container, "储蓄卡");
        activity.findViewById(R.id.transfer_ok).performClick();
        settleMain();
        assertEquals("添加转账成功", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // A one-time transfer goes back to MainActivity, and its "fragment" extra names
        // FundFragment.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(FundFragment.class.getName(), next.getStringExtra("fragment"));
        TransferCycle cycle = cycles().get(0);
        // A one-time transfer is stored with cycle type -1.
        assertEquals(-1, cycle.getCycleType());
        // The cycle keeps the amount that arrives (98) and the fee (2) apart.
        assertEquals(98, cycle.getMoney(), 0.001);
        assertEquals(2, cycle.getPoundage(), 0.001);
        // The cash account drops by the full 100 while the card gains only 98.
        assertEquals(-100, balance(context(), userId, userId + "-1"), 0.001);
        assertEquals(98, balance(context(), userId, userId + "-2"), 0.001);
        // the fund tab shows the new balances
        View fund = openFundTab(main.get());
        // The fund tab is reopened so its rows show balances read after the save, formatted with
        // two decimals.
        assertEquals("98.00", MainActivityTest.text(accountRow(fund, "储蓄卡"), R.id.account_left_money));
        assertEquals("-100.00", MainActivityTest.text(accountRow(fund, "现金"), R.id.account_left_money));
    }

    @Test
    public void recurringTransferIsSavedAndBookedFromToday() throws Exception {
        AddFundTransferActivity activity = openTransfer();
        // The type chooser opens an option_list dialog, and the 每周 row is tapped at its own
        // adapter position.
        activity.findViewById(R.id.transfer_type_container).performClick();
        settleMain();
        AdapterView<?> options = ShadowDialog.getLatestDialog().findViewById(R.id.option_list);
        View weekly = row(options, "每周");
        options.performItemClick(weekly, options.getPositionForView(weekly), 0);
        assertEquals("每周", text(activity, R.id.transfer_type));
        // Choosing a repeating type relabels the date as a start date and reveals the end date
        // row.
        assertEquals("起始日期", text(activity, R.id.date_type));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.transfer_enddate_container).getVisibility());
        enter(activity, "50", "");
        activity.findViewById(R.id.transfer_ok).performClick();
        settleMain();

        assertEquals("添加转账成功", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        // A recurring transfer goes on to FundTransferRecordActivity instead of back to the main
        // screen.
        assertEquals(FundTransferRecordActivity.class.getName(), next.getComponent().getClassName());
        TransferCycle cycle = cycles().get(0);
        // Weekly is stored as cycle type 3, and the empty fee as 0.
        assertEquals(3, cycle.getCycleType());
        assertEquals(50, cycle.getMoney(), 0.001);
        assertEquals(0, cycle.getPoundage(), 0.001);
        // The first occurrence falls today, so 50 leaves cash and 50 reaches the card at once.
        assertEquals(-50, balance(context(), userId, userId + "-1"), 0.001);
        assertEquals(50, balance(context(), userId, userId + "-2"), 0.001);
    }
}
