/*
 * Immutable holder for a book merge's outcome code and message, both set once in the constructor.
 */
package com.lormevio.accounting.event;

/**
 * Result of merging two books in a sync: code 1 on success, -1 on failure.
 */
public class SyncResultEvent {

    public final int code;

    public final String message;

    public SyncResultEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
