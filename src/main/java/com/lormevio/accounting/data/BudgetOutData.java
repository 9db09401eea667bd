/*
 * Pairs a budget with the money spent against it so a screen can compare them; both are fixed at
 * construction.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.Budget;

/**
 * A budget with the money spent in its date range and bill types.
 */
public class BudgetOutData {

    public final Budget budget;
    public final double spent;

    public BudgetOutData(Budget budget, double spent) {
        this.budget = budget;
        this.spent = spent;
    }
}
