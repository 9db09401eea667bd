/*
 * Holds a single flag that a receiver can use to update a select-all control.
 */
package com.lormevio.accounting.event;

/**
 * Posted when the selection of the bill type list changed; allSelected tells whether every type
 * is selected.
 */
public class EditModeEvent {

    public final boolean allSelected;

    public EditModeEvent(boolean allSelected) {
        this.allSelected = allSelected;
    }
}
