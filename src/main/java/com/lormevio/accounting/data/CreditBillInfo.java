/*
 * Holds the bill figures worked out for one credit account, filled through setters after
 * construction, so reads made before the setters run see defaults.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.CreditExtra;

/**
 * The billing state of one credit account today: the bill month (1-12), the days to its bill day
 * and to its repayment day, whether today is in the repayment period, and that period's billed
 * and repaid amounts.
 */
public class CreditBillInfo {

    private final CreditExtra creditAccount;
    private int billMonth;
    private int daysToBill;
    private int daysToRepay;
    private boolean inRepaymentPeriod;
    private double billAmount;
    private double repaidAmount;

    /**
     * Only the account is set here; the month, day counts, period flag and amounts stay 0 or false
     * until their setters run.
     */
    public CreditBillInfo(CreditExtra creditAccount) {
        this.creditAccount = creditAccount;
    }

    public CreditExtra getCreditAccount() {
        return creditAccount;
    }

    public void setBillMonth(int billMonth) {
        this.billMonth = billMonth;
    }

    public void setDaysToBill(int daysToBill) {
        this.daysToBill = daysToBill;
    }

    /**
     * Reads the value setDaysToBill stored.
     */
    public int getDaysToBillDay() {
        return daysToBill;
    }

    public void setDaysToRepay(int daysToRepay) {
        this.daysToRepay = daysToRepay;
    }

    /**
     * Reads the value setDaysToRepay stored.
     */
    public int getDaysToRepayDay() {
        return daysToRepay;
    }

    public void setInRepaymentPeriod(boolean inRepaymentPeriod) {
        this.inRepaymentPeriod = inRepaymentPeriod;
    }

    public void setBillAmount(double billAmount) {
        this.billAmount = billAmount;
    }

    public void setRepaidAmount(double repaidAmount) {
        this.repaidAmount = repaidAmount;
    }
}
