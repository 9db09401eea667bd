/*
 * Builds the ledger views from bk_user_charge: account and card bill lists, daily and monthly
 * totals, income and expense sums, and chart data. SQL is assembled from shared fragments. FROM
 * joins each live charge to one category row whose itype gives its flow (0 income, 1 expense).
 * Helpers such as selection, share and memberIds append clauses and push their values onto one
 * argument list in placeholder order. Raw rows come back as String arrays through ROWS and are
 * summed in Java by category, member or period. Each public call returns a Single from read, run
 * against DBHelper, or against SampleDB when sample is set.
 */
package com.lormevio.accounting.charge;


import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lormevio.accounting.dao.ConfigStore;
import com.lormevio.accounting.data.BookTotal;
import com.lormevio.accounting.data.CategoryStats;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.DayTotal;
import com.lormevio.accounting.data.DetailedStats;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.data.PieEntry;
import com.lormevio.accounting.data.chart.ChartItem;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.SampleDB;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.Result;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.DatabaseResultsMapper;
import com.j256.ormlite.stmt.QueryBuilder;

import io.reactivex.Single;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;

public class ConfigStoreImpl implements ConfigStore {

    /**
     * The charges with the category each one counts under.
     */
    private static final String BILL_TYPE = " left join bk_user_bill_type bt on bt.cid = (select b.cid from bk_user_bill_type b"
            + " where b.cbillid = uc.ibillid and (length(uc.ibillid) < 4 or (b.cuserid = uc.cuserid and b.cbooksid = uc.cbooksid))"
            + " limit 1)";

    /**
     * This is the base of most queries: every live charge (operation type not 2) with its category
     * from BILL_TYPE. BILL_TYPE's subquery takes one category id per charge, so the join never
     * doubles a row. Bill ids under 4 characters match on id alone, and longer ones also on the
     * charge's user and book, as in ChargeBillTypes.getBillTypeOfCharge. A charge without a
     * category keeps null bt columns and drops out of every itype test.
     */
    private static final String FROM = " from bk_user_charge uc" + BILL_TYPE + " where uc.operatortype != 2";

    /**
     * The same with each member row of the charges.
     */
    private static final String MEMBER_FROM = " from bk_user_charge uc join bk_member_charge mc on mc.ichargeid = uc.ichargeid"
            + " left join bk_member m on m.cmemberid = mc.cmemberid" + BILL_TYPE
            + " where uc.operatortype != 2 and mc.operatortype != 2";

    /**
     * The column order here is what ChargeItemData.getRowMapper reads. ACCOUNT_ITEMS and
     * queryCategoryStats rewrite this text by replace, so the pieces "uc.ibillid,", "bt.cname,"
     * and "uc.imoney," must keep their exact spelling.
     */
    private static final String ITEMS = "select uc.ichargeid, uc.ibillid, uc.cbooksid, uc.cuserid, uc.cid, uc.ichargetype,"
            + " uc.cbilldate, uc.imoney, uc.cmemo, uc.cimgurl, bt.cname, bt.cicoin, bt.ccolor, bt.itype,"
            + " uc.cdetaildate recordtime" + FROM;

    /**
     * An account's charges: a charge booked in a share book stands as the book's in (13) or out
     * (14) under the book's name, which FundAccountDetailPresenter shows as a share-book charge.
     */
    private static final String ACCOUNT_ITEMS = ITEMS
            .replace("uc.ibillid,", "case when uc.ichargetype != 6 then uc.ibillid when bt.itype = 0 then '13' else '14' end"
                    + " ibillid,")
            .replace("bt.cname,", "coalesce((select sb.cbooksname from bk_share_books sb where uc.ichargetype = 6 and sb.cbooksid = uc.cid),"
                    + " bt.cname) cname,");

    private static final String IN_OUT = "select sum(case when bt.itype = 0 then uc.imoney else 0 end),"
            + " sum(case when bt.itype = 1 then uc.imoney else 0 end)" + FROM;

    /**
     * Income minus expense; charges of any other flow, or without a category, add 0.
     */
    private static final String NET = "sum(case when bt.itype = 0 then uc.imoney when bt.itype = 1 then -uc.imoney else 0 end)";

    /**
     * Sorts by newest bill day first, then by detail time and write time within a day.
     */
    private static final String ORDER = " order by uc.cbilldate desc, uc.cdetaildate desc, uc.cwritedate desc";

    /**
     * The user's own charges of the book, or every member's when it is a share book.
     */
    private static final String BOOK = " and uc.cbooksid = ? and (uc.cuserid = ? or uc.cbooksid in (select cbooksid from bk_share_books))";

    @Override
    public Single<List<ChargeItemData>> getChargeItems(Context context, FundAccount fundAccount, String month, String booksId) {
        // monthRange gives text bounds, so the list covers the whole calendar month named by the
        // string.
        String[] range = monthRange(month);
        return items(context, fundAccount.getFundId(), range[0], range[1], booksId);
    }

    @Override
    public Single<List<DayTotal>> getDayTotals(Context context, FundAccount fundAccount, String month, String booksId) {
        String[] range = monthRange(month);
        return dayTotals(context, fundAccount.getFundId(), range[0], range[1], booksId);
    }

    @Override
    public Single<List<ChargeItemData>> getChargeItems(Context context, CreditExtra creditExtra, String month, String booksId,
                                                   boolean creditCard) {
        // A card's list follows its bill month rather than the calendar month, with bounds
        // computed by billRange.
        String[] range = billRange(creditExtra, month, creditCard);
        return items(context, creditExtra.getFundAccount().getFundId(), range[0], range[1], booksId);
    }

    @Override
    public Single<List<DayTotal>> getDayTotals(Context context, CreditExtra creditExtra, String month, String booksId,
                                           boolean creditCard) {
        String[] range = billRange(creditExtra, month, creditCard);
        return dayTotals(context, creditExtra.getFundAccount().getFundId(), range[0], range[1], booksId);
    }

    @Override
    public Single<List<ChargeItemData>> getShareBookCharges(Context context, final String userId, final String booksId,
                                                        final String fundId) {
        final Context appContext = context.getApplicationContext();
        // A share-book charge has charge type 6 and carries the share book's id in cid, so this
        // lists one user's charges from one account into that book.
        return read(() -> DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(ITEMS
                        + " and uc.cuserid = ? and uc.ichargetype = 6 and uc.cid = ? and uc.ifunsid = ?" + ORDER,
                ChargeItemData.getRowMapper(appContext), userId, booksId, fundId).getResults());
    }

    @Override
    public Single<List<MonthTotalData>> getMonthStatistics(Context context, FundAccount fundAccount, final String booksId) {
        final Context appContext = context.getApplicationContext();
        final String fundId = fundAccount.getFundId();
        return read(() -> {
            List<String> args = new ArrayList<>(Collections.singletonList(fundId));
            // substr(…, 1, 7) is the yyyy-MM of the bill day. count(distinct) gives the days that
            // have charges, and count(*) gives the number of charges.
            String sql = "select substr(uc.cbilldate, 1, 7) m, count(distinct uc.cbilldate), count(*),"
                    + " sum(case when bt.itype = 0 then uc.imoney else 0 end),"
                    + " sum(case when bt.itype = 1 then uc.imoney else 0 end)" + FROM + " and uc.ifunsid = ?";
            if (booksId != null) {
                sql += " and uc.cbooksid = ?";
                args.add(booksId);
            }
            List<MonthTotalData> months = new ArrayList<>();
            for (String[] row : DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(
                    sql + " group by m order by m desc", ROWS, args.toArray(new String[args.size()]))) {
                // Appending "-01" turns the month key into that month's first day for
                // MonthTotalData.
                MonthTotalData month = new MonthTotalData(row[0] + "-01");
                month.dayCount = Integer.parseInt(row[1]);
                month.chargeCount = Integer.parseInt(row[2]);
                month.inMoney = toDouble(row[3]);
                month.outMoney = toDouble(row[4]);
                months.add(month);
            }
            return months;
        });
    }

    @Override
    public Single<List<MonthTotalData>> getCreditMonthStatistics(Context context, final CreditExtra creditExtra,
                                                             final String booksId, final boolean creditCard) {
        final Context appContext = context.getApplicationContext();
        return read(() -> {
            DBHelper dbHelper = DBHelper.getInstance(appContext);
            List<String> args = new ArrayList<>(Collections.singletonList(creditExtra.getFundAccount().getFundId()));
            // a repayment's transfer counts once, in the bill month it repays (below)
            String sql = "select uc.cbilldate, bt.itype, uc.imoney" + FROM + " and uc.ifunsid = ?"
                    + " and not (uc.ichargetype = 3 and uc.ibillid in ('3', '4'))";
            if (booksId != null) {
                sql += " and uc.cbooksid = ?";
                args.add(booksId);
            }
            // Cycles are keyed by their yyyy-MM-dd bill day, which sorts correctly as text; the
            // reverse order puts the newest cycle first.
            Map<String, MonthTotalData> cycles = new TreeMap<>(Collections.reverseOrder());
            // A day adds to dayCount only once; all charges of one day fall into the same cycle
            // anyway.
            Set<String> days = new HashSet<>();
            for (String[] row : dbHelper.getUserChargeDao().queryRaw(sql, ROWS, args.toArray(new String[args.size()]))) {
                // billKey places the charge's day in the bill month whose range holds it.
                MonthTotalData cycle = cycle(cycles, billKey(creditExtra, row[0], creditCard));
                if (days.add(row[0])) {
                    cycle.dayCount++;
                }
                cycle.chargeCount++;
                // Rows of any other flow still add to chargeCount, but to neither money sum.
                if ("0".equals(row[1])) {
                    cycle.inMoney += toDouble(row[2]);
                } else if ("1".equals(row[1])) {
                    cycle.outMoney += toDouble(row[2]);
                }
            }
            for (CreditRepayment repayment : dbHelper.getCreditRepaymentDao().queryBuilder().where()
                    .eq(CreditRepayment.C_CARD_ID, creditExtra.getCreditId()).ne(CreditRepayment.C_OPERATOR_TYPE, 2)
                    .and(2).query()) {
                // A repayment is filed under the bill day of its repayment month (billDay with
                // offset 0), so it can open a cycle that has no charges.
                String month = DateUtil.formatDate(repayment.getRepaymentMonth(), "yyyy-MM");
                MonthTotalData cycle = cycle(cycles, DateUtil.formatDate(billDay(creditExtra, month, 0).getTime()));
                // An instalment repayment is stored whole, and a later one read for the same cycle
                // replaces it. A plain repayment adds its money to repaidMoney.
                if (repayment.getInstalmentCount() > 0) {
                    cycle.repayment = repayment;
                } else {
                    cycle.repaidMoney += repayment.getRepaymentMoney();
                }
            }
            return new ArrayList<>(cycles.values());
        });
    }

    /**
     * Returns the cycle for key, creating and storing an empty one the first time the key is seen.
     */
    private static MonthTotalData cycle(Map<String, MonthTotalData> cycles, String key) {
        MonthTotalData cycle = cycles.get(key);
        if (cycle == null) {
            cycle = new MonthTotalData(key);
            cycles.put(key, cycle);
        }
        return cycle;
    }

    private Single<List<ChargeItemData>> items(Context context, final String fundId, final String from, final String to,
                                           final String booksId) {
        final Context appContext = context.getApplicationContext();
        return read(() -> {
            List<String> args = new ArrayList<>(Arrays.asList(fundId, from, to));
            // Uses the ACCOUNT_ITEMS form so that charges into share books show under the book's
            // name. Both bounds are inclusive text comparisons on yyyy-MM-dd.
            String sql = ACCOUNT_ITEMS + " and uc.ifunsid = ? and uc.cbilldate >= ? and uc.cbilldate <= ?";
            if (booksId != null) {
                sql += " and uc.cbooksid = ?";
                args.add(booksId);
            }
            return DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(sql + ORDER,
                    ChargeItemData.getRowMapper(appContext), args.toArray(new String[args.size()])).getResults();
        });
    }

    private Single<List<DayTotal>> dayTotals(Context context, final String fundId, final String from, final String to,
                                         final String booksId) {
        final Context appContext = context.getApplicationContext();
        return read(() -> {
            List<String> args = new ArrayList<>(Arrays.asList(fundId, from, to));
            // Produces one row per bill day with that day's net amount, newest day first.
            String sql = "select uc.cbilldate, " + NET + FROM + " and uc.ifunsid = ? and uc.cbilldate >= ? and uc.cbilldate <= ?";
            if (booksId != null) {
                sql += " and uc.cbooksid = ?";
                args.add(booksId);
            }
            List<DayTotal> totals = new ArrayList<>();
            for (String[] row : DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(
                    sql + " group by uc.cbilldate order by uc.cbilldate desc", ROWS, args.toArray(new String[args.size()]))) {
                totals.add(new DayTotal(row[0], toDouble(row[1])));
            }
            return totals;
        });
    }

    @Override
    public Single<List<ChargeItemData>> getChargeItems(Context context, final String userId, final Date date, final int pageSize,
                                                   final String booksId) {
        final Context appContext = context.getApplicationContext();
        // Without a date, the first page starts before a far-future day that is later than any
        // stored bill day.
        final String before = date == null ? "9999-12-31" : DateUtil.getDateFormat().format(date);
        // The subquery takes the pageSize latest distinct days before the given day, and the outer
        // query returns every charge on those days, so a page never splits a day. With pageSize 3
        // and charges on five days, the three newest days come back whole. Arguments follow
        // placeholder order: book and user for the outer BOOK, again for the inner BOOK, then the
        // day and the size, which is cast to an integer because raw arguments are text.
        return read(() -> DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(ITEMS + BOOK
                        + " and uc.cbilldate in (select distinct uc.cbilldate from bk_user_charge uc where uc.operatortype != 2"
                        + BOOK + " and uc.cbilldate < ? order by uc.cbilldate desc limit cast(? as integer))" + ORDER,
                ChargeItemData.getRowMapper(appContext), booksId, userId, booksId, userId, before,
                String.valueOf(pageSize)).getResults());
    }

    @Override
    public Single<List<ChargeItemData>> searchChargeItems(Context context, String userId, String booksId, String text) {
        final Context appContext = context.getApplicationContext();
        // The text matches memos and category names anywhere through like, and matches the money
        // only when it equals the text exactly.
        return read(() -> DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(ITEMS + BOOK
                        + " and (uc.cmemo like ? or bt.cname like ? or uc.imoney = ?)" + ORDER,
                ChargeItemData.getRowMapper(appContext), booksId, userId, "%" + text + "%", "%" + text + "%", text).getResults());
    }

    @Override
    public Single<int[]> getRecordDays(Context context, final String userId, final String day) {
        final Context appContext = context.getApplicationContext();
        return read(() -> {
            // Returns two counts: the distinct days on which the user has charges, and the charges
            // recorded on the given day.
            String[] row = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw("select count(distinct uc.cbilldate),"
                    + " count(case when uc.cbilldate = ? then 1 end) from bk_user_charge uc where uc.operatortype != 2"
                    + " and uc.cuserid = ?", day, userId).getFirstResult();
            return new int[]{Integer.parseInt(row[0]), Integer.parseInt(row[1])};
        });
    }

    @Override
    public Single<double[]> getMonthTotals(Context context, String userId, String booksId, Date date) {
        // Sums the user's own charges in the book for the yyyy-MM of date.
        return inOut(context, " and uc.cuserid = ? and uc.cbooksid = ? and substr(uc.cbilldate, 1, 7) = ?",
                userId, booksId, DateUtil.getMonthFormat().format(date));
    }

    @Override
    public Single<double[]> getShareMonthTotals(Context context, String booksId, Date date) {
        // Same month sums, but over every user's charges in the share book.
        return inOut(context, " and uc.cbooksid = ? and substr(uc.cbilldate, 1, 7) = ?",
                booksId, DateUtil.getMonthFormat().format(date));
    }

    @Override
    public Single<double[]> getBookTotals(Context context, String userId, String booksId) {
        // BOOK's placeholders list the book before the user, so the arguments go in that order.
        return inOut(context, BOOK, booksId, userId);
    }

    @Override
    public Single<Double> getTotalMoney(Context context, String userId, BooksType booksType, Date start, Date end, String billType) {
        List<String> args = new ArrayList<>(Arrays.asList(userId, booksType.getBooksId(),
                DateUtil.getDateFormat().format(start), DateUtil.getDateFormat().format(end)));
        StringBuilder where = new StringBuilder(" and uc.cuserid = ? and uc.cbooksid = ? and uc.cbilldate >= ? and uc.cbilldate <= ?");
        // Any bill type other than "all" is a comma-separated list of bill ids, each given its own
        // placeholder. The first placeholder has no comma because args already holds the four
        // fixed values, so "a, b" becomes "in (?, ?)".
        if (!"all".equals(billType)) {
            where.append(" and uc.ibillid in (");
            for (String billId : billType.split(",")) {
                where.append(args.size() > 4 ? ", ?" : "?");
                args.add(billId.trim());
            }
            where.append(")");
        }
        // Only the expense sum is returned.
        return inOut(context, where.toString(), args.toArray(new String[args.size()])).map(totals -> totals[1]);
    }

    @Override
    public Single<BookTotal> queryTotals(Context context, final String booksId, int type, final String userId,
                                     final Date start, final Date end, final boolean sample) {
        final Context appContext = context.getApplicationContext();
        return read(() -> {
            // Each filter is appended only when its value is given, so a null widens the totals.
            // The result is a BookTotal of income and expense.
            List<String> args = new ArrayList<>(Collections.singletonList(userId));
            StringBuilder where = new StringBuilder(" and uc.cuserid = ?");
            if (booksId != null) {
                where.append(" and uc.cbooksid = ?");
                args.add(booksId);
            }
            if (start != null) {
                where.append(" and uc.cbilldate >= ?");
                args.add(DateUtil.getDateFormat().format(start));
            }
            if (end != null) {
                where.append(" and uc.cbilldate <= ?");
                args.add(DateUtil.getDateFormat().format(end));
            }
            String[] row = helper(appContext, sample).getUserChargeDao().queryRaw(IN_OUT + where, ROWS,
                    args.toArray(new String[args.size()])).getFirstResult();
            return new BookTotal(toDouble(row[0]), toDouble(row[1]));
        });
    }

    /**
     * Runs IN_OUT with the given clause and returns income, then expense.
     */
    private Single<double[]> inOut(Context context, final String where, final String... args) {
        final Context appContext = context.getApplicationContext();
        return read(() -> {
            String[] row = DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(IN_OUT + where, ROWS, args).getFirstResult();
            return new double[]{toDouble(row[0]), toDouble(row[1])};
        });
    }

    @Override
    public Single<List<ChartItem>> getFundAccounts(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return read(() -> {
            List<ChartItem> items = new ArrayList<>();
            // The correlated subquery gives each account's net amount. Accounts without a parent,
            // hidden accounts and deleted accounts are left out.
            for (String[] row : DBHelper.getInstance(appContext).getFundAccountDao().queryRaw("select fi.cfundid, fi.cacctname,"
                    + " fi.cicoin, fi.ccolor, fi.cmemo, (select " + NET + FROM + " and uc.ifunsid = fi.cfundid), fi.iorder,"
                    + " fi.cparent, fi.cstartcolor, fi.cendcolor from bk_fund_info fi where fi.cuserid = ? and fi.cparent is not null"
                    + " and fi.idisplay = 1 and fi.operatortype != 2 order by fi.iorder", ROWS, userId)) {
                // An empty iorder reads as 0.
                items.add(new ChartItem(row[0], row[1], row[2], row[3], row[4], toDouble(row[5]),
                        TextUtils.isEmpty(row[6]) ? 0 : Integer.parseInt(row[6]), row[7], row[8], row[9]));
            }
            return items;
        });
    }

    @Override
    public Single<Double> getFundBalance(Context context, final String userId, final String fundId) {
        final Context appContext = context.getApplicationContext();
        return read(() -> toDouble(DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(
                "select " + NET + FROM + " and uc.cuserid = ? and uc.ifunsid = ?", ROWS, userId, fundId).getFirstResult()[0]));
    }

    @Override
    public Single<double[]> getBillAmounts(Context context, final String fundId, final Date statementDate, final Date payDate) {
        // Billed expense runs from one month before the statement day (exclusive) to the statement
        // day. Repaid income runs from the statement day (exclusive) to the pay day. Both queries
        // run only when the zipped Single is subscribed.
        Calendar monthBefore = Calendar.getInstance();
        monthBefore.setTime(statementDate);
        monthBefore.add(Calendar.MONTH, -1);
        final String start = DateUtil.getDateFormat().format(monthBefore.getTime());
        final String statement = DateUtil.getDateFormat().format(statementDate);
        final String pay = DateUtil.getDateFormat().format(payDate);
        final Single<double[]> billed = inOut(context, " and uc.ifunsid = ? and uc.cbilldate > ? and uc.cbilldate <= ?", fundId, start, statement);
        final Single<double[]> repaid = inOut(context, " and uc.ifunsid = ? and uc.cbilldate > ? and uc.cbilldate <= ?", fundId, statement, pay);
        // The returned pair is the billed expense and the repaid income.
        return billed.zipWith(repaid, (bill, repay) -> new double[]{bill[1], repay[0]});
    }

    @Override
    public Single<Result<Date>> getFirstRecordDate(Context context, final boolean sample, final String userId, final boolean includeSpecial) {
        final Context appContext = context.getApplicationContext();
        return read(() -> {
            // min over yyyy-MM-dd text gives the earliest day. Without includeSpecial, bills with
            // ids under 4 characters are skipped. With no rows, min is null, which becomes an
            // empty Result.
            String first = helper(appContext, sample).getUserChargeDao().queryRaw("select min(uc.cbilldate) from bk_user_charge uc where uc.cuserid = ?"
                    + " and uc.operatortype != 2" + (includeSpecial ? "" : " and length(uc.ibillid) >= 4"), userId).getFirstResult()[0];
            return TextUtils.isEmpty(first) ? Result.<Date>empty() : Result.of(DateUtil.parseDate(first));
        });
    }

    @Override
    public Single<List<AccountBook>> getFormBooks(Context context, final boolean sample, final String userId) {
        final Context appContext = context.getApplicationContext();
        return read(() -> {
            DBHelper helper = helper(appContext, sample);
            // The user's own live books come first, then live share books in which the user is a
            // member with state 0, found through a subquery on the member table.
            List<AccountBook> books = new ArrayList<AccountBook>(helper.getBooksTypeDao().queryBuilder()
                    .where().eq("cuserid", userId).and().ne("operatortype", 2).query());
            QueryBuilder<ShareBooksMember, String> member = helper.getShareBooksMemberDao().queryBuilder();
            member.selectColumns("cbooksid").where().eq("cmemberid", userId).and().eq("istate", 0);
            books.addAll(helper.getShareBooksDao().queryBuilder().where().in("cbooksid", member)
                    .and().ne("operatortype", 2).query());
            return books;
        });
    }

    @Override
    public Single<List<FormMember>> getFormMembers(Context context, final boolean sample, final String userId) {
        final Context appContext = context.getApplicationContext();
        return read(() -> {
            List<FormMember> members = new ArrayList<>();
            // Lists every live member belonging to the user.
            for (String[] row : helper(appContext, sample).getMemberDao().queryRaw("select cmemberid, cname, ccolor"
                    + " from bk_member where cuserid = ? and operatortype != 2", userId)) {
                members.add(new FormMember(row[0], false, row[1], row[2]));
            }
            return members;
        });
    }

    @Override
    public Single<Result<Date>> getFirstRecordDateOfSelection(Context context, final boolean sample, final String userId,
                                                          final List<AccountBook> books, final List<FormMember> members) {
        final Context appContext = context.getApplicationContext();
        return read(() -> {
            List<String> args = new ArrayList<>();
            // selection fills args itself, so its placeholders and values stay in step.
            String where = selection(userId, books, members, args);
            String first = helper(appContext, sample).getUserChargeDao().queryRaw("select min(uc.cbilldate) from bk_user_charge uc"
                    + " where uc.operatortype != 2" + where, args.toArray(new String[args.size()])).getFirstResult()[0];
            return TextUtils.isEmpty(first) ? Result.<Date>empty() : Result.of(DateUtil.parseDate(first));
        });
    }

    @Override
    public Single<double[]> getFormStats(Context context, final boolean sample, final String userId, final List<AccountBook> books,
                                     final List<FormMember> members, final Date start, final Date end) {
        final Context appContext = context.getApplicationContext();
        return read(() -> {
            double income = 0;
            double expense = 0;
            for (String[] row : formRows(appContext, sample, userId, books, members, start, end, false)) {
                // formRows keeps only flows 0 and 1, so any row that is not income is expense. The
                // array holds expense, income, then net.
                if ("0".equals(row[1])) {
                    income += toDouble(row[2]);
                } else {
                    expense += toDouble(row[2]);
                }
            }
            return new double[]{expense, income, income - expense};
        });
    }

    @Override
    public Single<List<PieEntry>> getPieData(Context context, final boolean sample, final String userId, final List<AccountBook> books,
                                         final List<FormMember> members, final Date start, final Date end, final int type,
                                         final boolean byCategory) {
        final Context appContext = context.getApplicationContext();
        return read(() -> {
            // key -> income, expense; and key -> its row for name, icon and colour
            Map<String, double[]> sums = new LinkedHashMap<>();
            // rows keeps one sample row per key for the slice's name, icon and colour.
            Map<String, String[]> rows = new HashMap<>();
            // With byCategory the key is the bill id; otherwise it is the member id from the
            // member-share rows.
            for (String[] row : formRows(appContext, sample, userId, books, members, start, end, !byCategory)) {
                add(sums, row[3], row);
                rows.put(row[3], row);
            }
            // key -> flow and money of its slice, 0 money for none
            Map<String, double[]> slices = new HashMap<>();
            double[] totals = new double[2];
            for (Map.Entry<String, double[]> sum : sums.entrySet()) {
                double income = sum.getValue()[0];
                double expense = sum.getValue()[1];
                // Chooses the slice's flow: a category's own type; for members with type 2,
                // whichever side is larger; otherwise 1 - type, so type 0 shows expenses and type
                // 1 shows income.
                int flow = byCategory ? Integer.parseInt(rows.get(sum.getKey())[1]) : type == 2 ? (income >= expense ? 0 : 1) : 1 - type;
                // For members with type 2 the slice is the net size: income 30 and expense 50 give
                // flow 1 and money 20. Otherwise the slice is the money of its flow.
                double money = type == 2 && !byCategory ? Math.abs(income - expense) : flow == 0 ? income : expense;
                // When only one flow is asked for, a slice of the other flow is zeroed, which
                // keeps it out of its flow's total and out of the pie.
                if (type != 2 && flow != 1 - type) {
                    money = 0;
                }
                slices.put(sum.getKey(), new double[]{flow, money});
                totals[flow] += money;
            }
            List<PieEntry> pie = new ArrayList<>();
            for (Map.Entry<String, double[]> sum : sums.entrySet()) {
                String[] row = rows.get(sum.getKey());
                int flow = (int) slices.get(sum.getKey())[0];
                double money = slices.get(sum.getKey())[1];
                if (money == 0) {
                    continue;
                }
                // The percent is taken within the slice's own flow: expense slices of 20 and 60
                // give the first one 0.25.
                float percent = (float) (money / totals[flow]);
                pie.add(byCategory ? PieEntry.category(sum.getKey(), flow, row[4], money, row[5], color(row[6]), percent)
                        : PieEntry.member(sum.getKey(), flow, row[4], color(row[6]), sum.getValue()[0], sum.getValue()[1],
                        money, percent));
            }
            // Sorts the largest slices first.
            Collections.sort(pie, (a, b) -> Double.compare(b.getMoney(), a.getMoney()));
            return pie;
        });
    }

    @Override
    public Single<DetailedStats> getCurveData(Context context, final boolean sample, final String userId, final List<AccountBook> books,
                                          final List<FormMember> members, final Date start, final Date end, final boolean total,
                                          final int cycle, final int type) {
        final Context appContext = context.getApplicationContext();
        return read(() -> {
            // period id -> income, expense; and period id -> key -> income, expense
            Map<String, double[]> periods = new LinkedHashMap<>();
            // For each period, holds the sums per category or per member.
            Map<String, Map<String, double[]>> keys = new HashMap<>();
            Map<String, String[]> rows = new HashMap<>();
            // total selects category rows; otherwise member-share rows are used.
            for (String[] row : formRows(appContext, sample, userId, books, members, start, end, !total)) {
                // Rows arrive newest first, so the LinkedHashMaps keep periods in newest-first
                // order.
                String id = periodId(row[0], cycle);
                add(periods, id, row);
                if (!keys.containsKey(id)) {
                    keys.put(id, new LinkedHashMap<String, double[]>());
                }
                add(keys.get(id), row[3], row);
                rows.put(row[3], row);
            }
            List<DetailedStats.DailyStat> stats = new ArrayList<>();
            Map<String, List<DetailedStats.FormItem>> items = new HashMap<>();
            for (Map.Entry<String, double[]> period : periods.entrySet()) {
                String id = period.getKey();
                // substring(1) drops the one-character cycle prefix added by periodId, leaving the
                // period's first day.
                Date date = DateUtil.parseDate(id.substring(1));
                List<DetailedStats.FormItem> periodItems = new ArrayList<>();
                // The totals view adds one stat per period; the member view instead adds one stat
                // per member per period below.
                if (total) {
                    stats.add(new DetailedStats.DailyStat(id, date, period.getValue()[0], period.getValue()[1]));
                }
                for (Map.Entry<String, double[]> key : keys.get(id).entrySet()) {
                    String[] row = rows.get(key.getKey());
                    double in = key.getValue()[0];
                    double out = key.getValue()[1];
                    if (!total) {
                        stats.add(new DetailedStats.DailyStat(id, date, in, out, key.getKey()));
                        periodItems.add(DetailedStats.FormItem.member(key.getKey(), row[4], color(row[6]), in, out));
                    } else if (type == 2 || Integer.parseInt(row[1]) == 1 - type) {
                        int flow = Integer.parseInt(row[1]);
                        periodItems.add(DetailedStats.FormItem.category(key.getKey(), row[4], row[5], color(row[6]), flow,
                                flow == 0 ? in : out, period.getValue()[0], period.getValue()[1]));
                    }
                }
                items.put(id, periodItems);
            }
            return new DetailedStats(stats, items);
        });
    }

    @Override
    public Single<CategoryStats> queryCategoryStats(Context context, final boolean sample, final String userId,
                                                final List<AccountBook> books, final List<FormMember> members, final Date start,
                                                final Date end, final int cycle, final int billType, final String billName) {
        final Context appContext = context.getApplicationContext();
        return read(() -> {
            List<String> args = new ArrayList<>();
            // The money column is replaced by the selected members' share. Its member ids enter
            // args before selection's values because that placeholder comes earlier in the text.
            String sql = ITEMS.replace("uc.imoney,", share(members, args) + " imoney,") + selection(userId, books, members, args)
                    + " and bt.cname = ? and bt.itype = ? and uc.cbilldate >= ? and uc.cbilldate <= ?";
            args.addAll(Arrays.asList(billName, String.valueOf(billType), DateUtil.getDateFormat().format(start),
                    DateUtil.getDateFormat().format(end)));
            Map<String, List<ChargeItemData>> charges = new LinkedHashMap<>();
            double sum = 0;
            for (ChargeItemData item : helper(appContext, sample).getUserChargeDao().queryRaw(sql + ORDER,
                    ChargeItemData.getRowMapper(appContext), args.toArray(new String[args.size()]))) {
                // Charges are grouped by period in newest-first order, and sum collects the whole
                // range's total.
                String id = periodId(DateUtil.getDateFormat().format(item.getDate()), cycle);
                if (!charges.containsKey(id)) {
                    charges.put(id, new ArrayList<ChargeItemData>());
                }
                charges.get(id).add(item);
                sum += item.getMoney();
            }
            List<CategoryStats.CategoryEntry> entries = new ArrayList<>();
            for (Map.Entry<String, List<ChargeItemData>> period : charges.entrySet()) {
                double money = 0;
                double max = 0;
                for (ChargeItemData item : period.getValue()) {
                    money += item.getMoney();
                    max = Math.max(max, item.getMoney());
                }
                // Each period records its total, its share of the whole range's sum and its
                // largest single charge.
                entries.add(new CategoryStats.CategoryEntry(period.getKey(), DateUtil.parseDate(period.getKey().substring(1)),
                        money, (float) (money / sum), max));
            }
            return new CategoryStats(entries, charges);
        });
    }

    /**
     * The live charges of the selection from start to end, newest first, as rows of: day, flow
     * (0 income, 1 expense), money, and the category's id, name, icon and colour; or, byMember,
     * each member's share with the member's id, name, no icon and colour.
     */
    private static List<String[]> formRows(Context context, boolean sample, String userId, List<AccountBook> books,
                                           List<FormMember> members, Date start, Date end, boolean byMember) throws SQLException {
        List<String> args = new ArrayList<>();
        // Member rows take each member's own amount from bk_member_charge, use the member as key
        // and put null in the icon column. Category rows are keyed by bill id, and share is called
        // first because its placeholders sit in the select list.
        String sql = byMember ? "select uc.cbilldate, bt.itype, mc.imoney, mc.cmemberid, m.cname, null, m.ccolor" + MEMBER_FROM
                : "select uc.cbilldate, bt.itype, " + share(members, args) + ", uc.ibillid, bt.cname, bt.cicoin, bt.ccolor" + FROM;
        sql += selection(userId, books, members, args);
        // Member rows are limited to the chosen members when there are any.
        if (byMember && !members.isEmpty()) {
            sql += " and mc.cmemberid in (" + memberIds(members, args) + ")";
        }
        args.add(DateUtil.getDateFormat().format(start));
        args.add(DateUtil.getDateFormat().format(end));
        // Only income and expense categories count, and both day bounds are inclusive.
        return helper(context, sample).getUserChargeDao().queryRaw(sql + " and bt.itype in (0, 1) and uc.cbilldate >= ?"
                + " and uc.cbilldate <= ? order by uc.cbilldate desc", ROWS, args.toArray(new String[args.size()])).getResults();
    }

    /**
     * A charge's money, or with members the sum of their shares of it.
     */
    private static String share(List<FormMember> members, List<String> args) {
        // With no members the full amount counts. Otherwise it is the sum of the chosen members'
        // shares, or 0 when none of them shares the charge.
        return members.isEmpty() ? "uc.imoney" : "(select ifnull(sum(mc.imoney), 0) from bk_member_charge mc"
                + " where mc.ichargeid = uc.ichargeid and mc.cmemberid in (" + memberIds(members, args) + "))";
    }

    /**
     * Adds a form row's money to the income or expense of the key.
     */
    private static void add(Map<String, double[]> sums, String key, String[] row) {
        if (!sums.containsKey(key)) {
            sums.put(key, new double[2]);
        }
        // A row of flow "0" adds to income; any other flow adds to expense.
        sums.get(key)["0".equals(row[1]) ? 0 : 1] += toDouble(row[2]);
    }

    /**
     * The period of a yyyy-MM-dd day: cycle followed by the period's first day (weeks start on
     * Monday).
     */
    private static String periodId(String day, int cycle) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtil.parseDate(day));
        if (cycle == 2) {
            // DAY_OF_WEEK runs from Sunday (1) to Saturday (7), so stepping back (day + 5) % 7
            // days lands on Monday: Monday steps back 0 days, Wednesday 2 and Sunday 6.
            calendar.add(Calendar.DAY_OF_MONTH, -(calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7);
        } else if (cycle == 3) {
            // A month cycle moves to the 1st of the month and a year cycle to the first day of the
            // year; any other cycle keeps the day itself.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        } else if (cycle == 4) {
            calendar.set(Calendar.DAY_OF_YEAR, 1);
        }
        // For example, cycle 3 on the 17th gives "3" followed by the first day of that month.
        return cycle + DateUtil.getDateFormat().format(calendar.getTime());
    }

    /**
     * A colour stored as hex ("ffffa223", or "#a223ff" without alpha), 0 when there is none.
     */
    private static int color(String hex) {
        if (TextUtils.isEmpty(hex)) {
            return 0;
        }
        String digits = hex.startsWith("#") ? hex.substring(1) : hex;
        try {
            // Six or fewer digits get full alpha added, while eight digits keep their own alpha.
            // The int cast keeps the low 32 bits, so "ffffa223" becomes a negative int.
            return (int) (Long.parseLong(digits, 16) | (digits.length() <= 6 ? 0xFF000000L : 0));
        } catch (NumberFormatException e) {
            // Text that does not parse as hex gives 0.
            return 0;
        }
    }

    /**
     * The charges of the books, the user's own or every member's in a share book, with a share of
     * one of the members when any are given. Adds its arguments to args.
     */
    private static String selection(String userId, List<AccountBook> books, List<FormMember> members, List<String> args) {
        args.add(userId);
        // Values go into args in text order: the user, each book, then the member ids.
        StringBuilder sql = new StringBuilder(" and (uc.cuserid = ? or uc.cbooksid in (select cbooksid from bk_share_books))"
                + " and uc.cbooksid in (");
        for (int i = 0; i < books.size(); i++) {
            sql.append(i > 0 ? ", ?" : "?");
            args.add(books.get(i).getBooksId());
        }
        sql.append(")");
        // A charge passes the member filter when at least one chosen member has a share in it.
        if (!members.isEmpty()) {
            sql.append(" and exists (select 1 from bk_member_charge mc where mc.ichargeid = uc.ichargeid and mc.cmemberid in (")
                    .append(memberIds(members, args)).append("))");
        }
        return sql.toString();
    }

    /**
     * Adds the member ids to args and gives their placeholders.
     */
    private static String memberIds(List<FormMember> members, List<String> args) {
        StringBuilder marks = new StringBuilder();
        for (FormMember member : members) {
            // Each member gets one placeholder, and only the first has no leading comma.
            marks.append(marks.length() > 0 ? ", ?" : "?");
            args.add(member.memberId);
        }
        return marks.toString();
    }

    private static DBHelper helper(Context context, boolean sample) {
        // sample selects SampleDB instead of DBHelper.
        return sample ? SampleDB.getInstance(context) : DBHelper.getInstance(context);
    }

    /**
     * The first and last day of a yyyy-MM month (or of the month of a yyyy-MM-dd day).
     */
    private static String[] monthRange(String month) {
        String yearMonth = month.substring(0, 7);
        // "-31" is only a text bound, so under yyyy-MM-dd comparison it closes any month,
        // including one of 28 or 30 days.
        return new String[]{yearMonth + "-01", yearMonth + "-31"};
    }

    /**
     * The days of the card's bill month as yyyy-MM-dd bounds, both included: a credit card's end
     * on the month's bill day, a Huabei's (creditCard false) start on it.
     */
    private static String[] billRange(CreditExtra creditExtra, String month, boolean creditCard) {
        Calendar start;
        Calendar end;
        if (creditCard) {
            start = billDay(creditExtra, month, -1);
            end = billDay(creditExtra, month, 0);
            // With billDateInBill 1 the bill day closes the month: bill day 5 gives the 6th of the
            // previous month to the 5th. Otherwise the range runs from the 5th to the 4th.
            if (creditExtra.getBillDateInBill() == 1) {
                start.add(Calendar.DAY_OF_MONTH, 1);
            } else {
                end.add(Calendar.DAY_OF_MONTH, -1);
            }
        } else {
            // With creditCard false the month starts on its bill day and ends the day before the
            // next month's: bill day 5 gives the 5th to the 4th of the next month.
            start = billDay(creditExtra, month, 0);
            end = billDay(creditExtra, month, 1);
            end.add(Calendar.DAY_OF_MONTH, -1);
        }
        return new String[]{DateUtil.getDateFormat().format(start.getTime()), DateUtil.getDateFormat().format(end.getTime())};
    }

    /**
     * The bill day of the month offset months after the yyyy-MM month, within that month's days.
     */
    private static Calendar billDay(CreditExtra creditExtra, String month, int offset) {
        Calendar day = Calendar.getInstance();
        day.setTime(DateUtil.parseDate(month, "yyyy-MM"));
        day.add(Calendar.MONTH, offset);
        // A bill day past the month's end is clamped: bill day 31 falls on the 30th in a 30-day
        // month, and on the 28th or 29th in February.
        day.set(Calendar.DAY_OF_MONTH, Math.min(creditExtra.getBillDate(), day.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return day;
    }

    /**
     * The key (the month's bill day) of the bill month that the yyyy-MM-dd day falls in.
     */
    private static String billKey(CreditExtra creditExtra, String day, boolean creditCard) {
        String month = day.substring(0, 7);
        // A day can belong to the bill month of its own calendar month or of the month before, so
        // both are tried. For a card with bill day 5 and billDateInBill 0, the 3rd falls in its
        // own month. The 10th matches neither, so it falls through to the next month's bill day,
        // whose range runs from the 5th to the 4th.
        for (int offset = -1; offset < 1; offset++) {
            Calendar bill = billDay(creditExtra, month, offset);
            String[] range = billRange(creditExtra, DateUtil.formatDate(bill.getTime(), "yyyy-MM"), creditCard);
            if (day.compareTo(range[0]) >= 0 && day.compareTo(range[1]) <= 0) {
                return DateUtil.formatDate(bill.getTime());
            }
        }
        return DateUtil.formatDate(billDay(creditExtra, month, 1).getTime());
    }

    /**
     * A raw row as text, with each floating column read through getDouble: a cursor turns a double
     * into text with six significant digits ("%g").
     */
    static final DatabaseResultsMapper<String[]> ROWS = results -> {
        // The raw cursor behind the ORMLite results is read directly so each column's storage type
        // can be checked.
        Cursor cursor = ((AndroidDatabaseResults) results).getRawCursor();
        String[] row = new String[cursor.getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            // Every column that is not floating-point comes back as the cursor's text, or null.
            row[i] = cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT ? String.valueOf(cursor.getDouble(i)) : cursor.getString(i);
        }
        return row;
    };

    private static double toDouble(String value) {
        // Empty or null text reads as 0, so sums over no rows give 0.
        return TextUtils.isEmpty(value) ? 0 : Double.parseDouble(value);
    }

    private static <T> Single<T> read(Callable<T> query) {
        // fromCallable defers the query until subscription and passes any exception to onError.
        return Single.fromCallable(query);
    }
}
