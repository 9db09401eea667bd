package com.lormevio.accounting.dao;

import a.a.ag;

import android.content.Context;

import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Result;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public interface CreditRepaymentDao {

    ag<Integer> saveRepayment(Context context, CreditRepayment creditRepayment);

    /**
     * Settles using the two fund accounts and a date.
     */
    ag<Integer> settleRepayment(Context context, CreditRepayment repayment, FundAccount outAccount, FundAccount inAccount, Date date);

    /**
     * Settles using two already built charges instead of accounts.
     */
    ag<Integer> settleRepaymentWithCharge(Context context, CreditRepayment repayment, UserCharge outCharge, UserCharge inCharge, boolean earlyRepay);

    ag<Integer> updateRepayment(Context context, CreditRepayment repayment, boolean early);

    ag<Integer> deleteRepayment(Context context, CreditRepayment repayment);

    ag<Result<CreditRepayment>> queryRepayments(Context context, String userId);

    ag<List<CreditRepayment>> listRepayments(Context context, String chargeId, String userId);

    ag<List<CreditRepayment>> getMonthRepaymentList(Context context, String userId, String cardId, Date month);

    /**
     * Needs the user id and the books id as well as the charge.
     */
    ag<Result<Date>> getRepaymentDate(Context context, String chargeId, Date date, String userId, String booksId);

    /**
     * Synchronous and throws SQLException.
     */
    List<CreditRepayment> getSyncData(Context context, String userId, long version) throws SQLException;

    boolean mergeSyncData(Context context, Iterator<CreditRepayment> iterator, long minVersion, long maxVersion);

    ag<Boolean> isRepaid(Context context, String billId);

    ag<Result<UserCharge>> getChargeByRepaymentId(Context context, String fundId, String repaymentId);

    ag<Result<CreditRepayment>> getMonthRepayment(Context context, String userId, String cardId, Date month);

    /**
     * Synchronous, but unlike the same method in other DAOs it declares no SQLException.
     */
    int deleteUserData(Context context, String userId);

    ag<List<UserCharge>> listRepaymentCharges(Context context, String chargeId, String userId);

    /**
     * Restricted to the month of date.
     */
    ag<Result<CreditRepayment>> queryRepaymentsByMonth(Context context, String chargeId, String userId, Date date);

    /**
     * Sums over one charge and one user.
     */
    ag<Double> sumRepayments(Context context, String chargeId, String userId);
}
