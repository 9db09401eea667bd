/*
 * Carries one period of a curve line as fixed values: the period's start and end dates, its money,
 * and that money's share of the line's whole total. Nothing is computed here, so the caller
 * supplies a percent that fits the money.
 */
package com.lormevio.accounting.data;

import java.util.Date;

/**
 * One period of a single line: its money and that money as a fraction of the line's total.
 */
public class FormCurveItem {

    private final Date periodStart;
    private final Date periodEnd;
    private final double money;
    private final float percent;

    public FormCurveItem(Date periodStart, Date periodEnd, double money, float percent) {
        this.periodStart = periodStart;
        this.periodEnd = periodEnd;
        this.money = money;
        this.percent = percent;
    }

    public Date getPeriodStart() {
        return periodStart;
    }

    public Date getPeriodEnd() {
        return periodEnd;
    }

    public double getMoney() {
        return money;
    }

    public float getPercent() {
        return percent;
    }
}
