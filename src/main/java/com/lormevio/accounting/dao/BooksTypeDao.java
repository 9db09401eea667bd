/*
 * Declares the storage operations for BooksType records, each tied to a user. Reads, saves,
 * deletes and mergeBooks come back through an RxJava Single, and single lookups wrap the match in
 * Result. The sync trio (getSyncData, mergeSyncData and deleteUserData) returns plain values.
 */
package com.lormevio.accounting.dao;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.Result;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface BooksTypeDao {

    Single<List<BooksType>> listAllBooksTypes(Context context);

    Single<Integer> saveBooksType(Context context, BooksType booksType);

    /**
     * Looks up by a booksKind string and wraps the answer in Result. This is separate from
     * getBooksTypeById, which takes an id.
     */
    Single<Result<BooksType>> getBooksType(Context context, String booksKind);

    /**
     * Marks the book deleted. 0 when it is the user's last book.
     */
    Single<Integer> deleteBooksType(Context context, String userId, BooksType booksType);

    Single<List<BooksType>> listBooksTypesByUser(Context context, String userId, String bookId);

    /**
     * Moves one book's records of a user into another book.
     */
    Single<Boolean> mergeBooks(Context context, String userId, String oldBookId, String newBookId);

    Single<Integer> saveBooksTypes(Context context, List<BooksType> booksTypes);

    /**
     * Synchronous: it returns a plain List and declares SQLException, unlike the Single-wrapped
     * reads.
     */
    List<BooksType> getSyncData(Context context, String userId, long version) throws SQLException;

    /**
     * Unlike most sync merges, this one also takes the User alongside the iterator and version
     * bounds. It reports a boolean rather than throwing.
     */
    boolean mergeSyncData(Context context, User user, Iterator<BooksType> iterator, long minVersion, long maxVersion);

    Single<Result<BooksType>> getBooksTypeById(Context context, String booksId);

    Single<List<BooksType>> getBooksTypes(Context context, String userId);

    /**
     * Yields AccountBook values rather than BooksType, for the same userId that getBooksTypes
     * takes.
     */
    Single<List<AccountBook>> listBooks(Context context, String userId);

    /**
     * Synchronous, paired with getSyncData.
     */
    int deleteUserData(Context context, String userId) throws SQLException;

    /**
     * Takes a booksId, as getBooksTypeById does, and wraps the answer in Result.
     */
    Single<Result<BooksType>> getSampleBooksType(Context context, String booksId);
}
