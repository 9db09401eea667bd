/*
 * Formats, parses and compares dates. Fixed patterns are cached per thread, while caller-supplied
 * patterns get a fresh formatter on each call. The day-difference methods first truncate both
 * dates to local midnight and then count whole days. relativeDayLabel turns a date into
 * today/yesterday text or a date that shows year and month only when they differ from the current
 * ones.
 */
package com.lormevio.accounting.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateUtil {

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance per pattern. The
     * matching getter creates it on first use and reuses it afterwards.
     */
    private static final ThreadLocal<DateFormat> monthFormatHolder = new ThreadLocal<>();
    private static final ThreadLocal<DateFormat> timeFormatHolder = new ThreadLocal<>();
    private static final ThreadLocal<DateFormat> dateFormatHolder = new ThreadLocal<>();
    private static final ThreadLocal<DateFormat> dateTimeFormatHolder = new ThreadLocal<>();
    private static final ThreadLocal<DateFormat> millisFormatHolder = new ThreadLocal<>();

    /**
     * Every cached pattern uses Locale.CHINA, so output does not change with the device locale. Do
     * not change the returned instance's pattern or time zone, because later calls on the same
     * thread receive that same object.
     */
    public static DateFormat getTimeFormat() {
        DateFormat ret = timeFormatHolder.get();
        if (ret == null) {
            ret = new SimpleDateFormat("HH:mm", Locale.CHINA);
            timeFormatHolder.set(ret);
        }
        return ret;
    }

    public static DateFormat getMonthFormat() {
        DateFormat ret = monthFormatHolder.get();
        if (ret == null) {
            ret = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
            monthFormatHolder.set(ret);
        }
        return ret;
    }

    public static DateFormat getDateFormat() {
        DateFormat ret = dateFormatHolder.get();
        if (ret == null) {
            ret = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            dateFormatHolder.set(ret);
        }
        return ret;
    }

    public static DateFormat getDateTimeFormat() {
        DateFormat ret = dateTimeFormatHolder.get();
        if (ret == null) {
            ret = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            dateTimeFormatHolder.set(ret);
        }
        return ret;
    }

    public static DateFormat getMillisFormat() {
        DateFormat ret = millisFormatHolder.get();
        if (ret == null) {
            ret = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
            millisFormatHolder.set(ret);
        }
        return ret;
    }

    public static String formatDate(Date date) {
        return getDateFormat().format(date);
    }

    /**
     * Builds a new formatter on every call using the device's default locale, unlike the cached
     * ones, so month or weekday names in the pattern follow the device language.
     */
    public static String formatDate(Date date, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    /**
     * Expects yyyy-MM-dd text such as "2018-03-05". A string that cannot be parsed throws an
     * unchecked RuntimeException wrapping the ParseException instead of returning null.
     */
    public static Date parseDate(String s) {
        try {
            return getDateFormat().parse(s);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    public static Date parseDate(String s, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(s);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Truncates both dates to local midnight, divides the millisecond difference by 86,400,000 and
     * rounds, so a day made shorter or longer by a daylight-saving shift still counts as one. The
     * result is an absolute value, so argument order does not matter; Mar 1 23:00 and Mar 3 01:00
     * give 2.
     */
    public static int daysBetween(Date smdate, Date bdate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(smdate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long time1 = cal.getTimeInMillis();
        cal.setTime(bdate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long time2 = cal.getTimeInMillis();
        long between_days = Math.round((double) (time1 - time2) / (1000 * 3600 * 24));

        return (int) Math.abs(between_days);
    }

    /**
     * 获取此日期与今天的相对时间
     */
    public static String relativeDayLabel(Date date) {
        // Compares the day, month and year of now against those of the given date.
        Calendar cal = Calendar.getInstance();
        Calendar recTime = Calendar.getInstance();
        recTime.setTime(date);
        if (cal.get(Calendar.DAY_OF_MONTH) == recTime.get(Calendar.DAY_OF_MONTH) && cal.get(Calendar.YEAR) == recTime.get(Calendar.YEAR)
                && cal.get(Calendar.MONTH) == recTime.get(Calendar.MONTH)) {
            return "今天";
        }
        // Yesterday is recognized only within the same month and year, so the 1st compared with
        // the last day of the previous month falls through to the date form below.
        if (cal.get(Calendar.DAY_OF_MONTH) - recTime.get(Calendar.DAY_OF_MONTH) == 1 && cal.get(Calendar.YEAR) == recTime.get(Calendar.YEAR)
                && cal.get(Calendar.MONTH) == recTime.get(Calendar.MONTH)) {
            return "昨天";
        }
        StringBuilder sb = new StringBuilder();
        // The year is added only when it differs, and the month when either year or month differs.
        // The same month gives "5日", another month this year gives "3月5日", and another year gives
        // "2017年12月5日". Calendar.MONTH counts from zero, hence the +1.
        if (cal.get(Calendar.YEAR) != recTime.get(Calendar.YEAR) || cal.get(Calendar.MONTH) != recTime.get(Calendar.MONTH)) {
            if (cal.get(Calendar.YEAR) != recTime.get(Calendar.YEAR)) {
                sb.append(recTime.get(Calendar.YEAR)).append("年");
            }
            sb.append(recTime.get(Calendar.MONTH) + 1).append("月");
        }

        sb.append(recTime.get(Calendar.DAY_OF_MONTH)).append("日");

        return sb.toString();
    }

    /**
     * 去除时分秒毫秒部分
     */
    public static Calendar truncateToDay(Calendar c) {
        // Changes the given Calendar in place and returns that same object.
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        return c;
    }

    /**
     * 获取日期天数间隔
     */
    public static int daysBetween2(Date smdate, Date bdate) {
        // Produces the same result as daysBetween, with the midnight truncation done by
        // truncateToDay.
        Calendar cal = Calendar.getInstance();
        cal.setTime(smdate);
        truncateToDay(cal);
        long time1 = cal.getTimeInMillis();
        cal.setTime(bdate);
        truncateToDay(cal);
        long time2 = cal.getTimeInMillis();
        long between_days = Math.round((double) (time1 - time2) / (1000 * 3600 * 24));
        return (int) Math.abs(between_days);
    }
}
