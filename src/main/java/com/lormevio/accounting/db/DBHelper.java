/*
 * Opens the app's single database through one shared helper, builds every table listed in TABLES,
 * and hands out typed ORMLite DAOs for them. getInstance creates the helper on its first call from
 * the application context and is synchronized, so two threads cannot each create one. Schema
 * changes are handled only by creating tables that are absent, and existing tables keep their
 * columns. The write lock is shared state that callers must take and release themselves around
 * their writes.
 */
package com.lormevio.accounting.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lormevio.accounting.util.AppConfig;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The app's one SQLite database (AppConfig.dbName). Every table is created on first open. Writers
 * hold the write lock around their changes; it is reentrant, so a write may call another.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Raising this makes SQLite call onUpgrade on existing databases, and that only adds missing
     * tables.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Lists every entity in the database; a class left out gets no table on create or upgrade, so
     * its queries would find no table.
     */
    private static final Class<?>[] TABLES = {
            User.class, UserExtra.class, BooksType.class, ShareBooks.class, ShareBooksMember.class,
            ShareBooksFriendsMark.class, BillType.class, UserBill.class, UserBillType.class,
            FundAccount.class, FundBillType.class, UserCharge.class, Member.class, MemberCharge.class,
            AutoConfig.class, Budget.class, AccountRemind.class, Remind.class, CreditExtra.class,
            CreditRepayment.class, TransferCycle.class, LoanOwed.class, FixedFinanceProduct.class,
            ExpenseCharge.class, ExpenseProject.class, UserImages.class, ChargeImage.class,
            ImageUpload.class, Wish.class, WishCharge.class, SyncRecord.class
    };

    /**
     * The shared helper, guarded by the synchronized getInstance.
     */
    private static DBHelper instance;

    /**
     * A thread that takes this lock in nested writes must unlock it as many times as it locked it
     * before another thread can take it.
     */
    private final ReentrantLock writeLock = new ReentrantLock();

    /**
     * Code outside the package and its subclasses can reach a helper only through getInstance.
     */
    protected DBHelper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    public static synchronized DBHelper getInstance(Context context) {
        if (instance == null) {
            // The application context outlives any one screen, so keeping it in a static field
            // does not hold a screen in memory.
            instance = new DBHelper(context.getApplicationContext(), AppConfig.dbName);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // createTableIfNotExists skips tables that already exist, so running this again, as
            // onUpgrade does, creates only the missing ones.
            for (Class<?> table : TABLES) {
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            // SQLException is a checked exception that onCreate cannot declare, so it is rethrown
            // unchecked and opening the database fails with it.
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates the tables an older database lacks.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // oldVersion and newVersion are ignored, so every upgrade does the same thing.
        onCreate(database, connectionSource);
    }

    /**
     * The lock is never released for callers, so each lock() needs its own unlock(), usually in a
     * finally block.
     */
    public ReentrantLock getWriteLock() {
        return writeLock;
    }

    public Dao<User, String> getUserDao() throws SQLException {
        // ORMLite caches DAOs, so repeated calls for the same class return the same DAO.
        return getDao(User.class);
    }

    public Dao<UserExtra, String> getUserExtraDao() throws SQLException {
        return getDao(UserExtra.class);
    }

    public Dao<BooksType, String> getBooksTypeDao() throws SQLException {
        return getDao(BooksType.class);
    }

    public Dao<ShareBooks, String> getShareBooksDao() throws SQLException {
        return getDao(ShareBooks.class);
    }

    public Dao<ShareBooksMember, String> getShareBooksMemberDao() throws SQLException {
        return getDao(ShareBooksMember.class);
    }

    public Dao<ShareBooksFriendsMark, String> getShareBooksFriendsMarksDao() throws SQLException {
        return getDao(ShareBooksFriendsMark.class);
    }

    public Dao<UserBillType, Long> getUserBillTypeDao() throws SQLException {
        return getDao(UserBillType.class);
    }

    public Dao<FundAccount, String> getFundAccountDao() throws SQLException {
        return getDao(FundAccount.class);
    }

    public Dao<FundBillType, String> getFundBillTypeDao() throws SQLException {
        return getDao(FundBillType.class);
    }

    public Dao<UserCharge, String> getUserChargeDao() throws SQLException {
        return getDao(UserCharge.class);
    }

    public Dao<Member, String> getMemberDao() throws SQLException {
        return getDao(Member.class);
    }

    public Dao<MemberCharge, Long> getMemberChargeDao() throws SQLException {
        return getDao(MemberCharge.class);
    }

    public Dao<AutoConfig, String> getAutoConfigDao() throws SQLException {
        return getDao(AutoConfig.class);
    }

    public Dao<Remind, String> getRemindDao() throws SQLException {
        return getDao(Remind.class);
    }

    public Dao<CreditExtra, String> getCreditDao() throws SQLException {
        return getDao(CreditExtra.class);
    }

    public Dao<CreditRepayment, String> getCreditRepaymentDao() throws SQLException {
        return getDao(CreditRepayment.class);
    }

    public Dao<TransferCycle, String> getTransferCycleDao() throws SQLException {
        return getDao(TransferCycle.class);
    }

    public Dao<LoanOwed, String> getLoanOwedDao() throws SQLException {
        return getDao(LoanOwed.class);
    }

    public Dao<FixedFinanceProduct, String> getFixedFinanceProductDao() throws SQLException {
        return getDao(FixedFinanceProduct.class);
    }

    public Dao<ExpenseCharge, String> getExpenseChargeDao() throws SQLException {
        return getDao(ExpenseCharge.class);
    }

    public Dao<ExpenseProject, String> getExpenseProjectDao() throws SQLException {
        return getDao(ExpenseProject.class);
    }

    public Dao<UserImages, String> getUserImagesDao() throws SQLException {
        return getDao(UserImages.class);
    }

    public Dao<ImageUpload, String> getImageUploadDao() throws SQLException {
        return getDao(ImageUpload.class);
    }

    public Dao<SyncRecord, Long> getSyncDao() throws SQLException {
        return getDao(SyncRecord.class);
    }

    /**
     * One row for each sync of a user: the version it reached and its kind. The rows stay on this
     * device.
     */
    @DatabaseTable(tableName = "bk_sync")
    public static class SyncRecord {

        public static final String C_USER_ID = "cuserid";

        public static final String C_VERSION = "iversion";

        public static final String C_TYPE = "itype";

        public static final String C_UPDATE_TIME = "cwritedate";

        /**
         * The owning user's id; the column is indexed.
         */
        @DatabaseField(columnName = C_USER_ID, index = true)
        private String userId;

        @DatabaseField(columnName = C_VERSION)
        private long version;

        @DatabaseField(columnName = C_TYPE)
        private int type;

        @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
        private Date updateTime;

        /**
         * ORMLite needs this constructor to read rows.
         */
        public SyncRecord() {
        }

        public SyncRecord(String userId, long version, int type) {
            this.userId = userId;
            this.version = version;
            this.type = type;
            // Stamped with the device's clock when the object is built, not when the row is saved.
            this.updateTime = new Date();
        }
    }
}
