/*
 * Reads and syncs the marks a user sets for a friend in a share book. getMemberName returns the
 * live mark's text for one book, user and friend. Sync reads go through VersionedRows.changedRows.
 * Incoming rows are merged by DatabaseImpl.mergeByKey, which matches them on book, user and
 * friend.
 */
package com.lormevio.accounting.charge;


import android.content.Context;

import com.lormevio.accounting.dao.Importer;
import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ShareBooksFriendsMark;

import io.reactivex.Single;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class ImporterImpl implements Importer {

    private VersionProvider versionProvider;

    public ImporterImpl(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    @Override
    public Single<String> getMemberName(Context context, final String userId, final String friendId, final String booksId) {
        final Context appContext = context.getApplicationContext();
        // The query runs only when the Single is subscribed, using the application context.
        return Single.fromCallable(() -> {
            ShareBooksFriendsMark mark = DBHelper.getInstance(appContext).getShareBooksFriendsMarksDao().queryBuilder()
                    .where().eq("cbooksid", booksId).and().eq("cuserid", userId).and().eq("cfriendid", friendId)
                    .and().ne("operatortype", 2).queryForFirst();
            // A missing live mark, or one with no text, gives an empty string rather than null.
            return mark == null || mark.getMark() == null ? "" : mark.getMark();
        });
    }

    @Override
    public List<ShareBooksFriendsMark> getSyncData(Context context, String userId, long version) throws SQLException {
        return VersionedRows.changedRows(DBHelper.getInstance(context).getShareBooksFriendsMarksDao(), userId, version);
    }

    @Override
    public boolean mergeSyncData(Context context, Iterator<ShareBooksFriendsMark> marks, long version, long dbVersion) {
        try {
            // Incoming marks are matched to stored rows by the book, user and friend columns. A
            // SQLException is reported as false rather than thrown.
            return DatabaseImpl.mergeByKey(context, DBHelper.getInstance(context).getShareBooksFriendsMarksDao(), marks,
                    version, dbVersion, "cbooksid", "cuserid", "cfriendid");
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public int deleteUserData(Context context, String userId) throws SQLException {
        // Removes the user's rows outright through VersionedRows.deleteRows and returns its count.
        return VersionedRows.deleteRows(DBHelper.getInstance(context).getShareBooksFriendsMarksDao(), userId);
    }
}
