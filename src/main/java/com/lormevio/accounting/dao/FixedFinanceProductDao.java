/*
 * Declares the storage operations for FixedFinanceProduct records and the UserCharge records tied
 * to them. Settle, rate-update, save and delete calls come back through an RxJava Single, as do
 * list queries and numeric figures such as yield, total, count and rate. getSyncData and
 * deleteUserData run synchronously and throw SQLException.
 */
package com.lormevio.accounting.dao;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Result;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface FixedFinanceProductDao {

    Single<Integer> saveProduct(Context context, FixedFinanceProduct item);

    /**
     * Takes three rates as separate doubles alongside the product.
     */
    Single<Integer> updateProductRates(Context context, FixedFinanceProduct product, double planRate, double prefRate, double extraRate);

    /**
     * Argument order differs from settleProductWithFee: here inCharge comes before outCharge,
     * while there outCharge comes first. Swapping them at a call site still compiles because both
     * are UserCharge.
     */
    Single<Integer> settleProduct(Context context, FixedFinanceProduct product, UserCharge inCharge, UserCharge outCharge, int num);

    /**
     * Adds a feeCharge and an int flag, with outCharge placed before inCharge.
     */
    Single<Integer> settleProductWithFee(Context context, FixedFinanceProduct product, UserCharge outCharge, UserCharge inCharge, UserCharge feeCharge, int flag);

    /**
     * Takes both the product and an outCharge plus a userId, and returns UserCharge rows.
     */
    Single<List<UserCharge>> listProductCharges(Context context, FixedFinanceProduct product, UserCharge outCharge, String userId);

    /**
     * Despite its name, this is keyed by a UserCharge and returns UserCharge rows.
     */
    Single<List<UserCharge>> listChargeProducts(Context context, UserCharge userCharge);

    Single<Result<FixedFinanceProduct>> queryProducts(Context context, String userId);

    /**
     * num is an int passed with the userId.
     */
    Single<List<FixedFinanceProduct>> listProducts(Context context, String userId, int num);

    List<FixedFinanceProduct> getSyncData(Context context, String userId, long version) throws SQLException;

    /**
     * Takes the iterator and both version bounds, and reports a boolean rather than throwing.
     */
    boolean mergeSyncData(Context context, Iterator<FixedFinanceProduct> iterator, long minVersion, long maxVersion);

    Single<Integer> updateProduct(Context context, FixedFinanceProduct product);

    Single<Result<FixedFinanceProduct>> getProduct(Context context, String userId);

    /**
     * Synchronous, unlike the wrapped getCount.
     */
    int deleteUserData(Context context, String userId) throws SQLException;

    Single<Integer> deleteProduct(Context context, FixedFinanceProduct product);

    Single<List<UserCharge>> listIncome(Context context, FixedFinanceProduct product);

    /**
     * Returns one Double, while getYieldArray below returns a double[] for the same product.
     */
    Single<Double> getYield(Context context, FixedFinanceProduct product);

    Single<double[]> getYieldArray(Context context, FixedFinanceProduct product);

    Single<List<UserCharge>> listPayments(Context context, FixedFinanceProduct product);

    /**
     * Returns a list of Double values, separate from the single Double that getTotal gives.
     */
    Single<List<Double>> listAmounts(Context context, FixedFinanceProduct product);

    Single<Double> getTotal(Context context, FixedFinanceProduct product);

    /**
     * A wrapped count for one product.
     */
    Single<Integer> getCount(Context context, FixedFinanceProduct product);

    /**
     * Returns one Double for the product, like getYield and getTotal.
     */
    Single<Double> getRate(Context context, FixedFinanceProduct product);
}
