/*
 * Holds a message code and an optional string payload for template screens.
 */
package com.lormevio.accounting.event;

/**
 * A message about bill templates: what 0 asks to set one up, 1 and 2 carry the id of a saved
 * template in data, 3 reports a deleted one.
 */
public class EventBusMessage {

    public final int what;

    public final String data;

    /**
     * Used for codes that carry no id; data is then null.
     */
    public EventBusMessage(int what) {
        this(what, null);
    }

    public EventBusMessage(int what, String data) {
        this.what = what;
        this.data = data;
    }
}
