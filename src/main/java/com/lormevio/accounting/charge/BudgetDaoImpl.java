/*
 * Stores budgets through ORMLite and returns them as RxJava Singles. Each row keeps its sync
 * version, write time and operation type, so a deleted budget stays as a row marked 2 until sync.
 * Every write goes through VersionedRows.write with a callback that receives a DBHelper, the
 * version and one write date, so an update and the budgets it retires share that version. Reads
 * build a Where on the DBHelper's Budget DAO inside Single.create, so no query runs before
 * subscription. The list and history helpers hold the filters shared by the month, type, date and
 * paged views.
 */
package com.lormevio.accounting.charge;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.dao.BudgetDao;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.util.Result;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 预算. Writes stamp version = max version + 1 and a write time; operation type 0 on insert, 1 on
 * update, 2 on delete. Queries skip rows with operatortype 2.
 */
public class BudgetDaoImpl implements BudgetDao {

    /**
     * The source of versions that VersionedRows.write reads for each write; the read and sync
     * methods never use it.
     */
    private final VersionProvider versionProvider;

    public BudgetDaoImpl(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    /**
     * Rows per page for both paged lists: listBudgetsPaged multiplies it by a page number, while
     * listOverdueBudgets takes a raw row offset.
     */
    private static final int PAGE_SIZE = 20;

    @Override
    public Single<Integer> saveBudget(Context context, @NonNull Budget budget) {
        // Operation type 0 marks an insert; write stamps it with the version and write date.
        return write(context, budget, 0);
    }

    /**
     * Updates the budget. With removePrevious, the user's other live budgets of the same book,
     * type and bill type that started before date are marked deleted too.
     */
    @Override
    public Single<Integer> updateBudget(final Context context, final Budget budget, @NonNull final Date date, final boolean removePrevious) {
        // The user id for the version lookup comes from the budget through VersionedRows.userIdOf,
        // so the version belongs to the budget's owner.
        return VersionedRows.write(versionProvider, context, VersionedRows.userIdOf(context, budget), new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                Dao<Budget, String> dao = helper.getDao(Budget.class);
                // The edited budget is saved first with operation 1, and its row count starts the
                // total.
                int count = VersionedRows.save(dao, budget, version, 1, writeDate);
                if (removePrevious) {
                    // The seven clauses are user, book, type, bill type, start before date, a
                    // different id and not deleted. and(7) joins exactly these seven, so adding or
                    // dropping a clause means changing the number too. The user and book are read
                    // from the saved budget's own columns through VersionedRows.get.
                    List<Budget> previous = dao.queryBuilder().where()
                            .eq(Budget.C_USER_ID, VersionedRows.get(dao, budget, Budget.C_USER_ID))
                            .eq(Budget.C_BOOKS_ID, VersionedRows.get(dao, budget, Budget.C_BOOKS_ID))
                            .eq(Budget.C_TYPE, budget.getType())
                            .eq(Budget.C_BILL_TYPE, budget.getBillType())
                            .lt(Budget.C_START_DATE, date)
                            .ne(Budget.C_BUDGET_ID, dao.extractId(budget))
                            .ne(Budget.C_OPERATOR_TYPE, 2)
                            .and(7).query();
                    // Each older budget is marked deleted (2) with the same version and write date
                    // as the update, so sync sees the replacement as one change. The result counts
                    // every row touched: 1 for the edit plus 2 retired budgets gives 3.
                    for (Budget old : previous) {
                        count += VersionedRows.save(dao, old, version, 2, writeDate);
                    }
                }
                return count;
            }
        });
    }

    /**
     * The live budget with this id.
     */
    @Override
    public Single<Result<Budget>> queryBudget(Context context, @NonNull final String userId) {
        // The application context is captured up front, so the deferred query holds only that
        // context and not the caller's.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Result<Budget>>() {
            @Override
            public void subscribe(SingleEmitter<Result<Budget>> emitter) throws Exception {
                // The argument is matched against the budget id column, not a user column.
                // Result.ofNullable turns a missing or deleted budget into an empty result.
                emitter.onSuccess(Result.ofNullable(dao(appContext).queryBuilder().where().eq(Budget.C_BUDGET_ID, userId)
                        .ne(Budget.C_OPERATOR_TYPE, 2).and(2).queryForFirst()));
            }
        });
    }

    @Override
    public Single<List<Budget>> listBudgetsByType(Context context, String userId, BooksType booksType) {
        // With type, date and bill type all null, this lists every live budget of the book,
        // ordered by type.
        return list(context, userId, booksType.getBooksId(), null, null, null);
    }

    /**
     * The book's budgets whose range holds the date, by type: 0, 1, then the rest.
     */
    @Override
    public Single<List<Budget>> getBudgets(Context context, String userId, BooksType booksType, Date date) {
        // The date is tested against both ends inclusively, so a budget that starts or ends on
        // that day still counts.
        return list(context, userId, booksType.getBooksId(), null, date, null);
    }

    /**
     * parentId is the bill type the budget covers ("all" for every one), or null for any.
     */
    @Override
    public Single<List<Budget>> listBudgets(Context context, String userId, String bookId, int type, Date date, String parentId) {
        // The int type is boxed into list's Integer parameter, so this view always filters by
        // type.
        return list(context, userId, bookId, type, date, parentId);
    }

    /**
     * The book's budgets whose range meets the month of date.
     */
    @Override
    public Single<List<Budget>> listBudgetsByMonth(Context context, final String userId, final String bookId, final Date date) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<Budget>>() {
            @Override
            public void subscribe(SingleEmitter<List<Budget>> emitter) throws Exception {
                // Builds the month's bounds: the first day, then the last day from
                // getActualMaximum, so February ends on the 28th or 29th and April on the 30th.
                // Both bounds keep the time of day of date.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                Date first = calendar.getTime();
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                Where<Budget, String> where = dao(appContext).queryBuilder().where();
                // A budget qualifies when it starts on or before the month's last day and ends on
                // or after its first day, so a budget spanning three months appears in each.
                // and(5) joins the five clauses.
                emitter.onSuccess(where.eq(Budget.C_USER_ID, userId).eq(Budget.C_BOOKS_ID, bookId)
                        .le(Budget.C_START_DATE, calendar.getTime()).ge(Budget.C_END_DATE, first)
                        .ne(Budget.C_OPERATOR_TYPE, 2).and(5).query());
            }
        });
    }

    /**
     * The book's budgets started on or before date, newest first, PAGE_SIZE a page from page 0.
     */
    @Override
    public Single<List<Budget>> listBudgetsPaged(Context context, String userId, String bookId, Date date, int page) {
        // The page is cast to long before the multiply; page 2 starts at row 40.
        return history(context, userId, bookId, false, date, (long) page * PAGE_SIZE);
    }

    @Override
    public List<Budget> getSyncData(Context context, String userId, long version) throws SQLException {
        // Returns the rows that VersionedRows.changedRows picks for this DAO, user and version.
        return VersionedRows.changedRows(dao(context), userId, version);
    }

    @Override
    public boolean mergeSyncData(Context context, Iterator<Budget> iterator, long minVersion, long maxVersion) {
        // Merging is left to VersionedRows.merge for the Budget class, and its boolean is returned
        // as is.
        return VersionedRows.merge(context, Budget.class, iterator, minVersion, maxVersion);
    }

    /**
     * Deletes every row of the user outright; returns how many.
     */
    @Override
    public int deleteUserData(Context context, String userId) throws SQLException {
        return VersionedRows.deleteRows(dao(context), userId);
    }

    @Override
    public Single<Integer> deleteBudget(Context context, Budget budget) {
        // Deletion only marks the row with operation 2, so the row stays for sync while every
        // query here skips it.
        return write(context, budget, 2);
    }

    /**
     * The book's budgets that ended before date, newest first, PAGE_SIZE of them from offset.
     */
    @Override
    public Single<List<Budget>> listOverdueBudgets(Context context, String userId, String bookId, Date date, int offset) {
        // Unlike listBudgetsPaged, offset here is a row offset, not a page number.
        return history(context, userId, bookId, true, date, offset);
    }

    @Override
    public Single<Integer> updateBudget(Context context, Budget budget) {
        return write(context, budget, 1);
    }

    /**
     * Saves one budget under the given operation type in a single versioned write; the count is
     * whatever VersionedRows.save reports.
     */
    private Single<Integer> write(Context context, final Budget budget, final int operationType) {
        return VersionedRows.write(versionProvider, context, VersionedRows.userIdOf(context, budget), new VersionedRows.Write() {
            @Override
            public int write(DBHelper helper, long version, Date writeDate) throws SQLException {
                return VersionedRows.save(helper.<Dao<Budget, String>, Budget>getDao(Budget.class), budget, version, operationType, writeDate);
            }
        });
    }

    /**
     * Live budgets of the user's book, narrowed by type, a date inside the range and bill type
     * where these are given.
     */
    private Single<List<Budget>> list(Context context, final String userId, final String bookId, final Integer type,
                                  final Date date, final String billType) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<Budget>>() {
            @Override
            public void subscribe(SingleEmitter<List<Budget>> emitter) throws Exception {
                // Results are sorted by type, ascending. The three fixed clauses are user, book
                // and not deleted.
                Where<Budget, String> where = dao(appContext).queryBuilder().orderBy(Budget.C_TYPE, true).where();
                where.eq(Budget.C_USER_ID, userId).eq(Budget.C_BOOKS_ID, bookId).ne(Budget.C_OPERATOR_TYPE, 2);
                // clauses counts the conditions added so far, because and(n) must join exactly
                // that many. With a type and a date but no bill type it reaches 3 + 1 + 2 = 6.
                int clauses = 3;
                if (type != null) {
                    where.eq(Budget.C_TYPE, type);
                    clauses++;
                }
                if (date != null) {
                    where.le(Budget.C_START_DATE, date).ge(Budget.C_END_DATE, date);
                    clauses += 2;
                }
                if (billType != null) {
                    where.eq(Budget.C_BILL_TYPE, billType);
                    clauses++;
                }
                emitter.onSuccess(where.and(clauses).query());
            }
        });
    }

    /**
     * Newest first: with overdue the budgets that ended before date, else those started on or
     * before it.
     */
    private Single<List<Budget>> history(Context context, final String userId, final String bookId, final boolean overdue,
                                     final Date date, final long offset) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<Budget>>() {
            @Override
            public void subscribe(SingleEmitter<List<Budget>> emitter) throws Exception {
                QueryBuilder<Budget, String> qb = dao(appContext).queryBuilder();
                // Overdue budgets sort by end date and the rest by start date, newest first;
                // offset and PAGE_SIZE cut out the page.
                qb.orderBy(overdue ? Budget.C_END_DATE : Budget.C_START_DATE, false).offset(offset).limit((long) PAGE_SIZE);
                Where<Budget, String> where = qb.where();
                where.eq(Budget.C_USER_ID, userId).eq(Budget.C_BOOKS_ID, bookId).ne(Budget.C_OPERATOR_TYPE, 2);
                if (overdue) {
                    where.lt(Budget.C_END_DATE, date);
                } else {
                    where.le(Budget.C_START_DATE, date);
                }
                // There are always four clauses: the three fixed ones plus one date bound.
                emitter.onSuccess(where.and(4).query());
            }
        });
    }

    /**
     * Every query and write in this class reaches the table through the DBHelper singleton's
     * Budget DAO.
     */
    private static Dao<Budget, String> dao(Context context) throws SQLException {
        return DBHelper.getInstance(context).getDao(Budget.class);
    }
}
