package com.lormevio.accounting.dao;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.util.Result;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface ExpenseProjectDao {

    Single<Integer> addExpenseProject(Context context, ExpenseProject expenseProject);

    Single<List<ExpenseProject>> getUserExpenseProjects(Context context, String userId);

    /**
     * finished picks the ended projects instead of the open ones.
     */
    Single<List<ExpenseItem>> getExpenseProjectItems(Context context, String userId, boolean finished);

    /**
     * Synchronous read of the user's rows above the given version that throws SQLException.
     */
    List<ExpenseProject> getSyncData(Context context, String userId, long version) throws SQLException;

    boolean mergeSyncData(Context context, Iterator<ExpenseProject> iterator, long minVersion, long maxVersion);

    Single<Integer> updateExpenseProject(Context context, ExpenseProject expenseProject);

    Single<Result<ExpenseProject>> getProject(Context context, String projectId);

    Single<Integer> deleteExpenseProjectWithCharges(Context context, ExpenseProject expenseProject);

    /**
     * Marks all of the user's expense projects, claims and their charges deleted.
     */
    Single<Integer> deleteUserExpenseData(Context context, String userId);

    /**
     * Synchronous delete of all the user's project rows; throws SQLException.
     */
    int deleteUserData(Context context, String userId) throws SQLException;

    Single<Boolean> deleteExpenseProjectIfEmpty(Context context, ExpenseProject expenseProject);
}
