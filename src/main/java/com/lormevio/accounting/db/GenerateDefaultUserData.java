/*
 * Builds the rows a user starts with by reading a raw JSON resource and filling its placeholders.
 * It parses the text with SyncFileWriter into typed row iterators and inserts only the rows whose
 * key is not yet in the database. addDefaultData covers every kind of row. addDefaultRows picks
 * fund accounts and books by id for the one-off repair steps. The other repairs are raw SQL
 * updates that mark rows deleted with the caller's version and the current write date. Nothing is
 * shared between calls: each call rereads the resource, so {version} is the time of that call.
 */
package com.lormevio.accounting.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;
import com.lormevio.accounting.R;
import com.lormevio.accounting.data.SyncFileWriter;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.MoneyUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The rows a user starts with, and the repairs the sync runs on local data. The default rows are
 * in res/raw/default_user_data.json, in the sync file's form, where {userId} stands for the user's
 * id and {version} for the time they are made in milliseconds: the sync sends them, and the user's
 * versions count on from there, on the scale of the times that the merge prompt compares them with.
 * Their write date is long past, so that an edit on any device wins over them. They are: the fund
 * account kinds (rows without a user), the
 * user's cash account and hidden expense-claim account, the everyday book and the expense book,
 * the user's own member, the bill types of the everyday book and the special bill types
 * (transfers, loans, balance changes, expense claims). A row is made only when it is missing.
 */
public class GenerateDefaultUserData {

    /**
     * The pattern of the cwritedate columns, so that now() writes values in the same form as the
     * entities.
     */
    private static final String WRITE_DATE = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Makes the user's default rows that are missing and returns how many were made.
     */
    public static int addDefaultData(Context context, String userId) throws SQLException {
        // The user id is put into the text before parsing, so ids such as userId + "-9" in the
        // file become the user's own.
        SyncFileWriter defaults = readRows(context, R.raw.default_user_data, userId);
        DBHelper dbHelper = DBHelper.getInstance(context);
        int count = 0;
        // Fund accounts and books are created before the current book is refreshed below, so the
        // refresh finds a row.
        count += createMissing(dbHelper.getFundAccountDao(), defaults.readFundAccounts());
        count += createMissing(dbHelper.getBooksTypeDao(), defaults.readBooksType());
        // The current user's book was made in memory before its row (JZApp.getCurrentUser): it
        // takes the row's name.
        User current = JZApp.getCurrentUserNoGenerate();
        // Applies only when the user being set up is the signed-in one and already has a book
        // object; refresh loads that object's columns from the row with the same id.
        if (current != null && userId.equals(current.getUserId()) && current.getUserExtra().getCurBooksType() != null) {
            dbHelper.getBooksTypeDao().refresh(current.getUserExtra().getCurBooksType());
        }
        count += createMissing(dbHelper.getMemberDao(), defaults.readSequencer());
        Dao<UserBillType, Long> billTypeDao = dbHelper.getUserBillTypeDao();
        // Bill types are not matched by primary key but by bill id, user and book together,
        // because the same bill id repeats for every user and book.
        for (Iterator<UserBillType> billTypes = defaults.readScheduler(); billTypes.hasNext(); ) {
            UserBillType billType = billTypes.next();
            // Each key part is matched with isNull when it is null, since SQL "= null" matches no
            // row. Example: bill "allin" with user u1 and no book is counted among u1's rows whose
            // cbooksid is null.
            Where<UserBillType, Long> where = billTypeDao.queryBuilder().where().eq(UserBillType.C_BILL_ID, billType.getBillId());
            where = billType.getUserId() == null ? where.and().isNull(UserBillType.C_USER_ID)
                    : where.and().eq(UserBillType.C_USER_ID, billType.getUserId());
            where = billType.getBooksId() == null ? where.and().isNull(UserBillType.C_BOOKS_ID)
                    : where.and().eq(UserBillType.C_BOOKS_ID, billType.getBooksId());
            if (where.countOf() == 0) {
                // create returns the number of rows inserted, 1 here, which is added to the total.
                count += billTypeDao.create(billType);
            }
        }
        return count;
    }

    /**
     * Moved the loan charges of app version 8 into the current form. This build's database
     * (DBHelper version 1) starts in the current form, so no row needs it.
     */
    public static void updateV8LoanOwedCharge(DBHelper dbHelper, long version) {
    }

    /**
     * Gave the loan accounts of app version 8 their colour; see updateV8LoanOwedCharge.
     */
    public static void updateV8LoanOwedAccountColor(DBHelper dbHelper, String userId, long version) {
    }

    /**
     * Moved the loan charge items of app version 8; see updateV8LoanOwedCharge.
     */
    public static void updateV8LoanOwedChargeItem(DBHelper dbHelper, String userId, long version) {
    }

    /**
     * Deletes the member shares (bk_member_charge, once bk_aa) of charges that are deleted.
     */
    public static int fixOldBkAaDelete(Context context, long version) throws SQLException {
        // Marks a share deleted when its charge has operatortype 2. The "!= 2" filter leaves rows
        // that are already deleted with their old version and write date. The version goes in as a
        // bound string parameter, and executeRaw returns the number of rows changed.
        return DBHelper.getInstance(context).getMemberChargeDao().executeRaw("update bk_member_charge set operatortype = 2, "
                        + "iversion = ?, cwritedate = ? where operatortype != 2 and ichargeid in "
                        + "(select ichargeid from bk_user_charge where operatortype = 2)",
                String.valueOf(version), now());
    }

    /**
     * Deletes the charges of loans that are deleted.
     */
    public static int fixLownChargeDelete(Context context, long version) throws SQLException {
        // Charge type 2 with the loan id in cid is how loan charges are kept (see LoanOwed), so
        // this marks deleted every such charge whose loan row has operatortype 2.
        return DBHelper.getInstance(context).getUserChargeDao().executeRaw("update bk_user_charge set operatortype = 2, "
                        + "iversion = ?, cwritedate = ? where ichargetype = 2 and operatortype != 2 and cid in "
                        + "(select loanid from bk_loan where operatortype = 2)",
                String.valueOf(version), now());
    }

    /**
     * Moved the fund accounts of app version 12; see updateV8LoanOwedCharge.
     */
    public static void upgradeV12FundAccountData(Context context) {
    }

    /**
     * Moved the fund accounts of app version 15; see updateV8LoanOwedCharge.
     */
    public static void upgradeV15FundAccountData(Context context) {
    }

    /**
     * Moved the fund accounts of app version 17; see updateV8LoanOwedCharge.
     */
    public static void updateV17FundAccount(Context context) {
    }

    /**
     * Made the UserBill rows, which app versions before share books kept per book, for share
     * books; UserBill is no longer written (see BillType), so there is nothing to make.
     */
    public static void checkAndGenerateShareBookUserBill(Context context, String userId, long version) {
    }

    /**
     * Gave every user the reminder settings of app version 2.6.0; see updateV8LoanOwedCharge.
     */
    public static void add260ExtraRemindForAllUser(Context context) {
    }

    /**
     * Makes the fund account kind that finance products are kept under, when missing.
     */
    public static int addFixedFINProductFundAccount(Context context) throws SQLException {
        // An empty user id fills {userId} with nothing, which suits fund account kinds because
        // they have no user. The id is matched as it appears in the file.
        return addDefaultRows(context, "", "17");
    }

    /**
     * Makes for every user the hidden account that expense claims are booked on, and its kind,
     * when missing.
     */
    public static int addExpenseFundAccount(Context context) throws SQLException {
        // Each user's id is passed both to fill the placeholders and to build the wanted id.
        // Example: for user "u1" the file's account "{userId}-9" becomes "u1-9" and is matched.
        int count = addDefaultRows(context, "", "22");
        // Reads the whole user table; the resource is read once more for each user.
        for (User user : DBHelper.getInstance(context).getUserDao().queryForAll()) {
            count += addDefaultRows(context, user.getUserId(), user.getUserId() + "-9");
        }
        return count;
    }

    /**
     * Makes for every user the book that expense claim charges are kept in, when missing.
     */
    public static int addExpenseVirtualBook(Context context) throws SQLException {
        int count = 0;
        for (User user : DBHelper.getInstance(context).getUserDao().queryForAll()) {
            // Example: for user "u1" the book with id "u1_expense" is created when absent.
            count += addDefaultRows(context, user.getUserId(), user.getUserId() + "_expense");
        }
        return count;
    }

    /**
     * Gives the credit card repayment charges without an add date their write date.
     */
    public static int addCreditRefundClientAddDate(Context context) throws SQLException {
        // Only rows with a null add date and a non-null write date are touched; a row lacking both
        // stays as it is.
        return DBHelper.getInstance(context).getUserChargeDao().executeRaw("update bk_user_charge set clientadddate = cwritedate "
                + "where ichargetype = 3 and clientadddate is null and cwritedate is not null");
    }

    /**
     * Makes the default fund accounts and books of the ids given that are missing.
     */
    private static int addDefaultRows(Context context, String userId, String... ids) throws SQLException {
        // userId must not be null, because readRows passes it to String.replace, which throws on a
        // null replacement.
        SyncFileWriter defaults = readRows(context, R.raw.default_user_data, userId);
        DBHelper dbHelper = DBHelper.getInstance(context);
        // An id that matches no row in the file simply selects nothing, so the method returns 0.
        List<String> wanted = Arrays.asList(ids);
        List<FundAccount> accounts = new ArrayList<>();
        for (Iterator<FundAccount> rows = defaults.readFundAccounts(); rows.hasNext(); ) {
            FundAccount account = rows.next();
            if (wanted.contains(account.getFundId())) {
                accounts.add(account);
            }
        }
        List<BooksType> books = new ArrayList<>();
        for (Iterator<BooksType> rows = defaults.readBooksType(); rows.hasNext(); ) {
            BooksType book = rows.next();
            if (wanted.contains(book.getBooksId())) {
                books.add(book);
            }
        }
        // Returns the combined number of accounts and books inserted.
        return createMissing(dbHelper.getFundAccountDao(), accounts.iterator())
                + createMissing(dbHelper.getBooksTypeDao(), books.iterator());
    }

    /**
     * Existence is checked by primary key only. A row already present is left as it is, even when
     * it has been edited or marked deleted (operatortype 2), so a deleted default is never brought
     * back.
     */
    private static <T> int createMissing(Dao<T, String> dao, Iterator<T> rows) throws SQLException {
        int count = 0;
        while (rows.hasNext()) {
            T row = rows.next();
            // extractId reads the value of the row's id field as the DAO maps it.
            if (!dao.idExists(dao.extractId(row))) {
                count += dao.create(row);
            }
        }
        return count;
    }

    /**
     * The rows of a data file in res/raw, in the sync file's form, with {userId}, {now} and {version}
     * filled in.
     */
    static SyncFileWriter readRows(Context context, int rawId, String userId) throws SQLException {
        try {
            // The whole resource is read into memory. The finally block closes the stream even
            // when the read throws.
            InputStream in = context.getResources().openRawResource(rawId);
            String text;
            try {
                text = new String(MoneyUtils.readStream(in), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
            // replace changes every occurrence, so all rows made by one call share one {version}
            // value and one {now} value.
            text = text.replace("{userId}", userId).replace("{now}", now())
                    .replace("{version}", String.valueOf(System.currentTimeMillis()));
            return new SyncFileWriter(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            // Wrapped so that callers deal with a single exception type, SQLException, for both
            // read and database failures.
            throw new SQLException("default data unreadable", e);
        }
    }

    private static String now() {
        // A new formatter is made for each call because SimpleDateFormat holds state while
        // formatting. Locale.US keeps the digits ASCII; the device's time zone is used.
        return new SimpleDateFormat(WRITE_DATE, Locale.US).format(new Date());
    }
}
