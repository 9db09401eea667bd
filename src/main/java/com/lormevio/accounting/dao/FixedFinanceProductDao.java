package com.lormevio.accounting.dao;

import a.a.ag;

import android.content.Context;

import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Result;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface FixedFinanceProductDao {

    ag<Integer> saveProduct(Context context, FixedFinanceProduct item);

    /**
     * All three rates are replaced in one call.
     */
    ag<Integer> updateProductRates(Context context, FixedFinanceProduct product, double planRate, double prefRate, double extraRate);

    /**
     * Charge order is inCharge then outCharge. settleProductWithFee takes them the other way
     * round, so check the order at call sites.
     */
    ag<Integer> settleProduct(Context context, FixedFinanceProduct product, UserCharge inCharge, UserCharge outCharge, int num);

    /**
     * Charge order is outCharge then inCharge, plus a fee charge.
     */
    ag<Integer> settleProductWithFee(Context context, FixedFinanceProduct product, UserCharge outCharge, UserCharge inCharge, UserCharge feeCharge, int flag);

    /**
     * Takes the product, an out charge and the user id.
     */
    ag<List<UserCharge>> listProductCharges(Context context, FixedFinanceProduct product, UserCharge outCharge, String userId);

    ag<List<UserCharge>> listChargeProducts(Context context, UserCharge userCharge);

    ag<Result<FixedFinanceProduct>> queryProducts(Context context, String userId);

    ag<List<FixedFinanceProduct>> listProducts(Context context, String userId, int num);

    /**
     * Synchronous page read. It throws SQLException.
     */
    List<FixedFinanceProduct> getSyncData(Context context, String userId, long version) throws SQLException;

    boolean mergeSyncData(Context context, Iterator<FixedFinanceProduct> iterator, long minVersion, long maxVersion);

    ag<Integer> updateProduct(Context context, FixedFinanceProduct product);

    ag<Result<FixedFinanceProduct>> getProduct(Context context, String userId);

    /**
     * Synchronous, unlike the wrapped getCount.
     */
    int deleteUserData(Context context, String userId) throws SQLException;

    ag<Integer> deleteProduct(Context context, FixedFinanceProduct product);

    ag<List<UserCharge>> listIncome(Context context, FixedFinanceProduct product);

    /**
     * Returns a single value. getYieldArray returns an array for the same product.
     */
    ag<Double> getYield(Context context, FixedFinanceProduct product);

    ag<double[]> getYieldArray(Context context, FixedFinanceProduct product);

    ag<List<UserCharge>> listPayments(Context context, FixedFinanceProduct product);

    ag<List<Double>> listAmounts(Context context, FixedFinanceProduct product);

    ag<Double> getTotal(Context context, FixedFinanceProduct product);

    /**
     * A wrapped count for one product.
     */
    ag<Integer> getCount(Context context, FixedFinanceProduct product);

    ag<Double> getRate(Context context, FixedFinanceProduct product);
}
