package com.lormevio.accounting.event;

/**
 * Posted when an ad page failed to load.
 */
public class LoadErrorEvent {
}
