/*
 * Declares the synchronous sync hooks for bk_user_bill: the rows to upload for a version, a merge
 * of downloaded rows, and removal of a user's rows, all outside RxJava.
 */
package com.lormevio.accounting.dao;

import android.content.Context;

import com.lormevio.accounting.db.UserBill;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * The sync section of the older per-book bill list (bk_user_bill).
 */
public interface BalanceSync {

    List<UserBill> getSyncData(Context context, String userId, long version) throws SQLException;

    boolean mergeSyncData(Context context, Iterator<UserBill> userBills, long version, long dbVersion);

    int deleteUserData(Context context, String userId) throws SQLException;
}
