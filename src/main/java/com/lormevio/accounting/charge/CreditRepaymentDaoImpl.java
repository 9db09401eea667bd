/*
 * Records credit-card repayments and the pair of transfer charges that move the repaid money.
 * Saving writes the repayment with operation type 0 and creates both charges through
 * saveWithCharges. Updating or deleting rewrites the repayment and every live charge whose type id
 * is the repayment id through writeWithCharges, all with one version and write time. The month and
 * card reads share one query builder, repayments, which list runs and last cuts down to the final
 * row, so "last" always means the latest apply date, and then the latest update time.
 */
package com.lormevio.accounting.charge;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import android.content.Context;

import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.dao.CreditRepaymentDao;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Result;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * 信用卡还款. A repayment is paid by a transfer: bill 4 out of the paying account and bill 3 into
 * the card, both with charge type 3 and the repayment id as cid. Writes stamp version = max
 * version + 1 and a write time; operation type 0 on insert, 1 on update, 2 on delete. Queries
 * skip rows with operatortype 2.
 */
public class CreditRepaymentDaoImpl implements CreditRepaymentDao {

    /**
     * Passed to every VersionedRows.write call, which takes the version it stamps from it.
     */
    private final VersionProvider versionProvider;

    public CreditRepaymentDaoImpl(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    /**
     * Used only to log a failed deleteUserData.
     */
    private Logger logger = new Logger();

    @Override
    public Single<Integer> saveRepayment(Context context, final CreditRepayment creditRepayment) {
        return VersionedRows.write(versionProvider, context, VersionedRows.userIdOf(context, creditRepayment), new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                // Only the repayment row is written here: no charges are created and none are
                // touched.
                return VersionedRows.save(helper.getCreditRepaymentDao(), creditRepayment, version, 0, writeDate);
            }
        });
    }

    /**
     * Saves the repayment and its transfer of the repayment money from outAccount to inAccount,
     * the card, on date.
     */
    @Override
    public Single<Integer> settleRepayment(Context context, final CreditRepayment repayment, final FundAccount outAccount,
                                       final FundAccount inAccount, final Date date) {
        // The user id is read once, here, and then given both to the write and to each charge.
        final String userId = VersionedRows.userIdOf(context, repayment);
        return VersionedRows.write(versionProvider, context, userId, new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                // A fresh UUID per settlement; the "_4" and "_3" suffixes keep the two charge ids
                // apart and match their bill ids.
                String transferId = UUID.randomUUID().toString();
                UserCharge outCharge = new UserCharge(transferId + "_4");
                outCharge.setBillId("4");
                outCharge.setFundAccount(outAccount);
                UserCharge inCharge = new UserCharge(transferId + "_3");
                inCharge.setBillId("3");
                inCharge.setFundAccount(inAccount);
                // Fields the two charges share: same user, same money, same date. The detail time
                // is the write time as formatted by DateUtil.
                for (UserCharge charge : new UserCharge[]{outCharge, inCharge}) {
                    charge.setUserId(userId);
                    charge.setMoney(repayment.getRepaymentMoney());
                    charge.setDate(date);
                    charge.setClientAddDate(writeDate);
                    charge.setDetailTime(DateUtil.getTimeFormat().format(writeDate));
                }
                // saveWithCharges sets the type, type id, version and operation type on both
                // charges.
                return saveWithCharges(helper, repayment, outCharge, inCharge, version, writeDate);
            }
        });
    }

    /**
     * Saves the repayment with the two charges built by the caller. An early repayment has no
     * column of its own.
     */
    @Override
    public Single<Integer> settleRepaymentWithCharge(Context context, final CreditRepayment repayment, final UserCharge outCharge,
                                                 final UserCharge inCharge, boolean earlyRepay) {
        return VersionedRows.write(versionProvider, context, VersionedRows.userIdOf(context, repayment), new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                // The caller's charges are saved as they come, apart from the fields
                // saveWithCharges overwrites; earlyRepay is not used.
                return saveWithCharges(helper, repayment, outCharge, inCharge, version, writeDate);
            }
        });
    }

    /**
     * Writes the changed repayment; its live charges take its money and date. An early repayment
     * has no column of its own.
     */
    @Override
    public Single<Integer> updateRepayment(Context context, final CreditRepayment repayment, boolean early) {
        // The early flag is not passed on.
        return writeWithCharges(context, repayment, 1);
    }

    /**
     * Marks the repayment and its live charges deleted.
     */
    @Override
    public Single<Integer> deleteRepayment(Context context, CreditRepayment repayment) {
        // The same path as an update, with operation type 2. The charges take the repayment's
        // money and date, then are marked deleted.
        return writeWithCharges(context, repayment, 2);
    }

    private Single<Integer> writeWithCharges(Context context, final CreditRepayment repayment, final int operationType) {
        // One transaction-like callback does the repayment and its charges, so they share a
        // version; the count adds the repayment row and each charge row.
        return VersionedRows.write(versionProvider, context, VersionedRows.userIdOf(context, repayment), new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                int count = VersionedRows.save(helper.getCreditRepaymentDao(), repayment, version, operationType, writeDate);
                Dao<UserCharge, String> chargeDao = helper.getUserChargeDao();
                // The user id is null, so the charges are found by type 3 and type id alone,
                // across all users. Charges already marked 2 are skipped, so a second delete
                // changes only the repayment row.
                for (UserCharge charge : charges(chargeDao, repayment.getRepaymentId(), null).query()) {
                    charge.setMoney(repayment.getRepaymentMoney());
                    // A charge takes the repayment's apply date, not the date it was settled with.
                    charge.setDate(repayment.getApplyDate());
                    charge.setVersion(version);
                    charge.setUpdateTime(writeDate);
                    charge.setOperationType(operationType);
                    count += chargeDao.update(charge);
                }
                return count;
            }
        });
    }

    /**
     * The user's last written live repayment.
     */
    @Override
    public Single<Result<CreditRepayment>> queryRepayments(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Result<CreditRepayment>>() {
            @Override
            public void subscribe(SingleEmitter<Result<CreditRepayment>> emitter) throws Exception {
                QueryBuilder<CreditRepayment, String> qb = DBHelper.getInstance(appContext).getCreditRepaymentDao().queryBuilder();
                // Sorted newest update time first, so queryForFirst gives the last written live
                // repayment; no rows gives an empty Result.
                qb.orderBy(CreditRepayment.C_UPDATE_TIME, false).where().eq(CreditRepayment.C_USER_ID, userId)
                        .ne(CreditRepayment.C_OPERATOR_TYPE, 2).and(2);
                emitter.onSuccess(Result.ofNullable(qb.queryForFirst()));
            }
        });
    }

    /**
     * The card's live repayments, oldest first. chargeId is the card's id.
     */
    @Override
    public Single<List<CreditRepayment>> listRepayments(Context context, final String chargeId, final String userId) {
        // With no month, repayments uses and(3), so every live repayment of the card is listed.
        return list(context, userId, chargeId, null, false);
    }

    /**
     * The card's live repayments of that bill month, oldest first.
     */
    @Override
    public Single<List<CreditRepayment>> getMonthRepaymentList(Context context, String userId, String cardId, Date month) {
        return list(context, userId, cardId, month, false);
    }

    /**
     * The apply date of the card's last repayment of the bill month of date. The books id plays no
     * part: repayments belong to no book.
     */
    @Override
    public Single<Result<Date>> getRepaymentDate(Context context, String chargeId, Date date, String userId, String booksId) {
        // Goes through getMonthRepayment, so it matches the exact repayment-month value. A
        // repayment with no apply date gives an empty Result as well.
        return getMonthRepayment(context, userId, chargeId, date).map(new Function<Result<CreditRepayment>, Result<Date>>() {
            @Override
            public Result<Date> apply(Result<CreditRepayment> result) {
                return result.isPresent() ? Result.ofNullable(result.get().getApplyDate()) : Result.<Date>empty();
            }
        });
    }

    @Override
    public List<CreditRepayment> getSyncData(Context context, String userId, long version) throws SQLException {
        // Rows of the user that changed after version, for upload.
        return VersionedRows.changedRows(DBHelper.getInstance(context).getCreditRepaymentDao(), userId, version);
    }

    @Override
    public boolean mergeSyncData(Context context, Iterator<CreditRepayment> iterator, long minVersion, long maxVersion) {
        // Returns false when the merge fails.
        return VersionedRows.merge(context, CreditRepayment.class, iterator, minVersion, maxVersion);
    }

    /**
     * Whether the card has a live repayment.
     */
    @Override
    public Single<Boolean> isRepaid(Context context, final String billId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
                // billId is compared with the card id column. countOf counts the matches, so any
                // live repayment of the card gives true.
                emitter.onSuccess(DBHelper.getInstance(appContext).getCreditRepaymentDao().queryBuilder().where()
                        .eq(CreditRepayment.C_CARD_ID, billId).ne(CreditRepayment.C_OPERATOR_TYPE, 2).and(2).countOf() > 0);
            }
        });
    }

    /**
     * The repayment's live charge on the account fundId.
     */
    @Override
    public Single<Result<UserCharge>> getChargeByRepaymentId(Context context, final String fundId, final String repaymentId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Result<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<Result<UserCharge>> emitter) throws Exception {
                QueryBuilder<UserCharge, String> qb = DBHelper.getInstance(appContext).getUserChargeDao().queryBuilder();
                // and(4) joins all four tests: charge type 3, the repayment as type id, the
                // account, and not deleted.
                qb.where().eq(UserCharge.C_CHARGE_TYPE, 3).eq(UserCharge.C_TYPE_ID, repaymentId)
                        .eq(UserCharge.C_FUNS_ID, fundId).ne(UserCharge.C_OPERATOR_TYPE, 2).and(4);
                emitter.onSuccess(Result.ofNullable(qb.queryForFirst()));
            }
        });
    }

    /**
     * The card's last live repayment of that bill month.
     */
    @Override
    public Single<Result<CreditRepayment>> getMonthRepayment(Context context, String userId, String cardId, Date month) {
        // byApplyDate false: matches rows whose repayment month equals month exactly.
        return last(context, userId, cardId, month, false);
    }

    /**
     * Deletes every row of the user outright; returns how many, or -1 when the delete fails.
     */
    @Override
    public int deleteUserData(Context context, String userId) {
        try {
            // A hard delete by user id, with no version stamped.
            return VersionedRows.deleteRows(DBHelper.getInstance(context).getCreditRepaymentDao(), userId);
        } catch (SQLException e) {
            logger.error("deleteUserData failed", e);
            // -1 tells a failure apart from a delete that matched no rows and returned 0.
            return -1;
        }
    }

    /**
     * The live charges of the repayment chargeId.
     */
    @Override
    public Single<List<UserCharge>> listRepaymentCharges(Context context, final String chargeId, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserCharge>> emitter) throws Exception {
                // Unlike writeWithCharges, this adds a user filter, so charges(...) joins four
                // clauses.
                emitter.onSuccess(charges(DBHelper.getInstance(appContext).getUserChargeDao(), chargeId, userId).query());
            }
        });
    }

    /**
     * The card's last live repayment applied within the month of date.
     */
    @Override
    public Single<Result<CreditRepayment>> queryRepaymentsByMonth(Context context, String chargeId, String userId, Date date) {
        // byApplyDate true: the range is the calendar month of date, measured on the apply date.
        return last(context, userId, chargeId, date, true);
    }

    /**
     * The repayment money of the card's live repayments.
     */
    @Override
    public Single<Double> sumRepayments(Context context, String chargeId, String userId) {
        // Sums over the same list as listRepayments, so deleted rows are left out; a card with no
        // repayments gives 0.
        return listRepayments(context, chargeId, userId).map(new Function<List<CreditRepayment>, Double>() {
            @Override
            public Double apply(List<CreditRepayment> repayments) {
                double sum = 0;
                for (CreditRepayment repayment : repayments) {
                    sum += repayment.getRepaymentMoney();
                }
                return sum;
            }
        });
    }

    private int saveWithCharges(DBHelper helper, CreditRepayment repayment, UserCharge outCharge, UserCharge inCharge,
                                long version, Date writeDate) throws SQLException {
        // The repayment is always written with operation type 0, even when it already exists.
        int count = VersionedRows.save(helper.getCreditRepaymentDao(), repayment, version, 0, writeDate);
        for (UserCharge charge : new UserCharge[]{outCharge, inCharge}) {
            charge.setType(3);
            charge.setTypeId(repayment.getRepaymentId());
            charge.setVersion(version);
            charge.setUpdateTime(writeDate);
            charge.setOperationType(0);
            // createOrUpdate inserts a charge whose id is new and updates one that exists. For
            // example, 1 repayment row plus 1 line per charge gives 3.
            count += helper.getUserChargeDao().createOrUpdate(charge).getNumLinesChanged();
        }
        return count;
    }

    /**
     * Returns the builder rather than the rows, so a caller can run query() or add to it. The type
     * id column holds the repayment id.
     */
    private static QueryBuilder<UserCharge, String> charges(Dao<UserCharge, String> chargeDao, String repaymentId,
                                                            String userId) throws SQLException {
        QueryBuilder<UserCharge, String> qb = chargeDao.queryBuilder();
        Where<UserCharge, String> where = qb.where();
        where.eq(UserCharge.C_CHARGE_TYPE, 3).eq(UserCharge.C_TYPE_ID, repaymentId).ne(UserCharge.C_OPERATOR_TYPE, 2);
        // A null userId leaves out the user filter, and the three clauses are joined with and(3).
        // Otherwise a fourth clause is added and and(4) joins them all.
        if (userId == null) {
            where.and(3);
        } else {
            where.eq(UserCharge.C_USER_ID, userId).and(4);
        }
        return qb;
    }

    /**
     * The card's live repayments, oldest first: of the bill month of month when given, or applied
     * within its calendar month with byApplyDate.
     */
    private static QueryBuilder<CreditRepayment, String> repayments(Context appContext, String userId, String cardId,
                                                                    Date month, boolean byApplyDate) throws SQLException {
        QueryBuilder<CreditRepayment, String> qb = DBHelper.getInstance(appContext).getCreditRepaymentDao().queryBuilder();
        // Ascending apply date, then ascending update time. last() relies on this order when it
        // takes the final element.
        qb.orderBy(CreditRepayment.C_APPLY_DATE, true).orderBy(CreditRepayment.C_UPDATE_TIME, true);
        Where<CreditRepayment, String> where = qb.where();
        where.eq(CreditRepayment.C_USER_ID, userId).eq(CreditRepayment.C_CARD_ID, cardId)
                .ne(CreditRepayment.C_OPERATOR_TYPE, 2);
        // With no month, only the user, card and not-deleted tests apply.
        if (month == null) {
            where.and(3);
        } else if (byApplyDate) {
            // Both bounds keep the time of day of month. For 15 March 14:30 the range is 1 March
            // 14:30 to 31 March 14:30, and between includes both ends. getActualMaximum gives 28
            // to 31 days, depending on the month.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(month);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            Date first = calendar.getTime();
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            where.between(CreditRepayment.C_APPLY_DATE, first, calendar.getTime()).and(4);
        } else {
            where.eq(CreditRepayment.C_REPAYMENT_MONTH, month).and(4);
        }
        // Only the builder is built here; no query runs until list calls query().
        return qb;
    }

    private Single<List<CreditRepayment>> list(Context context, final String userId, final String cardId, final Date month,
                                           final boolean byApplyDate) {
        // The Single may run later, so it keeps the application context rather than the caller's.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<CreditRepayment>>() {
            @Override
            public void subscribe(SingleEmitter<List<CreditRepayment>> emitter) throws Exception {
                emitter.onSuccess(repayments(appContext, userId, cardId, month, byApplyDate).query());
            }
        });
    }

    private Single<Result<CreditRepayment>> last(Context context, String userId, String cardId, Date month, boolean byApplyDate) {
        return list(context, userId, cardId, month, byApplyDate).map(new Function<List<CreditRepayment>, Result<CreditRepayment>>() {
            @Override
            public Result<CreditRepayment> apply(List<CreditRepayment> repayments) {
                // The final element of the ascending list is the latest repayment; an empty list
                // gives an empty Result.
                return repayments.isEmpty() ? Result.<CreditRepayment>empty() : Result.of(repayments.get(repayments.size() - 1));
            }
        });
    }
}
