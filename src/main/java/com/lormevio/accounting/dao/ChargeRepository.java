package com.lormevio.accounting.dao;

import a.a.ag;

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
    ag<Integer> deleteCharge(Context context, UserCharge userCharge);

    /**
     * The charge with its member rows and bill type, empty when no row has the id.
     */
    ag<Result<UserCharge>> getChargeById(Context context, String chargeId);

    default ag<Result<UserCharge>> getCharge(Context context, String chargeId) {
        return getChargeById(context, chargeId);
    }

    default ag<Result<UserCharge>> getUserCharge(Context context, String chargeId) {
        return getChargeById(context, chargeId);
    }

    /**
     * The same from the sample database.
     */
    ag<Result<UserCharge>> getSampleCharge(Context context, String chargeId);

    ag<Integer> deleteChargeRecordById(Context context, String chargeId);

    ag<Integer> modifyChargeRecord(Context context, UserCharge userCharge);

    ag<Integer> saveFundAccountMoney(Context context, FundAccount fundAccount, double currentMoney, boolean addChargeOrNot);

    /**
     * Adds the charge, or updates it when its id is stored, with its member rows.
     */
    ag<Integer> saveCharge(Context context, UserCharge userCharge, boolean unsureFlag);

    ag<Integer> addTransferCharges(Context context, String userId, FundAccount outFund, FundAccount inFund, String memo, double fee);

    List<UserCharge> getSyncData(Context context, String userId, long lastSeq) throws SQLException;

    boolean mergeSyncData(Context context, String userId, Iterator<UserCharge> userCharges, long lastSeq, long newSeq);

    int deleteUserData(Context context, String userId) throws SQLException;

    ag<Result<String>> getLastAutoChargeDate(Context context, String userId);

    ag<Result<Date>> getFirstChargeDate(Context context, String userId, String booksId);

    ag<Result<Date>> getFirstChargeDateOfBill(Context context, String userId, String booksId, String bookType, boolean includeDirtyData);

    /**
     * Stores the day before the user's first record under "SP_START_DATE" + userId.
     */
    ag<Result<Date>> startSync(Context context, String userId);

    default ag<Result<Date>> syncData(Context context, String userId) {
        return startSync(context, userId);
    }

    ag<Result<Date>> getFirstChargeDateOfBooks(Context context, String booksId, String ibillid);

    ag<Integer> addSingleTransferCharge(Context context, String userId, FundAccount inFundAccount, Date writeDate,
                                        String memo, double money, String adjustType);

    /**
     * Gives the charges without member rows their default member row.
     */
    ag<Integer> addChargeMembers(Context context, String userId);

    ag<Result<UserCharge>> getLOTransferOrInterest(Context context, String userId, UserCharge ledger, boolean expendOrIncome);

    /**
     * The charges of one transfer: bill id 4, 3 and 29, in that order.
     */
    ag<UserCharge[]> getTransferCharges(Context context, String chargeId);

    ag<Result<UserCharge>> getTransferCharge(Context context, String chargeId);

    ag<ChargeDetail> getLoanOwedCharge(Context context, String chargeId);

    ag<RepaymentDetail> getCreditRepaymentCharge(Context context, String chargeId);

    /**
     * Whether the user has any charge.
     */
    ag<Boolean> checkFundAccounts(Context context, String userId);

    ag<Integer> countSameCharges(Context context, UserCharge userCharge);

    /**
     * The user's charges that carry an image, newest first.
     */
    ag<List<UserCharge>> loadUserCharges(Context context, String userId, String booksId);

    ag<Result<UserCharge>> getLastBalanceCharge(Context context, String userId, String fundsId);

    ag<Double> getLoanMoney(Context context, String chargeId);

    ag<Date> getFirstChargeDateInRange(Context context, String userId, String adjustType, Date minDate, Date maxDate);
}
