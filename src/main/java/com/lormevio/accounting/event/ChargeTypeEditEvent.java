package com.lormevio.accounting.event;

/**
 * Posted when the category list enters or leaves edit mode.
 */
public class ChargeTypeEditEvent {
}
