/*
 * Keeps the money put into wishes. Writes go through VersionedRows.write, which hands its callback
 * a DBHelper, the version to stamp and the write time. Reads build their own ORMLite query over
 * the DBHelper singleton's WishCharge dao. sumWishCharge feeds the rows from listWishCharges into
 * sum, so a total counts only live rows. The static live, sum and dao helpers are package-visible
 * because WishDaoImpl calls them to count wishes with savings and to mark a wish's charges
 * deleted. Sync upload, sync merge and outright user deletion are passed straight to
 * VersionedRows.
 */
package com.lormevio.accounting.charge;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import android.content.Context;

import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.dao.WishChargeDao;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.WishCharge;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 心愿存取: money put into a wish. Writes stamp version = max version + 1 and a write time.
 * Queries skip rows with operatortype 2.
 */
public class WishChargeDaoImpl implements WishChargeDao {

    /**
     * Given to every VersionedRows.write call; the version each save stamps is handed to the
     * callback by that call, not worked out in this class.
     */
    private final VersionProvider versionProvider;

    public WishChargeDaoImpl(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    @Override
    public Single<Double> sumWishCharge(Context context, String wishId) {
        // The application context is kept because the query runs only when the returned Single is
        // subscribed, which can be after the caller's context is gone.
        final Context appContext = context.getApplicationContext();
        return listWishCharges(appContext, wishId).map(new Function<List<WishCharge>, Double>() {
            @Override
            public Double apply(List<WishCharge> charges) throws Exception {
                // sum reads each row's money through the dao, so the dao is fetched here. Charges
                // of 12.5 and 7.5 give 20.0, and a wish with no live charges gives 0.0.
                return sum(dao(appContext), charges);
            }
        });
    }

    /**
     * num is the operation type the row is written with: 0 new, 1 changed, 2 deleted.
     */
    @Override
    public Single<Integer> saveWishCharge(Context context, final String userId, final WishCharge wishCharge, final int num) {
        // The callback does the write with the helper, version and time that VersionedRows.write
        // supplies; its int is the number of rows saved.
        return VersionedRows.write(versionProvider, context, userId, new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                Dao<WishCharge, String> dao = helper.getDao(WishCharge.class);
                // The user id is forced onto the row before saving, so the stored row belongs to
                // userId whatever the passed object held.
                VersionedRows.set(dao, wishCharge, WishCharge.C_USER_ID, userId);
                return VersionedRows.save(dao, wishCharge, version, num, writeDate);
            }
        });
    }

    @Override
    public List<WishCharge> getSyncData(Context context, String userId, long version) throws SQLException {
        // The rows to upload for sync, chosen by VersionedRows from the user and the given
        // version.
        return VersionedRows.changedRows(dao(context), userId, version);
    }

    @Override
    public boolean mergeSyncData(Context context, Iterator<WishCharge> iterator, long minVersion, long maxVersion) {
        return VersionedRows.merge(context, WishCharge.class, iterator, minVersion, maxVersion);
    }

    /**
     * The wish's live charges, newest first.
     */
    @Override
    public Single<List<WishCharge>> listWishCharges(Context context, final String wishId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<WishCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<WishCharge>> emitter) throws Exception {
                // Runs at subscription on the subscriber's thread. A SQLException thrown by the
                // query reaches the subscriber as an error, because Single.create routes
                // exceptions from subscribe to onError.
                emitter.onSuccess(live(dao(appContext), wishId));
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

    static List<WishCharge> live(Dao<WishCharge, String> dao, String wishId) throws SQLException {
        // false sorts by update time descending. and(2) joins the wish-id test and the
        // operator-type test, so rows of other wishes and deleted rows (type 2) are both dropped.
        return dao.queryBuilder().orderBy(WishCharge.C_UPDATE_TIME, false).where().eq(WishCharge.C_WISH_ID, wishId)
                .ne(WishCharge.C_OPERATOR_TYPE, 2).and(2).query();
    }

    static double sum(Dao<WishCharge, String> dao, List<WishCharge> charges) throws SQLException {
        double sum = 0;
        for (WishCharge charge : charges) {
            // Money is read by column name through VersionedRows.get and cast to Double, so that
            // column must map to a Double.
            sum += (Double) VersionedRows.get(dao, charge, WishCharge.C_MONEY);
        }
        return sum;
    }

    static Dao<WishCharge, String> dao(Context context) throws SQLException {
        // Looked up through the DBHelper singleton on every call; being static, it lets
        // WishDaoImpl use it without an instance.
        return DBHelper.getInstance(context).getDao(WishCharge.class);
    }
}
