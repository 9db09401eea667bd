package com.lormevio.accounting.event;

/**
 * Posted when a fund transfer was changed or removed.
 */
public class TransactionChangeEvent {
}
