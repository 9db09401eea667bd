/*
 * Opens MainActivity on a tall screen with three charges saved ahead: two today and one a month
 * back. It checks MainFragment's two tabbed pages, then the account page's monthly totals and its
 * list of charges by day. Next it clicks take_account, runs the AddRecordActivity requested for a
 * result, types 12.5 on the keypad and saves. That result intent is fed back to the main activity,
 * and the test checks that the new charge is stored and that the list and totals include it. The
 * HttpServer from standIn is stopped in finally even when an assertion fails.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.hintsSeen;
import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.pickAccount;
import static com.lormevio.accounting.jz.AddRecordActivityTest.pickCategory;
import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.saveCharge;
import static com.lormevio.accounting.jz.AddRecordActivityTest.storedCharge;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.MainActivityTest.fragment;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.settleMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static com.lormevio.accounting.jz.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.DateUtil;
import com.sun.net.httpserver.HttpServer;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The account page of MainFragment, on a tall screen so that the whole list is laid out.
 */
@Config(qualifiers = "h1200dp")
public class AccountFragmentTest extends AppTestCase {

    @Test
    public void pagesOfMainFragmentAndTheBooksChargesByDayWithOneAddedFromIt() throws Exception {
        String userId = userWithDefaults(context());
        String today = DateUtil.formatDate(new Date());
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // As the totals below show, bill ids 1001 and 1003 count as spending and 2001 as income,
        // all on the user's "-1" account.
        saveCharge(context(), userId, "1001", userId + "-1", 30, today, "午饭", null);
        saveCharge(context(), userId, "2001", userId + "-1", 100, today, null, null);
        // This charge falls in last month, so it is listed under its own day but left out of this
        // month's spend total of 30.00.
        saveCharge(context(), userId, "1003", userId + "-1", 20, DateUtil.formatDate(lastMonth.getTime()), "衬衫", null);
        HttpServer server = standIn();
        try {
            ActivityController<MainActivity> controller = openMain(context());
            MainActivity main = controller.get();

            // MainFragment's two pages under its tabs
            View mainPage = fragment(main, MainFragment.class).getView();
            TabLayout tabs = mainPage.findViewById(R.id.pager_title);
            ViewPager pager = mainPage.findViewById(R.id.fragment_pager);
            assertEquals(2, tabs.getTabCount());
            assertEquals("记账", tabs.getTabAt(0).getText());
            assertEquals("报表", tabs.getTabAt(1).getText());
            View account = fragment(main, AccountFragment.class).getView();
            // Both page views have the ViewPager as their direct parent, so each fragment is one
            // page of that pager.
            assertSame(pager, account.getParent());
            assertSame(pager, fragment(main, FormsFragment2.class).getView().getParent());
            // Selecting the second tab moves the pager to item 1, which shows the tabs and pager
            // are linked.
            tabs.getTabAt(1).select();
            assertEquals(1, pager.getCurrentItem());
            // the bottom tab of the account page brings its first page back
            main.findViewById(R.id.accounting_layout).performClick();
            assertEquals(0, pager.getCurrentItem());

            // this month's totals, the charges by day, last month's too
            String month = (Calendar.getInstance().get(Calendar.MONTH) + 1) + "月";
            assertEquals(month + "收入", text(account, R.id.month_income));
            assertEquals("100.00", text(account, R.id.income_money));
            assertEquals("30.00", text(account, R.id.spend_money));
            ViewGroup list = account.findViewById(R.id.account_list);
            // The row found by today's date carries that day's income and spending totals, 100 in
            // and 30 out.
            View day = row(list, today);
            assertEquals("收入 100.00", text(day, R.id.day_in));
            assertEquals("支出 30.00", text(day, R.id.day_out));
            assertEquals("-30.00", text(row(list, "午饭"), R.id.money));
            assertEquals("支出 20.00", text(row(list, DateUtil.formatDate(lastMonth.getTime())), R.id.day_out));
            assertEquals("-20.00", text(row(list, "衬衫"), R.id.money));

            // "记一笔" opens the record screen; what it saves shows on return
            hintsSeen(context());
            account.findViewById(R.id.take_account).performClick();
            // Robolectric records the started activity instead of launching it, so its intent is
            // taken here and opened as a separate activity.
            ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
            AddRecordActivity record = open(AddRecordActivity.class, request.intent).get();
            pickCategory(record, "交通");
            pickAccount(record, R.id.account_type_layout, "现金");
            // The keys 1, 2, . and 5 enter 12.5, and the 保存 key saves it.
            for (String key : new String[]{"1", "2", ".", "5", "保存"}) {
                record.findViewById(R.id.numKeyboard).findViewWithTag(key).performClick();
            }
            settleMain();
            assertTrue(record.isFinishing());
            // The record screen's result is handed to the main activity by hand, as the system
            // would do on return.
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(record).getResultIntent());
            settleMain();
            UserCharge saved = shadowOf(record).getResultIntent().getParcelableExtra(AddRecordActivity.EXTRA_ADD_RECORD_RESULT);
            assertEquals(12.5, storedCharge(context(), saved.getChargeId()).getMoney(), 0.001);
            // The new 交通 row shows -12.50, and today's spending becomes 30 + 12.5 = 42.50 both on
            // the day row and in the month total.
            assertEquals("-12.50", text(row(list, "交通"), R.id.money));
            assertEquals("支出 42.50", text(row(list, today), R.id.day_out));
            assertEquals("42.50", text(account, R.id.spend_money));
            controller.destroy();
        } finally {
            server.stop(0);
        }
    }
}
