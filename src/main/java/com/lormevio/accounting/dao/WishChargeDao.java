package com.lormevio.accounting.dao;

import a.a.ag;

import android.content.Context;

import com.lormevio.accounting.db.WishCharge;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface WishChargeDao {

    ag<Double> sumWishCharge(Context context, String wishId);

    ag<Integer> saveWishCharge(Context context, String userId, WishCharge wishCharge, int num);

    /**
     * Synchronous page read by offset. SQL errors propagate to the caller.
     */
    List<WishCharge> queryWishChargePage(Context context, String userId, long offset) throws SQLException;

    /**
     * Consumes the iterator and reports the outcome as a boolean rather than throwing. The caller
     * supplies syncId and updateTime.
     */
    boolean syncWishCharges(Context context, Iterator<WishCharge> iterator, long syncId, long updateTime);

    ag<List<WishCharge>> listWishCharges(Context context, String wishId);

    int countWishCharges(Context context, String userId) throws SQLException;
}
