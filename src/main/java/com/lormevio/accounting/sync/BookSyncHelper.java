/*
 * Counts rows in the books table for the user id. A count of zero triggers
 * GenerateDefaultUserData.addDefaultData; any other count returns 0. Unlike the other fixData
 * helpers, this one is an instance method taking a bare id.
 */
package com.lormevio.accounting.sync;

import android.content.Context;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.GenerateDefaultUserData;

import java.sql.SQLException;

public class BookSyncHelper {

    /**
     * A user without any book, as a new one, gets the default rows: the everyday book with its
     * bill types and the rest. Returns the rows made.
     */
    public int fixData(Context context, String userId) throws SQLException {
        long books = DBHelper.getInstance(context).getBooksTypeDao().queryBuilder().where()
                .eq(BooksType.C_USER_ID, userId).countOf();
        return books > 0 ? 0 : GenerateDefaultUserData.addDefaultData(context, userId);
    }
}
