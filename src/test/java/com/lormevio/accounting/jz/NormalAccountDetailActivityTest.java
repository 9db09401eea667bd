/*
 * Tests the cash account's detail screen, which is opened by tapping its row on the fund tab.
 * Charges are saved first, then the main screen is opened, so the account balance and the month
 * groups come from the stored charges. The month totals and the charge rows are checked, and so is
 * the exact text of large sums. The screen helpers here are shared with other tests.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.saveCharge;
import static com.lormevio.accounting.jz.AddRecordActivityTest.row;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.AddRecordActivityTest.waitFor;
import static com.lormevio.accounting.jz.FundFragmentTest.accountRow;
import static com.lormevio.accounting.jz.FundFragmentTest.openFundTab;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static com.lormevio.accounting.jz.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;

import com.lormevio.accounting.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The cash account's screen, opened from its row on the fund tab.
 */
@Config(qualifiers = "h1200dp")
public class NormalAccountDetailActivityTest extends MainScreenTestCase {

    /**
     * Opens the main screen, taps the account's row on the fund tab and opens the screen it starts.
     */
    static <T extends Activity> T openAccount(ActivityController<MainActivity> main, Class<T> screen, String name)
            throws Exception {
        // The row's click starts the detail screen from the main activity, and that recorded
        // intent is opened as a new activity.
        accountRow(openFundTab(main.get()), name).performClick();
        return open(screen, shadowOf(main.get()).getNextStartedActivity()).get();
    }

    /**
     * The month rows of the detail list, the newest first and opened.
     */
    static ExpandableListView detailList(Activity activity) throws Exception {
        // The first month group is opened, so more than one child means at least one charge row
        // under it is laid out. Waiting for that lets the asynchronous load finish.
        ExpandableListView list = activity.findViewById(R.id.detail_list);
        waitFor(() -> list.getChildCount() > 1);
        return list;
    }

    @Test
    public void listsTheChargesMonthByMonthWithTheMonthTotals() throws Exception {
        String userId = userWithDefaults(context());
        // Bill types starting with 1 count as outflows here and 2001 as an inflow, as the totals
        // below show.
        saveCharge(context(), userId, "1001", userId + "-1", 30, "2024-05-10", "午饭", null);
        saveCharge(context(), userId, "2001", userId + "-1", 100, "2024-05-12", null, null);
        saveCharge(context(), userId, "1002", userId + "-1", 20, "2024-04-03", "地铁", null);
        server = standIn();
        main = openMain(context());
        NormalAccountDetailActivity activity = openAccount(main, NormalAccountDetailActivity.class, "现金");

        assertEquals("现金", text(activity.findViewById(android.R.id.content), R.id.account_name));
        // The balance is 100 - 30 - 20 = 50.00.
        assertEquals("50.00", text(activity.findViewById(android.R.id.content), R.id.account_balance));
        ExpandableListView list = detailList(activity);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        View may = list.getChildAt(0);
        assertEquals("05月", text(may, R.id.month));
        // The May total is the inflow minus the outflow: 100 - 30 = +70.00.
        assertEquals("+70.00", text(may, R.id.total_money));
        assertEquals("流入： 100.00", text(may, R.id.total_in));
        assertEquals("流出： 30.00", text(may, R.id.total_out));
        assertEquals("-30.00", text(row(list, "午饭"), R.id.money));
        View april = row(list, "04月");
        // April holds only the outflow of 20, so its total is -20.00 and it shows no inflow line.
        assertEquals("-20.00", text(april, R.id.total_money));
        assertEquals("流出： 20.00", text(april, R.id.total_out));
    }

    /**
     * A cursor turns a floating sum into text with six digits: each amount keeps every digit.
     */
    @Test
    public void sumsAndChargesKeepEveryDigit() throws Exception {
        String userId = userWithDefaults(context());
        // The inflows add up to 38995 + 11000 + 120.55 = 50115.55. The one outflow is 123456.78.
        saveCharge(context(), userId, "2001", userId + "-1", 38995, "2024-05-10", null, null);
        saveCharge(context(), userId, "2001", userId + "-1", 11000, "2024-05-11", null, null);
        saveCharge(context(), userId, "2001", userId + "-1", 120.55, "2024-05-11", null, null);
        saveCharge(context(), userId, "1001", userId + "-1", 123456.78, "2024-05-12", "电脑", null);
        server = standIn();
        main = openMain(context());
        // The balance is 50115.55 - 123456.78 = -73341.23, both on the fund tab row and on the
        // detail screen. All seven digits must survive the sum's conversion to text.
        assertEquals("-73341.23", text(accountRow(openFundTab(main.get()), "现金"), R.id.account_left_money));
        NormalAccountDetailActivity activity = openAccount(main, NormalAccountDetailActivity.class, "现金");

        assertEquals("-73341.23", text(activity.findViewById(android.R.id.content), R.id.account_balance));
        View may = detailList(activity).getChildAt(0);
        // The inflow total keeps its cents as well, as 50115.55.
        assertEquals("流入： 50115.55", text(may, R.id.total_in));
        assertEquals("流出： 123456.78", text(may, R.id.total_out));
        assertEquals("-123456.78", text(row(detailList(activity), "电脑"), R.id.money));
    }
}
