package com.lormevio.accounting.dao;

import a.a.ag;

import android.content.Context;

import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.util.Result;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface FundBillTypeDao {

    ag<Integer> saveBillType(Context context, FundBillType item);

    /**
     * id and level are passed separately from the bill type.
     */
    ag<Integer> updateBillType(Context context, FundBillType billType, String id, int level);

    ag<Result<FundBillType>> queryBillType(Context context, String userId);

    ag<List<FundBillType>> listBillTypes(Context context, String userId, String extra);

    /**
     * The last int argument further narrows listBillTypes.
     */
    ag<List<FundBillType>> listBillTypesByLevel(Context context, String userId, String extra, int remindId);

    /**
     * Narrowed by user, extra and book id together.
     */
    ag<Result<FundBillType>> queryBillTypeByName(Context context, String userId, String extra, String bookId);

    /**
     * Synchronous page read. It throws SQLException.
     */
    List<FundBillType> queryBillTypePage(Context context, String userId, long offset) throws SQLException;

    boolean syncBillTypes(Context context, Iterator<FundBillType> iterator, long syncId, long updateTime);

    /**
     * Synchronous count, paired with queryBillTypePage.
     */
    int countBillTypes(Context context, String userId) throws SQLException;

}
