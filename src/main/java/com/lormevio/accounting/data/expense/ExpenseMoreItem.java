/*
 * Marks the last row of a shortened list; only the type tells which list it ends.
 */
package com.lormevio.accounting.data.expense;

/**
 * A "more" row that stands for the rows left out of a shortened list: type 0 for projects, 1 for
 * charges.
 */
public class ExpenseMoreItem implements ExpenseItem {

    public final int type;

    public ExpenseMoreItem(int type) {
        this.type = type;
    }
}
