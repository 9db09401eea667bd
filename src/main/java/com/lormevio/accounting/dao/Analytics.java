/*
 * Declares the share-book operations. Reads and saves return RxJava Singles, while sync and
 * deletion run synchronously and throw SQLException. In sync, books and their member rows travel
 * together, so mergeSyncData takes both iterators in one call.
 */
package com.lormevio.accounting.dao;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * The share books (bk_share_books) a user is a member of, synced with their member rows.
 */
public interface Analytics {

    /**
     * The share book of the charge; yields nothing when the charge is not in one.
     */
    Single<ShareBooks> getChargeShareBooks(Context context, String chargeId);

    /**
     * The live share books in which the user is a member with state 0.
     */
    Single<List<ShareBooks>> getShareBooks(Context context, String userId);

    /**
     * Saves the share book: a new one with the user as its member (state 0), a stored one as
     * edited.
     */
    Single<Integer> saveShareBook(Context context, String userId, ShareBooks book);

    /**
     * The user's member row of the book with the state: 0 while a member, who also gets the
     * categories of the user's everyday book in it, 1 once quit.
     */
    Single<Integer> saveShareBookMember(Context context, String userId, String booksId, int state);

    /**
     * The user's share books to upload for sync, chosen by the given version.
     */
    List<ShareBooks> getSyncData(Context context, String userId, long version) throws SQLException;

    /**
     * Takes the user together with both iterators; version and dbVersion are passed through to the
     * merge.
     */
    boolean mergeSyncData(Context context, User user, Iterator<ShareBooks> books, Iterator<ShareBooksMember> members,
                          long version, long dbVersion);

    /**
     * Removes the share books the user is a member of.
     */
    int deleteUserData(Context context, String userId) throws SQLException;
}
