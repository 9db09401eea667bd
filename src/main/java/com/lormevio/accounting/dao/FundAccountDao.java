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
     * fromAccountId is passed in addition to the fromAccount object. allowCreditLimit is passed
     * through as a flag.
     */
    ag<Integer> transferAccount(Context context, String fromAccountId, FundAccount fromAccount, FundAccount toAccount, boolean allowCreditLimit);

    /**
     * The user-scoped form of updateAccount, with the same syncRelatedCharges flag.
     */
    ag<Integer> updateUserAccount(Context context, String userId, FundAccount fundAccount, boolean syncRelatedCharges);

    ag<Result<FundAccount>> queryAccount(Context context, String userId, String trackNo);

    ag<Integer> saveAccounts(Context context, List<FundAccount> fundAccounts);

    /**
     * Synchronous page read by offset. It throws SQLException.
     */
    List<FundAccount> queryAccountPage(Context context, String userId, long offset) throws SQLException;

    /**
     * Consumes the iterator and reports the outcome as a boolean.
     */
    boolean syncAccounts(Context context, Iterator<FundAccount> iterator, long syncId, long updateTime);

    ag<Boolean> deleteAccount(Context context, FundAccount account);

    /**
     * Looks up by a bill id, not a user id.
     */
    ag<List<FundAccount>> listDeletedAccounts(Context context, String billId);

    /**
     * Takes a trackNo together with the account id.
     */
    ag<Result<FundAccount>> queryAccountById(Context context, String trackNo, String accountId);

    ag<List<FundAccount>> listVisibleAccounts(Context context, String userId);

    ag<Boolean> accountExists(Context context, String accountId, String accountName);

    ag<List<FundAccount>> listAllAccounts(Context context, String userId);

    /**
     * Synchronous count. It throws SQLException.
     */
    int countAccounts(Context context, String userId) throws SQLException;
}
