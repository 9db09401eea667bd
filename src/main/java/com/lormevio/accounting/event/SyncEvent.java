package com.lormevio.accounting.event;

/**
 * Posted around a data sync.
 */
public class SyncEvent {
}
