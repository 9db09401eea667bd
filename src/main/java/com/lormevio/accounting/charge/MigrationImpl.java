/*
 * Gives the Remind table its lookup by id and its part in sync. Reading changed rows, merging the
 * server's rows and dropping a user's rows all go through VersionedRows with the remind DAO, so
 * reminds follow the same version and write-time rules as the other synced tables.
 */
package com.lormevio.accounting.charge;


import android.content.Context;

import com.lormevio.accounting.dao.Migration;
import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.util.Result;

import io.reactivex.Single;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class MigrationImpl implements Migration {

    private VersionProvider versionProvider;

    public MigrationImpl(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    @Override
    public Single<Result<Remind>> getRemindById(Context context, final String remindId) {
        // Only the application context is captured by the deferred query, which runs when the
        // Single is subscribed.
        final Context appContext = context.getApplicationContext();
        // The row is wrapped in a Result because an RxJava 2 Single may not emit null, and a
        // missing id gives a null row.
        return Single.fromCallable(() -> Result.ofNullable(DBHelper.getInstance(appContext).getRemindDao().queryForId(remindId)));
    }

    @Override
    public List<Remind> getSyncData(Context context, String userId, long version) throws SQLException {
        return VersionedRows.changedRows(DBHelper.getInstance(context).getRemindDao(), userId, version);
    }

    @Override
    public boolean mergeSyncData(Context context, Iterator<Remind> reminds, long version, long dbVersion) {
        // version is the lower bound and dbVersion the upper one: local rows above version are
        // restamped to dbVersion + 1 before the server's rows are merged.
        return VersionedRows.merge(context, Remind.class, reminds, version, dbVersion);
    }

    @Override
    public int deleteUserData(Context context, String userId) throws SQLException {
        return VersionedRows.deleteRows(DBHelper.getInstance(context).getRemindDao(), userId);
    }
}
