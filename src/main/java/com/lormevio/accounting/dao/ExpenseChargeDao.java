/*
 * Declares the storage operations for ExpenseCharge records. Saves (with or without attached
 * UserImages), amount updates, lookups, per-category sums and filtered lists come back through an
 * RxJava Single. getSyncData and deleteUserData run synchronously and throw SQLException, while
 * mergeSyncData reports a boolean.
 */
package com.lormevio.accounting.dao;

import io.reactivex.Single;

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

    Single<Integer> saveExpenseCharge(Context context, ExpenseCharge expenseCharge);

    /**
     * The new amount is passed separately from the ExpenseCharge. updateExpenses applies one
     * amount across a whole list.
     */
    Single<Integer> updateExpenseAmount(Context context, ExpenseCharge expenseCharge, double amount);

    Single<Integer> saveExpenseWithImages(Context context, ExpenseCharge expenseCharge, List<UserImages> imagesList);

    /**
     * Same arguments as saveExpenseWithImages, plus a local image path string.
     */
    Single<Integer> saveExpenseWithImagePath(Context context, ExpenseCharge expenseCharge, List<UserImages> imagesList, String localImagePath);

    /**
     * Unlike getExpenseCharge, this and queryExpenseCharge carry the ExpenseCharge itself with no
     * Result wrapper. RxJava 2's Single does not accept null, so a missing row cannot come back as
     * a null value.
     */
    Single<ExpenseCharge> queryExpenseByRemind(Context context, Remind remind);

    Single<ExpenseCharge> queryExpenseCharge(Context context, String userId);

    /**
     * Needs both expenseId and booksId, and yields EChargeItemData rather than the raw
     * ExpenseCharge.
     */
    Single<Result<EChargeItemData>> getExpenseCharge(Context context, String expenseId, String booksId);

    /**
     * Filters by place, remark and mark, and returns an android.util.Pair of a String and a
     * Double.
     */
    Single<Pair<String, Double>> sumExpenseByCategory(Context context, String userId, String place, String remark, String mark);

    Single<List<ExpenseItem>> listExpenses(Context context, String userId, boolean removeEmpty);

    /**
     * Adds a booksKind filter to the same arguments as listExpenses.
     */
    Single<List<ExpenseItem>> listFilteredExpenses(Context context, String userId, boolean removeEmpty, String booksKind);

    Single<Integer> updateExpenses(Context context, List<ExpenseCharge> expenseCharges, double amount);

    /**
     * Synchronous read of the user's rows above the given version. SQL errors propagate.
     */
    List<ExpenseCharge> getSyncData(Context context, String userId, long version) throws SQLException;

    /**
     * Takes the iterator and both version bounds, and returns a boolean without declaring a
     * checked exception.
     */
    boolean mergeSyncData(Context context, Iterator<ExpenseCharge> iterator, long minVersion, long maxVersion);

    Single<List<ExpenseCharge>> listExpenseCharges(Context context, String userId);

    /**
     * Synchronous delete of all the user's rows, unlike the wrapped methods; returns how many.
     */
    int deleteUserData(Context context, String userId) throws SQLException;
}
