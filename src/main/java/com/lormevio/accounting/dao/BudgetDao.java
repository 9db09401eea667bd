package com.lormevio.accounting.dao;

import a.a.ag;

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

    ag<Integer> saveBudget(Context context, @NonNull Budget budget);

    /**
     * date is annotated the same way as the budget in saveBudget. removePrevious is passed through
     * as a flag.
     */
    ag<Integer> updateBudget(Context context, Budget budget, @NonNull Date date, boolean removePrevious);

    ag<Result<Budget>> queryBudget(Context context, @NonNull String userId);

    ag<List<Budget>> listBudgetsByType(Context context, String userId, BooksType booksType);

    ag<List<Budget>> getBudgets(Context context, String userId, BooksType booksType, Date date);

    /**
     * type is an int code and parentId a parent key. Both narrow the list.
     */
    ag<List<Budget>> listBudgets(Context context, String userId, String bookId, int type, Date date, String parentId);

    ag<List<Budget>> listBudgetsByMonth(Context context, String userId, String bookId, Date date);

    /**
     * page is an int index, unlike the long version getSyncData takes.
     */
    ag<List<Budget>> listBudgetsPaged(Context context, String userId, String bookId, Date date, int page);

    /**
     * Synchronous and throws SQLException.
     */
    List<Budget> getSyncData(Context context, String userId, long version) throws SQLException;

    boolean mergeSyncData(Context context, Iterator<Budget> iterator, long minVersion, long maxVersion);

    int deleteUserData(Context context, String userId) throws SQLException;

    /**
     * deleteBudget and updateBudget are separate operations with the same signature.
     */
    ag<Integer> deleteBudget(Context context, Budget budget);

    /**
     * offset here is an int, unlike the long paging offsets.
     */
    ag<List<Budget>> listOverdueBudgets(Context context, String userId, String bookId, Date date, int offset);

    ag<Integer> updateBudget(Context context, Budget budget);
}
