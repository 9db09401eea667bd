/*
 * Carries the book, its operation code and two flags. The constructor copies the code into both
 * operation and type, so they always agree, and passes isShare and keepDrawerOpen through
 * unchanged for the receiver.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.AccountBook;

/**
 * Posted when the book list changed (1), the current book was switched (2) or a book is to be
 * added (3). Listeners read the operation as type or operation.
 */
public class BookSwitchEvent {

    public final AccountBook book;

    public final int operation;

    public final int type;

    public final boolean isShare;

    public final boolean keepDrawerOpen;

    public BookSwitchEvent(AccountBook book, int operation, boolean isShare, boolean keepDrawerOpen) {
        this.book = book;
        this.operation = operation;
        this.type = operation;
        this.isShare = isShare;
        this.keepDrawerOpen = keepDrawerOpen;
    }
}
