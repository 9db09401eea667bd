/*
 * Holds only the type code.
 */
package com.lormevio.accounting.event;

/**
 * Posted by the background list: type 0 asks to pick an own image, others report a new choice.
 */
public class ShareEvent {

    public final int type;

    public ShareEvent(int type) {
        this.type = type;
    }
}
