package com.lormevio.accounting.dao;

import a.a.ag;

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
     * Synchronous and takes a User, yet it declares no SQLException, unlike the counts in other
     * DAOs.
     */
    int countCreditExtras(Context context, User user);

    ag<Integer> saveCreditExtra(Context context, CreditExtra creditExtra);

    /**
     * The balance and early-repayment flag are applied together with the entity.
     */
    ag<Integer> updateCreditExtra(Context context, CreditExtra creditExtra, double balance, boolean earlyRepay);

    ag<Result<CreditExtra>> queryCreditExtraByRemind(Context context, Remind remind);

    ag<Result<CreditExtra>> queryCreditExtras(Context context, String userId);

    /**
     * Paged by User rather than by a user id string.
     */
    List<CreditExtra> queryCreditExtraPage(Context context, User user, long offset) throws SQLException;

    boolean syncCreditExtras(Context context, Iterator<CreditExtra> iterator, long syncId, long updateTime);
}
