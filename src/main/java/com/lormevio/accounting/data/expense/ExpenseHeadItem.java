/*
 * Builds the totals row from sums that may be null, turning null into 0 and working out the profit
 * or loss once in the constructor.
 */
package com.lormevio.accounting.data.expense;

/**
 * The totals row at the top of an expense list: money spent, and for finished lists the profit
 * or loss, which is the money received back less the money spent.
 */
public class ExpenseHeadItem implements ExpenseItem {

    public final double money;
    public final double profitLoss;
    public final String name;
    public final boolean finished;

    /**
     * A null sum, as SQL gives over no rows, counts as 0.
     *
     * @param billMoney money received back
     */
    public ExpenseHeadItem(Double money, Double billMoney, String name, boolean finished) {
        this.money = money == null ? 0 : money;
        // Uses the spend after its null check: spent 120 and received 150 gives 30, and no money
        // received gives 0 - 120 = -120.
        this.profitLoss = (billMoney == null ? 0 : billMoney) - this.money;
        this.name = name;
        this.finished = finished;
    }
}
