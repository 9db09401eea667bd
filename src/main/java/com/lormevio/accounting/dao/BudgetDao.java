/*
 * Declares the storage operations for Budget records. Saves, updates, deletes and several filtered
 * list queries come back through an RxJava Single. The synchronous getSyncData and deleteUserData
 * throw SQLException, while mergeSyncData reports a boolean.
 */
package com.lormevio.accounting.dao;

import io.reactivex.Single;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.util.Result;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public interface BudgetDao {

    Single<Integer> saveBudget(Context context, @NonNull Budget budget);

    Single<Integer> updateBudget(Context context, Budget budget, @NonNull Date date, boolean removePrevious);

    /**
     * userId must be non-null. A Result wraps the budget found.
     */
    Single<Result<Budget>> queryBudget(Context context, @NonNull String userId);

    Single<List<Budget>> listBudgetsByType(Context context, String userId, BooksType booksType);

    Single<List<Budget>> getBudgets(Context context, String userId, BooksType booksType, Date date);

    /**
     * The widest filter in this interface: a book, an int type, a date and a parentId all narrow
     * the user's budgets.
     */
    Single<List<Budget>> listBudgets(Context context, String userId, String bookId, int type, Date date, String parentId);

    Single<List<Budget>> listBudgetsByMonth(Context context, String userId, String bookId, Date date);

    /**
     * page is an int index, unlike the long version getSyncData takes.
     */
    Single<List<Budget>> listBudgetsPaged(Context context, String userId, String bookId, Date date, int page);

    /**
     * Synchronous: it returns a plain List and lets SQLException reach the caller.
     */
    List<Budget> getSyncData(Context context, String userId, long version) throws SQLException;

    /**
     * Takes the iterator and both version bounds, and returns the outcome as a boolean with no
     * checked exception.
     */
    boolean mergeSyncData(Context context, Iterator<Budget> iterator, long minVersion, long maxVersion);

    int deleteUserData(Context context, String userId) throws SQLException;

    /**
     * deleteBudget and updateBudget are separate operations with the same signature.
     */
    Single<Integer> deleteBudget(Context context, Budget budget);

    /**
     * offset is an int, like the page argument of listBudgetsPaged.
     */
    Single<List<Budget>> listOverdueBudgets(Context context, String userId, String bookId, Date date, int offset);

    /**
     * Overload of updateBudget with no date or removePrevious flag.
     */
    Single<Integer> updateBudget(Context context, Budget budget);
}
