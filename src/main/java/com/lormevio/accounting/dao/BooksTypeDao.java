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
    ag<Result<BooksType>> getBooksType(Context context, String booksKind);

    /**
     * Marks the book deleted. 0 when it is the user's last book.
     */
    ag<Integer> deleteBooksType(Context context, String userId, BooksType booksType);

    ag<List<BooksType>> listBooksTypesByUser(Context context, String userId, String bookId);

    /**
     * Moves one book's records of a user into another book.
     */
    ag<Boolean> mergeBooks(Context context, String userId, String oldBookId, String newBookId);

    ag<Integer> saveBooksTypes(Context context, List<BooksType> booksTypes);

    /**
     * Synchronous page read. It throws SQLException.
     */
    List<BooksType> getSyncData(Context context, String userId, long version) throws SQLException;

    /**
     * The only sync method here that also takes the User.
     */
    boolean mergeSyncData(Context context, User user, Iterator<BooksType> iterator, long minVersion, long maxVersion);

    ag<Result<BooksType>> getBooksTypeById(Context context, String booksId);

    ag<List<BooksType>> getBooksTypes(Context context, String userId);

    ag<List<AccountBook>> listBooks(Context context, String userId);

    /**
     * Synchronous, paired with getSyncData.
     */
    int deleteUserData(Context context, String userId) throws SQLException;

    ag<Result<BooksType>> getSampleBooksType(Context context, String booksId);
}
