package com.lormevio.accounting.dao;

import a.a.ag;

import android.content.Context;
import android.util.Pair;

import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.util.Result;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface ExpenseChargeDao {

    ag<Integer> saveExpenseCharge(Context context, ExpenseCharge expenseCharge);

    /**
     * Updates a single charge amount. updateExpenses applies one amount across a list.
     */
    ag<Integer> updateExpenseAmount(Context context, ExpenseCharge expenseCharge, double amount);

    /**
     * Saves the charge and its images together.
     */
    ag<Integer> saveExpenseWithImages(Context context, ExpenseCharge expenseCharge, List<UserImages> imagesList);

    /**
     * Same as saveExpenseWithImages plus a local image path.
     */
    ag<Integer> saveExpenseWithImagePath(Context context, ExpenseCharge expenseCharge, List<UserImages> imagesList, String localImagePath);

    ag<ExpenseCharge> queryExpenseByRemind(Context context, Remind remind);

    ag<ExpenseCharge> queryExpenseCharge(Context context, String userId);

    ag<Result<EChargeItemData>> getExpenseCharge(Context context, String expenseId, String booksId);

    /**
     * Returns a pair of a string and a sum, filtered by place, remark and mark.
     */
    ag<Pair<String, Double>> sumExpenseByCategory(Context context, String userId, String place, String remark, String mark);

    ag<List<ExpenseItem>> listExpenses(Context context, String userId, boolean removeEmpty);

    /**
     * Like listExpenses, with an added booksKind filter.
     */
    ag<List<ExpenseItem>> listFilteredExpenses(Context context, String userId, boolean removeEmpty, String booksKind);

    ag<Integer> updateExpenses(Context context, List<ExpenseCharge> expenseCharges, double amount);

    /**
     * Synchronous read of the user's rows above the given version. SQL errors propagate.
     */
    List<ExpenseCharge> getSyncData(Context context, String userId, long version) throws SQLException;

    boolean mergeSyncData(Context context, Iterator<ExpenseCharge> iterator, long minVersion, long maxVersion);

    ag<List<ExpenseCharge>> listExpenseCharges(Context context, String userId);

    /**
     * Synchronous delete of all the user's rows, unlike the wrapped methods; returns how many.
     */
    int deleteUserData(Context context, String userId) throws SQLException;
}
