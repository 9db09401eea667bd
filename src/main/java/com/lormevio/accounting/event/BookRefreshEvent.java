/*
 * Holds an action code and a book id; what the receiver does with booksId depends on type.
 */
package com.lormevio.accounting.event;

/**
 * Asks for the books to reload: type 0 joins the shared book booksId, type 1 reports that the
 * book booksId changed.
 */
public class BookRefreshEvent {

    public final int type;

    public final String booksId;

    public BookRefreshEvent(int type, String booksId) {
        this.type = type;
        this.booksId = booksId;
    }
}
