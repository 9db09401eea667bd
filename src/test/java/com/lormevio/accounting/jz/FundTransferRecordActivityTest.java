/*
 * Tests the transfer list reached from the fund tab, through the transfer screen's record button.
 * transfer() stores a cycle from cash to the savings card straight through the DAO. The test
 * stores a one-time transfer dated 2024-05-01 and a cyclic one starting tomorrow, then opens the
 * list. It checks that the newer start comes first and that the cyclic row carries its start date.
 * Tapping the one-time row opens the transfer's detail screen, while tapping the cyclic row starts
 * the transfer screen again.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.addCard;
import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.text;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.FundFragmentTest.openFundTab;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.util.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The transfer list, from the transfer screen's "转账记录".
 */
@Config(qualifiers = "h1200dp")
public class FundTransferRecordActivityTest extends MainScreenTestCase {

    /**
     * A transfer from cash to the savings card, as the transfer screen saves it.
     */
    private void transfer(String userId, int cycleType, double money, Date start) {
        // Each cycle gets a random UUID, so repeated calls never share an id.
        TransferCycle cycle = new TransferCycle(UUID.randomUUID().toString());
        cycle.setUserId(userId);
        cycle.setState(1);
        cycle.setCycleType(cycleType);
        cycle.setOutAccount(new FundAccount(userId + "-1"));
        cycle.setInAccount(new FundAccount(userId + "-2"));
        cycle.setMoney(money);
        cycle.setStartDate(start);
        assertTrue(DaoProvider.getInstance().getRestore().addTransferCycle(context(), cycle).blockingGet() > 0);
    }

    /**
     * Rows must be plain TextViews, and only laid-out children are counted, which the tall-screen
     * qualifier makes cover both rows.
     */
    private static String row(ListView list, int position) {
        return ((TextView) list.getChildAt(position)).getText().toString();
    }

    @Test
    public void listsTheTransfersAndTheCyclesNewestFirstAndOpensThem() throws Exception {
        String userId = userWithDefaults(context());
        addCard(context(), userId);
        // A cycle type of -1 stores the one-time transfer.
        transfer(userId, -1, 100, DateUtil.parseDate("2024-05-01"));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // This cycle has type 3 and starts a day after today, so its start is later than the
        // 2024-05-01 one and it sorts first.
        transfer(userId, 3, 50, tomorrow.getTime());
        server = standIn();
        main = openMain(context());
        openFundTab(main.get()).findViewById(R.id.btn_transform).performClick();
        AddFundTransferActivity adding = open(AddFundTransferActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).get();
        adding.findViewById(R.id.transfer_record).performClick();
        FundTransferRecordActivity records = open(FundTransferRecordActivity.class,
                shadowOf(adding).getNextStartedActivity()).get();

        ListView list = records.findViewById(R.id.record_list);
        assertEquals(2, list.getChildCount());
        // A cyclic row starts with "周期转账", then its start date and "起", then the accounts and the
        // amount with two decimals.
        assertEquals("周期转账 " + DateUtil.formatDate(tomorrow.getTime()) + "起 现金 → 储蓄卡 50.00", row(list, 0));
        // A one-time row starts with its date and has no cycle label.
        assertEquals("2024-05-01 现金 → 储蓄卡 100.00", row(list, 1));
        list.performItemClick(list.getChildAt(1), 1, 0);
        FundTransferDetailActivity detail = open(FundTransferDetailActivity.class,
                shadowOf(records).getNextStartedActivity()).get();
        assertEquals("100.00", text(detail, R.id.transfer_money));
        // Tapping the cyclic row starts AddFundTransferActivity, so only the class of the started
        // intent is checked.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent cycle = shadowOf(records).getNextStartedActivity();
        assertEquals(AddFundTransferActivity.class.getName(), cycle.getComponent().getClassName());
    }
}
