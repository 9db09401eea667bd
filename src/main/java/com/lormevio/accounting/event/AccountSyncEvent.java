package com.lormevio.accounting.event;

/**
 * Posted when fund accounts came in from a sync.
 */
public class AccountSyncEvent {
}
