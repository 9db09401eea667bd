/*
 * Holds one expense project's totals, all worked out once in the constructor from boxed values
 * that may be null. The date is kept as text and parsed on each getDate call.
 */
package com.lormevio.accounting.data.expense;

import com.lormevio.accounting.util.DateUtil;

import java.util.Date;

/**
 * One expense project with its counts and sums. A finished project's profit or loss is the money
 * received back less the money spent; an open one has none yet.
 */
public class EProjectItemData implements ExpenseItem {

    public final String projectId;
    public final String projectName;
    public final double money;
    public final int chargeCount;
    public final int billCount;
    public final int reimbursedCount;
    public final double billMoney;
    public final double profitLoss;
    private final String date;
    public final boolean finished;

    /**
     * @param money       money spent on the project
     * @param chargeCount its charges
     * @param billCount   its reimbursed charges
     * @param billMoney   money received back
     * @param date        yyyy-MM-dd
     */
    public EProjectItemData(String projectId, String projectName, Double money, Integer chargeCount, Integer billCount,
                            Double billMoney, String date, boolean finished) {
        this.projectId = projectId;
        this.projectName = projectName;
        // Each null boxed value becomes 0, so unboxing never throws.
        this.money = money == null ? 0 : money;
        this.chargeCount = chargeCount == null ? 0 : chargeCount;
        this.billCount = billCount == null ? 0 : billCount;
        // reimbursedCount always equals billCount.
        this.reimbursedCount = this.billCount;
        this.billMoney = billMoney == null ? 0 : billMoney;
        // Example: a finished project with money 500 and billMoney 320 gives -180, a loss; an open
        // project gets 0 whatever its sums.
        this.profitLoss = finished ? this.billMoney - this.money : 0;
        this.date = date;
        this.finished = finished;
    }

    public Date getDate() {
        // Parses the stored yyyy-MM-dd text again on each call.
        return DateUtil.parseDate(date);
    }
}
