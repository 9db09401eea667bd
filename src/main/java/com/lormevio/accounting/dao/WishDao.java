/*
 * Declares the storage operations for Wish records. Saves, updates, deletes, lists, a progress
 * pair and WishData come back through an RxJava Single. getSyncData and deleteUserData run
 * synchronously and throw SQLException.
 */
package com.lormevio.accounting.dao;

import io.reactivex.Single;

import android.content.Context;
import android.support.v4.util.Pair;

import com.lormevio.accounting.data.WishData;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.util.Result;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface WishDao {

    Single<Integer> saveWish(Context context, Wish wish, String userId);

    Single<Result<Wish>> queryWishes(Context context, String userId);

    /**
     * removeChildren is a caller-chosen flag applied to the user's list.
     */
    Single<List<Wish>> listWishes(Context context, String userId, boolean removeChildren);

    Single<Integer> saveWishes(Context context, List<Wish> wishes);

    List<Wish> getSyncData(Context context, String userId, long version) throws SQLException;

    /**
     * Takes the iterator and both version bounds, and returns a boolean without declaring a
     * checked exception.
     */
    boolean mergeSyncData(Context context, Iterator<Wish> iterator, long minVersion, long maxVersion);

    Single<Integer> updateWish(Context context, Wish wish, String newName);

    /**
     * Progress comes as an android.support.v4 Pair of two Integer values.
     */
    Single<Pair<Integer, Integer>> queryWishProgress(Context context, String userId);

    int deleteUserData(Context context, String userId) throws SQLException;

    /**
     * Takes a userId alongside the Wish, as saveWish does.
     */
    Single<Integer> deleteWish(Context context, Wish wish, String userId);

    Single<WishData> getWishData(Context context, String userId);
}
