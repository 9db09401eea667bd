/*
 * Works out the user's data versions and keeps the bk_sync records that sync relies on. maxVersion
 * builds one union query over the versioned tables, so a single SQL statement gives the highest
 * iversion. The sync record methods read, add, lower or delete the user's bk_sync rows, and return
 * 0 instead of throwing when a write fails. mergeByKey brings incoming rows into a table that has
 * no usable id: it matches them by key columns and keeps whichever row has the later write time,
 * all under the helper's write lock and inside a single transaction.
 */
package com.lormevio.accounting.charge;


import android.content.Context;

import com.lormevio.accounting.dao.Database;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.db.WishCharge;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableInfo;

import io.reactivex.Single;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Versions are read from the tables that carry cuserid and iversion, and from bk_sync.
 */
public class DatabaseImpl implements Database {

    /**
     * Every table listed here must have cuserid and iversion columns, because maxVersion names
     * them in raw SQL.
     */
    private static final Class[] USER_TABLES = {
            UserCharge.class, FundAccount.class, UserBillType.class, UserBill.class, BooksType.class,
            Budget.class, AutoConfig.class, Member.class, Remind.class, CreditExtra.class,
            CreditRepayment.class, LoanOwed.class, TransferCycle.class, ShareBooksFriendsMark.class,
            FixedFinanceProduct.class, FundBillType.class, ExpenseCharge.class, ExpenseProject.class,
            UserImages.class, Wish.class, WishCharge.class
    };

    private static final Logger logger = new Logger();

    @Override
    public Single<Long> getMaxVersion(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        // Includes the sync records, just as getLocalDataVersion does.
        return Single.fromCallable(() -> getLocalDataVersion(appContext, userId));
    }

    @Override
    public Single<Long> getFundAccountMaxVersion(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        // Only the fund account table, plus the sync records.
        return Single.fromCallable(() -> maxVersion(appContext, userId, true, FundAccount.class));
    }

    @Override
    public Single<Long> getMaxVersion(Context context, final String userId, final Class[] tables) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(() -> maxVersion(appContext, userId, false, tables));
    }

    @Override
    public Single<Boolean> hasNewerData(Context context, final String userId, final long version, final Class[] tables) {
        final Context appContext = context.getApplicationContext();
        // Strictly greater: a table whose max equals version does not count as newer.
        return Single.fromCallable(() -> maxVersion(appContext, userId, false, tables) > version);
    }

    @Override
    public long getLocalDataVersion(Context context, String userId) throws SQLException {
        return maxVersion(context, userId, true, USER_TABLES);
    }

    @Override
    public Single<Long> queryDataVersion(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        // Same tables as getLocalDataVersion, but without bk_sync, so it can be lower than that
        // value.
        return Single.fromCallable(() -> maxVersion(appContext, userId, false, USER_TABLES));
    }

    @Override
    public long getSyncVersion(Context context, String userId) throws SQLException {
        // Only sync records of itype 0 count here; ifnull gives 0 when the user has none.
        return DBHelper.getInstance(context).getSyncDao().queryRawValue(
                "select ifnull(max(iversion), 0) from bk_sync where cuserid = ? and itype = 0", userId);
    }

    @Override
    public int addSyncRecord(Context context, String userId, long version, int type) {
        try {
            // Returns the number of records created, or 0 when the insert fails.
            return DBHelper.getInstance(context).getSyncDao().create(new DBHelper.SyncRecord(userId, version, type));
        } catch (SQLException e) {
            logger.warn("addSyncRecord failed", e);
            return 0;
        }
    }

    @Override
    public int updateVersion(Context context, String userId, long version) {
        try {
            UpdateBuilder<DBHelper.SyncRecord, Long> ub = DBHelper.getInstance(context).getSyncDao().updateBuilder();
            ub.updateColumnValue("iversion", version);
            // Only itype 1 records above version are touched, and they are lowered to version. For
            // example, with records at 7 and 9 and version 5, both become 5.
            ub.where().eq("cuserid", userId).and().eq("itype", 1).and().gt("iversion", version);
            return ub.update();
        } catch (SQLException e) {
            logger.warn("updateVersion failed", e);
            return 0;
        }
    }

    @Override
    public Single<Integer> resetSyncRecords(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(() -> {
            DeleteBuilder<DBHelper.SyncRecord, Long> db = DBHelper.getInstance(appContext).getSyncDao().deleteBuilder();
            db.where().eq("cuserid", userId);
            // Deletes all of the user's sync records, whatever their itype, and returns the count.
            return db.delete();
        });
    }

    /**
     * The highest iversion of the user's rows in the tables, and of the user's sync records when
     * withSync is set; 0 when there is none.
     */
    private static long maxVersion(Context context, String userId, boolean withSync, Class... tables) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        // max over a table with no rows for the user gives NULL, and the outer max ignores it. For
        // example, tables at 3, NULL and 8 give 8, and all NULL gives 0 through ifnull.
        StringBuilder sql = new StringBuilder("select ifnull(max(v), 0) from (");
        List<String> args = new ArrayList<>();
        for (Class table : tables) {
            // args grows by one entry per table, so once it is non-empty each later select is
            // preceded by union all.
            if (!args.isEmpty()) {
                sql.append(" union all ");
            }
            sql.append("select max(iversion) v from ").append(helper.getDao(table).getTableName()).append(" where cuserid = ?");
            args.add(userId);
        }
        if (withSync) {
            sql.append(" union all select max(iversion) v from bk_sync where cuserid = ?");
            args.add(userId);
        }
        sql.append(")");
        // The user id is bound once for each select, so args stays in step with the placeholders.
        return helper.getSyncDao().queryRawValue(sql.toString(), args.toArray(new String[args.size()]));
    }

    /**
     * VersionedRows.merge for a table whose rows are found by key columns rather than an id: a
     * stored row with the same keys is replaced by the incoming one when the incoming write time
     * is later.
     */
    static <T, ID> boolean mergeByKey(Context context, final Dao<T, ID> dao, final Iterator<T> rows,
                                      final long version, final long dbVersion, final String... keyColumns) {
        DBHelper helper = DBHelper.getInstance(context.getApplicationContext());
        // Held until finally, so no other holder of this lock can write while the merge runs;
        // callInTransaction rolls back the whole merge on an exception.
        helper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(helper.getConnectionSource(), () -> {
                UpdateBuilder<T, ID> ub = dao.updateBuilder();
                // Local rows changed after version are moved to dbVersion + 1, above the range
                // being merged. For example, with version 10 and dbVersion 20, a row at 12 becomes
                // 21.
                ub.updateColumnValue("iversion", dbVersion + 1);
                ub.where().gt("iversion", version);
                ub.update();

                // The cast needs the dao to be a BaseDaoImpl, since the table info is read from
                // it.
                TableInfo<T, ID> info = ((BaseDaoImpl<T, ID>) dao).getTableInfo();
                while (rows.hasNext()) {
                    T row = rows.next();
                    QueryBuilder<T, ID> qb = dao.queryBuilder();
                    Where<T, ID> where = qb.where();
                    for (int i = 0; i < keyColumns.length; i++) {
                        // The key is read as the SQL value of the incoming row's column.
                        Object key = info.getFieldTypeByColumnName(keyColumns[i]).extractJavaFieldToSqlArgValue(row);
                        if (i > 0) {
                            where.and();
                        }
                        // A null key is matched with IS NULL, because = NULL matches nothing in
                        // SQL.
                        if (key == null) {
                            where.isNull(keyColumns[i]);
                        } else {
                            where.eq(keyColumns[i], key);
                        }
                    }
                    T stored = qb.queryForFirst();
                    if (stored != null) {
                        Date storedDate = (Date) VersionedRows.get(dao, stored, "cwritedate");
                        Date rowDate = (Date) VersionedRows.get(dao, row, "cwritedate");
                        // The stored row stays when its write time is the same or later, or when
                        // the incoming row has none. A stored row with no write time is always
                        // replaced.
                        if (storedDate != null && (rowDate == null || !storedDate.before(rowDate))) {
                            continue;
                        }
                        DeleteBuilder<T, ID> db = dao.deleteBuilder();
                        // The delete reuses the key clause of the lookup, so every stored row with
                        // those keys is removed before the insert.
                        db.setWhere(where);
                        db.delete();
                    }
                    dao.create(row);
                }
                return true;
            });
        } catch (SQLException e) {
            logger.warn("merge " + dao.getTableName() + " failed", e);
            // On failure the transaction has rolled back, so none of this merge's changes are
            // kept.
            return false;
        } finally {
            helper.getWriteLock().unlock();
        }
    }
}
