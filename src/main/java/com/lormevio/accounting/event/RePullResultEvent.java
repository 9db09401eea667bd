/*
 * Holds a result code and a message for the receiver to show.
 */
package com.lormevio.accounting.event;

/**
 * Result of pulling a user's data again: code 1 on success, else the error code or 0.
 */
public class RePullResultEvent {

    public final int code;

    public final String message;

    public RePullResultEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
