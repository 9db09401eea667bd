package com.lormevio.accounting.event;

/**
 * Posted when a sync started from the sync screen has finished.
 */
public class SyncDoneEvent extends SyncEvent {
}
