package com.lormevio.accounting.event;

/**
 * Posted when the service ads are ready to be shown.
 */
public class AdReadyEvent {
}
