package com.lormevio.accounting.event;

/**
 * Asks the main pager to go back to the account tab.
 */
public class AccountTabEvent {
}
