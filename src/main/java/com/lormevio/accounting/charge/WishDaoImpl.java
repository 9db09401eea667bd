/*
 * Manages a user's wishes. Every write runs inside VersionedRows.write, which supplies the
 * DBHelper, the version and the write time. Every list or lookup builds on the private query
 * helper, newest update first. Each save picks its operation type: saveWish always 0, updateWish
 * 1, deleteWish 2, while saveWishes asks the database for each wish. Wish charges are reached
 * through WishChargeDaoImpl's package helpers, so progress counts and deletes see the same live
 * charges as that class's own queries. Sync upload, merge and outright user deletion go straight
 * to VersionedRows.
 */
package com.lormevio.accounting.charge;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import android.content.Context;
import android.support.v4.util.Pair;

import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.dao.WishDao;
import com.lormevio.accounting.data.WishData;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.db.WishCharge;
import com.lormevio.accounting.util.Result;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 心愿. Writes stamp version = max version + 1 and a write time; operation type 0 on insert, 1 on
 * update, 2 on delete. Queries skip rows with operatortype 2.
 */
public class WishDaoImpl implements WishDao {

    private final VersionProvider versionProvider;

    public WishDaoImpl(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    @Override
    public Single<Integer> saveWish(Context context, final Wish wish, final String userId) {
        // Unlike saveWishes, this stamps operation type 0 even when the wish is already stored;
        // the user id is set on the row first.
        return VersionedRows.write(versionProvider, context, userId, new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                Dao<Wish, String> dao = helper.getDao(Wish.class);
                VersionedRows.set(dao, wish, Wish.C_USER_ID, userId);
                return VersionedRows.save(dao, wish, version, 0, writeDate);
            }
        });
    }

    /**
     * The user's last written live wish.
     */
    @Override
    public Single<Result<Wish>> queryWishes(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Result<Wish>>() {
            @Override
            public void subscribe(SingleEmitter<Result<Wish>> emitter) throws Exception {
                // With the newest first, queryForFirst gives the most recently updated live wish,
                // or null when the user has none. Result.ofNullable turns that null into an empty
                // Result, because an RxJava Single may not emit null.
                emitter.onSuccess(Result.ofNullable(query(dao(appContext), userId, true).queryForFirst()));
            }
        });
    }

    /**
     * The user's wishes, newest first; with removeChildren the deleted ones are left out.
     */
    @Override
    public Single<List<Wish>> listWishes(Context context, final String userId, final boolean removeChildren) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<Wish>>() {
            @Override
            public void subscribe(SingleEmitter<List<Wish>> emitter) throws Exception {
                // removeChildren is passed as liveOnly, so false also returns the rows marked
                // deleted (type 2).
                emitter.onSuccess(query(dao(appContext), userId, removeChildren).query());
            }
        });
    }

    /**
     * Inserts new wishes (operation type 0) and updates stored ones (1).
     */
    @Override
    public Single<Integer> saveWishes(final Context context, final List<Wish> wishes) {
        // An empty list returns 0 without opening a write. This also keeps wishes.get(0) below
        // from failing.
        if (wishes.isEmpty()) {
            return Single.just(0);
        }
        // The user id is taken from the first wish alone, and the whole list is saved in one write
        // under a single version.
        return VersionedRows.write(versionProvider, context, VersionedRows.userIdOf(context, wishes.get(0)), new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                Dao<Wish, String> dao = helper.getDao(Wish.class);
                int count = 0;
                for (Wish wish : wishes) {
                    // Each wish is checked by primary key: a stored one gets type 1, a new one 0.
                    // With two stored wishes and one new one, the saves carry 1, 1 and 0, and
                    // count adds up what each save returns.
                    count += VersionedRows.save(dao, wish, version, dao.idExists(dao.extractId(wish)) ? 1 : 0, writeDate);
                }
                return count;
            }
        });
    }

    @Override
    public List<Wish> getSyncData(Context context, String userId, long version) throws SQLException {
        // The wish rows to upload for sync, chosen by VersionedRows from the user and the given
        // version.
        return VersionedRows.changedRows(dao(context), userId, version);
    }

    @Override
    public boolean mergeSyncData(Context context, Iterator<Wish> iterator, long minVersion, long maxVersion) {
        return VersionedRows.merge(context, Wish.class, iterator, minVersion, maxVersion);
    }

    @Override
    public Single<Integer> updateWish(Context context, final Wish wish, final String newName) {
        // The user id is read from the wish itself, because this method takes none.
        return VersionedRows.write(versionProvider, context, VersionedRows.userIdOf(context, wish), new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                Dao<Wish, String> dao = helper.getDao(Wish.class);
                // The name is set through VersionedRows.set by column name, and the row is then
                // saved as changed (type 1) under the new version.
                VersionedRows.set(dao, wish, Wish.C_NAME, newName);
                return VersionedRows.save(dao, wish, version, 1, writeDate);
            }
        });
    }

    /**
     * (live wishes with money saved, live wishes) of the user.
     */
    @Override
    public Single<Pair<Integer, Integer>> queryWishProgress(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Pair<Integer, Integer>>() {
            @Override
            public void subscribe(SingleEmitter<Pair<Integer, Integer>> emitter) throws Exception {
                Dao<Wish, String> dao = dao(appContext);
                Dao<WishCharge, String> chargeDao = WishChargeDaoImpl.dao(appContext);
                // Only live wishes are loaded, so deleted wishes count in neither number of the
                // pair.
                List<Wish> wishes = query(dao, userId, true).query();
                int saved = 0;
                for (Wish wish : wishes) {
                    // One charge query runs per wish. A wish counts as saved only when its live
                    // charges sum above zero, so three wishes with sums of 50, 0 and 20 give (2,
                    // 3).
                    if (WishChargeDaoImpl.sum(chargeDao, WishChargeDaoImpl.live(chargeDao, dao.extractId(wish))) > 0) {
                        saved++;
                    }
                }
                emitter.onSuccess(new Pair<>(saved, wishes.size()));
            }
        });
    }

    /**
     * Deletes every row of the user outright; returns how many.
     */
    @Override
    public int deleteUserData(Context context, String userId) throws SQLException {
        return VersionedRows.deleteRows(dao(context), userId);
    }

    /**
     * Marks the wish and its live charges deleted.
     */
    @Override
    public Single<Integer> deleteWish(Context context, final Wish wish, String userId) {
        return VersionedRows.write(versionProvider, context, userId, new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                Dao<Wish, String> dao = helper.getDao(Wish.class);
                Dao<WishCharge, String> chargeDao = helper.getDao(WishCharge.class);
                // The wish and its charges get the same version and write time because they are
                // saved in one callback. count is the wish's save plus one save per charge.
                int count = VersionedRows.save(dao, wish, version, 2, writeDate);
                // live leaves out charges that already have type 2, so they are not stamped again.
                for (WishCharge charge : WishChargeDaoImpl.live(chargeDao, dao.extractId(wish))) {
                    count += VersionedRows.save(chargeDao, charge, version, 2, writeDate);
                }
                return count;
            }
        });
    }

    @Override
    public Single<WishData> getWishData(Context context, String userId) {
        // Yields a newly built WishData at once, without reading the database; context and userId
        // do not affect it.
        return Single.just(new WishData());
    }

    /**
     * The ordering is set before the where clause, and the builder is returned without running it,
     * so each caller picks query or queryForFirst. With liveOnly, and(2) joins the user test and
     * the not-deleted test.
     */
    private static QueryBuilder<Wish, String> query(Dao<Wish, String> dao, String userId, boolean liveOnly) throws SQLException {
        QueryBuilder<Wish, String> qb = dao.queryBuilder();
        qb.orderBy(Wish.C_UPDATE_TIME, false);
        if (liveOnly) {
            qb.where().eq(Wish.C_USER_ID, userId).ne(Wish.C_OPERATOR_TYPE, 2).and(2);
        } else {
            qb.where().eq(Wish.C_USER_ID, userId);
        }
        return qb;
    }

    /**
     * Looked up through the DBHelper singleton on every call.
     */
    private static Dao<Wish, String> dao(Context context) throws SQLException {
        return DBHelper.getInstance(context).getDao(Wish.class);
    }
}
