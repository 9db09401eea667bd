package com.lormevio.accounting.dao;

import a.a.ag;

import android.content.Context;

import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.util.Result;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface FundAccountDao {

    ag<Integer> saveAccount(Context context, FundAccount fundAccount);

    /**
     * syncRelatedCharges controls whether linked charges are updated too.
     */
    ag<Integer> updateAccount(Context context, FundAccount fundAccount, boolean syncRelatedCharges);

    ag<List<FundAccount>> listAccounts(Context context, String userId);

    ag<Integer> saveUserAccount(Context context, String userId, FundAccount fundAccount);

    /**
     * Moves the user's charges and links from fromAccount to toAccount. With deleteFund,
     * fromAccount is removed afterwards.
     */
    ag<Integer> mergeAccount(Context context, String userId, FundAccount fromAccount, FundAccount toAccount, boolean deleteFund);

    /**
     * The user-scoped form of updateAccount, with the same syncRelatedCharges flag.
     */
    ag<Integer> updateUserAccount(Context context, String userId, FundAccount fundAccount, boolean syncRelatedCharges);

    ag<Result<FundAccount>> getFundAccountById(Context context, String userId, String accountId);

    ag<Integer> saveFundOrder(Context context, List<FundAccount> fundAccounts);

    /**
     * Synchronous read of the user's rows above the given version. It throws SQLException.
     */
    List<FundAccount> getSyncData(Context context, String userId, long version) throws SQLException;

    /**
     * Consumes the iterator and reports the outcome as a boolean.
     */
    boolean mergeSyncData(Context context, Iterator<FundAccount> iterator, long minVersion, long maxVersion);

    ag<Boolean> deleteAccount(Context context, FundAccount account);

    /**
     * Looks up by a bill id, not a user id.
     */
    ag<List<FundAccount>> listDeletedAccounts(Context context, String billId);

    /**
     * Takes a trackNo together with the account id.
     */
    ag<Result<FundAccount>> queryAccountById(Context context, String trackNo, String accountId);

    ag<List<FundAccount>> getUserFundAccounts(Context context, String userId);

    ag<Boolean> accountExists(Context context, String accountId, String accountName);

    ag<List<FundAccount>> getFundAccounts(Context context, String userId);

    /**
     * Synchronous delete of all the user's rows; returns how many. It throws SQLException.
     */
    int deleteUserData(Context context, String userId) throws SQLException;
}
