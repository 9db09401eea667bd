/*
 * Declares the read-only statistics behind the account, credit-card, book and form views. Each
 * method returns an RxJava Single, so the caller chooses the thread. The methods fall into groups:
 * month lists and totals per account, credit bill cycles, book paging and search, book and month
 * totals, and form queries. The form queries share one selection of books, members and date range,
 * with an optional sample database. Paired amounts come as double arrays and optional dates as
 * Result, because a Single cannot carry null.
 */
package com.lormevio.accounting.dao;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.data.BookTotal;
import com.lormevio.accounting.data.CategoryStats;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.data.PieEntry;
import com.lormevio.accounting.data.DayTotal;
import com.lormevio.accounting.data.DetailedStats;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.data.chart.ChartItem;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.util.Result;

import java.util.Date;
import java.util.List;

/**
 * Totals and lists read from the live charges (operation type other than 2). A charge counts as
 * income or expense by the type (0 income, 1 expense) of its category; a special category (bill
 * id under 4 characters) is found by its id alone. Dates are yyyy-MM-dd, months yyyy-MM (or a
 * yyyy-MM-dd day of the month).
 */
public interface ConfigStore {

    /**
     * The account's charges of the month, newest first; booksId, when not null, limits them to
     * one book.
     */
    Single<List<ChargeItemData>> getChargeItems(Context context, FundAccount fundAccount, String month, String booksId);

    /**
     * The net amount of each day of the month that has charges of the account, newest first.
     */
    Single<List<DayTotal>> getDayTotals(Context context, FundAccount fundAccount, String month, String booksId);

    /**
     * The same over the credit card's bill month: from the bill day of the month before to the
     * bill day of this month, that day on the side its billDateInBill says.
     */
    Single<List<ChargeItemData>> getChargeItems(Context context, CreditExtra creditExtra, String month, String booksId,
                                            boolean creditCard);

    /**
     * The overload of getDayTotals for a credit account, taking the same CreditExtra and
     * creditCard flag as the credit getChargeItems overload above.
     */
    Single<List<DayTotal>> getDayTotals(Context context, CreditExtra creditExtra, String month, String booksId,
                                    boolean creditCard);

    /**
     * The user's charges in the share book paid from the account, newest first.
     */
    Single<List<ChargeItemData>> getShareBookCharges(Context context, String userId, String booksId, String fundId);

    /**
     * The months of the account that have charges, newest first, each keyed by its first day with
     * its number of days and charges, income and expense.
     */
    Single<List<MonthTotalData>> getMonthStatistics(Context context, FundAccount fundAccount, String booksId);

    /**
     * The bill cycles of the card that have charges or repayments, newest first, each keyed by the
     * bill day of its month, with its days, charges, income and expense, the sum of its plain
     * repayments and its instalment plan. A credit card's cycle ends on that day (by
     * billDateInBill), a Huabei's (creditCard false) starts on it.
     */
    Single<List<MonthTotalData>> getCreditMonthStatistics(Context context, CreditExtra creditExtra, String booksId,
                                                      boolean creditCard);

    /**
     * The charges of the book on the pageSize days with charges before the date (all days when
     * null), newest first: the user's own, or every member's in a share book.
     */
    Single<List<ChargeItemData>> getChargeItems(Context context, String userId, Date date, int pageSize, String booksId);

    /**
     * The charges of the book whose memo or category name holds the text, or whose amount is it,
     * newest first.
     */
    Single<List<ChargeItemData>> searchChargeItems(Context context, String userId, String booksId, String text);

    /**
     * The number of days the user has charges on, and of the user's charges on the given day.
     */
    Single<int[]> getRecordDays(Context context, String userId, String day);

    /**
     * Income and expense of the user in the book in the date's month.
     */
    Single<double[]> getMonthTotals(Context context, String userId, String booksId, Date date);

    /**
     * Income and expense of all members in the share book in the date's month.
     */
    Single<double[]> getShareMonthTotals(Context context, String booksId, Date date);

    /**
     * The user's expense in the book from start to end (both days included) in the bill ids of
     * billType, comma separated, or in all of them for "all".
     */
    Single<Double> getTotalMoney(Context context, String userId, BooksType booksType, Date start, Date end, String billType);

    /**
     * Income and expense of the book over all time.
     */
    Single<double[]> getBookTotals(Context context, String userId, String booksId);

    /**
     * Income and expense of the user's charges in the book, or in all books when booksId is null,
     * from start to end (open where null), in the sample database when sample is set. The book
     * drawer asks with type 3 for all of them.
     */
    Single<BookTotal> queryTotals(Context context, String booksId, int type, String userId, Date start, Date end,
                              boolean sample);

    /**
     * The user's visible accounts under a parent type, with their balances, as chart items: code
     * the account id, typeCode the parent id.
     */
    Single<List<ChartItem>> getFundAccounts(Context context, String userId);

    /**
     * The account's balance: its income less its expense.
     */
    Single<Double> getFundBalance(Context context, String userId, String fundId);

    /**
     * A credit account's bill: the expense of the month up to the statement date, and the income
     * after it up to the pay date.
     */
    Single<double[]> getBillAmounts(Context context, String fundId, Date statementDate, Date payDate);

    /**
     * The date of the user's first charge, in the sample database when sample is set; special
     * categories count only with includeSpecial.
     */
    Single<Result<Date>> getFirstRecordDate(Context context, boolean sample, String userId, boolean includeSpecial);

    /**
     * Forwards all four arguments unchanged to getFirstRecordDate, so an implementer writes only
     * that method.
     */
    default Single<Result<Date>> queryMinChargeDate(Context context, boolean sample, String userId, boolean includeSpecial) {
        return getFirstRecordDate(context, sample, userId, includeSpecial);
    }

    /**
     * The books a form can show: the user's live books, then the live share books the user is in.
     */
    Single<List<AccountBook>> getFormBooks(Context context, boolean sample, String userId);

    /**
     * The user's live members, none selected.
     */
    Single<List<FormMember>> getFormMembers(Context context, boolean sample, String userId);

    /**
     * The date of the first charge in the books (the user's own, every member's in a share book)
     * that has a share of one of the members, when members are given.
     */
    Single<Result<Date>> getFirstRecordDateOfSelection(Context context, boolean sample, String userId,
                                                   List<AccountBook> books, List<FormMember> members);

    /**
     * Expense, income and their balance from start to end in the same selection; with members,
     * only their shares count.
     */
    Single<double[]> getFormStats(Context context, boolean sample, String userId, List<AccountBook> books,
                              List<FormMember> members, Date start, Date end);

    /**
     * The pie of the same selection by category (byCategory) or by member. type 0 takes expense,
     * 1 income, 2 both; a member's slice is its expense, its income, or the size of its balance.
     * Largest first.
     */
    Single<List<PieEntry>> getPieData(Context context, boolean sample, String userId, List<AccountBook> books,
                                  List<FormMember> members, Date start, Date end, int type, boolean byCategory);

    /**
     * The curve of the same selection, period by period (cycle 1 day, 2 week, 3 month, 4 year),
     * newest first: per period with its categories of the type (total), or per period and
     * member with the members' totals.
     */
    Single<DetailedStats> getCurveData(Context context, boolean sample, String userId, List<AccountBook> books,
                                   List<FormMember> members, Date start, Date end, boolean total, int cycle, int type);

    /**
     * The charges of one category (by name, of flow billType) in the same selection, period by
     * period, newest first.
     */
    Single<CategoryStats> queryCategoryStats(Context context, boolean sample, String userId, List<AccountBook> books,
                                         List<FormMember> members, Date start, Date end, int cycle, int billType,
                                         String billName);
}
