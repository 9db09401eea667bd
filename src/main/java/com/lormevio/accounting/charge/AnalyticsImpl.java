/*
 * Reads and writes share books and their membership rows in the ORMLite database for sync. Reads
 * run inside RxJava Singles on the application context. Writes go through VersionedRows.write,
 * which hands the callback one version and write time, so every row changed by one call carries
 * the same stamp. Joining a book as an active member (state 0) also copies the user's categories
 * into it, and the sync merge handles books before members.
 */
package com.lormevio.accounting.charge;

import io.reactivex.SingleEmitter;
import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.dao.Analytics;
import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AnalyticsImpl implements Analytics {

    private VersionProvider versionProvider;

    public AnalyticsImpl(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    @Override
    public Single<ShareBooks> getChargeShareBooks(Context context, final String chargeId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(emitter -> {
            try {
                DBHelper helper = DBHelper.getInstance(appContext);
                UserCharge charge = helper.getUserChargeDao().queryForId(chargeId);
                // A missing charge, or a charge without a book id, leaves books null.
                ShareBooks books = charge == null || charge.getBooksId() == null ? null
                        : helper.getShareBooksDao().queryForId(charge.getBooksId());
                if (books != null) {
                    emitter.onSuccess(books);
                }
            } catch (SQLException e) {
                emitter.onError(e);
            }
        });
    }

    @Override
    public Single<List<ShareBooks>> getShareBooks(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(emitter -> {
            try {
                DBHelper helper = DBHelper.getInstance(appContext);
                QueryBuilder<ShareBooksMember, String> member = helper.getShareBooksMemberDao().queryBuilder();
                // Subquery of the book ids where the user is a member in state 0; the outer query
                // keeps those books that are not marked deleted (operatortype 2).
                member.selectColumns("cbooksid").where().eq("cmemberid", userId).and().eq("istate", 0);
                emitter.onSuccess(helper.getShareBooksDao().queryBuilder().where().in("cbooksid", member)
                        .and().ne("operatortype", 2).query());
            } catch (SQLException e) {
                emitter.onError(e);
            }
        });
    }

    @Override
    public Single<Integer> saveShareBook(Context context, final String userId, final ShareBooks book) {
        return VersionedRows.write(versionProvider, context, userId, new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                // Tested before saving. A book not yet stored is saved with operation type 0 and
                // gets the saving user as an active member; a stored one is saved with 1 and its
                // members are left alone.
                boolean added = !helper.getShareBooksDao().idExists(book.getBooksId());
                int count = VersionedRows.save(helper.getShareBooksDao(), book, version, added ? 0 : 1, writeDate);
                // For a new book the count is the book row plus the member row plus the copied
                // categories, for example 1 + 1 + 5 = 7.
                return added ? count + saveMember(helper, userId, book.getBooksId(), 0, version, writeDate) : count;
            }
        });
    }

    @Override
    public Single<Integer> saveShareBookMember(Context context, final String userId, final String booksId, final int state) {
        return VersionedRows.write(versionProvider, context, userId, new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                return saveMember(helper, userId, booksId, state, version, writeDate);
            }
        });
    }

    private static int saveMember(DBHelper helper, String userId, String booksId, int state, long version,
                                  Date writeDate) throws SQLException {
        Dao<ShareBooksMember, String> dao = helper.getShareBooksMemberDao();
        // The user's earlier membership row for the book is deleted first, so one book and member
        // pair has at most one row afterwards.
        DeleteBuilder<ShareBooksMember, String> old = dao.deleteBuilder();
        old.where().eq("cbooksid", booksId).and().eq("cmemberid", userId);
        old.delete();
        ShareBooksMember member = new ShareBooksMember(booksId, userId, state);
        // Active membership is stamped as an insert (0), any other state as an update (1).
        VersionedRows.stamp(dao, member, version, state == 0 ? 0 : 1, writeDate);
        int count = dao.create(member);
        // State 0 copies the live categories of the user's default book, whose id is the user's
        // id, into the share book.
        return state == 0 ? count + BooksTypeDaoImpl.copyBillTypes(helper, userId, userId, booksId, version, writeDate) : count;
    }

    /**
     * The changed share books the user is a member of.
     */
    @Override
    public List<ShareBooks> getSyncData(Context context, String userId, long version) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        QueryBuilder<ShareBooksMember, String> member = helper.getShareBooksMemberDao().queryBuilder();
        // No state or operatortype filter here, so left or deleted rows are still sent and the
        // other side learns of them.
        member.selectColumns("cbooksid").where().eq("cmemberid", userId);
        return helper.getShareBooksDao().queryBuilder().where().in("cbooksid", member).and().gt("iversion", version).query();
    }

    @Override
    public boolean mergeSyncData(Context context, User user, Iterator<ShareBooks> books, Iterator<ShareBooksMember> members,
                                 long version, long dbVersion) {
        try {
            DBHelper helper = DBHelper.getInstance(context);
            // The && skips the member merge when the book merge fails, and the result is then
            // false.
            return VersionedRows.merge(context, ShareBooks.class, books, version, dbVersion)
                    && DatabaseImpl.mergeByKey(context, helper.getShareBooksMemberDao(), members, version, dbVersion,
                    "cbooksid", "cmemberid");
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public int deleteUserData(Context context, String userId) throws SQLException {
        // Removes only the share book rows; the member rows that select them are left in place.
        return DBHelper.getInstance(context).getShareBooksDao().executeRaw("delete from bk_share_books where cbooksid in "
                + "(select cbooksid from bk_share_books_member where cmemberid = ?)", userId);
    }
}
