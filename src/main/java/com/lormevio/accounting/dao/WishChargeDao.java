package com.lormevio.accounting.dao;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.WishCharge;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface WishChargeDao {

    Single<Double> sumWishCharge(Context context, String wishId);

    Single<Integer> saveWishCharge(Context context, String userId, WishCharge wishCharge, int num);

    /**
     * Synchronous read of the rows changed after a version. SQL errors propagate to the caller.
     */
    List<WishCharge> getSyncData(Context context, String userId, long version) throws SQLException;

    /**
     * Consumes the iterator and reports the outcome as a boolean rather than throwing. The caller
     * supplies minVersion and maxVersion.
     */
    boolean mergeSyncData(Context context, Iterator<WishCharge> iterator, long minVersion, long maxVersion);

    Single<List<WishCharge>> listWishCharges(Context context, String wishId);

    int deleteUserData(Context context, String userId) throws SQLException;
}
