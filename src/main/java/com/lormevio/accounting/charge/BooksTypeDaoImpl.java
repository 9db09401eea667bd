/*
 * Manages a user's account books and the rows that hang on them. Each write runs inside one
 * VersionedRows.write call, so a book and every charge, config, budget, account link and category
 * it touches share one version and write time. Deleting or merging a book walks its charges one by
 * one and the BOOK_TABLES rows in bulk. copyBillTypes carries categories between books, and the
 * sync merge resets the user's current book when that book is gone.
 */
package com.lormevio.accounting.charge;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import android.content.Context;

import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.dao.BooksTypeDao;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.db.SampleDB;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.util.Result;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 账本. Writes stamp version = max version + 1 and a write time; operation type 0 on insert, 1 on
 * update, 2 on delete. Queries skip rows with operatortype 2. A user's default book has the
 * user's id.
 */
public class BooksTypeDaoImpl implements BooksTypeDao {

    private final VersionProvider versionProvider;

    public BooksTypeDaoImpl(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    /**
     * The tables whose rows belong to one book of a user, besides the charges.
     */
    private static final Class<?>[] BOOK_TABLES = {AutoConfig.class, Budget.class, FundBillType.class};

    @Override
    public Single<List<BooksType>> listAllBooksTypes(Context context) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BooksType>>() {
            @Override
            public void subscribe(SingleEmitter<List<BooksType>> emitter) throws Exception {
                // Returns the books of every user, not of one user; only deleted ones are left
                // out.
                emitter.onSuccess(DBHelper.getInstance(appContext).getBooksTypeDao().queryBuilder()
                        .where().ne(BooksType.C_OPERATOR_TYPE, 2).query());
            }
        });
    }

    /**
     * Inserts a new book (operation type 0) with the categories of the user's default book, or
     * updates a stored one (1).
     */
    @Override
    public Single<Integer> saveBooksType(Context context, final BooksType booksType) {
        // The user id is read from the book before the write; it is both the writer and the id of
        // the default book whose categories are copied.
        final String userId = VersionedRows.userIdOf(context, booksType);
        return VersionedRows.write(versionProvider, context, userId, new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                int count = save(helper.getBooksTypeDao(), booksType, version, writeDate);
                // Only a book written as new (type 0) gets the categories.
                if (booksType.getOperationType() == 0) {
                    // fromBookId is the user id, which is the id of the default book, so a new
                    // book starts with the default book's live categories.
                    count += copyBillTypes(helper, userId, userId, booksType.getBooksId(), version, writeDate);
                }
                return count;
            }
        });
    }

    /**
     * The book with this id, in whatever state, so that a charge of a deleted book still names it.
     */
    @Override
    public Single<Result<BooksType>> getBooksType(Context context, String booksKind) {
        return find(context.getApplicationContext(), booksKind, false, false);
    }

    /**
     * Marks the book and its charges, periodic configs, budgets and default accounts deleted.
     * Emits 0 and changes nothing when it is the user's last live book.
     */
    @Override
    public Single<Integer> deleteBooksType(Context context, final String userId, final BooksType booksType) {
        return VersionedRows.write(versionProvider, context, userId, new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                Dao<BooksType, String> dao = helper.getBooksTypeDao();
                // Counts the user's books that are not deleted, this one included; a count of 1
                // means it is the last.
                long liveBooks = dao.queryBuilder().where().eq(BooksType.C_USER_ID, userId)
                        .ne(BooksType.C_OPERATOR_TYPE, 2).and(2).countOf();
                if (liveBooks <= 1) {
                    return 0;
                }
                String bookId = booksType.getBooksId();
                int count = 0;
                Dao<UserCharge, String> chargeDao = helper.getUserChargeDao();
                for (UserCharge charge : bookRows(chargeDao, userId, bookId)) {
                    // Each charge is stamped before sync, because sync copies this charge's
                    // version and update time onto the other sides of its transfer. sync's own
                    // count is not added.
                    charge.setVersion(version);
                    charge.setUpdateTime(writeDate);
                    charge.setOperationType(2);
                    count += chargeDao.update(charge);
                    BalanceSynchronizer.sync(helper, charge);
                }
                for (Class<?> table : BOOK_TABLES) {
                    // Passing null as the new book marks the rows deleted instead of moving them.
                    count += markBookRows(helper.getDao(table), userId, bookId, null, version, writeDate);
                }
                // The book itself is saved last, with type 2.
                return count + VersionedRows.save(dao, booksType, version, 2, writeDate);
            }
        });
    }

    /**
     * The user's other live books, for example to move records into.
     */
    @Override
    public Single<List<BooksType>> listBooksTypesByUser(Context context, final String userId, final String bookId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BooksType>>() {
            @Override
            public void subscribe(SingleEmitter<List<BooksType>> emitter) throws Exception {
                // and(3) joins the user, not-this-book and live clauses, so the given book is left
                // out even when it is the default book.
                emitter.onSuccess(DBHelper.getInstance(appContext).getBooksTypeDao().queryBuilder().where()
                        .eq(BooksType.C_USER_ID, userId).ne(BooksType.C_BOOKS_ID, bookId)
                        .ne(BooksType.C_OPERATOR_TYPE, 2).and(3).query());
            }
        });
    }

    /**
     * Moves the user's live charges, periodic configs, budgets and default accounts of the old
     * book into the new one, copies the categories the new book lacks, and marks the old book
     * deleted. False when the old book is not
     * stored.
     */
    @Override
    public Single<Boolean> mergeBooks(Context context, final String userId, final String oldBookId, final String newBookId) {
        return VersionedRows.write(versionProvider, context, userId, new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                Dao<BooksType, String> dao = helper.getBooksTypeDao();
                // Read by id in any state, so a book already marked deleted is still merged.
                BooksType oldBook = dao.queryForId(oldBookId);
                if (oldBook == null) {
                    return 0;
                }
                int count = 0;
                Dao<UserCharge, String> chargeDao = helper.getUserChargeDao();
                for (UserCharge charge : bookRows(chargeDao, userId, oldBookId)) {
                    charge.setBooksId(newBookId);
                    charge.setVersion(version);
                    charge.setUpdateTime(writeDate);
                    // Moved charges keep their ids and are stamped as updates (1).
                    charge.setOperationType(1);
                    count += chargeDao.update(charge);
                }
                for (Class<?> table : BOOK_TABLES) {
                    count += markBookRows(helper.getDao(table), userId, oldBookId, newBookId, version, writeDate);
                }
                // Copies only those live categories of the old book that the new book lacks, so
                // the categories used in the old book exist in the new one.
                count += copyBillTypes(helper, userId, oldBookId, newBookId, version, writeDate);
                return count + VersionedRows.save(dao, oldBook, version, 2, writeDate);
            }
        }).map(new Function<Integer, Boolean>() {
            @Override
            public Boolean apply(Integer count) {
                // False only when nothing was written, for example when the old book was missing.
                return count > 0;
            }
        });
    }

    @Override
    public Single<Integer> saveBooksTypes(Context context, final List<BooksType> booksTypes) {
        // An empty list emits 0 without opening a write, which also avoids reading a first book.
        if (booksTypes.isEmpty()) {
            return Single.just(0);
        }
        // The whole batch is written under the first book's user.
        return VersionedRows.write(versionProvider, context, VersionedRows.userIdOf(context, booksTypes.get(0)), new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                int count = 0;
                for (BooksType booksType : booksTypes) {
                    // Each book is stamped 0 or 1 by whether its id is stored; no categories are
                    // copied here.
                    count += save(helper.getBooksTypeDao(), booksType, version, writeDate);
                }
                return count;
            }
        });
    }

    @Override
    public List<BooksType> getSyncData(Context context, String userId, long version) throws SQLException {
        return VersionedRows.changedRows(DBHelper.getInstance(context).getBooksTypeDao(), userId, version);
    }

    /**
     * After the merge, a user whose current book is gone goes back to the default book.
     */
    @Override
    public boolean mergeSyncData(Context context, User user, Iterator<BooksType> iterator, long minVersion, long maxVersion) {
        if (!VersionedRows.merge(context, BooksType.class, iterator, minVersion, maxVersion)) {
            return false;
        }
        UserExtra extra = user.getUserExtra();
        BooksType current = extra.getCurBooksType();
        // In share book mode, or with no current book, there is nothing to check.
        if (extra.isShareBook() || current == null) {
            return true;
        }
        DBHelper helper = DBHelper.getInstance(context.getApplicationContext());
        // The write lock keeps other writers from changing the book or the user extra between the
        // check and the update.
        helper.getWriteLock().lock();
        try {
            BooksType stored = helper.getBooksTypeDao().queryForId(current.getBooksId());
            // A missing or deleted current book is replaced by the default book, whose id is the
            // user's id.
            if (stored == null || stored.getOperationType() == 2) {
                extra.setCurBooksType(new BooksType(user.getUserId()));
                // Only the user extra row is written; the passed-in user object now also holds the
                // default book.
                helper.getUserExtraDao().update(extra);
            }
            return true;
        } catch (SQLException e) {
            return false;
        } finally {
            helper.getWriteLock().unlock();
        }
    }

    /**
     * The live book with this id.
     */
    @Override
    public Single<Result<BooksType>> getBooksTypeById(Context context, String booksId) {
        return find(context.getApplicationContext(), booksId, true, false);
    }

    /**
     * The user's live books, the default book first, then in the order they were written.
     */
    @Override
    public Single<List<BooksType>> getBooksTypes(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BooksType>>() {
            @Override
            public void subscribe(SingleEmitter<List<BooksType>> emitter) throws Exception {
                // Ordering by update time, ascending, gives the written order that the stable sort
                // below keeps.
                List<BooksType> books = DBHelper.getInstance(appContext).getBooksTypeDao().queryBuilder()
                        .orderBy(BooksType.C_UPDATE_TIME, true)
                        .where().eq(BooksType.C_USER_ID, userId).ne(BooksType.C_OPERATOR_TYPE, 2).and(2).query();
                Collections.sort(books, new Comparator<BooksType>() {
                    @Override
                    public int compare(BooksType o1, BooksType o2) {
                        // false sorts before true, so the book whose id equals the user id goes
                        // first. Collections.sort is stable, so the rest keep their time order.
                        // Example: B1, U, B2 by time become U, B1, B2.
                        return Boolean.compare(!userId.equals(o1.getBooksId()), !userId.equals(o2.getBooksId()));
                    }
                });
                emitter.onSuccess(books);
            }
        });
    }

    /**
     * The user's live books and the share books the user is still a member of.
     */
    @Override
    public Single<List<AccountBook>> listBooks(final Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return getBooksTypes(appContext, userId).map(new Function<List<BooksType>, List<AccountBook>>() {
            @Override
            public List<AccountBook> apply(List<BooksType> booksTypes) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                QueryBuilder<ShareBooksMember, String> memberQb = helper.getShareBooksMemberDao().queryBuilder();
                // Only memberships in state 0; the outer query also drops deleted share books.
                memberQb.selectColumns(ShareBooksMember.C_BOOKS_ID).where()
                        .eq(ShareBooksMember.C_MEMBER_ID, userId).eq(ShareBooksMember.C_STATE, 0).and(2);
                List<ShareBooks> shareBooks = helper.getShareBooksDao().queryBuilder().where()
                        .in(ShareBooks.C_BOOKS_ID, memberQb).ne(ShareBooks.C_OPERATOR_TYPE, 2).and(2).query();
                // The user's own books come first, then the share books.
                List<AccountBook> books = new ArrayList<AccountBook>(booksTypes);
                books.addAll(shareBooks);
                return books;
            }
        });
    }

    /**
     * Deletes every row of the user outright; returns how many.
     */
    @Override
    public int deleteUserData(Context context, String userId) throws SQLException {
        return VersionedRows.deleteRows(DBHelper.getInstance(context).getBooksTypeDao(), userId);
    }

    /**
     * The book with this id in the sample database.
     */
    @Override
    public Single<Result<BooksType>> getSampleBooksType(Context context, String booksId) {
        return find(context.getApplicationContext(), booksId, false, true);
    }

    private Single<Result<BooksType>> find(final Context appContext, final String booksId, final boolean liveOnly, final boolean sample) {
        return Single.create(new SingleOnSubscribe<Result<BooksType>>() {
            @Override
            public void subscribe(SingleEmitter<Result<BooksType>> emitter) throws Exception {
                // sample switches to SampleDB, which is read through the same DBHelper methods.
                DBHelper helper = sample ? SampleDB.getInstance(appContext) : DBHelper.getInstance(appContext);
                BooksType booksType = helper.getBooksTypeDao().queryForId(booksId);
                // With liveOnly, a deleted book comes back as an empty result; otherwise it is
                // returned as found.
                if (booksType != null && liveOnly && booksType.getOperationType() == 2) {
                    booksType = null;
                }
                emitter.onSuccess(Result.ofNullable(booksType));
            }
        });
    }

    private static int save(Dao<BooksType, String> dao, BooksType booksType, long version, Date writeDate) throws SQLException {
        // Type 1 when the id is already stored, 0 when it is new.
        return VersionedRows.save(dao, booksType, version, dao.idExists(booksType.getBooksId()) ? 1 : 0, writeDate);
    }

    /**
     * The live charges of one user and book; used by both delete and merge, so charges already
     * deleted are neither restamped nor moved.
     */
    private static List<UserCharge> bookRows(Dao<UserCharge, String> chargeDao, String userId, String bookId) throws SQLException {
        return chargeDao.queryBuilder().where().eq(UserCharge.C_USER_ID, userId).eq(UserCharge.C_BOOKS_ID, bookId)
                .ne(UserCharge.C_OPERATOR_TYPE, 2).and(3).query();
    }

    /**
     * Adds to the user's book toBookId a copy of each live category of fromBookId that it lacks.
     */
    static int copyBillTypes(DBHelper helper, String userId, String fromBookId, String toBookId,
                                     long version, Date writeDate) throws SQLException {
        Dao<UserBillType, Long> dao = helper.getUserBillTypeDao();
        QueryBuilder<UserBillType, Long> present = dao.queryBuilder();
        // Subquery of the bill ids that the target book already has live for this user.
        present.selectColumns(UserBillType.C_BILL_ID).where().eq(UserBillType.C_USER_ID, userId)
                .eq(UserBillType.C_BOOKS_ID, toBookId).ne(UserBillType.C_OPERATOR_TYPE, 2).and(3);
        // and(4) joins user, source book, live and not-already-present. Example: source categories
        // 1, 2 and 3 against a target holding 2 copy 1 and 3 and return 2.
        List<UserBillType> billTypes = dao.queryBuilder().where().eq(UserBillType.C_USER_ID, userId)
                .eq(UserBillType.C_BOOKS_ID, fromBookId).ne(UserBillType.C_OPERATOR_TYPE, 2)
                .notIn(UserBillType.C_BILL_ID, present).and(4).query();
        for (UserBillType billType : billTypes) {
            // The id is set to 0 before create, so the copy does not reuse the source row's key.
            billType._setId(0);
            // The copy is moved to the target book and stamped as new (0) with this write's
            // version.
            VersionedRows.set(dao, billType, UserBillType.C_BOOKS_ID, toBookId);
            VersionedRows.stamp(dao, billType, version, 0, writeDate);
            dao.create(billType);
        }
        // Returns the number of copies, not the sum of create results; copying a book onto itself
        // returns 0, because every category is already present.
        return billTypes.size();
    }

    /**
     * The user's live rows of the book: moved to newBookId (operation type 1), or marked deleted
     * when it is null.
     */
    private static <T> int markBookRows(Dao<T, ?> dao, String userId, String bookId, String newBookId,
                                        long version, Date writeDate) throws SQLException {
        // The column names are given as strings, so every table passed here must have cuserid,
        // cbooksid and operatortype columns.
        List<T> rows = dao.queryBuilder().where().eq("cuserid", userId).eq("cbooksid", bookId)
                .ne("operatortype", 2).and(3).query();
        int count = 0;
        for (T row : rows) {
            if (newBookId != null) {
                // VersionedRows.set writes the column by name, so the same code serves every table
                // in BOOK_TABLES.
                VersionedRows.set(dao, row, "cbooksid", newBookId);
            }
            // Deleted rows keep their old book id; moved rows are stamped as updates.
            VersionedRows.stamp(dao, row, version, newBookId == null ? 2 : 1, writeDate);
            count += dao.update(row);
        }
        return count;
    }
}
