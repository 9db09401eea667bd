package com.lormevio.accounting.dao;

import a.a.ag;

import android.content.Context;

import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.util.Result;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface ExpenseProjectDao {

    ag<Integer> saveProject(Context context, ExpenseProject expenseProject);

    ag<List<ExpenseProject>> listProjects(Context context, String userId);

    /**
     * refundRemoted is passed through as a filter flag.
     */
    ag<List<ExpenseItem>> listProjectExpenses(Context context, String userId, boolean refundRemoted);

    /**
     * Synchronous page read that throws SQLException.
     */
    List<ExpenseProject> queryProjectPage(Context context, String userId, long offset) throws SQLException;

    boolean syncProjects(Context context, Iterator<ExpenseProject> iterator, long syncId, long updateTime);

    ag<Integer> updateProject(Context context, ExpenseProject expenseProject);

    ag<Result<ExpenseProject>> queryProject(Context context, String userId);

    ag<Integer> deleteProject(Context context, ExpenseProject expenseProject);

    /**
     * This wrapped count and the synchronous countAllProjects below both take a user id. Pick by
     * calling style.
     */
    ag<Integer> countProjects(Context context, String userId);

    /**
     * Synchronous and throws SQLException.
     */
    int countAllProjects(Context context, String userId) throws SQLException;

    ag<Boolean> existsProject(Context context, ExpenseProject expenseProject);
}
