package com.lormevio.accounting.dao;

import a.a.ag;

import android.content.Context;

import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.Result;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface BooksTypeDao {

    ag<List<BooksType>> listAllBooksTypes(Context context);

    ag<Integer> saveBooksType(Context context, BooksType booksType);

    /**
     * Looks up by booksKind, not by user id.
     */
    ag<Result<BooksType>> queryBooksType(Context context, String booksKind);

    /**
     * booksKind selects the row to replace. newBooksType carries the new values.
     */
    ag<Integer> updateBooksType(Context context, String booksKind, BooksType newBooksType);

    ag<List<BooksType>> listBooksTypesByUser(Context context, String userId, String bookId);

    /**
     * Name check within one user and book.
     */
    ag<Boolean> checkBooksTypeExists(Context context, String userId, String bookId, String booksTypeName);

    ag<Integer> saveBooksTypes(Context context, List<BooksType> booksTypes);

    /**
     * Synchronous page read. It throws SQLException.
     */
    List<BooksType> queryBooksTypePage(Context context, String userId, long offset) throws SQLException;

    /**
     * The only sync method here that also takes the User.
     */
    boolean syncBooksTypes(Context context, User user, Iterator<BooksType> iterator, long syncId, long updateTime);

    ag<Result<BooksType>> queryBooksTypeList(Context context, String userId);

    ag<List<BooksType>> listBooksTypes(Context context, String userId);

    ag<List<AccountBook>> listBooks(Context context, String userId);

    /**
     * Synchronous count, paired with queryBooksTypePage.
     */
    int countBooksTypes(Context context, String userId) throws SQLException;
}
