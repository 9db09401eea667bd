package com.lormevio.accounting.event;

/**
 * Posted when the order of the fund accounts changed.
 */
public class FundOrderChangedEvent {
}
