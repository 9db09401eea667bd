package com.lormevio.accounting.event;

/**
 * Posted when a budget was added, changed or removed.
 */
public class BudgetChangeEvent {
}
