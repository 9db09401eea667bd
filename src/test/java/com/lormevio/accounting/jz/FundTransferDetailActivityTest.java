/*
 * Tests the detail screen of a transfer from the savings card to cash. openTransfer() stores a
 * one-time transfer cycle straight through the DAO. It then opens the main screen and the cash
 * account's screen, waits for the transfer's row, and taps it to open FundTransferDetailActivity.
 * One test checks the shown fields and that deleting brings both balances back to zero. The other
 * checks that an amount of "." is refused and that a zero fee saves no fee charge.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.addCard;
import static com.lormevio.accounting.jz.AddRecordActivityTest.balance;
import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.shows;
import static com.lormevio.accounting.jz.AddRecordActivityTest.storedCharge;
import static com.lormevio.accounting.jz.AddRecordActivityTest.text;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.AddRecordActivityTest.waitFor;
import static com.lormevio.accounting.jz.LoanOwedDetailActivityTest.fill;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static com.lormevio.accounting.jz.NormalAccountDetailActivityTest.detailList;
import static com.lormevio.accounting.jz.NormalAccountDetailActivityTest.openAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ExpandableListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.util.DateUtil;

import java.util.Date;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A transfer from a savings card to the cash account, opened from its row on the cash account's
 * screen.
 */
@Config(qualifiers = "h1200dp")
public class FundTransferDetailActivityTest extends MainScreenTestCase {

    @Test
    public void showsTheTransferAndDeletesIt() throws Exception {
        String userId = userWithDefaults(context());
        // a one-time transfer of 100 with a fee of 2, as the transfer screen saves it
        FundTransferDetailActivity activity = openTransfer(userId, 98, 2);

        // The account named "out" is the savings card (userId-2) and the "in" account is cash
        // (userId-1), as set in openTransfer.
        assertEquals("储蓄卡", text(activity, R.id.account_out_name));
        assertEquals("现金", text(activity, R.id.account_in_name));
        // The shown amount includes the fee: the cycle stores 98 and a poundage of 2, and the
        // screen shows 98 + 2 = 100.00 with the fee 2.00 on its own.
        assertEquals("100.00", text(activity, R.id.transfer_money));
        assertEquals("2.00", text(activity, R.id.transfer_fee_money));
        assertEquals("还房租", text(activity, R.id.transfer_memo));
        assertEquals(DateUtil.formatDate(new Date()), text(activity, R.id.transfer_date));

        activity.findViewById(R.id.delete).performClick();
        // Deleting asks for confirmation; the ok button of the latest dialog confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        settle();
        assertTrue(activity.isFinishing());
        // After the delete, neither account keeps any part of the transfer or its fee, so both
        // balances are back to 0.
        assertEquals(0, balance(context(), userId, userId + "-1"), 0.001);
        assertEquals(0, balance(context(), userId, userId + "-2"), 0.001);
    }

    @Test
    public void refusesAnAmountThatIsNoNumberAndSavesNoFeeOfZero() throws Exception {
        String userId = userWithDefaults(context());
        FundTransferDetailActivity activity = openTransfer(userId, 100, 0);

        // A lone "." is text in the field but not a number, so the save is refused with a toast
        // and the screen stays open.
        fill(activity, R.id.transfer_money, ".");
        activity.findViewById(R.id.transfer_save).performClick();
        assertEquals("请输入有效金额", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        fill(activity, R.id.transfer_money, "120");
        activity.findViewById(R.id.transfer_save).performClick();
        settle();
        assertTrue(activity.isFinishing());
        // Cash, the receiving account, now holds the new amount of 120, and no fee is taken from
        // it.
        assertEquals(120, balance(context(), userId, userId + "-1"), 0.001);
        String inId = activity.getIntent().getStringExtra("PARAM_CHARGE_ID");
        // The id built from the charge id's prefix up to its last '_' plus "_29" must have no
        // stored charge; the test name ties this check to a zero fee saving no fee charge.
        assertNull(storedCharge(context(), inId.substring(0, inId.lastIndexOf('_')) + "_29"));
    }

    /**
     * A one-time transfer of money plus poundage from the savings card to cash, opened from its row
     * on the cash account's screen, which names the transfer.
     */
    private FundTransferDetailActivity openTransfer(String userId, double money, double poundage) throws Exception {
        // A savings card is added next to the default cash account so that both ends of the
        // transfer exist.
        addCard(context(), userId);
        TransferCycle cycle = new TransferCycle(UUID.randomUUID().toString());
        cycle.setUserId(userId);
        cycle.setState(1);
        // Cycle type -1 with state 1 is the form the test names a one-time transfer.
        cycle.setCycleType(-1);
        cycle.setOutAccount(new FundAccount(userId + "-2"));
        cycle.setInAccount(new FundAccount(userId + "-1"));
        cycle.setMoney(money);
        cycle.setPoundage(poundage);
        cycle.setMemo("还房租");
        cycle.setStartDate(new Date());
        // addTransferCycle reports the rows written, and anything above zero counts as stored.
        assertTrue(DaoProvider.getInstance().getRestore().addTransferCycle(context(), cycle).blockingGet() > 0);
        server = standIn();
        main = openMain(context());
        NormalAccountDetailActivity cash = openAccount(main, NormalAccountDetailActivity.class, "现金");
        ExpandableListView list = detailList(cash);
        // The tap waits until the cash account's list shows the transfer's row, so the row is not
        // searched for before the list is filled.
        waitFor(() -> shows(list, "储蓄卡转入现金"));
        // The row is found by the memo "还房租", which the list shows for this transfer.
        row(list, "还房租").performClick();
        return open(FundTransferDetailActivity.class, shadowOf(cash).getNextStartedActivity()).get();
    }
}
