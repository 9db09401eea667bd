/*
 * Declares the storage operations for CreditExtra records. Updates, deletes and lookups (one of
 * them by Remind) come back through an RxJava Single. The sync calls here key on a User object
 * rather than a userId string.
 */
package com.lormevio.accounting.dao;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.Result;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface CreditExtraDao {

    /**
     * Synchronous and takes a User, yet it declares no SQLException, unlike the same method in
     * other DAOs.
     */
    int deleteUserData(Context context, User user);

    Single<Integer> deleteCreditExtra(Context context, CreditExtra creditExtra);

    /**
     * Takes the new balance and an earlyRepay flag as separate arguments, in addition to the
     * record itself.
     */
    Single<Integer> updateCreditExtra(Context context, CreditExtra creditExtra, double balance, boolean earlyRepay);

    /**
     * Looks up by a Remind rather than by an id, and wraps the answer in Result.
     */
    Single<Result<CreditExtra>> queryCreditExtraByRemind(Context context, Remind remind);

    Single<Result<CreditExtra>> getCreditExtra(Context context, String creditId);

    /**
     * Takes a User rather than a userId string, matching deleteUserData here, and declares
     * SQLException.
     */
    List<CreditExtra> getSyncData(Context context, User user, long version) throws SQLException;

    /**
     * Returns a boolean outcome and declares no checked exception.
     */
    boolean mergeSyncData(Context context, Iterator<CreditExtra> iterator, long minVersion, long maxVersion);
}
