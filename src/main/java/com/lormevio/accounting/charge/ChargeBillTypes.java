/*
 * Reads and edits a user's categories (bk_user_bill_type rows) and finds the category a charge
 * belongs to. Edits stamp rows with a version from VersionProvider, an operation type (0 insert, 1
 * update, 2 delete) and a write date. updateOrder and deleteBillType take the DBHelper write lock
 * themselves after the version lookup, while saveBillType goes through VersionedRows.write. A
 * deleted row is kept with operation type 2, which getUserBillTypes skips. Sync merges rows by
 * bill id, user and book rather than by row id.
 */
package com.lormevio.accounting.charge;


import android.content.Context;

import com.lormevio.accounting.dao.ChargeBillTypeDao;
import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Result;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import io.reactivex.Single;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ChargeBillTypes implements ChargeBillTypeDao {

    /**
     * The write methods read the owner's max version from this provider; updateOrder and
     * deleteBillType add one to it themselves.
     */
    private VersionProvider versionProvider;

    public ChargeBillTypes(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    /**
     * The category of a charge: a special bill (id under 4 characters) by its id alone, any other
     * by id, user and book. Null when the charge or the category is missing.
     */
    public static UserBillType getBillTypeOfCharge(Context context, String chargeId) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        UserCharge charge = helper.getUserChargeDao().queryForId(chargeId);
        if (charge == null) {
            return null;
        }
        // A special charge's category is looked up by bill id alone, like the join in
        // ConfigStoreImpl's BILL_TYPE. Other categories repeat per user and book, so the query
        // also narrows by the charge's user and book.
        if (charge.isSpecialTypeCharge()) {
            return helper.getUserBillTypeDao().queryBuilder().where().eq("cbillid", charge.getBillId()).queryForFirst();
        }
        return helper.getUserBillTypeDao().queryBuilder().where().eq("cbillid", charge.getBillId())
                .and().eq("cuserid", charge.getUserId()).and().eq("cbooksid", charge.getBooksId()).queryForFirst();
    }

    @Override
    public Single<List<UserBillType>> getUserBillTypes(Context context, final String userId, final String booksId, final int type) {
        final Context appContext = context.getApplicationContext();
        // Returns the live categories of one type in the user's order, ascending iorder.
        return Single.fromCallable(() -> DBHelper.getInstance(appContext).getUserBillTypeDao().queryBuilder()
                .orderBy("iorder", true)
                .where().eq("cuserid", userId).and().eq("cbooksid", booksId).and().eq("itype", type)
                .and().ne("operatortype", 2).query());
    }

    @Override
    public Single<Result<UserBillType>> getBillTypeByBillId(Context context, final String userId, final String billId, final String booksId) {
        final Context appContext = context.getApplicationContext();
        // This query has no operation-type filter, so a category marked deleted is still found.
        return Single.fromCallable(() -> Result.ofNullable(DBHelper.getInstance(appContext).getUserBillTypeDao()
                .queryBuilder().where().eq("cbillid", billId).and().eq("cuserid", userId)
                .and().eq("cbooksid", booksId).queryForFirst()));
    }

    @Override
    public Single<Integer> updateOrder(Context context, final List<UserBillType> billTypes) {
        final Context appContext = context.getApplicationContext();
        // An empty list returns 0 without reading a version or taking the lock, and it also avoids
        // calling get(0) below.
        if (billTypes.isEmpty()) {
            return Single.just(0);
        }
        // The version is looked up for the first row's user only and is then applied to every row.
        return versionProvider.getMaxVersion(appContext, billTypes.get(0).getUserId()).map(version -> {
            DBHelper helper = DBHelper.getInstance(appContext);
            // The lock is taken inside map, once the version is known. It is released in finally
            // even when an update throws.
            helper.getWriteLock().lock();
            try {
                Dao<UserBillType, Long> dao = helper.getUserBillTypeDao();
                Date writeDate = new Date();
                int count = 0;
                for (UserBillType billType : billTypes) {
                    // Every row gets the same version + 1, operation 1 and write date, so the
                    // reorder syncs as one change. count adds up the rows each update reports.
                    VersionedRows.stamp(dao, billType, version + 1, 1, writeDate);
                    count += dao.update(billType);
                }
                return count;
            } finally {
                helper.getWriteLock().unlock();
            }
        });
    }

    @Override
    public Single<Integer> saveBillType(Context context, final UserBillType billType) {
        return VersionedRows.write(versionProvider, context, billType.getUserId(), (helper, version, writeDate) -> {
            Dao<UserBillType, Long> dao = helper.getUserBillTypeDao();
            // An existing row id means an edit: it is saved with operation 1 and keeps its order.
            if (dao.idExists(dao.extractId(billType))) {
                return VersionedRows.save(dao, billType, version, 1, writeDate);
            }
            // A new category goes after the last one of its user, book and type: with orders 1 to
            // 3 it gets 4, and with none, ifnull gives 0, so it gets 1. The type is passed as text
            // because the raw query arguments are strings.
            long lastOrder = dao.queryRawValue("select ifnull(max(iorder), 0) from bk_user_bill_type"
                            + " where cuserid = ? and cbooksid = ? and itype = ?",
                    billType.getUserId(), billType.getBooksId(), String.valueOf(billType.getType()));
            billType.setOrder((int) lastOrder + 1);
            return VersionedRows.save(dao, billType, version, 0, writeDate);
        });
    }

    @Override
    public Single<Integer> deleteBillType(Context context, final UserBillType billType) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getMaxVersion(appContext, billType.getUserId()).map(version -> {
            DBHelper helper = DBHelper.getInstance(appContext);
            helper.getWriteLock().lock();
            try {
                // Marks every row with this bill id, user and book as deleted in one statement,
                // not just one row id, and returns how many rows changed.
                UpdateBuilder<UserBillType, Long> ub = helper.getUserBillTypeDao().updateBuilder();
                ub.updateColumnValue("operatortype", 2);
                ub.updateColumnValue("iversion", version + 1);
                ub.updateColumnValue("cwritedate", new Date());
                ub.where().eq("cbillid", billType.getBillId()).and().eq("cuserid", billType.getUserId())
                        .and().eq("cbooksid", billType.getBooksId());
                return ub.update();
            } finally {
                helper.getWriteLock().unlock();
            }
        });
    }

    @Override
    public List<UserBillType> getSyncData(Context context, String userId, long version) throws SQLException {
        return VersionedRows.changedRows(DBHelper.getInstance(context).getUserBillTypeDao(), userId, version);
    }

    @Override
    public boolean mergeSyncData(Context context, Iterator<UserBillType> billTypes, long version, long dbVersion) {
        try {
            // Rows are matched on bill id, user and book instead of row id. A database error
            // returns false rather than throwing.
            return DatabaseImpl.mergeByKey(context, DBHelper.getInstance(context).getUserBillTypeDao(), billTypes,
                    version, dbVersion, "cbillid", "cuserid", "cbooksid");
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public int deleteUserData(Context context, String userId) throws SQLException {
        return VersionedRows.deleteRows(DBHelper.getInstance(context).getUserBillTypeDao(), userId);
    }

    @Override
    public int deleteUserRecords(Context context, String userId) throws SQLException {
        // Uses the same VersionedRows.deleteRows call as deleteUserData, but on the user's
        // UserBill rows instead of categories.
        return VersionedRows.deleteRows(DBHelper.getInstance(context).getDao(UserBill.class), userId);
    }
}
