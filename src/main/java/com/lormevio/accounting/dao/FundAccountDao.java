package com.lormevio.accounting.dao;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.util.Result;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface FundAccountDao {

    Single<Integer> saveAccount(Context context, FundAccount fundAccount);

    /**
     * syncRelatedCharges controls whether linked charges are updated too.
     */
    Single<Integer> updateAccount(Context context, FundAccount fundAccount, boolean syncRelatedCharges);

    Single<List<FundAccount>> listAccounts(Context context, String userId);

    Single<Integer> saveUserAccount(Context context, String userId, FundAccount fundAccount);

    /**
     * Moves the user's charges and links from fromAccount to toAccount. With deleteFund,
     * fromAccount is removed afterwards.
     */
    Single<Integer> mergeAccount(Context context, String userId, FundAccount fromAccount, FundAccount toAccount, boolean deleteFund);

    /**
     * The user-scoped form of updateAccount, with the same syncRelatedCharges flag.
     */
    Single<Integer> updateUserAccount(Context context, String userId, FundAccount fundAccount, boolean syncRelatedCharges);

    Single<Result<FundAccount>> getFundAccountById(Context context, String userId, String accountId);

    Single<Integer> saveFundOrder(Context context, List<FundAccount> fundAccounts);

    /**
     * Synchronous read of the user's rows above the given version. It throws SQLException.
     */
    List<FundAccount> getSyncData(Context context, String userId, long version) throws SQLException;

    /**
     * Consumes the iterator and reports the outcome as a boolean.
     */
    boolean mergeSyncData(Context context, Iterator<FundAccount> iterator, long minVersion, long maxVersion);

    Single<Boolean> deleteAccount(Context context, FundAccount account);

    /**
     * Looks up by a bill id, not a user id.
     */
    Single<List<FundAccount>> listDeletedAccounts(Context context, String billId);

    /**
     * Takes a trackNo together with the account id.
     */
    Single<Result<FundAccount>> queryAccountById(Context context, String trackNo, String accountId);

    Single<List<FundAccount>> getUserFundAccounts(Context context, String userId);

    Single<Boolean> accountExists(Context context, String accountId, String accountName);

    Single<List<FundAccount>> getFundAccounts(Context context, String userId);

    /**
     * Synchronous delete of all the user's rows; returns how many. It throws SQLException.
     */
    int deleteUserData(Context context, String userId) throws SQLException;
}
