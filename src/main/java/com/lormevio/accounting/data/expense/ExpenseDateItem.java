/*
 * Holds one date row of an expense list: the day as a yyyy-MM-dd string and a signed amount, with
 * the string turned into a Date only when asked for.
 */
package com.lormevio.accounting.data.expense;

import com.lormevio.accounting.util.DateUtil;

import java.util.Date;

/**
 * A date row; money is the day's total, or in less out when both are given.
 */
public class ExpenseDateItem implements ExpenseItem {

    private final String date;
    public final double money;

    /**
     * @param date yyyy-MM-dd
     */
    public ExpenseDateItem(String date, double money) {
        this.date = date;
        this.money = money;
    }

    public ExpenseDateItem(String date, double in, double out) {
        // Stores the net amount, so receiving 50 and paying 80 gives -30.
        this(date, in - out);
    }

    public Date getDate() {
        // Parses the stored string again on each call.
        return DateUtil.parseDate(date);
    }
}
