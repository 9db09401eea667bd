/*
 * Holds only the operation code as type; the transfer itself is not carried.
 */
package com.lormevio.accounting.event;

/**
 * Posted when a fund transfer was added (0), modified (1) or deleted (2).
 */
public class BookChangeEvent {

    public final int type;

    public BookChangeEvent(int type) {
        this.type = type;
    }
}
