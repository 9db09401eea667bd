/*
 * Reads and clears rows of the share-book member table. getMemberState gives one member's state in
 * a book, getMemberCount counts a book's members whose state is 0, and getMembers lists those
 * members. Each query runs in a Single only when it is subscribed. deleteUserData runs at once on
 * the calling thread and removes the user's rows along with rows whose book is no longer in the
 * books table.
 */
package com.lormevio.accounting.charge;


import android.content.Context;

import com.lormevio.accounting.dao.Export;
import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ShareBooksMember;

import io.reactivex.Single;

import java.sql.SQLException;
import java.util.List;

public class ExportImpl implements Export {

    private VersionProvider versionProvider;

    public ExportImpl(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    @Override
    public Single<Integer> getMemberState(Context context, final String booksId, final String memberId) {
        // The query runs later, when the Single is subscribed, so only the application context is
        // kept rather than the one passed in.
        final Context appContext = context.getApplicationContext();
        // ifnull turns a missing row into -1, so a member not in the book reads as -1. With
        // several matching rows, limit 1 takes one of them.
        return Single.fromCallable(() -> (int) DBHelper.getInstance(appContext).getShareBooksMemberDao().queryRawValue(
                "select ifnull((select istate from bk_share_books_member where cbooksid = ? and cmemberid = ? limit 1), -1)",
                booksId, memberId));
    }

    @Override
    public Single<Integer> getMemberCount(Context context, final String booksId) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(() -> (int) DBHelper.getInstance(appContext).getShareBooksMemberDao().queryBuilder()
                .where().eq("cbooksid", booksId).and().eq("istate", 0).countOf());
    }

    @Override
    public Single<List<ShareBooksMember>> getMembers(Context context, final String booksId) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(() -> DBHelper.getInstance(appContext).getShareBooksMemberDao().queryBuilder()
                .where().eq("cbooksid", booksId).and().eq("istate", 0).query());
    }

    @Override
    public int deleteUserData(Context context, String userId) throws SQLException {
        // One statement removes rows where the user is the member and also rows of any member
        // whose book id no longer exists in bk_share_books. It returns the number of rows deleted.
        return DBHelper.getInstance(context).getShareBooksMemberDao().executeRaw("delete from bk_share_books_member "
                + "where cmemberid = ? or cbooksid not in (select cbooksid from bk_share_books)", userId);
    }
}
