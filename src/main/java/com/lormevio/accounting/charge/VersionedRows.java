/*
 * Holds the static helpers behind the synced DAOs. write gets a version from the VersionProvider
 * and runs a Write callback under the DBHelper write lock in one transaction. stamp and save set
 * the version, operation and write-time columns by column name, and changedRows, merge and
 * deleteRows serve sync. Columns are reached through ORMLite's table info, so every Dao passed in
 * must be a BaseDaoImpl. merge and write take the same lock, so a sync merge and a local write
 * never run at the same time.
 */
package com.lormevio.accounting.charge;

import io.reactivex.Single;
import io.reactivex.functions.Function;

import android.content.Context;

import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the DAOs of the synced tables share. Each of those tables has the columns cuserid,
 * iversion, operatortype (0 insert, 1 update, 2 delete) and cwritedate; they are read and set
 * through ORMLite's field types, so entities without accessors for them are handled alike.
 */
final class VersionedRows {

    private static final Logger logger = new Logger("VersionedRows");

    private VersionedRows() {
    }

    /**
     * Changes made by one write. They run in a transaction under the DBHelper write lock.
     */
    interface Write {
        /**
         * version is one above the user's stored max; writeDate is shared by all the rows of one
         * call.
         */
        int write(DBHelper helper, long version, Date writeDate) throws SQLException;
    }

    /**
     * Runs the write with version = the user's max version + 1 and one write time, as the charge
     * files do. Emits the rows changed.
     */
    static Single<Integer> write(VersionProvider versionProvider, Context context, String userId, final Write write) {
        final Context appContext = context.getApplicationContext();
        // The map runs only after getMaxVersion emits; an error there fails the Single and skips
        // the write.
        return versionProvider.getMaxVersion(appContext, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long maxVersion) throws Exception {
                final DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            // The write time is taken once, inside the transaction, and passed to
                            // every row the callback touches.
                            return write.write(helper, maxVersion + 1, new Date());
                        }
                    });
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Sets the three sync columns on the object in memory only; nothing reaches the database until
     * the caller saves the row.
     */
    static <T> void stamp(Dao<T, ?> dao, T row, long version, int operationType, Date writeDate) throws SQLException {
        set(dao, row, "iversion", version);
        set(dao, row, "operatortype", operationType);
        set(dao, row, "cwritedate", writeDate);
    }

    /**
     * Stamps the row and writes it: created when its id is new, else updated.
     */
    static <T> int save(Dao<T, ?> dao, T row, long version, int operationType, Date writeDate) throws SQLException {
        stamp(dao, row, version, operationType, writeDate);
        // createOrUpdate inserts a new id and updates a stored one; the result is the number of
        // lines it changed.
        return dao.createOrUpdate(row).getNumLinesChanged();
    }

    /**
     * Assigns through ORMLite's field type for the column, so the value must fit the field's Java
     * type; a Dao that is not a BaseDaoImpl fails the cast.
     */
    static <T> void set(Dao<T, ?> dao, T row, String column, Object value) throws SQLException {
        ((BaseDaoImpl<T, ?>) dao).getTableInfo().getFieldTypeByColumnName(column).assignField(dao.getConnectionSource(), row, value, false, null);
    }

    /**
     * The column's value in the row; the id for a foreign column.
     */
    static <T> Object get(Dao<T, ?> dao, T row, String column) throws SQLException {
        // Reads the field from the object, with no database access.
        return ((BaseDaoImpl<T, ?>) dao).getTableInfo().getFieldTypeByColumnName(column).extractJavaFieldValue(row);
    }

    /**
     * The user id of a row of any table.
     */
    @SuppressWarnings("unchecked")
    static String userIdOf(Context context, Object row) {
        try {
            // The DAO is chosen by the row's runtime class.
            Dao<Object, ?> dao = DBHelper.getInstance(context).getDao((Class<Object>) row.getClass());
            return (String) get(dao, row, "cuserid");
        } catch (SQLException e) {
            // The SQLException becomes unchecked so the method can be used inside plain
            // expressions, such as an argument list.
            throw new RuntimeException(e);
        }
    }

    /**
     * The user's rows with a version above the given one, deleted ones included, as the sync file
     * carries them.
     */
    static <T, ID> List<T> changedRows(Dao<T, ID> dao, String userId, long version) throws SQLException {
        // and(2) joins the user match and the version bound. For example, version 10 returns the
        // rows at 11 and above, soft-deleted ones included.
        return dao.queryBuilder().where().eq("cuserid", userId).gt("iversion", version).and(2).query();
    }

    /**
     * Deletes every row of the user, whatever its state; returns how many.
     */
    static <T, ID> int deleteRows(Dao<T, ID> dao, String userId) throws SQLException {
        DeleteBuilder<T, ID> deleteBuilder = dao.deleteBuilder();
        // There is no operation-type filter, so soft-deleted rows are removed too.
        deleteBuilder.where().eq("cuserid", userId);
        return deleteBuilder.delete();
    }

    /**
     * Merges the server's rows in one transaction. Local rows above minVersion move to maxVersion
     * + 1 first, so the next sync sends them again. A missing id is inserted; a stored row is
     * replaced only when the incoming write time is strictly later. False on an SQLException.
     */
    static <T> boolean merge(Context context, final Class<T> table, final Iterator<T> rows,
                             final long minVersion, final long maxVersion) {
        final DBHelper helper = DBHelper.getInstance(context.getApplicationContext());
        // The lock is held from before the restamp until the transaction ends, so no locked local
        // write can land between the restamp and the merge.
        helper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    Dao<T, Object> dao = helper.getDao(table);
                    UpdateBuilder<T, Object> updateBuilder = dao.updateBuilder();
                    // This update has no user filter: every row of the table above minVersion
                    // moves. For example, with minVersion 5 and maxVersion 9, rows at 6 and above
                    // become 10.
                    updateBuilder.updateColumnValue("iversion", maxVersion + 1);
                    updateBuilder.where().gt("iversion", minVersion);
                    updateBuilder.update();

                    while (rows.hasNext()) {
                        T remote = rows.next();
                        // Looks up the local row by the incoming row's id.
                        T local = dao.queryForId(dao.extractId(remote));
                        if (local == null) {
                            // Inserted as received, keeping the server's version and operation
                            // type.
                            dao.create(remote);
                        } else if (writeTime(dao, local) < writeTime(dao, remote)) {
                            dao.update(remote);
                        }
                    }
                    return true;
                }
            });
        } catch (SQLException e) {
            logger.error("merge failed", e);
            return false;
        } finally {
            helper.getWriteLock().unlock();
        }
    }

    private static <T> long writeTime(Dao<T, ?> dao, T row) throws SQLException {
        Date date = (Date) get(dao, row, "cwritedate");
        // A null write time maps to 0, older than any real date.
        return date == null ? 0 : date.getTime();
    }
}
