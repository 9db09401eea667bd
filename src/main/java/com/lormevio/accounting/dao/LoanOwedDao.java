/*
 * Declares the store of loans and debts together with the charges booked against each loan. A loan
 * is created with its images and is then changed through charges: generateChangeCharge and
 * generateAdditionalLoanOwed book new ones, updateChangeLoanOwed and the delete calls revise or
 * drop them, and endLoanOwed takes a final money and interest. Reads page the loans of a fund,
 * total them up to a date, and find them by id, by account or by reminder. getSyncData,
 * mergeSyncData and deleteUserData serve sync.
 */
package com.lormevio.accounting.dao;

import io.reactivex.Single;

import android.content.Context;
import android.util.Pair;

import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.util.Result;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Loans and debts (bk_loan) with the charges booked for them.
 */
public interface LoanOwedDao {

    Single<Integer> addLoanOwed(Context context, LoanOwed loanOwed, List<UserImages> userImages);

    /**
     * Pages with pageSize rows starting at offset; the pair holds the loans and a list of integers
     * alongside them.
     */
    Single<Pair<List<LoanOwed>, List<Integer>>> getLoanOwedPage(Context context, String userId, String fundId, int type,
                                                           int pageSize, int offset);

    Single<Double[]> getLoanOwedTotals(Context context, String userId, String fundId, String date);

    Single<Result<LoanOwed>> getLoanOwedById(Context context, String loanId);

    /**
     * Only forwards to getLoanOwedById, so both names give the same Single.
     */
    default Single<Result<LoanOwed>> getLoanOwed(Context context, String loanId) {
        return getLoanOwedById(context, loanId);
    }

    Single<Integer> updateLoanOwedAddRemind(Context context, String userId, LoanOwed loanOwed, double money,
                                        List<UserImages> userImages);

    Single<Integer> endLoanOwed(Context context, String userId, LoanOwed loanOwed, double money, double interest);

    Single<Integer> deleteLoanOwed(Context context, LoanOwed loanOwed);

    Single<List<LoanOwed>> getLoanOwedInAccount(Context context, String userId, FundAccount fundAccount);

    Single<Result<LoanOwed>> getLoanOwedByRemindId(Context context, String userId, String remindId);

    List<LoanOwed> getSyncData(Context context, String userId, long version) throws SQLException;

    boolean mergeSyncData(Context context, Iterator<LoanOwed> loanOweds, long version, long dbVersion);

    int deleteUserData(Context context, String userId) throws SQLException;

    /**
     * The charges that changed the loan's amount.
     */
    Single<List<UserCharge>> getChangeUcList(Context context, String userId, LoanOwed loanOwed);

    /**
     * Books one charge that changes the loan's amount, in changeFundAccount at changeTime with the
     * given interest and memo; these are the charges getChangeUcList later returns.
     */
    Single<Integer> generateChangeCharge(Context context, LoanOwed loanOwed, FundAccount changeFundAccount, Date changeTime,
                                     double changeMoney, double interest, String memo);

    /**
     * Rewrites an existing change charge, originUserCharge, with a new account, time, money,
     * interest and memo.
     */
    Single<Integer> updateChangeLoanOwed(Context context, UserCharge originUserCharge, FundAccount changeAccount,
                                     Date changeTime, double changeMoney, double interest, String changeMemo);

    Single<Integer> deleteChangeLoanOwed(Context context, UserCharge userCharge);

    /**
     * Books an added amount on the loan from additionalAccount at additionalTime.
     */
    Single<Integer> generateAdditionalLoanOwed(Context context, LoanOwed loanOwed, FundAccount additionalAccount,
                                           Date additionalTime, double additionalMoney, String memo);

    Single<Integer> deleteChangeCharge(Context context, UserCharge changeCharge, LoanOwed loanOwed);

    Single<Result<UserCharge>> getLatestLoanOwedCharge(Context context, String userId, LoanOwed loanOwed);
}
