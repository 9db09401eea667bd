package com.lormevio.accounting.event;

/**
 * Posted when the assets of the fund accounts changed.
 */
public class AssetChangeEvent {
}
