/*
 * Declares everything done with ledger rows: lookups, saves, deletions and transfers that return
 * RxJava Singles, plus synchronous sync hooks that throw SQLException. An optional value comes
 * wrapped in a Result, because a Single cannot emit null. getCharge, getUserCharge and syncData
 * are default aliases that forward unchanged to getChargeById and startSync, so an implementer
 * supplies only those two.
 */
package com.lormevio.accounting.dao;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.data.ChargeDetail;
import com.lormevio.accounting.data.RepaymentDetail;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Result;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The ledger rows (bk_user_charge) and their member rows.
 */
public interface ChargeRepository {

    /**
     * Marks the charge and its member rows deleted (operation type 2) with a new version.
     */
    Single<Integer> deleteCharge(Context context, UserCharge userCharge);

    /**
     * The charge with its member rows and bill type, empty when no row has the id.
     */
    Single<Result<UserCharge>> getChargeById(Context context, String chargeId);

    /**
     * An alias of getChargeById, with the same empty Result when no row has the id.
     */
    default Single<Result<UserCharge>> getCharge(Context context, String chargeId) {
        return getChargeById(context, chargeId);
    }

    /**
     * A second alias of getChargeById; overriding getChargeById changes all three methods.
     */
    default Single<Result<UserCharge>> getUserCharge(Context context, String chargeId) {
        return getChargeById(context, chargeId);
    }

    /**
     * The same from the sample database.
     */
    Single<Result<UserCharge>> getSampleCharge(Context context, String chargeId);

    /**
     * Takes only the id, where deleteCharge takes the row itself.
     */
    Single<Integer> deleteChargeRecordById(Context context, String chargeId);

    Single<Integer> modifyChargeRecord(Context context, UserCharge userCharge);

    Single<Integer> saveFundAccountMoney(Context context, FundAccount fundAccount, double currentMoney, boolean addChargeOrNot);

    /**
     * Adds the charge, or updates it when its id is stored, with its member rows.
     */
    Single<Integer> saveCharge(Context context, UserCharge userCharge, boolean unsureFlag);

    Single<Integer> addTransferCharges(Context context, String userId, FundAccount outFund, FundAccount inFund, String memo, double fee);

    /**
     * Named by sequence numbers rather than versions; yields the user's charge rows to upload for
     * sync.
     */
    List<UserCharge> getSyncData(Context context, String userId, long lastSeq) throws SQLException;

    /**
     * Unlike the other mergeSyncData methods, this takes the user id as well as lastSeq and
     * newSeq.
     */
    boolean mergeSyncData(Context context, String userId, Iterator<UserCharge> userCharges, long lastSeq, long newSeq);

    int deleteUserData(Context context, String userId) throws SQLException;

    Single<Result<String>> getLastAutoChargeDate(Context context, String userId);

    Single<Result<Date>> getFirstChargeDate(Context context, String userId, String booksId);

    Single<Result<Date>> getFirstChargeDateOfBill(Context context, String userId, String booksId, String bookType, boolean includeDirtyData);

    /**
     * Stores the day before the user's first record under "SP_START_DATE" + userId.
     */
    Single<Result<Date>> startSync(Context context, String userId);

    /**
     * An alias of startSync, so calling it also stores the start-date preference that startSync
     * writes.
     */
    default Single<Result<Date>> syncData(Context context, String userId) {
        return startSync(context, userId);
    }

    Single<Result<Date>> getFirstChargeDateOfBooks(Context context, String booksId, String ibillid);

    Single<Integer> addSingleTransferCharge(Context context, String userId, FundAccount inFundAccount, Date writeDate,
                                        String memo, double money, String adjustType);

    /**
     * Gives the charges without member rows their default member row.
     */
    Single<Integer> addChargeMembers(Context context, String userId);

    Single<Result<UserCharge>> getLOTransferOrInterest(Context context, String userId, UserCharge ledger, boolean expendOrIncome);

    /**
     * The charges of one transfer: bill id 4, 3 and 29, in that order.
     */
    Single<UserCharge[]> getTransferCharges(Context context, String chargeId);

    Single<Result<UserCharge>> getTransferCharge(Context context, String chargeId);

    Single<ChargeDetail> getLoanOwedCharge(Context context, String chargeId);

    Single<RepaymentDetail> getCreditRepaymentCharge(Context context, String chargeId);

    /**
     * Whether the user has any charge.
     */
    Single<Boolean> checkFundAccounts(Context context, String userId);

    Single<Integer> countSameCharges(Context context, UserCharge userCharge);

    /**
     * The user's charges that carry an image, newest first.
     */
    Single<List<UserCharge>> loadUserCharges(Context context, String userId, String booksId);

    Single<Result<UserCharge>> getLastBalanceCharge(Context context, String userId, String fundsId);

    Single<Double> getLoanMoney(Context context, String chargeId);

    Single<Date> getFirstChargeDateInRange(Context context, String userId, String adjustType, Date minDate, Date maxDate);
}
