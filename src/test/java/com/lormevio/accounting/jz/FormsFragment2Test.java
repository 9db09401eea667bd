/*
 * Hosts the report fragment in a bare activity and drives it as a user would: picking a month or
 * 全部 in its date strip, switching to the curve and its cycles, and picking a custom range. Its
 * queries finish on worker threads, so every read goes through until, which polls the main looper
 * until the expected text shows or ten seconds pass. totals and rows flatten the page's views into
 * strings that assertEquals compares.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.Form2BillFlowActivityTest.texts;
import static com.lormevio.accounting.jz.FormCurveBuilderTest.newUser;
import static com.lormevio.accounting.jz.FormCurveBuilderTest.saveCharge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.util.DateUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The report page (MainFragment's second page): totals, pie and curve of the range picked.
 */
public class FormsFragment2Test extends AppTestCase {

    /** The report page's view, in an Activity as MainFragment's pager holds it. */
    private static View reportPage() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FormsFragment2 page = new FormsFragment2();
        // commitNow attaches the fragment at once, so its view exists when this returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page.getView();
    }

    /**
     * What shown gives once it is what is expected, else after ten seconds: the page's queries run
     * on worker threads and show their results on the main thread.
     */
    private static String until(String expected, Callable<String> shown) throws Exception {
        String text = shown.call();
        // It returns the last text even on timeout, so the caller's assertEquals reports what was
        // actually shown.
        for (int i = 0; i < 500 && !text.equals(expected); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            text = shown.call();
        }
        return text;
    }

    /** Taps the month picker's item of the texts given in turn (a year, then a month of it) once it shows. */
    private static void pick(View page, String... texts) throws Exception {
        // The date strip's first child holds the pickable items.
        final ViewGroup items = (ViewGroup) ((ViewGroup) page.findViewById(R.id.form_date_range)).getChildAt(0);
        until("true", () -> String.valueOf(find(items, texts) >= 0));
        items.getChildAt(find(items, texts)).performClick();
    }

    private static int find(ViewGroup items, String... texts) {
        int i = 0;
        for (String text : texts) {
            // The search for each text resumes where the last one stopped. "2024年", "3月" therefore
            // finds the first 3月 after the year, and -1 comes back if any text is missing.
            while (i < items.getChildCount() && !text.equals(((TextView) items.getChildAt(i)).getText().toString())) {
                i++;
            }
        }
        return i < items.getChildCount() ? i : -1;
    }

    /** Expense, income and balance as the page shows them. */
    private static String totals(View page) {
        return texts(page.findViewById(R.id.form_type_out_money)) + " " + texts(page.findViewById(R.id.form_type_in_money))
                + " " + texts(page.findViewById(R.id.form_type_all_money));
    }

    /** The list's rows under the pie or curve, one string a row. */
    private static String rows(View page) {
        RecyclerView list = page.findViewById(R.id.form_list);
        // The list is laid out tall on every read, so rows added since the last poll get view
        // holders. Reading starts at position 1, past the list's first item.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return Form2BillFlowActivityTest.rows(list, 1).toString();
    }

    private static void assertRows(View page, String... expected) throws Exception {
        // Both sides are compared as List.toString strings, so until can test for equality on
        // every poll.
        String rows = Arrays.asList(expected).toString();
        assertEquals(rows, until(rows, () -> rows(page)));
    }

    @Test
    public void showsTheMonthsTotalsPieByCategoryAndCurveByDayWeekMonthAndYear() throws Exception {
        String userId = newUser(context());
        saveCharge(context(), userId, "1001", "2023-12-31", 8);
        saveCharge(context(), userId, "1001", "2024-03-04", 20);
        saveCharge(context(), userId, "1002", "2024-03-06", 10);
        saveCharge(context(), userId, "1001", "2024-03-06", 30);
        saveCharge(context(), userId, "1003", "2024-03-20", 40);
        saveCharge(context(), userId, "2001", "2024-03-20", 500);
        View page = reportPage();

        pick(page, "2024年", "3月");
        // March has expense 20 + 10 + 30 + 40 = 100 and income 500, so the balance is 400; the
        // 2023 charge is outside the month.
        assertEquals("100.00 500.00 400.00", until("100.00 500.00 400.00", () -> totals(page)));
        // The expense pie: each category's share of March's expense.
        assertRows(page, "餐饮 50.0% 50.00", "购物 40.0% 40.00", "交通 10.0% 10.00");

        // The curve's periods, newest first: expense, income and balance of each.
        page.findViewById(R.id.form_img_type).performClick();
        // Daily points: 03.20 has 40 out and 500 in, 03.06 has 10 + 30 = 40, and 03.04 has 20.
        // Days without charges get no row.
        assertRows(page, "03月20日\n2024年 40.00 500.00 460.00", "03月06日\n2024年 40.00 0.00 -40.00",
                "03月04日\n2024年 20.00 0.00 -20.00");
        page.findViewById(R.id.form_curve_cycle_week).performClick();
        // By week, the charges of 03.04 and 03.06 fall in one week, 20 + 40 = 60.
        assertRows(page, "03.18-03.24\n2024年 40.00 500.00 460.00", "03.04-03.10\n2024年 60.00 0.00 -60.00");

        // All the records: a range over two years, which months and years divide.
        pick(page, "全部");
        // 全部 adds the 8 from 2023-12-31, giving 108 out and 392 for the balance.
        assertEquals("108.00 500.00 392.00", until("108.00 500.00 392.00", () -> totals(page)));
        page.findViewById(R.id.form_curve_cycle_month).performClick();
        assertRows(page, "03月\n2024年 100.00 500.00 400.00", "12月\n2023年 8.00 0.00 -8.00");
        page.findViewById(R.id.form_curve_cycle_year).performClick();
        assertRows(page, "2024年 100.00 500.00 400.00", "2023年 8.00 0.00 -8.00");
    }

    @Test
    public void showsTheSampleDataToAUserWithoutCharges() throws Exception {
        newUser(context());
        View page = reportPage();

        pick(page, "全部");
        // With no charges the page shows its sample totals, where 17000.00 - 602.50 = 16397.50,
        // and marks the pie as sample data.
        assertEquals("602.50 17000.00 16397.50", until("602.50 17000.00 16397.50", () -> totals(page)));
        assertRows(page, "购物 63.9% 385.00", "餐饮 34.1% 205.50", "交通 2.0% 12.00");
        assertEquals(View.VISIBLE, page.findViewById(R.id.sample_data_pie_mark).getVisibility());
        // the sample's own member, which the page names by the user id
        assertEquals("我", texts(page.findViewById(R.id.form_members)));
    }

    @Test
    public void aCustomRangeOfTenDaysTotalsItsChargesAndRefusesAnEndBeforeItsStart() throws Exception {
        String userId = newUser(context());
        // Charges at 2, 8 and 15 days ago; the range from 9 days ago to today takes only the first
        // two, 10 + 20 = 30.
        saveCharge(context(), userId, "1001", day(-2), 10);
        saveCharge(context(), userId, "1001", day(-8), 20);
        saveCharge(context(), userId, "1001", day(-15), 40);
        View page = reportPage();
        FragmentActivity host = (FragmentActivity) page.getContext();
        // The range selector shows only once the page has loaded, so the test waits for it before
        // tapping.
        until("true", () -> String.valueOf(page.findViewById(R.id.form_date_range_sel).isShown()));

        page.findViewById(R.id.form_date_range_sel).performClick();
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        DataExportSegmentPickActivity picker = Robolectric.buildActivity(DataExportSegmentPickActivity.class, pick).setup().get();
        pickDate(picker, R.id.start_date, -9);
        // An end one day before the start is refused with a toast, and the picker stays open for
        // another try.
        pickDate(picker, R.id.end_date, -10);
        picker.findViewById(R.id.ok).performClick();
        assertEquals("结束日期不能早于开始日期", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        pickDate(picker, R.id.end_date, 0);
        picker.findViewById(R.id.ok).performClick();
        // The picker was built on its own activity controller, so its result code and intent are
        // handed back to the page's host by hand.
        shadowOf(host).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("30.00 0.00 -30.00", until("30.00 0.00 -30.00", () -> totals(page)));
        assertEquals(day(-9) + " ~ " + day(0), texts(page.findViewById(R.id.form_date_range_title)));
    }

    /** The day so many days from today, as the charges store it. */
    private static String day(int days) {
        // The long constant keeps days * 86400000L in long arithmetic, so large offsets do not
        // overflow int.
        return DateUtil.formatDate(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    /** Picks the day so many days from today in the date dialog that the field opens. */
    private static void pickDate(Activity picker, int field, int days) {
        Calendar date = Calendar.getInstance();
        // The year, the zero-based Calendar month and the day are passed to pickDay unchanged.
        date.add(Calendar.DAY_OF_MONTH, days);
        AddRecordActivityTest.pickDay(picker.findViewById(field), date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH));
    }
}
