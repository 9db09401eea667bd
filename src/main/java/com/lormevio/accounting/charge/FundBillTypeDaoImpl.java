/*
 * Keeps the links that book a bill type of a book to a fund account. Writes go through
 * VersionedRows.write, which supplies one version and one write time for every row a call touches.
 * Reads are Singles that query when subscribed. addModifyFundBillType saves a link and, in the
 * same write, marks deleted the other live links it supersedes, so at most one live link per bill
 * id (or a single catch-all one) remains for a user, book and type. list returns links with any
 * "allin"/"allout" link first.
 */
package com.lormevio.accounting.charge;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import android.content.Context;

import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.dao.FundBillTypeDao;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.util.Result;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 类别默认账户: which fund account a bill type of a book is booked on; bill id "allin" or "allout"
 * covers every income or expense type. Writes stamp version = max version + 1 and a write time;
 * operation type 0 on insert, 1 on update, 2 on delete. Queries skip rows with operatortype 2.
 */
public class FundBillTypeDaoImpl implements FundBillTypeDao {

    private final VersionProvider versionProvider;

    public FundBillTypeDaoImpl(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    @Override
    public Single<Integer> deleteFundBillType(Context context, final FundBillType item) {
        return VersionedRows.write(versionProvider, context, VersionedRows.userIdOf(context, item), new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                // Operation type 2 marks the link deleted. The row itself stays in the table.
                return VersionedRows.save(helper.getFundBillTypeDao(), item, version, 2, writeDate);
            }
        });
    }

    /**
     * Links billId to the bill type's account. Other live links of the same user, book and type
     * that the new one replaces are marked deleted: those of the same bill id, and with "allin" or
     * "allout" every one of them.
     */
    @Override
    public Single<Integer> addModifyFundBillType(Context context, final FundBillType billType, final String billId, final int modify) {
        final String userId = VersionedRows.userIdOf(context, billType);
        return VersionedRows.write(versionProvider, context, userId, new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                Dao<FundBillType, String> dao = helper.getFundBillTypeDao();
                // The bill id is set on the link before the save below, so the saved row carries
                // it.
                VersionedRows.set(dao, billType, FundBillType.C_BILL_ID, billId);
                // The five clauses are user, book, type, a different link id and not deleted. The
                // link being saved is excluded by its id.
                Where<FundBillType, String> where = dao.queryBuilder().where();
                where.eq(FundBillType.C_USER_ID, userId).eq(FundBillType.C_BOOKS_ID, billType.getBooksId())
                        .eq(FundBillType.C_TYPE, billType.getType()).ne(FundBillType.C_FB_ID, billType.getFbId())
                        .ne(FundBillType.C_OPERATOR_TYPE, 2);
                // With a catch-all bill id, and(5) matches every other live link of this user,
                // book and type. Otherwise the bill id is added and and(6) matches only links with
                // that bill id. Example: saving "allout" where three other live links of the type
                // exist marks all three deleted.
                if (isAllType(billId)) {
                    where.and(5);
                } else {
                    where.eq(FundBillType.C_BILL_ID, billId).and(6);
                }
                int count = 0;
                for (FundBillType replaced : where.query()) {
                    // Superseded links are stamped with the same version and time as the new link.
                    count += VersionedRows.save(dao, replaced, version, 2, writeDate);
                }
                // Only modify == 1 saves the link as an update. Any other value saves it with
                // operation type 0.
                return count + VersionedRows.save(dao, billType, version, modify == 1 ? 1 : 0, writeDate);
            }
        });
    }

    /**
     * The live link with this id.
     */
    @Override
    public Single<Result<FundBillType>> getFundBillType(Context context, final String fbId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Result<FundBillType>>() {
            @Override
            public void subscribe(SingleEmitter<Result<FundBillType>> emitter) throws Exception {
                // and(2) joins the id match and the not-deleted check. No match gives an empty
                // Result.
                emitter.onSuccess(Result.ofNullable(DBHelper.getInstance(appContext).getFundBillTypeDao().queryBuilder().where()
                        .eq(FundBillType.C_FB_ID, fbId).ne(FundBillType.C_OPERATOR_TYPE, 2).and(2).queryForFirst()));
            }
        });
    }

    /**
     * The user's live links in the book extra.
     */
    @Override
    public Single<List<FundBillType>> listBillTypes(Context context, String userId, String extra) {
        // A null type makes list skip the type filter.
        return list(context, userId, extra, null);
    }

    /**
     * The user's live links of the type in the book extra, the "allin"/"allout" one first.
     */
    @Override
    public Single<List<FundBillType>> getFundBillTypes(Context context, String userId, String extra, int type) {
        return list(context, userId, extra, type);
    }

    /**
     * Returns the first live link matching user, book and bill id. The type is not filtered, so if
     * several links match, which one comes back depends on the database.
     */
    @Override
    public Single<Result<FundBillType>> findFundBillType(Context context, final String userId, final String booksId, final String billId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Result<FundBillType>>() {
            @Override
            public void subscribe(SingleEmitter<Result<FundBillType>> emitter) throws Exception {
                emitter.onSuccess(Result.ofNullable(DBHelper.getInstance(appContext).getFundBillTypeDao().queryBuilder().where()
                        .eq(FundBillType.C_USER_ID, userId).eq(FundBillType.C_BOOKS_ID, booksId)
                        .eq(FundBillType.C_BILL_ID, billId).ne(FundBillType.C_OPERATOR_TYPE, 2).and(4).queryForFirst()));
            }
        });
    }

    @Override
    public List<FundBillType> getSyncData(Context context, String userId, long version) throws SQLException {
        // Which rows count as changed since version is decided by VersionedRows.changedRows.
        return VersionedRows.changedRows(DBHelper.getInstance(context).getFundBillTypeDao(), userId, version);
    }

    @Override
    public boolean mergeSyncData(Context context, Iterator<FundBillType> iterator, long minVersion, long maxVersion) {
        return VersionedRows.merge(context, FundBillType.class, iterator, minVersion, maxVersion);
    }

    /**
     * Deletes every row of the user outright; returns how many.
     */
    @Override
    public int deleteUserData(Context context, String userId) throws SQLException {
        return VersionedRows.deleteRows(DBHelper.getInstance(context).getFundBillTypeDao(), userId);
    }

    private Single<List<FundBillType>> list(Context context, final String userId, final String booksId, final Integer type) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<FundBillType>>() {
            @Override
            public void subscribe(SingleEmitter<List<FundBillType>> emitter) throws Exception {
                Where<FundBillType, String> where = DBHelper.getInstance(appContext).getFundBillTypeDao().queryBuilder().where();
                where.eq(FundBillType.C_USER_ID, userId).eq(FundBillType.C_BOOKS_ID, booksId)
                        .ne(FundBillType.C_OPERATOR_TYPE, 2);
                // The clause count must match the clauses added above: three without a type, four
                // with one.
                if (type == null) {
                    where.and(3);
                } else {
                    where.eq(FundBillType.C_TYPE, type).and(4);
                }
                List<FundBillType> links = where.query();
                // Collections.sort is stable, so catch-all links move to the front while the
                // others keep query order. Because false sorts before true, the negated test puts
                // catch-all links first.
                Collections.sort(links, new Comparator<FundBillType>() {
                    @Override
                    public int compare(FundBillType o1, FundBillType o2) {
                        return Boolean.compare(!isAllType(o1.getBillId()), !isAllType(o2.getBillId()));
                    }
                });
                emitter.onSuccess(links);
            }
        });
    }

    private static boolean isAllType(String billId) {
        // A null bill id is not a catch-all.
        return "allin".equals(billId) || "allout".equals(billId);
    }
}
