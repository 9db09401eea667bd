/*
 * Declares the storage operations for UserImages records: a Single-wrapped lookup and batch save,
 * plus the synchronous sync export, merge and per-user delete.
 */
package com.lormevio.accounting.dao;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.UserImages;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface UserImagesDao {

    /**
     * Looks up by a pid string and returns a list.
     */
    Single<List<UserImages>> getUserImages(Context context, String pid);

    Single<Integer> saveImages(Context context, List<UserImages> imagesList);

    List<UserImages> getSyncData(Context context, String userId, long version) throws SQLException;

    /**
     * Takes the iterator and both version bounds, and returns a boolean without declaring a
     * checked exception.
     */
    boolean mergeSyncData(Context context, Iterator<UserImages> iterator, long minVersion, long maxVersion);

    /**
     * Synchronous. It may throw SQLException.
     */
    int deleteUserData(Context context, String userId) throws SQLException;
}
