/*
 * Gives one shared view of a book of either kind, so lists, screens and storage can hold both
 * kinds and tell them apart with isShareBook.
 */
package com.lormevio.accounting.db;

import android.os.Parcelable;

import java.io.Serializable;

/**
 * A book that charges are kept in: a user's own BooksType or a ShareBooks. UserExtra stores lists
 * of them through Java serialization, and screens pass them in Intents.
 */
public interface AccountBook extends Parcelable, Serializable {

    String getBooksId();

    String getName();

    String getColor();

    int getParentType();

    int getOperationType();

    boolean isShareBook();
}
