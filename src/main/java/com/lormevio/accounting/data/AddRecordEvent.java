/*
 * Carries the chosen list row as an event; the charge id is read through item.
 */
package com.lormevio.accounting.data;

/**
 * Asks the account screen to open a charge of the list for editing.
 */
public class AddRecordEvent {

    public final ChargeListItem item;

    public AddRecordEvent(ChargeListItem item) {
        this.item = item;
    }
}
