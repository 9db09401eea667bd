package com.lormevio.accounting.event;

/**
 * Asks the main screen to open the account book drawer.
 */
public class AccountBooksEvent {
}
