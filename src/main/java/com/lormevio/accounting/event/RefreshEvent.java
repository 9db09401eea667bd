package com.lormevio.accounting.event;

/**
 * Asks the service screen to show its empty state.
 */
public class RefreshEvent {
}
