/*
 * Accumulates one month's or one bill cycle's counts and sums in public fields that the grouping
 * code fills in. Only the key date is fixed at construction.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.CreditRepayment;

/**
 * The totals of one month of an account's charges, or of one bill cycle of a credit card. date is
 * the group's key, yyyy-MM-dd: the month's first day, or the bill day that ends the cycle.
 * repayment is the cycle's repayment or instalment plan, null when there is none.
 */
public class MonthTotalData {

    private final String date;
    public int dayCount;
    public int chargeCount;
    public double inMoney;
    public double outMoney;
    public double repaidMoney;
    public CreditRepayment repayment;

    public MonthTotalData(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    /**
     * Returns the same object as the public repayment field.
     */
    public CreditRepayment getInstalmentInfo() {
        return repayment;
    }
}
