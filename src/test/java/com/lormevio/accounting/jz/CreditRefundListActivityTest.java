/*
 * Checks a credit card's repayment list and the repayment screen it opens: the bill state and
 * amount of each row, changing the date on the calendar picker, and changing or deleting a
 * repayment with its effect on the card and cash balances. The static repayment and repay helpers
 * are package-visible and also seed the card detail tests. Tests seed the card and a charge, open
 * the running app through openRefunds and reach a repayment through openRepayment. The card screen
 * is kept in a field so the list can be opened from it again after the first list has closed.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AccountMergeActivityTest.fromServer;
import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.balance;
import static com.lormevio.accounting.jz.AddRecordActivityTest.saveCharge;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.AddRecordActivityTest.waitFor;
import static com.lormevio.accounting.jz.CreditAccountDetailActivityTest.creditCardFromServer;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static com.lormevio.accounting.jz.MainActivityTest.text;
import static com.lormevio.accounting.jz.NormalAccountDetailActivityTest.openAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.ui.CreditPayDatePicker;
import com.lormevio.accounting.ui.CreditPayDatePickerTest;
import com.lormevio.accounting.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * A credit card's repayments, from the card's screen.
 */
@Config(qualifiers = "h1200dp")
public class CreditRefundListActivityTest extends MainScreenTestCase {

    /**
     * Set by openRefunds and read by refundsOfCard, which opens the list again from this same card
     * screen.
     */
    private CreditAccountDetailActivity card;

    /**
     * A repayment of the card "{userId}-c" as the server sends it: of the bill month, in that many
     * instalments (0 for none), applied on the day.
     */
    static CreditRepayment repayment(String userId, String id, String month, int instalments, double money, Date day)
            throws Exception {
        // Only the first repayment read from the payload is returned; the payload holds just this
        // one.
        return fromServer(userId, "{\"bk_credit_repayment\":[{\"crepaymentid\":\"" + id
                + "\",\"ccardid\":\"{userId}-c\",\"cuserid\":\"{userId}\",\"iinstalmentcount\":" + instalments
                + ",\"repaymentmoney\":" + money + ",\"capplydate\":\"" + DateUtil.formatDate(day)
                + "\",\"crepaymentmonth\":\"" + month + "\",\"operatortype\":0}]}").readCreditRepayment().next();
    }

    /**
     * Repays the card's bill of the month from cash on the day, as the repayment screen does.
     */
    static void repay(Context context, String userId, String id, String month, double money, Date day)
            throws Exception {
        // Uses an instalment count of 0 and pays from the cash account userId + "-1" into the card
        // userId + "-c" on the given day. A result above 0 shows the repayment was written.
        assertTrue(DaoProvider.getInstance().getCreditRepaymentDao().settleRepayment(context,
                repayment(userId, id, month, 0, money, day), new FundAccount(userId + "-1"),
                new FundAccount(userId + "-c"), day).blockingGet() > 0);
    }

    /**
     * The card, with a charge of 100 on the day, of which 30 is repaid from cash on 2024-05-20 for
     * May's bill; returns the user.
     */
    private String cardRepaidInMay(String chargeDay) throws Exception {
        String userId = userWithDefaults(context());
        creditCardFromServer(context(), userId, userId + "-c", "招商信用卡");
        // A charge of 100 on the card, which leaves the card at -100 until it is repaid.
        saveCharge(context(), userId, "1003", userId + "-c", 100, chargeDay, "衣服", null);
        repay(context(), userId, "may", "2024-05", 30, DateUtil.parseDate("2024-05-20"));
        return userId;
    }

    /**
     * Opens the card's repayments from its screen in the running app.
     */
    private CreditRefundListActivity openRefunds() throws Exception {
        server = standIn();
        main = openMain(context());
        card = openAccount(main, CreditAccountDetailActivity.class, "招商信用卡");
        return refundsOfCard();
    }

    private CreditRefundListActivity refundsOfCard() throws Exception {
        // The repayment records entry appears only once the card screen has loaded, so the test
        // waits for it before the click.
        waitFor(() -> card.findViewById(R.id.refund_records).getVisibility() == View.VISIBLE);
        card.findViewById(R.id.refund_records).performClick();
        return open(CreditRefundListActivity.class, shadowOf(card).getNextStartedActivity()).get();
    }

    /**
     * Opens the list's only repayment, after the permission request the list makes when it first
     * opens.
     */
    private static CreditRefundActivity openRepayment(CreditRefundListActivity list) throws Exception {
        ListView refunds = list.findViewById(R.id.refund_list);
        waitFor(() -> refunds.getChildCount() == 1);
        // When the list has started the permission request, that intent has no component. Taking
        // it off the queue here makes the intent fetched after the click the repayment screen's.
        if (shadowOf(list).peekNextStartedActivity() != null) {
            assertNull(shadowOf(list).getNextStartedActivity().getComponent());
        }
        refunds.performItemClick(refunds.getChildAt(0), 0, 0);
        // The started intent may come later than the click, so the test waits for it.
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        CreditRefundActivity refund = open(CreditRefundActivity.class, shadowOf(list).getNextStartedActivity()).get();
        // The date label carries its prefix only once the repayment is loaded.
        waitFor(() -> text(refund.findViewById(android.R.id.content), R.id.refund_date).startsWith("还款日期"));
        return refund;
    }

    /**
     * Part of May 2024's bill, and one for a bill that is not made yet.
     */
    @Test
    public void listsTheRepaymentsWithTheirStates() throws Exception {
        String userId = cardRepaidInMay("2024-05-01");
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        // Applied today to next month's bill, which is not made yet.
        repay(context(), userId, "early", DateUtil.formatDate(nextMonth.getTime(), "yyyy-MM"), 50, new Date());
        ListView list = openRefunds().findViewById(R.id.refund_list);
        waitFor(() -> list.getChildCount() == 2);
        // the newest bill first; the bill of next month is not made yet, May's is, and only partly repaid
        View early = list.getChildAt(0);
        // Next month's bill shows its month with the state of a bill not yet issued.
        assertEquals(DateUtil.formatDate(nextMonth.getTime(), "MM月") + "未出账单", text(early, R.id.bill_month));
        assertEquals("50.00", text(early, R.id.bill_money));
        assertEquals("还款日期： " + DateUtil.formatDate(new Date()), text(early, R.id.bill_date));
        View may = list.getChildAt(1);
        assertEquals("05月已出账单", text(may, R.id.bill_month));
        assertEquals("30.00", text(may, R.id.bill_money));
        assertEquals("还款日期： 2024-05-20", text(may, R.id.bill_date));
    }

    /**
     * The repayment of May 2024's bill (bill day 10) opens on the calendar from April 11; days
     * before the first charge are closed.
     */
    @Test
    public void aRepaymentTakesTheDayPickedOnTheCalendar() throws Exception {
        // With the charge on 04-15, the day 04-14 lies inside May's bill cycle but before the
        // first charge, and 04-18 lies after it.
        cardRepaidInMay("2024-04-15");
        CreditRefundActivity refund = openRepayment(openRefunds());
        View content = refund.findViewById(android.R.id.content);
        assertEquals("还款日期： 2024-05-20", text(content, R.id.refund_date));

        refund.findViewById(R.id.refund_date).performClick();
        // The refund screen starts the picker for a result; the request's intent is kept so it can
        // be passed back to receiveResult.
        ShadowActivity.IntentForResult request = shadowOf(refund).getNextStartedActivityForResult();
        CreditSelDateActivity picking = open(CreditSelDateActivity.class, request.intent).get();
        CreditPayDatePicker picker = picking.findViewById(R.id.date_picker);
        picker.draw(new Canvas(Bitmap.createBitmap(picker.getWidth(), picker.getHeight(), Bitmap.Config.ARGB_8888)));
        CreditPayDatePickerTest.tap(picker, DateUtil.parseDate("2024-04-14"));
        // before the first charge: nothing is picked
        assertFalse(picking.isFinishing());
        CreditPayDatePickerTest.tap(picker, DateUtil.parseDate("2024-04-18"));
        Intent result = shadowOf(picking).getResultIntent();
        // A day from the first charge on sets RESULT_OK with the picked day in the result intent.
        assertEquals(Activity.RESULT_OK, shadowOf(picking).getResultCode());

        // Handing the result back by hand, with the same request intent, plays the part of the
        // framework returning to the refund screen.
        shadowOf(refund).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals("还款日期： 2024-04-18", text(content, R.id.refund_date));
    }

    @Test
    public void aRepaymentIsChangedAndDeleted() throws Exception {
        String userId = cardRepaidInMay("2024-05-01");
        CreditRefundListActivity list = openRefunds();
        CreditRefundActivity refund = openRepayment(list);
        View content = refund.findViewById(android.R.id.content);
        // The 30 from cardRepaidInMay, paid from cash.
        assertEquals("30.00", text(content, R.id.refund_money));
        assertEquals("还款账户： 现金", text(content, R.id.refund_account));
        ((EditText) refund.findViewById(R.id.refund_money)).setText("40");
        refund.findViewById(R.id.refund_save).performClick();
        settle();
        // Saving closes the repayment screen and the list behind it.
        assertTrue(refund.isFinishing() && list.isFinishing());
        // The card owes 100 less the 40 now repaid, so -60; cash gave the 40, so -40. The change
        // replaced the 30 and did not add to it.
        assertEquals(-60, balance(context(), userId, userId + "-c"), 0.001);
        assertEquals(-40, balance(context(), userId, userId + "-1"), 0.001);

        // The list has finished, so it is opened again from the kept card screen.
        refund = openRepayment(refundsOfCard());
        assertEquals("40.00", text(refund.findViewById(android.R.id.content), R.id.refund_money));
        refund.findViewById(R.id.refund_delete).performClick();
        settle();
        assertTrue(refund.isFinishing());
        // Deleting the repayment returns the card to the full -100 of the charge and cash to 0.
        assertEquals(-100, balance(context(), userId, userId + "-c"), 0.001);
        assertEquals(0, balance(context(), userId, userId + "-1"), 0.001);
    }
}
