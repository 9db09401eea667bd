/*
 * Declares per-book category operations. Reads and edits of bk_user_bill_type return RxJava
 * Singles, while sync and deletion hooks run synchronously and throw SQLException. A lookup that
 * may find nothing returns a Result, because a Single cannot carry null. getUserBillType is only a
 * default alias, so an implementer writes getBillTypeByBillId alone.
 */
package com.lormevio.accounting.dao;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.util.Result;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * The user's categories of each book (bk_user_bill_type), and the older per-book bill list
 * (bk_user_bill).
 */
public interface ChargeBillTypeDao {

    /**
     * The live categories of the user in the book with the given type (0 income, 1 expense), by
     * order.
     */
    Single<List<UserBillType>> getUserBillTypes(Context context, String userId, String booksId, int type);

    /**
     * Looks up a category by its bill id within the user's book; the Result is how a missing
     * category is expressed.
     */
    Single<Result<UserBillType>> getBillTypeByBillId(Context context, String userId, String billId, String booksId);

    /**
     * Forwards all four arguments unchanged, so overriding getBillTypeByBillId changes both
     * methods.
     */
    default Single<Result<UserBillType>> getUserBillType(Context context, String userId, String billId, String booksId) {
        return getBillTypeByBillId(context, userId, billId, booksId);
    }

    /**
     * Saves the order each category carries; yields the rows changed.
     */
    Single<Integer> updateOrder(Context context, List<UserBillType> billTypes);

    /**
     * Adds the category (last in its list) or, when it is stored already, saves its name, icon and
     * colour; yields the rows changed.
     */
    Single<Integer> saveBillType(Context context, UserBillType billType);

    /**
     * Marks the category deleted; yields the rows changed.
     */
    Single<Integer> deleteBillType(Context context, UserBillType billType);

    /**
     * The category rows to upload for sync, chosen by the given version.
     */
    List<UserBillType> getSyncData(Context context, String userId, long version) throws SQLException;

    boolean mergeSyncData(Context context, Iterator<UserBillType> billTypes, long version, long dbVersion);

    int deleteUserData(Context context, String userId) throws SQLException;

    /**
     * Removes the user's rows of bk_user_bill.
     */
    int deleteUserRecords(Context context, String userId) throws SQLException;
}
