/*
 * Checks that CreditPayDatePicker reports a tapped day only when that day is enabled. show builds,
 * sizes and draws the picker, so its cells exist. tap turns a date into screen coordinates from
 * the month's layout: a title row, a weekday row, then one row per week.
 */
package com.lormevio.accounting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lormevio.accounting.AppTestCase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CreditPayDatePickerTest extends AppTestCase {

    private static final int WIDTH = 700;
    private static final int HEIGHT = 1000;

    private static Date day(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // Clearing first zeroes the time fields, so the dates equal the ones the picker reports.
        c.clear();
        // Calendar months are zero-based, so month 3 becomes 2.
        c.set(year, month - 1, day);
        return c.getTime();
    }

    private static CreditPayDatePicker show(Activity activity, List<Date> picked, Date start, Date bill,
                                            Date repayment, Date min, Date max) {
        CreditPayDatePicker picker = new CreditPayDatePicker(activity);
        activity.setContentView(picker);
        picker.setOnDatePickerListener(picked::add);
        // The second argument is passed as null.
        picker.setDateMsg(start, null, bill, repayment, min, max);
        // Measuring, laying out and drawing at a fixed 700 by 1000 gives the picker the size that
        // tap's arithmetic assumes.
        picker.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, WIDTH, HEIGHT);
        picker.draw(new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)));
        return picker;
    }

    /** Taps the centre of a day's cell: rows of 40dp for the title, the weekdays, then each week. */
    public static void tap(View picker, Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DAY_OF_MONTH, 1);
        // Cell index is the weekday of the first of the month (Sunday = 1) minus one, plus the day
        // minus one. March 2024 starts on a Friday (6), so the 15th is cell 5 + 14 = 19: column 5,
        // week row 2.
        int cell = c.get(Calendar.DAY_OF_WEEK) - 1 + dayOfMonth - 1;
        float row = 40 * picker.getResources().getDisplayMetrics().density;
        // At a width of 700 each column is 100, so cell 19 gives x = 5.5 * 100 = 550.
        float x = (cell % 7 + 0.5f) * (picker.getWidth() / 7);
        // The two header rows come first; at density 1 cell 19 gives y = (2 + 2 + 0.5) * 40 = 180.
        float y = (2 + cell / 7 + 0.5f) * row;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a tap.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tapReportsAnEnabledDayAndIgnoresADisabledOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Date> picked = new ArrayList<>();
        View picker = show(activity, picked, day(2024, 3, 1), day(2024, 3, 10), day(2024, 3, 20),
                day(2024, 3, 5), day(2024, 3, 20));
        tap(picker, day(2024, 3, 15));
        // Before minDate and after maxDate.
        tap(picker, day(2024, 3, 4));
        tap(picker, day(2024, 3, 21));
        // Only the 15th falls inside the 5th to 20th, so it is the only day reported.
        assertEquals(Collections.singletonList(day(2024, 3, 15)), picked);

        // A day after today is disabled even inside minDate..maxDate.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        Date nextMonth = day(next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1, 1);
        List<Date> later = new ArrayList<>();
        // Min and max are wide, so only being after today can disable the first of next month.
        picker = show(activity, later, nextMonth, nextMonth, nextMonth, day(2000, 1, 1), day(2100, 1, 1));
        tap(picker, nextMonth);
        assertTrue(later.isEmpty());
    }
}
