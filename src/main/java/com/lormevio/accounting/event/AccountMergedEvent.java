package com.lormevio.accounting.event;

/**
 * Posted after two fund accounts were merged.
 */
public class AccountMergedEvent {
}
