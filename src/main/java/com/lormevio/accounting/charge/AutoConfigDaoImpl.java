/*
 * Stores periodic charge configs and serves them to the UI and to sync. Every save, update and
 * delete passes through write, which hands one config to VersionedRows.write with the chosen
 * operation type. A delete therefore keeps the row with type 2 for sync to carry, and only
 * deleteUserData removes rows. Queries are ORMLite Where chains, where and(n) or or(n) joins the
 * last n clauses pushed.
 */
package com.lormevio.accounting.charge;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import android.content.Context;

import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.dao.AutoConfigDao;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.DBHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 周期记账: the periodic charge configs. Writes stamp version = max version + 1 and a write time;
 * operation type 0 on insert, 1 on update, 2 on delete. Queries skip rows with operatortype 2.
 */
public class AutoConfigDaoImpl implements AutoConfigDao {

    private final VersionProvider versionProvider;

    public AutoConfigDaoImpl(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    @Override
    public Single<Integer> saveAutoConfig(Context context, final AutoConfig autoConfig) {
        return write(context, autoConfig, 0);
    }

    @Override
    public Single<List<AutoConfig>> listAutoConfigs(Context context, String userId) {
        return list(context, userId, null);
    }

    /**
     * The configs that run on the date: started on or before it and not ended before it.
     */
    @Override
    public Single<List<AutoConfig>> listAutoConfigsByDate(Context context, String userId, Date date) {
        return list(context, userId, date);
    }

    @Override
    public List<AutoConfig> getSyncData(Context context, String userId, long version) throws SQLException {
        return VersionedRows.changedRows(DBHelper.getInstance(context).getAutoConfigDao(), userId, version);
    }

    @Override
    public boolean mergeSyncData(Context context, Iterator<AutoConfig> iterator, long minVersion, long maxVersion) {
        return VersionedRows.merge(context, AutoConfig.class, iterator, minVersion, maxVersion);
    }

    @Override
    public Single<Integer> updateAutoConfig(Context context, AutoConfig autoConfig) {
        return write(context, autoConfig, 1);
    }

    /**
     * Config id to bill id of the live configs whose id starts with the prefix.
     */
    @Override
    public Single<Map<String, String>> getAutoConfigMap(Context context, final String prefix) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Map<String, String>>() {
            @Override
            public void subscribe(SingleEmitter<Map<String, String>> emitter) throws Exception {
                Map<String, String> map = new LinkedHashMap<>();
                for (AutoConfig config : withPrefix(DBHelper.getInstance(appContext).getAutoConfigDao(), prefix)) {
                    // Keeps the query's order; if two rows share a config id, the later one's bill
                    // id wins.
                    map.put(config.getConfigId(), config.getbillId());
                }
                emitter.onSuccess(map);
            }
        });
    }

    /**
     * Deletes every row of the user outright; returns how many.
     */
    @Override
    public int deleteUserData(Context context, String userId) throws SQLException {
        return VersionedRows.deleteRows(DBHelper.getInstance(context).getAutoConfigDao(), userId);
    }

    @Override
    public Single<Integer> deleteAutoConfig(Context context, AutoConfig autoConfig) {
        return write(context, autoConfig, 2);
    }

    /**
     * The memos of the live configs of the book.
     */
    @Override
    public Single<List<String>> listAutoConfigNames(Context context, final String bookId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<String>>() {
            @Override
            public void subscribe(SingleEmitter<List<String>> emitter) throws Exception {
                List<AutoConfig> configs = DBHelper.getInstance(appContext).getAutoConfigDao().queryBuilder()
                        .where().eq(AutoConfig.C_BOOKS_ID, bookId).ne(AutoConfig.C_OPERATOR_TYPE, 2).and(2).query();
                List<String> names = new ArrayList<>(configs.size());
                for (AutoConfig config : configs) {
                    names.add(config.getMemo());
                }
                emitter.onSuccess(names);
            }
        });
    }

    /**
     * Marks deleted every live config whose id starts with the prefix.
     */
    @Override
    public Single<Integer> clearAutoConfigs(final Context context, final String prefix) {
        final Context appContext = context.getApplicationContext();
        // The Single emits the matching list and the map turns it into a count; nothing is read
        // until it is subscribed.
        return Single.create(new SingleOnSubscribe<List<AutoConfig>>() {
            @Override
            public void subscribe(SingleEmitter<List<AutoConfig>> emitter) throws Exception {
                // All matching configs are read first and marked deleted afterwards, one write per
                // config.
                emitter.onSuccess(withPrefix(DBHelper.getInstance(appContext).getAutoConfigDao(), prefix));
            }
        }).map(new Function<List<AutoConfig>, Integer>() {
            @Override
            public Integer apply(List<AutoConfig> configs) throws Exception {
                int count = 0;
                for (AutoConfig config : configs) {
                    // blockingGet runs each write to completion on the thread doing the map, so
                    // each config gets its own version and write time. The sum counts the rows
                    // changed, for example 3 matching configs give 3.
                    count += write(appContext, config, 2).blockingGet();
                }
                return count;
            }
        });
    }

    /**
     * operationType is 0 for save, 1 for update and 2 for delete; the config's own user id is
     * passed as the writing user.
     */
    private Single<Integer> write(Context context, final AutoConfig autoConfig, final int operationType) {
        return VersionedRows.write(versionProvider, context, autoConfig.getUserId(), new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                return VersionedRows.save(helper.getAutoConfigDao(), autoConfig, version, operationType, writeDate);
            }
        });
    }

    private Single<List<AutoConfig>> list(Context context, final String userId, final Date date) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<AutoConfig>>() {
            @Override
            public void subscribe(SingleEmitter<List<AutoConfig>> emitter) throws Exception {
                // Ordered by bill date ascending, so the earliest configs come first.
                Where<AutoConfig, String> where = DBHelper.getInstance(appContext).getAutoConfigDao().queryBuilder()
                        .orderBy(AutoConfig.C_BILL_DATE, true).where();
                where.eq(AutoConfig.C_USER_ID, userId).ne(AutoConfig.C_OPERATOR_TYPE, 2);
                // Without a date, and(2) joins the user and live clauses. With a date, and(4)
                // joins four clauses: user, live, started on or before the date, and the or(2)
                // group of no end date or an end on or after the date. A config begun before the
                // date with no end matches; one that ended before it does not.
                if (date == null) {
                    where.and(2);
                } else {
                    where.le(AutoConfig.C_BILL_DATE, date)
                            .isNull(AutoConfig.C_BILL_DATE_END).ge(AutoConfig.C_BILL_DATE_END, date).or(2)
                            .and(4);
                }
                emitter.onSuccess(where.query());
            }
        });
    }

    private static List<AutoConfig> withPrefix(Dao<AutoConfig, String> dao, String prefix) throws SQLException {
        // LIKE with a trailing %, so prefix "a1" matches "a1" and "a1x"; a % or _ inside the
        // prefix also acts as a wildcard. Deleted rows are skipped.
        return dao.queryBuilder().where().like(AutoConfig.C_CONFIG_ID, prefix + "%")
                .ne(AutoConfig.C_OPERATOR_TYPE, 2).and(2).query();
    }
}
