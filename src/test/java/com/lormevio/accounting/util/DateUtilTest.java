/*
 * Checks DateUtil's calendar-day counting, relative day labels, formatting and parsing under
 * Robolectric. Dates are built in the default time zone by the at helper. One test swaps that zone
 * to America/New_York and puts it back in a finally block, so later tests see the original zone.
 * The label test reads the real clock, so its expected strings are worked out from
 * Calendar.getInstance, not from fixed dates.
 */
package com.lormevio.accounting.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {

    /**
     * Builds a Date at the given hour in the default zone, with the month counted from 1 (Calendar
     * counts from 0, hence month - 1). clear() first zeroes minutes, seconds and milliseconds, so
     * equal arguments always give the same instant.
     */
    private static Date at(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, 0);
        return c.getTime();
    }

    @Test
    public void daysBetweenCountsCalendarDaysInEitherOrder() {
        // 23:00 on 1 March and 01:00 on 2 March are only two hours apart but fall on different
        // calendar days, so 1 is expected, not 0; the next line checks the same pair in reverse
        // order through daysBetween2.
        assertEquals(1, DateUtil.daysBetween(at(2024, 3, 1, 23), at(2024, 3, 2, 1)));
        assertEquals(1, DateUtil.daysBetween2(at(2024, 3, 2, 1), at(2024, 3, 1, 23)));
        // 2024 is a leap year, so noon on 1 January 2024 to midnight on 1 January 2025 spans 366
        // calendar days, although only 365.5 days of elapsed time.
        assertEquals(366, DateUtil.daysBetween(at(2024, 1, 1, 12), at(2025, 1, 1, 0)));
    }

    @Test
    public void daysBetweenCountsTheDayThatDaylightSavingShortensAsADay() {
        TimeZone zone = TimeZone.getDefault();
        // New York clocks go forward on 10 March 2024, so noon to noon across it is only 23 hours;
        // dividing the elapsed milliseconds by 24 hours would give 0 here, while a calendar-day
        // count gives 1.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertEquals(1, DateUtil.daysBetween(at(2024, 3, 10, 12), at(2024, 3, 11, 12)));
            assertEquals(1, DateUtil.daysBetween2(at(2024, 3, 11, 12), at(2024, 3, 10, 12)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void relativeDayLabelNamesTodayYesterdayAndOtherDays() {
        Calendar now = Calendar.getInstance();
        assertEquals("今天", DateUtil.relativeDayLabel(now.getTime()));
        Calendar other = Calendar.getInstance();
        other.add(Calendar.YEAR, -1);
        other.set(Calendar.MONTH, Calendar.MARCH);
        other.set(Calendar.DAY_OF_MONTH, 5);
        // A date a year back is neither today nor yesterday, so it must get the full
        // year-month-day label; the year is read back from the Calendar so the check holds in any
        // year.
        assertEquals(other.get(Calendar.YEAR) + "年3月5日", DateUtil.relativeDayLabel(other.getTime()));
        // The yesterday check runs only when today is not the first of a month, so on the 1st this
        // test asserts nothing about yesterday.
        if (now.get(Calendar.DAY_OF_MONTH) > 1) {
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            assertEquals("昨天", DateUtil.relativeDayLabel(yesterday.getTime()));
        }
    }

    @Test
    public void formatsAndParsesDays() {
        // Parsing a leap day and formatting it again must give the same text, and the month format
        // keeps only year and month.
        Date d = DateUtil.parseDate("2024-02-29");
        assertEquals("2024-02-29", DateUtil.formatDate(d));
        assertEquals("2024-02", DateUtil.getMonthFormat().format(d));
        // truncateToDay must zero the time of day, so today's truncated instant prints as 00:00 in
        // the time format.
        assertEquals("00:00", DateUtil.getTimeFormat().format(DateUtil.truncateToDay(Calendar.getInstance()).getTime()));
    }

    /**
     * A date in another layout must come out of parseDate as a RuntimeException, not as a null
     * result.
     */
    @Test(expected = RuntimeException.class)
    public void malformedDateIsRethrown() {
        DateUtil.parseDate("29/02/2024");
    }
}
