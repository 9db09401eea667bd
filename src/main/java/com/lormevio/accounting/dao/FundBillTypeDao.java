package com.lormevio.accounting.dao;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.util.Result;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface FundBillTypeDao {

    Single<Integer> deleteFundBillType(Context context, FundBillType item);

    /**
     * billId and modify (1 to change a stored link, 0 to add one) are passed separately.
     */
    Single<Integer> addModifyFundBillType(Context context, FundBillType billType, String billId, int modify);

    Single<Result<FundBillType>> getFundBillType(Context context, String fbId);

    Single<List<FundBillType>> listBillTypes(Context context, String userId, String extra);

    /**
     * The last int argument, income 0 or expense 1, further narrows listBillTypes.
     */
    Single<List<FundBillType>> getFundBillTypes(Context context, String userId, String extra, int type);

    /**
     * Narrowed by user, extra and book id together.
     */
    Single<Result<FundBillType>> findFundBillType(Context context, String userId, String booksId, String billId);

    /**
     * Synchronous page read. It throws SQLException.
     */
    List<FundBillType> getSyncData(Context context, String userId, long version) throws SQLException;

    boolean mergeSyncData(Context context, Iterator<FundBillType> iterator, long minVersion, long maxVersion);

    /**
     * Synchronous, paired with getSyncData.
     */
    int deleteUserData(Context context, String userId) throws SQLException;

}
