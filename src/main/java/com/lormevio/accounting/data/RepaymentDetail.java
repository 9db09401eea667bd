/*
 * Pairs a repayment charge with its repayment record and a display label, all fixed at
 * construction.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.UserCharge;

/**
 * A repayment charge with its credit repayment. year is the label put before the month: the
 * credit account's name when the charge was paid from another account, else "".
 */
public class RepaymentDetail {

    public final UserCharge charge;
    public final CreditRepayment repayment;
    /**
     * An empty string puts nothing before the month.
     */
    public final String year;

    public RepaymentDetail(UserCharge charge, CreditRepayment repayment, String year) {
        this.charge = charge;
        this.repayment = repayment;
        this.year = year;
    }
}
