/*
 * Declares access to the names a user gives friends inside share books. It also carries the three
 * sync calls these interfaces share: getSyncData gathers rows by version, mergeSyncData takes
 * received rows with the sync's two versions, and deleteUserData clears the user's rows.
 */
package com.lormevio.accounting.dao;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.ShareBooksFriendsMark;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * The names a user gives friends in share books (bk_share_books_friends_mark).
 */
public interface Importer {

    /**
     * The name the user gives the friend in the book, "" when none is set.
     */
    Single<String> getMemberName(Context context, String userId, String friendId, String booksId);

    List<ShareBooksFriendsMark> getSyncData(Context context, String userId, long version) throws SQLException;

    boolean mergeSyncData(Context context, Iterator<ShareBooksFriendsMark> marks, long version, long dbVersion);

    int deleteUserData(Context context, String userId) throws SQLException;
}
