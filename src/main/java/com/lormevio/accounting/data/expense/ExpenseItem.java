package com.lormevio.accounting.data.expense;

/**
 * A row of the expense (reimbursement) lists: heads, dates, projects and charges.
 */
public interface ExpenseItem {
}
