/*
 * Stores and reads the card data of credit accounts, and hands its rows to sync. Every write goes
 * through VersionedRows.write, which gives the callback a helper, a version and a write time, and
 * the callback returns how many rows it changed. A delete also reaches the card's remind and its
 * fund account with the same version and time. Reads run in Single.create, so nothing touches the
 * database until a subscriber arrives, and a thrown SQLException reaches that subscriber as an
 * error.
 */
package com.lormevio.accounting.charge;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import android.content.Context;

import com.lormevio.accounting.dao.ChargeRepository;
import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.dao.CreditExtraDao;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Result;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 信用卡/花呗: the card data of a credit account, keyed by the account's fund id. Writes stamp
 * version = max version + 1 and a write time; operation type 1 on update, 2 on delete.
 */
public class CreditExtraDaoImpl implements CreditExtraDao {

    /**
     * Passed to every VersionedRows.write call, which takes the version it stamps from it.
     */
    private final VersionProvider versionProvider;

    public CreditExtraDaoImpl(VersionProvider versionProvider, ChargeRepository chargeRepository) {
        this.versionProvider = versionProvider;
    }

    /**
     * Used only to log a failed deleteUserData.
     */
    private Logger logger = new Logger();

    /**
     * Deletes every row of the user outright; returns how many, or -1 when the delete fails.
     */
    @Override
    public int deleteUserData(Context context, User user) {
        try {
            // A hard delete by user id, with no version stamped, so sync gets no record of these
            // rows.
            return VersionedRows.deleteRows(DBHelper.getInstance(context).getCreditDao(), user.getUserId());
        } catch (SQLException e) {
            logger.error("deleteUserData failed", e);
            // -1 tells a failure apart from a delete that matched no rows and returned 0.
            return -1;
        }
    }

    /**
     * Marks the card data, its remind and its credit account deleted, with everything that hangs
     * off the account.
     */
    @Override
    public Single<Integer> deleteCreditExtra(Context context, final CreditExtra creditExtra) {
        // The Single's value is the callback's count: the card row plus every remind, account and
        // cascaded row it changed.
        return VersionedRows.write(versionProvider, context, VersionedRows.userIdOf(context, creditExtra), new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                Dao<CreditExtra, String> dao = helper.getCreditDao();
                int count = VersionedRows.save(dao, creditExtra, version, 2, writeDate);
                // The remind id is read from the row by column name, and a card without one skips
                // the remind step.
                Object remindId = VersionedRows.get(dao, creditExtra, CreditExtra.C_REMIND_ID);
                Remind remind = remindId == null ? null : helper.getRemindDao().queryForId((String) remindId);
                // A remind already marked 2 is left alone, so it keeps its earlier version and is
                // not sent to sync again.
                if (remind != null && remind.getOperationType() != 2) {
                    remind.setOperationType(2);
                    remind.setVersion(version);
                    remind.setUpdateTime(writeDate);
                    count += helper.getRemindDao().update(remind);
                }
                // creditId is also the fund account's id, which is why the account is found by
                // queryForId.
                FundAccount account = helper.getFundAccountDao().queryForId(creditExtra.getCreditId());
                if (account != null) {
                    account.setUpdateTime(writeDate);
                    // The cascade runs with the same version, so the account and the rows that
                    // hang off it sync as one change; the account itself is marked deleted only
                    // after it.
                    count += FundAccountService.cascadeDeleteFundAccount(helper, version, account);
                    account.setOperationType(2);
                    account.setVersion(version);
                    count += helper.getFundAccountDao().update(account);
                }
                // For example, the card row plus a live remind plus the account adds up to 3,
                // before any rows the cascade adds.
                return count;
            }
        });
    }

    /**
     * Writes the card data. The balance and the early-repayment flag have no column of their own:
     * the balance follows from the account's charges.
     */
    @Override
    public Single<Integer> updateCreditExtra(Context context, final CreditExtra creditExtra, double balance, boolean earlyRepay) {
        return VersionedRows.write(versionProvider, context, VersionedRows.userIdOf(context, creditExtra), new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                // Operation type 1 marks an update; balance and earlyRepay are not passed on.
                return VersionedRows.save(helper.getCreditDao(), creditExtra, version, 1, writeDate);
            }
        });
    }

    @Override
    public Single<Result<CreditExtra>> queryCreditExtraByRemind(Context context, final Remind remind) {
        // The Single may run later, so it keeps the application context rather than the caller's.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Result<CreditExtra>>() {
            @Override
            public void subscribe(SingleEmitter<Result<CreditExtra>> emitter) throws Exception {
                // and(2) joins the remind-id test and the not-deleted test; queryForFirst takes
                // one match when several exist, and no match gives an empty Result.
                emitter.onSuccess(Result.ofNullable(DBHelper.getInstance(appContext).getCreditDao().queryBuilder().where()
                        .eq(CreditExtra.C_REMIND_ID, remind.getRemindId()).ne(CreditExtra.C_OPERATOR_TYPE, 2)
                        .and(2).queryForFirst()));
            }
        });
    }

    /**
     * The card data of the credit account with this fund id.
     */
    @Override
    public Single<Result<CreditExtra>> getCreditExtra(Context context, final String creditId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Result<CreditExtra>>() {
            @Override
            public void subscribe(SingleEmitter<Result<CreditExtra>> emitter) throws Exception {
                // queryForId applies no operation-type filter, so a row already marked 2 is still
                // returned.
                emitter.onSuccess(Result.ofNullable(DBHelper.getInstance(appContext).getCreditDao().queryForId(creditId)));
            }
        });
    }

    @Override
    public List<CreditExtra> getSyncData(Context context, User user, long version) throws SQLException {
        // Rows of the user that changed after version, for upload.
        return VersionedRows.changedRows(DBHelper.getInstance(context).getCreditDao(), user.getUserId(), version);
    }

    @Override
    public boolean mergeSyncData(Context context, Iterator<CreditExtra> iterator, long minVersion, long maxVersion) {
        // Returns false when the merge fails.
        return VersionedRows.merge(context, CreditExtra.class, iterator, minVersion, maxVersion);
    }
}
