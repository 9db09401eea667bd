/*
 * Reads a user's members and takes part in sync for the member table. The member query hides
 * soft-deleted rows, while the sync methods pass every versioned row to VersionedRows.
 */
package com.lormevio.accounting.charge;


import android.content.Context;

import com.lormevio.accounting.dao.Sequencer;
import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.Member;

import io.reactivex.Single;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class SequencerImpl implements Sequencer {

    private VersionProvider versionProvider;

    public SequencerImpl(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    @Override
    public Single<List<Member>> getMembers(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        // Only this user's members whose operation type is not 2; no order is set, so rows come in
        // the order the database returns them.
        return Single.fromCallable(() -> DBHelper.getInstance(appContext).getMemberDao().queryBuilder()
                .where().eq("cuserid", userId).and().ne("operatortype", 2).query());
    }

    @Override
    public List<Member> getSyncData(Context context, String userId, long version) throws SQLException {
        return VersionedRows.changedRows(DBHelper.getInstance(context).getMemberDao(), userId, version);
    }

    @Override
    public boolean mergeSyncData(Context context, Iterator<Member> members, long version, long dbVersion) {
        // Local rows above version move to dbVersion + 1, and then the server's rows are merged by
        // write time.
        return VersionedRows.merge(context, Member.class, members, version, dbVersion);
    }

    @Override
    public int deleteUserData(Context context, String userId) throws SQLException {
        // Hard delete of all the user's member rows, soft-deleted ones included.
        return VersionedRows.deleteRows(DBHelper.getInstance(context).getMemberDao(), userId);
    }
}
