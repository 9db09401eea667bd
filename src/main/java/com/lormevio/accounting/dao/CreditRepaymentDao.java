/*
 * Declares the storage operations for CreditRepayment records. Besides save, update and delete, it
 * covers settling a repayment, listing its UserCharge records, monthly lookups and a total. Nearly
 * everything comes back through an RxJava Single, and single answers are wrapped in Result. Only
 * getSyncData declares SQLException among the synchronous calls.
 */
package com.lormevio.accounting.dao;

import io.reactivex.Single;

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

    Single<Integer> saveRepayment(Context context, CreditRepayment creditRepayment);

    /**
     * Settles using two FundAccount values and a date. settleRepaymentWithCharge below takes two
     * UserCharge records and an earlyRepay flag instead.
     */
    Single<Integer> settleRepayment(Context context, CreditRepayment repayment, FundAccount outAccount, FundAccount inAccount, Date date);

    Single<Integer> settleRepaymentWithCharge(Context context, CreditRepayment repayment, UserCharge outCharge, UserCharge inCharge, boolean earlyRepay);

    /**
     * early is a boolean flag like the earlyRepay of settleRepaymentWithCharge.
     */
    Single<Integer> updateRepayment(Context context, CreditRepayment repayment, boolean early);

    Single<Integer> deleteRepayment(Context context, CreditRepayment repayment);

    Single<Result<CreditRepayment>> queryRepayments(Context context, String userId);

    Single<List<CreditRepayment>> listRepayments(Context context, String chargeId, String userId);

    Single<List<CreditRepayment>> getMonthRepaymentList(Context context, String userId, String cardId, Date month);

    /**
     * The only query here that also takes a booksId. A Result wraps the Date found.
     */
    Single<Result<Date>> getRepaymentDate(Context context, String chargeId, Date date, String userId, String booksId);

    List<CreditRepayment> getSyncData(Context context, String userId, long version) throws SQLException;

    /**
     * Takes the iterator and both version bounds, and returns a boolean without declaring a
     * checked exception.
     */
    boolean mergeSyncData(Context context, Iterator<CreditRepayment> iterator, long minVersion, long maxVersion);

    /**
     * Checks a single billId. The answer is a Boolean carried by the Single.
     */
    Single<Boolean> isRepaid(Context context, String billId);

    /**
     * Keys on a fundId plus a repaymentId, and yields a UserCharge wrapped in Result rather than a
     * repayment.
     */
    Single<Result<UserCharge>> getChargeByRepaymentId(Context context, String fundId, String repaymentId);

    Single<Result<CreditRepayment>> getMonthRepayment(Context context, String userId, String cardId, Date month);

    /**
     * Synchronous, but unlike the same method in other DAOs it declares no SQLException.
     */
    int deleteUserData(Context context, String userId);

    Single<List<UserCharge>> listRepaymentCharges(Context context, String chargeId, String userId);

    /**
     * Narrows by chargeId, user and date, and returns at most one repayment inside Result.
     */
    Single<Result<CreditRepayment>> queryRepaymentsByMonth(Context context, String chargeId, String userId, Date date);

    /**
     * Totals for a chargeId and user come back as a single Double.
     */
    Single<Double> sumRepayments(Context context, String chargeId, String userId);
}
