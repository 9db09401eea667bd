package com.lormevio.accounting.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names of report periods.
 */
public class FormDateUtils {

    /**
     * periodType 0 day, 1 week, 2 month, 3 year. Returns the short name (for a day its two-digit
     * day of month, "05") and the full name with the year.
     */
    public static String[] getPeriodNames(int periodType, Date start, Date end) {
        switch (periodType) {
            case 0:
                return new String[]{format("dd", start), format("yyyy年MM月dd日", start)};
            case 1:
                return new String[]{format("MM.dd", start) + "~" + format("MM.dd", end), format("yyyy年", start)};
            case 2:
                return new String[]{format("M月", start), format("yyyy年MM月", start)};
            default:
                return new String[]{format("yyyy年", start), format("yyyy年", start)};
        }
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
