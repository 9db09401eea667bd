package com.lormevio.accounting.sync;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.event.AccountBookChangeEvent;
import com.lormevio.accounting.event.MergeResultEvent;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MergeNoLoginUserDataActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.NetworkUtil;
import com.lormevio.accounting.util.SpUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.TmpTableDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.ColumnArg;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 *  用户登录前数据和登录后数据合并工具类.
 * <ul>
 * <li>弹出合并询问</li>
 * </ul>
 */
public class UserAccountMerger {

    /**
     * Names of the temporary tables built by buildTmpTables and read through TmpTableDao.
     * dropTmpTables spells the same fifteen names as literals, so a table added or renamed here
     * must be changed there too, or it will not be dropped between merges.
     */
    private static final String TMP_USER_CHARGE = "tmp_user_charge";
    private static final String TMP_USER_BILL_TYPE = "tmp_user_bill_type";
    private static final String TMP_FUND_INFO = "tmp_fund_info";
    private static final String TMP_AUTO_ACCOUNT = "tmp_auto_account";
    private static final String TMP_BOOKS_TYPE = "tmp_books_type";
    private static final String TMP_MEMBER = "tmp_member";
    private static final String TMP_MEMBER_CHARGE = "tmp_member_charge";
    private static final String TMP_REMIND = "tmp_remind";
    private static final String TMP_CREDIT = "tmp_credit";
    private static final String TMP_LOAN = "tmp_loan";
    private static final String TMP_CREDIT_REPAYMENT = "tmp_credit_repayment";
    private static final String TMP_FIXED_FINANCE_PRODUCT = "tmp_fixed_finance_product";
    private static final String TMP_EXPENSE_CHARGE = "tmp_expense_charge";
    private static final String TMP_EXPENSE_PROJECT = "tmp_expense_project";
    private static final String TMP_USER_IMAGES = "tmp_user_images";

    /**
     * Application context, kept so the merger can outlive the calling Activity. The DBHelper
     * lookups, the temp DAOs and the prompt Intent all go through it.
     */
    private final Context appContext;
    private Logger logger = new Logger("UserAccountMergeHelper");
    /**
     * Cache of temp-table DAOs keyed by table name. getTmpDao creates it on first use, and it is
     * then reused by both transactions and by later merges run through this instance.
     */
    private Map<String, TmpTableDao> tmpDaos;

    /**
     * Stores only the application context; the temp-DAO cache stays null until the first getTmpDao
     * call.
     */
    UserAccountMerger(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Entity classes whose versions decide both whether a merge is offered (hasNewerData) and
     * which offline sync version is written afterwards (getMaxVersion). With only UserCharge
     * listed, changes in other tables alone neither trigger the prompt nor move the version.
     */
    private static Class[] getMergeClasses() {
        return new Class[]{UserCharge.class};
    }

    /**
     * 检查一个用户是否可以合并非登录数据.
     */
    private boolean isMergeable(User user) {
        // All three conditions must hold: the user is still the app's current user, is a
        // registered account, and the network is up. promptMerge checks this again in its
        // subscriber, because the user or the network can change while the asynchronous queries
        // run.
        return JZApp.getCurrentUser().getUserId().equals(user.getUserId()) && user.isUserRegistered() &&
                NetworkUtil.isNetworkAvailable();
    }

    /**
     * 检查一个用户是否需要合并,提示用户进行数据合并.
     */
    void promptMerge(final User user) {
        if (!isMergeable(user)) {
            return;
        }
        // The comparison point is the later of the stored offline sync version and the creation
        // time saved for the no-login user. For example, 1000 and 1500 give 1500, so rows
        // versioned at or below both are not counted as new.
        long offLineSyncVer = user.getUserExtra().getOffLineSyncVer();
        // Read as a string from shared preferences. When present it must parse as a long, or
        // Long.valueOf throws NumberFormatException here, before any query starts.
        String userCreateDate = SpUtils.getString(appContext, "SP_NO_LOGIN_USER_CREATE_DATE");
        final long syncVer;
        if (!TextUtils.isEmpty(userCreateDate)) {
            long offStartDate = Long.valueOf(userCreateDate);
            syncVer = Math.max(offStartDate, offLineSyncVer);
        } else {
            syncVer = offLineSyncVer;
        }
        // Looks up the offline (no-login) user, then asks the database whether that user has rows
        // of the merge classes with a version above syncVer. The chained Single yields a Boolean.
        DaoProvider.getInstance().getUserDao().getOfflineUser(appContext).flatMap(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                User offlineUser = (User) o;
                return DaoProvider.getInstance().getDatabase().hasNewerData(appContext, offlineUser
                        .getUserId(), syncVer, getMergeClasses());
            }
        }).filter(new Predicate() {
            // Only a true result reaches the subscriber; a false result ends the chain without a
            // prompt.
            @Override
            public boolean test(Object o) throws Exception {
                Boolean isMerged = (Boolean) o;
                return isMerged;
            }
        }).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                // Rechecked because the current user or the network may have changed during the
                // asynchronous lookup.
                if (!isMergeable(user)) {
                    return;
                }
                // The prompt is suppressed while the start screen is the top activity; the
                // comparison uses the class name.
                Activity activity = BaseActivity.getTopActivity();
                if (activity.getClass().getName().equals(StartActivity.class.getName())) {
                    return;
                }
                Intent intent = new Intent(appContext, MergeNoLoginUserDataActivity.class);
                // NEW_TASK is required because the activity is started from the application
                // context, not from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
            }
        });
    }

    /**
     * 合并非登录数据.
     * @param noLoginUser 用户
     * @param byWriteDate 是否根据写入时间进行过滤,{@code false}则根据依据账单日期进行过滤
     * @param startDate 起始时间(包含),如果为null则使用此用户的离线同步版本时间
     * @param endDate 截止时间(包含)
     * @return 返回是否开始合并
     */
    boolean mergeNoLoginUserData(final User noLoginUser, final boolean byWriteDate, @Nullable final Date startDate, @Nullable final Date
            endDate) {
        // Only a registered target account can receive the data. Returning false tells the caller
        // that nothing was started.
        if (!noLoginUser.isUserRegistered()) {
            logger.d("mergeNoLoginUserData to a no login user!");
            return false;
        }
        // The target must still be the current user; otherwise nothing runs and false is returned.
        if (noLoginUser.getUserId().equals(JZApp.getCurrentUser().getUserId())) {
            DaoProvider.getInstance().getUserDao().getOfflineUser(appContext).flatMap(new Function() {
                @Override
                public Object apply(Object o) throws Exception {
                    // The offline user is the source of the copied rows, and noLoginUser is the
                    // target whose user id the inserted rows receive.
                    User user = (User) o;
                    //如果没有指定合并数据的起始时间,则从登录用户离线数据最新版本号开始
                    Date offStartDate;
                    if (startDate == null) {
                        // Example: with startDate null and an offline sync version of 1500,
                        // charges whose date field is at or after new Date(1500) are copied.
                        offStartDate = new Date(noLoginUser.getUserExtra().getOffLineSyncVer());
                    } else {
                        offStartDate = startDate;
                    }
                    return mergeUserData(appContext, user, noLoginUser, byWriteDate, offStartDate, endDate);
                }
            }).subscribe(new Consumer() {
                @Override
                public void accept(Object o) throws Exception {
                    // Count of rows inserted by copyTmpDataToUser. An AccountBookChangeEvent is
                    // posted only when at least one row was added.
                    Integer integer = (Integer) o;
                    // The offline sync version is advanced on success and on failure alike, so the
                    // same data is not offered for merging again at once.
                    setToCurrentVersion(appContext, noLoginUser);
                    JZApp.getEBus().post(new MergeResultEvent(true));
                    if (integer > 0) {
                        JZApp.getEBus().post(new AccountBookChangeEvent(JZApp.getCurrentUser()));
                    }
                    // On success the temp tables are dropped last; on failure they are dropped
                    // first. Either way, the next buildTmpTables also drops them before
                    // rebuilding.
                    dropTmpTables(DBHelper.getInstance(appContext).getWritableDatabase());
                }
            }, new Consumer() {
                @Override
                public void accept(Object o) throws Exception {
                    // Any error from either transaction or from the version lookup lands here. The
                    // rolled-back transaction leaves the user tables unchanged, and listeners
                    // receive a MergeResultEvent carrying false.
                    Throwable throwable = (Throwable) o;
                    dropTmpTables(DBHelper.getInstance(appContext).getWritableDatabase());
                    setToCurrentVersion(appContext, noLoginUser);
                    JZApp.getEBus().post(new MergeResultEvent(false));
                    logger.d("mergeNoLoginUserData failed!", throwable);
                }
            });
            // True only means the merge was started; its outcome arrives later as a
            // MergeResultEvent.
            return true;
        } else {
            logger.d("mergeNoLoginUserData user has changed!");
            return false;
        }
    }

    /**
     * Fire-and-forget update of the stored offline sync version. A result of zero or fewer updated
     * rows is only logged.
     */
    private void setToCurrentVersion(Context appContext, User noLoginUser) {
        updateOfflineSyncVer(appContext, noLoginUser).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                Integer integer = (Integer) o;
                if (integer <= 0) {
                    logger.d("setToCurrentVersion failed!");
                }
            }
        });
    }

    /**
     * Sets the offline sync version to the larger of the current time and the offline user's
     * highest merge-class version, then stores the UserExtra. For example, now 1700 and maximum
     * version 1800 give 1800. The Single yields the update count from updateUserExtra.
     */
    public static Single<Integer> updateOfflineSyncVer(Context context, final User offlineUser) {
        final Context appContext = context.getApplicationContext();
        return DaoProvider.getInstance().getDatabase().getMaxVersion(appContext, offlineUser.getUserId(),
                getMergeClasses()).map(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                Long maxVer = (Long) o;
                long currentVer = System.currentTimeMillis();
                long syncVer = Math.max(currentVer, maxVer);
                UserExtra userExtra = offlineUser.getUserExtra();
                userExtra.setOffLineSyncVer(syncVer);
                User curUser = JZApp.getCurrentUser();
                // When the offline user is the same account as the in-memory current user, that
                // copy is updated too, so code reading the current user sees the new value without
                // reloading.
                if (offlineUser.getUserId().equals(curUser.getUserId())) {
                    curUser.getUserExtra().setOffLineSyncVer(syncVer);
                }
                return userExtra;
            }
        }).flatMap(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                UserExtra extra = (UserExtra) o;
                return DaoProvider.getInstance().getUserExtraDao().updateUserExtra(appContext, extra);
            }
        });
    }

    /**
     * Drops each temp table by name. A table that does not exist makes execSQL throw, and
     * execQuietly swallows that, so the loop always reaches the end of the list.
     */
    private static void dropTmpTables(SQLiteDatabase database) {
        String[] temps = new String[]{"tmp_user_charge", "tmp_user_bill_type", "tmp_fund_info", "tmp_auto_account",
                "tmp_books_type", "tmp_member", "tmp_member_charge", "tmp_remind", "tmp_credit", "tmp_loan",
                "tmp_credit_repayment", "tmp_fixed_finance_product", "tmp_expense_charge", "tmp_expense_project",
                "tmp_user_images"};
        for (String temp : temps) {
            execQuietly(database, "drop table " + temp);
        }
    }

    /**
     * Any exception from the statement is discarded; it is used where failure, such as a missing
     * table, is expected.
     */
    private static void execQuietly(SQLiteDatabase database, String sql) {
        try {
            database.execSQL(sql);
        } catch (Exception ignored) {
        }
    }

    /**
     * 使用临时表合并数据.
     * 1.创建临时表.
     * 2.批量插入数据.
     * 3.更新复制到用户表
     */
    private Single<Integer> mergeUserData(final Context context, final User user, final User oldUser, final
    boolean
                                                  byWriteDate, final Date startDate, final Date endDate) {
        // The work runs as two separate transactions, so the temp tables can be committed even if
        // copying later fails. Between them, the target user's highest version is read, and maxVer
        // + 1 becomes the version of every inserted row (for example 500 gives 501). Every copied
        // row therefore carries a version above any the target already had.
        return mergeDataInTransaction(context, user, byWriteDate, startDate, endDate).flatMap(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                return DaoProvider.getInstance().getDatabase().getUserMaxVersion(context, oldUser.getUserId());
            }
        }).flatMap(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                Long maxVer = (Long) o;
                return updateVersionInTransaction(context, oldUser.getUserId(), maxVer + 1);
            }
        });
    }

    /**
     * Runs buildTmpTables inside an ORMLite transaction on the shared connection source. An
     * exception rolls the transaction back and reaches the Single as an error, because
     * Single.create turns a thrown exception into onError.
     */
    private Single<Integer> mergeDataInTransaction(final Context context, final User user, final boolean byWriteDate,
                                         final Date startDate, final Date endDate) {
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> singleEmitter) throws Exception {
                singleEmitter.onSuccess(TransactionManager.callInTransaction(DBHelper.getInstance
                        (context).getConnectionSource(), new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        return buildTmpTables(context, user, byWriteDate, startDate, endDate);
                    }
                }));
            }
        });
    }

    /**
     * 建立临时表数据.
     *
     * @param user 用户
     */
    private int buildTmpTables(Context context, User user, boolean byWriteDate, Date startDate, @Nullable Date endDate) throws
            SQLException {
        Dao<UserCharge, String> userChargeDao;
        Dao<BooksType, String> booksTypeDao;
        Dao<UserBillType, Long> userBillTypeDao;
        Dao<MemberCharge, Long> memberChargeDao;
        Dao<Member, String> memberDao;
        Dao<FundAccount, String> fundAccountDao;
        Dao<CreditExtra, String> creditDao;
        Dao<CreditRepayment, String> creditRepaymentDao;
        Dao<Remind, String> remindDao;
        Dao<AutoConfig, String> autoConfigDao;
        Dao<LoanOwed, String> loanOwedDao;
        Dao<FixedFinanceProduct, String> fixedFinanceProductDao;
        Dao<ExpenseCharge, String> expenseChargeDao;
        Dao<ExpenseProject, String> expenseProjectDao;
        Dao<UserImages, String> userImagesDao;
        // All steps use the one writable database. Old temp tables are dropped first because
        // CREATE TABLE … AS fails when the table already exists.
        DBHelper dbHelper = DBHelper.getInstance(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        dropTmpTables(database);

        userChargeDao = dbHelper.getUserChargeDao();
        // The same column, write time or bill date, bounds both ends of the range.
        String dataField = byWriteDate ? "cwritedate" : "cbilldate";
        QueryBuilder<UserCharge, String> chargeQuery = userChargeDao.queryBuilder();
        Where<UserCharge, String> chargeWhere = chargeQuery.where();
        // Selects charges of the source user from startDate on, excluding rows with operatortype
        // 2. Every lookup in this class filters out that value the same way.
        chargeWhere.eq("cuserid", user.getUserId()).ge(dataField, startDate).ne("operatortype", 2);
        int and;
        // In ORMLite, and(n) folds the last n clauses into one AND, so n must equal the clauses
        // added. That is eq, ge and ne, plus le when an end date is given: 4 with an end date, 3
        // without.
        if (endDate != null) {
            chargeWhere.le(dataField, endDate);
            and = 4;
        } else {
            and = 3;
        }
        chargeWhere.and(and);
        // CREATE TABLE … AS copies the rows selected by the prepared SQL. The chargeQuery builder
        // is kept and reused below as a join source, which limits the other tables to rows
        // reachable from these charges.
        database.execSQL(String.format("create table %s as %s", TMP_USER_CHARGE, chargeQuery.prepareStatementString
                ()));

        booksTypeDao = dbHelper.getBooksTypeDao();
        QueryBuilder<BooksType, String> booksTypeQuery = booksTypeDao.queryBuilder();
        // Books referenced by the selected charges, joined on cbooksid. distinct keeps one row per
        // book even when many charges share it.
        booksTypeQuery.distinct().join("cbooksid", "cbooksid", chargeQuery);
        database.execSQL(String.format("create table %s as %s", TMP_BOOKS_TYPE, booksTypeQuery.prepareStatementString
                ()));

        userBillTypeDao = dbHelper.getUserBillTypeDao();
        QueryBuilder<UserBillType, Long> billTypeQuery = userBillTypeDao.queryBuilder();
        QueryBuilder.JoinType innerJoinType = QueryBuilder.JoinType.INNER;
        QueryBuilder.JoinWhereOperation andOperation = QueryBuilder.JoinWhereOperation.AND;
        // Bill types of those books whose owner equals the book's owner. ColumnArg compares the
        // two columns directly instead of binding a value.
        billTypeQuery.join("cbooksid", "cbooksid", booksTypeQuery, innerJoinType, andOperation).distinct()
                .where().eq("cuserid", new ColumnArg("bk_books_type", "cuserid"));
        database.execSQL(String.format("create table %s as %s", TMP_USER_BILL_TYPE, billTypeQuery
                .prepareStatementString()));

        memberChargeDao = dbHelper.getMemberChargeDao();
        QueryBuilder<MemberCharge, Long> memberChargeQuery = memberChargeDao.queryBuilder();
        // Member-charge rows joined to the selected charges through ORMLite's foreign-field join,
        // again excluding operatortype 2.
        memberChargeQuery.join(chargeQuery).where().ne("operatortype", 2);
        database.execSQL(String.format("create table %s as %s", TMP_MEMBER_CHARGE, memberChargeQuery
                .prepareStatementString()));

        memberDao = dbHelper.getMemberDao();
        QueryBuilder<Member, String> memberQuery = memberDao.queryBuilder();
        // Members appearing in those member charges. Because of the chain charges → member charges
        // → members, a member without a selected charge is not copied.
        memberQuery.distinct().join(memberChargeQuery);
        database.execSQL(String.format("create table %s as %s", TMP_MEMBER, memberQuery
                .prepareStatementString()));

        fundAccountDao = dbHelper.getFundAccountDao();
        QueryBuilder<FundAccount, String> fundAccountQuery = fundAccountDao.queryBuilder();
        // Fund accounts used by the selected charges. The credit, repayment and remind tables
        // below hang off this query in turn.
        fundAccountQuery.distinct().join(chargeQuery);
        database.execSQL(String.format("create table %s as %s", TMP_FUND_INFO, fundAccountQuery
                .prepareStatementString()));

        creditDao = dbHelper.getCreditDao();
        QueryBuilder<CreditExtra, String> creditQuery = creditDao.queryBuilder();
        // Credit entries of those fund accounts.
        creditQuery.distinct().join(fundAccountQuery);
        database.execSQL(String.format("create table %s as %s", TMP_CREDIT, creditQuery
                .prepareStatementString()));

        creditRepaymentDao = dbHelper.getCreditRepaymentDao();
        QueryBuilder<CreditRepayment, String> creditRepaymentQuery = creditRepaymentDao.queryBuilder();
        // Repayments of those credit entries.
        creditRepaymentQuery.distinct().join(creditQuery);
        database.execSQL(String.format("create table %s as %s", TMP_CREDIT_REPAYMENT,
                creditRepaymentQuery.prepareStatementString()));

        remindDao = dbHelper.getRemindDao();
        QueryBuilder<Remind, String> remindQuery = remindDao.queryBuilder();
        // Reminds linked to those credit entries. Reminds of loans and finance products are
        // appended below, once the tables they join through exist.
        remindQuery.distinct().join(creditQuery);
        database.execSQL(String.format("create table %s as %s", TMP_REMIND, remindQuery
                .prepareStatementString()));

        autoConfigDao = dbHelper.getAutoConfigDao();
        QueryBuilder<AutoConfig, String> autoConfigQuery = autoConfigDao.queryBuilder();
        // Auto-recording rules whose iconfigid equals the cid of a selected charge.
        autoConfigQuery.distinct().join("iconfigid", "cid", chargeQuery).where().ne("operatortype", 2);
        database.execSQL(String.format("create table %s as %s", TMP_AUTO_ACCOUNT, autoConfigQuery
                .prepareStatementString()));

        loanOwedDao = dbHelper.getLoanOwedDao();
        QueryBuilder<LoanOwed, String> loanOwedQuery = loanOwedDao.queryBuilder();
        // Loans whose loanid equals the cid of a selected charge.
        loanOwedQuery.distinct().join("loanid", "cid", chargeQuery).where().ne("operatortype", 2);
        database.execSQL(String.format("create table %s as %s", TMP_LOAN, loanOwedQuery
                .prepareStatementString()));

        userImagesDao = dbHelper.getUserImagesDao();
        QueryBuilder<UserImages, String> userImagesQuery = userImagesDao.queryBuilder();
        // Images whose pid equals a selected loan's loanid. Expense images are appended to the
        // same table near the end of this method.
        userImagesQuery.distinct().join("pid", "loanid", loanOwedQuery).where().ne("operatortype", 2);
        database.execSQL(String.format("create table %s as %s", TMP_USER_IMAGES, userImagesQuery
                .prepareStatementString()));

        //将remind也迁移到正在备份的tmp表里
        List<Remind> tmpList = dbHelper.getRemindDao().queryBuilder().distinct().join(loanOwedQuery).query();
        // Creating through the TmpTableDao appends these rows to the tmp_remind built from credit
        // reminds. Nothing is inserted when no selected loan has a remind.
        if (tmpList.size() > 0) {
            Dao<Remind, ?> tmpRemindDao = getTmpDao(Remind.class, TMP_REMIND);
            tmpRemindDao.create(tmpList);
        }

        //创建理财产品临时表
        fixedFinanceProductDao = dbHelper.getFixedFinanceProductDao();
        QueryBuilder<FixedFinanceProduct, String> fixedFinanceProductQuery = fixedFinanceProductDao.queryBuilder();
        // Selects finance products whose id equals the first 36 characters of a selected charge's
        // cid, which is the length of a UUID string. This is the same prefix rule that
        // replaceRecordId uses for type-7 charges.
        fixedFinanceProductQuery.distinct().where().raw("bk_fixed_finance_product.cproductid in (select substr(cid, 1, 36) "
                + "from (" + chargeQuery.prepareStatementString() + "))");
        database.execSQL(String.format("create table %s as %s", TMP_FIXED_FINANCE_PRODUCT,
                fixedFinanceProductQuery.prepareStatementString()));

        //将理财产品的remind也迁移到正在备份的tmp表里
        List<Remind> tmpList2 = dbHelper.getRemindDao().queryBuilder().distinct().join(fixedFinanceProductQuery).query();
        // Reminds of those products are appended to tmp_remind the same way as the loan reminds.
        if (tmpList2.size() > 0) {
            Dao<Remind, ?> tmpRemindDao = getTmpDao(Remind.class, TMP_REMIND);
            tmpRemindDao.create(tmpList2);
        }

        //创建报销临时表
        expenseChargeDao = dbHelper.getExpenseChargeDao();
        QueryBuilder<ExpenseCharge, String> expenseChargeQuery = expenseChargeDao.queryBuilder();
        // Expense records whose ecid equals the cid of a selected charge.
        expenseChargeQuery.distinct().join("ecid", "cid", chargeQuery).where()
                .ne("operatortype", 2);
        database.execSQL(String.format("create table %s as %s", TMP_EXPENSE_CHARGE,
                expenseChargeQuery.prepareStatementString()));

        //创建项目临时表
        expenseProjectDao = dbHelper.getExpenseProjectDao();
        QueryBuilder<ExpenseProject, String> expenseProjectQuery = expenseProjectDao.queryBuilder();
        // Projects of those expense records, through the foreign-field join.
        expenseProjectQuery.distinct().join(expenseChargeQuery).where()
                .ne("operatortype", 2);
        database.execSQL(String.format("create table %s as %s", TMP_EXPENSE_PROJECT,
                expenseProjectQuery.prepareStatementString()));

        //将报销图片迁移到正在备份的tmp表里
        List<UserImages> expenseImageTmpList = dbHelper.getUserImagesDao().queryBuilder().distinct().join("pid", "ecid",
                expenseChargeQuery).where()
                .ne("operatortype", 2).query();
        // Expense images, whose pid matches a selected ecid, are appended beside the loan images
        // in tmp_user_images.
        if (expenseImageTmpList.size() > 0) {
            Dao<UserImages, ?> tmpUserImagesDao = getTmpDao(UserImages.class, TMP_USER_IMAGES);
            tmpUserImagesDao.create(expenseImageTmpList);
        }

        // Always 0; mergeUserData only needs this transaction to finish before copying starts.
        return 0;
    }

    /**
     * Second transaction: the id rewrites in the temp tables and the inserts into the user tables
     * commit or roll back together. The Single emits the number of inserted rows.
     */
    private Single<Integer> updateVersionInTransaction(final Context context, final String userId, final long version) {
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> singleEmitter) throws Exception {
                singleEmitter.onSuccess(TransactionManager.callInTransaction(DBHelper.getInstance
                        (context).getConnectionSource(), new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        return copyTmpDataToUser(context, userId, version);
                    }
                }));
            }
        });
    }

    /**
     * 更新临时表关系,即更新临时数据到用户表里.
     */
    private int copyTmpDataToUser(Context context, final String userId, final long version) throws SQLException {
        // processed sums the values returned by each create call, which is the number of rows
        // inserted.
        int processed = 0;
        DBHelper dbHelper = DBHelper.getInstance(context);

        //复制remind到用户表里
        Dao tmpDao;
        // Reminds come first because their new ids are written into the temp credit, loan, product
        // and expense rows before those tables are copied below.
        tmpDao = getTmpDao(Remind.class, TMP_REMIND);
        long remindCount = tmpDao.queryRawValue("select count(1) from tmp_remind");
        if (remindCount > 0) {
            Dao<Remind, String> remindDao = dbHelper.getRemindDao();
            QueryBuilder<Remind, String> remindQueryBuilder = remindDao.queryBuilder();
            Remind remindTmp;
            // Each iteration reads one temp row by offset. Calling where() again replaces the
            // builder's previous condition, so one builder serves the whole loop.
            for (long i = 0; i < remindCount; i++) {
                remindTmp = (Remind) tmpDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                // A remind matches an existing remind of the target user by type and name.
                remindQueryBuilder.where().eq("cuserid", userId).eq("itype", remindTmp.getType())
                        .eq("cremindname", remindTmp.getName()).ne("operatortype", 2).and(4);
                Remind remindDB = remindQueryBuilder.queryForFirst();
                String newRemindId;
                // This pattern repeats for most tables. On a match, the temp row adopts the
                // existing id and is not inserted. Without a match, it gets a fresh UUID and is
                // inserted. Either way, replaceRecordId first rewrites the old id everywhere the
                // temp tables refer to it.
                if (remindDB == null) {
                    newRemindId = UUID.randomUUID().toString();
                } else {
                    newRemindId = remindDB.getRemindId();
                }
                // Runs before the insert so the dependent temp rows already carry newRemindId. The
                // in-memory object still holds the old id, which is why it is set explicitly
                // below.
                replaceRecordId("bk_user_remind", remindTmp.getRemindId(), newRemindId);
                if (remindDB == null) {
                    remindTmp.setRemindId(newRemindId);
                    remindTmp.setUserId(userId);
                    remindTmp.setVersion(version);
                    processed += remindDao.create(remindTmp);
                }
            }
        }

        //复制成员到用户表里
        tmpDao = getTmpDao(Member.class, TMP_MEMBER);
        // Members are matched by name. Their ids are rewritten before member charges and auto
        // rules are copied, so those rows point at the member that is kept.
        long memberCount = tmpDao.queryRawValue("select count(1) from tmp_member");
        if (memberCount > 0) {
            Dao<Member, String> memberDao = dbHelper.getMemberDao();
            QueryBuilder<Member, String> memberQueryBuilder = memberDao.queryBuilder();
            Member memberTmp;
            for (long i = 0; i < memberCount; i++) {
                memberTmp = (Member) tmpDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                memberQueryBuilder.where().eq("cuserid", userId).eq("cname", memberTmp
                        .getName()).ne("operatortype", 2).and(3);
                Member memberDB = memberQueryBuilder.queryForFirst();
                String newMemberId;
                if (memberDB == null) {
                    newMemberId = UUID.randomUUID().toString();
                } else {
                    newMemberId = memberDB.getMemberId();
                }
                replaceRecordId("bk_member", memberTmp.getMemberId(), newMemberId);
                if (memberDB == null) {
                    memberTmp.setMemberId(newMemberId);
                    memberTmp.setUserId(userId);
                    memberTmp.setVersion(version);
                    processed += memberDao.create(memberTmp);
                }
            }
        }

        //复制账本到用户表里
        tmpDao = getTmpDao(BooksType.class, TMP_BOOKS_TYPE);
        // Books come before bill types and charges because the bill-type match below reads a books
        // id that this pass has already rewritten in tmp_user_bill_type.
        long booksTypeCount = tmpDao.queryRawValue("select count(1) from tmp_books_type");
        if (booksTypeCount > 0) {
            Dao<BooksType, String> booksTypeDao = dbHelper.getBooksTypeDao();
            QueryBuilder<BooksType, String> booksTypeQueryBuilder = booksTypeDao.queryBuilder();
            BooksType booksTypeTmp;
            for (long i = 0; i < booksTypeCount; i++) {
                booksTypeTmp = (BooksType) tmpDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                // Books are matched by name only, so two source books of the same name both map
                // onto the one target book.
                booksTypeQueryBuilder.where().eq("cuserid", userId).eq("cbooksname", booksTypeTmp.getName())
                        .ne("operatortype", 2).and(3);
                BooksType booksTypeDB = booksTypeQueryBuilder.queryForFirst();
                String newBooksId;
                if (booksTypeDB == null) {
                    newBooksId = UUID.randomUUID().toString();
                } else {
                    newBooksId = booksTypeDB.getBooksId();
                }
                replaceRecordId("bk_books_type", booksTypeTmp.getBooksId(),
                        newBooksId);
                if (booksTypeDB == null) {
                    booksTypeTmp.setUserId(userId);
                    booksTypeTmp.setVersion(version);
                    booksTypeTmp.setBooksId(newBooksId);
                    processed += booksTypeDao.create(booksTypeTmp);
                }
            }
        }

        //复制账单类型数据到用户表里
        tmpDao = getTmpDao(UserBillType.class, TMP_USER_BILL_TYPE);
        long billTypeCount = tmpDao.queryRawValue("select count(1) from tmp_user_bill_type");
        if (billTypeCount > 0) {
            // Every bill type inserted in this pass takes the same value, the target user's
            // current highest iorder.
            int maxOrder = (int) dbHelper.getUserBillTypeDao().queryRawValue
                    ("select max(iorder) from bk_user_bill_type ub " +
                            "where cuserid = ?", userId);
            // ifnull makes an empty table count as maximum 1, so the first inserted type gets id
            // 2. Otherwise each insert takes the next number after the current maximum: for
            // example, 57 gives 58, then 59.
            long maxId = Long.valueOf(dbHelper.getUserBillTypeDao().queryRaw("select ifnull(max(cid), 1) from " +
                    "bk_user_bill_type").getFirstResult()[0]);
            Dao<UserBillType, Long> billTypeDao = dbHelper.getUserBillTypeDao();
            QueryBuilder<UserBillType, Long> billTypeQueryBuilder = billTypeDao.queryBuilder();
            UserBillType billTypeTmp;
            for (long i = 0; i < billTypeCount; i++) {
                billTypeTmp = (UserBillType) tmpDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                // Matches on book, owner and name. The book id here is already the target's id
                // thanks to the books pass above.
                billTypeQueryBuilder.where().eq("cbooksid", billTypeTmp.getBooksId()).eq("cuserid", userId)
                        .eq("cname", billTypeTmp.getName()).ne("operatortype", 2).and(4);
                UserBillType billTypeDB = billTypeQueryBuilder.queryForFirst();
                String newBillId;
                if (billTypeDB == null) {
                    newBillId = UUID.randomUUID().toString();
                } else {
                    newBillId = billTypeDB.getBillId();
                }
                replaceRecordId("bk_user_bill_type", billTypeTmp.getBillId(),
                        newBillId);
                if (billTypeDB == null) {
                    // 使用本地最大ID之后的下一个ID
                    maxId += 1;
                    billTypeTmp._setId(maxId);
                    billTypeTmp.setBillId(newBillId);
                    billTypeTmp.setUserId(userId);
                    billTypeTmp.setVersion(version);
                    billTypeTmp.setOrder(maxOrder);
                    billTypeTmp.setOperationType(1);
                    processed += billTypeDao.create(billTypeTmp);
                }
            }
        }

        //复制账户信息到用户表里
        tmpDao = getTmpDao(FundAccount.class, TMP_FUND_INFO);
        // Fund accounts are matched by parent and name.
        long fundAccountCount = tmpDao.queryRawValue("select count(1) from tmp_fund_info");
        if (fundAccountCount > 0) {
            Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();
            QueryBuilder<FundAccount, String> fundAccountQueryBuilder = fundAccountDao.queryBuilder();
            FundAccount fundAccountTmp;
            for (long i = 0; i < fundAccountCount; i++) {
                fundAccountTmp = (FundAccount) tmpDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                fundAccountQueryBuilder.where().eq("cuserid", userId).eq("cparent", fundAccountTmp.getParent())
                        .eq("cacctname", fundAccountTmp.getAccountName()).ne("operatortype", 2).and(4);
                FundAccount fundAccountDB = fundAccountQueryBuilder.queryForFirst();
                String newFundId;
                if (fundAccountDB == null) {
                    newFundId = UUID.randomUUID().toString();
                } else {
                    newFundId = fundAccountDB.getFundId();
                }
                replaceRecordId("bk_fund_info",
                        fundAccountTmp.getFundId(), newFundId);
                if (fundAccountDB == null) {
                    fundAccountTmp.setFundId(newFundId);
                    fundAccountTmp.setUserId(userId);
                    fundAccountTmp.setVersion(version);
                    processed += fundAccountDao.create(fundAccountTmp);
                } else {
                    //新用户数据库中已经有了与此待插入数据相同名称的账户，那么相应的信用卡信息也不能复制了
                    Dao tmpCreditDao = getTmpDao(CreditExtra.class, TMP_CREDIT);
                    // replaceRecordId has already changed the temp credit's key and the
                    // repayments' ccardid to newFundId, so deleting by newFundId removes the rows
                    // of this account before the credit and repayment passes.
                    tmpCreditDao.deleteById(newFundId);
                    DeleteBuilder<CreditRepayment, ?> deleteBuilder = getTmpDao(CreditRepayment.class, TMP_CREDIT_REPAYMENT).deleteBuilder();
                    deleteBuilder.where().eq("ccardid", newFundId);
                    deleteBuilder.delete();
                }
            }
        }

        //复制信用卡信息到用户表里
        tmpDao = getTmpDao(CreditExtra.class, TMP_CREDIT);
        // Credit rows that survived those deletes are inserted when the target has no live credit
        // entry for the same fund. No id is rewritten, because the row is addressed by its fund
        // id.
        long creditCount = tmpDao.queryRawValue("select count(1) from tmp_credit");
        if (creditCount > 0) {
            Dao<CreditExtra, String> creditDao = dbHelper.getCreditDao();
            QueryBuilder<CreditExtra, String> creditQueryBuilder = creditDao.queryBuilder();
            CreditExtra creditTmp;
            for (long i = 0; i < creditCount; i++) {
                creditTmp = (CreditExtra) tmpDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                creditQueryBuilder.where().eq("cuserid", userId).eq("cfundid", creditTmp.getFundAccount().getFundId())
                        .ne("operatortype", 2).and(3);
                CreditExtra creditDB = creditQueryBuilder.queryForFirst();
                if (creditDB == null) {
                    creditTmp.setUserId(userId);
                    creditTmp.setVersion(version);
                    creditTmp.setOperationType(0);
                    processed += creditDao.create(creditTmp);
                }
            }
        }

        //复制信用卡还款信息到用户表里
        tmpDao = getTmpDao(CreditRepayment.class, TMP_CREDIT_REPAYMENT);
        long creditRepaymentCount = tmpDao.queryRawValue("select count(1) from tmp_credit_repayment");
        if (creditRepaymentCount > 0) {
            Dao<CreditRepayment, String> creditRepaymentDao = dbHelper.getCreditRepaymentDao();
            QueryBuilder<CreditRepayment, String> creditRepaymentQueryBuilder = creditRepaymentDao.queryBuilder();
            CreditRepayment creditRepaymentTmp;
            for (long i = 0; i < creditRepaymentCount; i++) {
                creditRepaymentTmp = (CreditRepayment) tmpDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                // Repayments match on card, instalment count, amount and apply date. The chosen id
                // is also written into the cid of type-3 charges by replaceRecordId.
                creditRepaymentQueryBuilder.where().eq("ccardid", creditRepaymentTmp.getCreditExtra().getCreditId())
                        .eq("iinstalmentcount", creditRepaymentTmp.getInstalmentCount())
                        .eq("repaymentmoney", creditRepaymentTmp.getRepaymentMoney())
                        .eq("capplydate", creditRepaymentTmp.getApplyDate())
                        .ne("operatortype", 2).and(5);
                CreditRepayment creditRepaymentDB = creditRepaymentQueryBuilder.queryForFirst();
                String newCreditRePaymentId;
                if (creditRepaymentDB == null) {
                    newCreditRePaymentId = UUID.randomUUID().toString();
                } else {
                    newCreditRePaymentId = creditRepaymentDB.getRepaymentId();
                }
                replaceRecordId("bk_credit_repayment",
                        creditRepaymentTmp.getRepaymentId(), newCreditRePaymentId);
                if (creditRepaymentDB == null) {
                    creditRepaymentTmp.setRepaymentId(newCreditRePaymentId);
                    creditRepaymentTmp.setUserId(userId);
                    creditRepaymentTmp.setVersion(version);
                    processed += creditRepaymentDao.create(creditRepaymentTmp);
                }
            }
        }

        //复制理财产品到用户表中,同时更新对应账户状态
        tmpDao = getTmpDao(FixedFinanceProduct.class, TMP_FIXED_FINANCE_PRODUCT);
        long fixedFinanceProductCount = tmpDao.queryRawValue("select count(1) from tmp_fixed_finance_product");
        if (fixedFinanceProductCount > 0) {
            Dao<FixedFinanceProduct, String> fixedFinanceProductDao = dbHelper.getFixedFinanceProductDao();
            QueryBuilder<FixedFinanceProduct, String> fixedFinanceProductQueryBuilder =
                    fixedFinanceProductDao.queryBuilder();
            FixedFinanceProduct fixedFinanceProductTmp;
            for (long i = 0; i < fixedFinanceProductCount; i++) {
                fixedFinanceProductTmp = (FixedFinanceProduct) tmpDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                // Products match on name, amount, start date, rate and rate type, all seven
                // clauses joined with and(7).
                fixedFinanceProductQueryBuilder.where().eq("cuserid", userId)
                        .eq("cproductname", fixedFinanceProductTmp.getName())
                        .eq("imoney", fixedFinanceProductTmp.getMoney())
                        .eq("cstartdate", fixedFinanceProductTmp.getStartDate())
                        .eq("irate", fixedFinanceProductTmp.getRate())
                        .eq("iratetype", fixedFinanceProductTmp.getRateType())
                        .ne("operatortype", 2)
                        .and(7);
                FixedFinanceProduct fixedFinanceProductDB = fixedFinanceProductQueryBuilder.queryForFirst();
                String newFixedFinanceProductId;
                if (fixedFinanceProductDB == null) {
                    newFixedFinanceProductId = UUID.randomUUID().toString();
                } else {
                    newFixedFinanceProductId = fixedFinanceProductDB.getProductId();
                }
                replaceRecordId("bk_fixed_finance_product",
                        fixedFinanceProductTmp.getProductId(), newFixedFinanceProductId);
                if (fixedFinanceProductDB == null) {
                    fixedFinanceProductTmp.setProductId(newFixedFinanceProductId);
                    fixedFinanceProductTmp.setUserId(userId);
                    fixedFinanceProductTmp.setVersion(version);
                    processed += fixedFinanceProductDao.create(fixedFinanceProductTmp);
                }
            }
            //更新理财产品所属账户状态
            String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                    .format(new Date());
            // After copying, hidden funds (idisplay 0) that hold a live product are shown again
            // and stamped with the current time, the merge version and operation type 1.
            String sql = "UPDATE bk_fund_info SET idisplay = 1, cwritedate=?, iversion=?, operatortype=? WHERE cfundid IN "
                    + "(SELECT ffp.cthisfundid FROM bk_fixed_finance_product ffp INNER JOIN bk_fund_info fi ON "
                    + "ffp.cthisfundid = fi.cfundid WHERE ffp.operatortype != 2 AND fi.idisplay = 0);";
            dbHelper.getFundAccountDao().executeRaw(sql, currentDate, String.valueOf(version), "1");
        }

        //复制报销项目数据到用户表里
        tmpDao = getTmpDao(ExpenseProject.class, TMP_EXPENSE_PROJECT);
        // countOf gives the same row count as the raw count query used for the other tables.
        long projectCount = tmpDao.countOf();
        if(projectCount > 0) {
            Dao<ExpenseProject, String> projectDao = dbHelper.getExpenseProjectDao();
            QueryBuilder<ExpenseProject, String> projectQueryBuilder = projectDao.queryBuilder();
            ExpenseProject projectTmp;
            for(long i = 0; i < projectCount; i++) {
                projectTmp = (ExpenseProject) tmpDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                // Projects match by name only.
                projectQueryBuilder.where().eq("cuserid", userId)
                        .eq("projectname", projectTmp.getpName())
                        .ne("operatortype", 2)
                        .and(3);
                ExpenseProject projectDB = projectQueryBuilder.queryForFirst();
                String newProjectId;
                if (projectDB == null) {
                    newProjectId = UUID.randomUUID().toString();
                } else {
                    newProjectId = projectDB.getPid();
                }
                replaceRecordId("bk_expense_project",
                        projectTmp.getPid(), newProjectId);
                if(projectDB == null) {
                    projectTmp.setPid(newProjectId);
                    projectTmp.setUserId(userId);
                    projectTmp.setVersion(version);
                    processed += projectDao.create(projectTmp);
                }
            }
        }

        //复制报销数据到用户表里
        tmpDao = getTmpDao(ExpenseCharge.class, TMP_EXPENSE_CHARGE);
        long expenseChargeCount = tmpDao.countOf();
        if(expenseChargeCount > 0) {
            Dao<ExpenseCharge, String> expenseChargeDao = dbHelper.getExpenseChargeDao();
            QueryBuilder<ExpenseCharge, String> expenseChargeQueryBuilder = expenseChargeDao.queryBuilder();
            ExpenseCharge expenseChargeTmp;
            for(long i = 0; i < expenseChargeCount; i++) {
                expenseChargeTmp = (ExpenseCharge) tmpDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                // Expense records match on bill, amount, paying fund and pay date.
                expenseChargeQueryBuilder.where().eq("cuserid", userId)
                        .eq("ibillid", expenseChargeTmp.getBillId())
                        .eq("imoney", expenseChargeTmp.getMoney())
                        .eq("ifundid", expenseChargeTmp.getPayFund())
                        .eq("paydate", expenseChargeTmp.getPayDate())
                        .ne("operatortype", 2)
                        .and(6);
                ExpenseCharge expenseChargeDB = expenseChargeQueryBuilder.queryForFirst();
                String newExpenseChargeId;
                if (expenseChargeDB == null) {
                    newExpenseChargeId = UUID.randomUUID().toString();
                } else {
                    newExpenseChargeId = expenseChargeDB.getId();
                }
                replaceRecordId("bk_expense_charge",
                        expenseChargeTmp.getId(), newExpenseChargeId);
                if(expenseChargeDB == null) {
                    expenseChargeTmp.setId(newExpenseChargeId);
                    expenseChargeTmp.setUserId(userId);
                    expenseChargeTmp.setVersion(version);
                    processed += expenseChargeDao.create(expenseChargeTmp);
                }
            }
            //更新报销账户状态
            String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                    .format(new Date());
            // Shows again the fund whose id is the user id followed by "-9". This happens only
            // when that fund is hidden or marked with operatortype 2, and the user has at least
            // one live expense record.
            String sql = "update bk_fund_info set idisplay = 1, cwritedate=?, iversion=?, operatortype=? where cfundid = ? "
                    + "and (idisplay = 0 or operatortype = 2) and (select count(1) from bk_expense_charge where "
                    + "operatortype != 2 and cuserid = ?) > 0";
            dbHelper.getFundAccountDao().executeRaw(sql, currentDate, String.valueOf(version), "1", userId + "-9", userId);
        }

        //复制借贷到用户表里
        tmpDao = getTmpDao(LoanOwed.class, TMP_LOAN);
        long loanCount = tmpDao.queryRawValue("select count(1) from tmp_loan");
        if (loanCount > 0) {
            Dao<LoanOwed, String> loanDao = dbHelper.getLoanOwedDao();
            QueryBuilder<LoanOwed, String> loanQueryBuilder = loanDao.queryBuilder();
            LoanOwed loanTmp;
            for (long i = 0; i < loanCount; i++) {
                loanTmp = (LoanOwed) tmpDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                // Loans match on type and lender or borrower.
                loanQueryBuilder.where().eq("cuserid", userId).eq("itype", loanTmp.getType())
                        .eq("lender", loanTmp.getLenderOrBorrower()).ne("operatortype", 2).and(4);
                LoanOwed loanDB = loanQueryBuilder.queryForFirst();
                String newLoadId;
                if (loanDB == null) {
                    newLoadId = UUID.randomUUID().toString();
                } else {
                    newLoadId = loanDB.getLoanId();
                }
                replaceRecordId("bk_loan", loanTmp
                        .getLoanId(), newLoadId);
                if (loanDB == null) {
                    loanTmp.setLoanId(newLoadId);
                    loanTmp.setUserId(userId);
                    loanTmp.setVersion(version);
                    processed += loanDao.create(loanTmp);
                }
            }
            //更新借贷所属账户状态
            String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                    .format(new Date());
            // Like the product step: hidden funds holding an unfinished (iend 0), live loan are
            // shown again.
            String sql = "UPDATE bk_fund_info SET idisplay = 1, cwritedate=?, iversion=?, operatortype=? WHERE cfundid IN "
                    + "(SELECT lo.cthefundid FROM bk_loan lo INNER JOIN bk_fund_info fi ON lo.cthefundid = fi.cfundid "
                    + "WHERE lo.iend = 0 AND lo.operatortype != 2 AND fi.idisplay = 0);";
            dbHelper.getFundAccountDao().executeRaw(sql, currentDate, String.valueOf(version), "1");
        }

        //复制 导入的数据的自动记账规则到用户表里
        tmpDao = getTmpDao(AutoConfig.class, TMP_AUTO_ACCOUNT);
        long autoConfigCount = tmpDao.queryRawValue("select count(1) from tmp_auto_account");
        if (autoConfigCount > 0) {
            Dao<AutoConfig, String> autoConfigDao = dbHelper.getAutoConfigDao();
            QueryBuilder<AutoConfig, String> autoConfigQueryBuilder = autoConfigDao.queryBuilder();
            AutoConfig autoConfigTmp;
            for (long i = 0; i < autoConfigCount; i++) {
                autoConfigTmp = (AutoConfig) tmpDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                // Rules match on book, bill, amount and cycle (itype).
                autoConfigQueryBuilder.where().eq("cuserid", userId).eq("cbooksid",
                        autoConfigTmp.getBooksId())
                        .eq("ibillid", autoConfigTmp.getbillId())
                        .eq("imoney", autoConfigTmp.getMoney())
                        .eq("itype", autoConfigTmp.getCycle())
                        .ne("operatortype", 2)
                        .and(6);
                AutoConfig autoConfigDB = autoConfigQueryBuilder.queryForFirst();
                String newAutoConfigId;
                if (autoConfigDB == null) {
                    newAutoConfigId = UUID.randomUUID().toString();
                } else {
                    newAutoConfigId = autoConfigDB.getConfigId();
                }
                replaceRecordId("bk_charge_period_config", autoConfigTmp.getConfigId(),
                        newAutoConfigId);
                if (autoConfigDB == null) {
                    autoConfigTmp.setConfigId(newAutoConfigId);
                    autoConfigTmp.setVersion(version);
                    autoConfigTmp.setUserId(userId);
                    //如果自动记账的下次记账时间不晚于当前时间，那么设置为明天
                    Date date = autoConfigTmp.getDate();
                    // For example, a rule whose next date has already passed or is exactly now
                    // moves to the following day. A rule dated in the future is kept as it is.
                    long time = date.getTime();
                    long currentTime = new Date().getTime();
                    if (time <= currentTime) {
                        Calendar calendar = Calendar.getInstance();
                        DateUtil.truncateToDay(calendar);
                        calendar.add(Calendar.DATE, 1);
                        autoConfigTmp.setDate(calendar.getTime());
                    }
                    processed += autoConfigDao.create(autoConfigTmp);
                }
            }
        }

        //复制 账单到用户表里
        tmpDao = getTmpDao(UserCharge.class, TMP_USER_CHARGE);
        // Charges are copied after every table they reference, so their book, bill, fund and cid
        // fields already hold target ids when they are matched.
        long userChargeCount = tmpDao.queryRawValue("select count(1) from tmp_user_charge");
        if (userChargeCount > 0) {
            Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
            QueryBuilder<UserCharge, String> userChargeQueryBuilder = userChargeDao.queryBuilder();
            UserCharge userChargeTmp;
            Map<String, String> chargeIdMap = new HashMap<>();
            // Bill ids that form pairs, taken from the keys of pairBillTypePartMap. Charges of
            // these types in one group share the id prefix before '_'.
            Set<String> tradecharge = UserBillType.pairBillTypePartMap().keySet();
            for (long i = 0; i < userChargeCount; i++) {
                // Adding 0 to ibillid makes SQLite compare bill ids as numbers, so "9" sorts
                // before "10".
                userChargeTmp = (UserCharge) tmpDao.queryBuilder().orderByRaw("ibillid + 0 asc").limit(1L).offset(i)
                        .queryForFirst();
                UserCharge userChargeDB = null;
                //自动记账生成的账单按规则ID和日期匹配
                if (userChargeTmp.getType() == 1 && !TextUtils.isEmpty(userChargeTmp
                        .getTypeId())) {
                    userChargeQueryBuilder.where().eq("cbilldate", userChargeTmp.getDate()).eq("ichargetype", 1)
                            .eq("cid", userChargeTmp.getTypeId()).eq("cuserid", userId)
                            .ne("operatortype", 2).and(5);
                    userChargeDB = userChargeQueryBuilder.queryForFirst();
                } else {
                    // Other charges always match on owner, date, amount and type (4 clauses), and
                    // each optional field that is present adds one. For example, a charge with
                    // fund and bill but no cid and books "0" gives and(6).
                    Where<UserCharge, String> userChargeWhere = userChargeQueryBuilder.where();
                    userChargeWhere.eq("cuserid", userId).eq("cbilldate", userChargeTmp.getDate()).eq
                            ("imoney", userChargeTmp.getMoney()).eq("ichargetype", userChargeTmp.getType());
                    int and = 4;
                    if (userChargeTmp.getFundAccount() != null) {
                        userChargeWhere.eq("ifunsid",
                                userChargeTmp.getFundAccount());
                        and += 1;
                    }
                    if (userChargeTmp.getBillId() != null) {
                        userChargeWhere.eq("ibillid",
                                userChargeTmp.getBillId());
                        and += 1;
                    }
                    if (userChargeTmp.getTypeId() != null) {
                        userChargeWhere.eq("cid",
                                userChargeTmp.getTypeId());
                        and += 1;
                    }
                    // An empty books id, or "0", is left out of the match.
                    if(!TextUtils.isEmpty(userChargeTmp.getBooksId()) &&
                            !"0".equals(userChargeTmp.getBooksId())){
                        userChargeWhere.eq("cbooksid", userChargeTmp.getBooksId());
                        and+=1;
                    }
                    userChargeWhere.and(and);
                    userChargeDB = userChargeQueryBuilder.queryForFirst();
                }

                String newChargeId;
                // Bill-19 charges keep their id, so the replaceRecordId call below leaves the temp
                // rows as they are.
                if ("19".equals(userChargeTmp.getBillId())) {
                    //类型为19的账单保留原有ID
                    newChargeId = userChargeTmp.getChargeId();
                } else {
                    // Ids are split at the first '_': for example, "abc_1" gives the prefix "abc"
                    // and the suffix "_1". Ids without '_' are used whole.
                    int i1 = userChargeTmp.getChargeId().indexOf('_');
                    String strChargeId = i1 != -1 ? userChargeTmp.getChargeId().substring(0, i1) : userChargeTmp
                            .getChargeId();
                    // A prefix already remapped in this loop reuses its new prefix with this row's
                    // own suffix. For example, with abc→xyz recorded, "abc_2" becomes "xyz_2",
                    // which keeps paired charges grouped.
                    if (chargeIdMap.containsKey(strChargeId)) {
                        newChargeId = chargeIdMap.get(strChargeId);
                        if (i1 != -1) {
                            newChargeId = newChargeId + userChargeTmp.getChargeId().substring(i1);
                        }
                    } else {
                        // Charges of unpaired types take the matched charge's id or a fresh UUID.
                        if (!tradecharge.contains(userChargeTmp.getBillId())) {
                            //非成对类型账单
                            if (userChargeDB == null) {
                                newChargeId = UUID.randomUUID().toString();
                            } else {
                                newChargeId = userChargeDB.getChargeId();
                            }
                        } else {
                            //成对类型账单,同组账单共用ID前缀
                            if (userChargeDB == null) {
                                newChargeId = UUID.randomUUID().toString();
                                // Only freshly generated prefixes are remembered. A matched charge
                                // uses the target's prefix without recording it, so its partner
                                // goes through matching on its own.
                                chargeIdMap.put(strChargeId, newChargeId);
                            } else {
                                int dbSeparatorIndex = userChargeDB.getChargeId().indexOf('_');
                                // The target charge's id is cut at its first '_' in the same way,
                                // and the source suffix is then appended.
                                newChargeId = dbSeparatorIndex != -1 ? userChargeDB.getChargeId().substring(0, dbSeparatorIndex) : userChargeDB.getChargeId();
                            }
                            if (i1 != -1) {
                                newChargeId = newChargeId + userChargeTmp.getChargeId().substring(i1);
                            }
                        }
                    }
                }

                // Rewrites ichargeid in tmp_user_charge and tmp_member_charge, so member charges
                // follow the charge to its new id.
                replaceRecordId("bk_user_charge", userChargeTmp.getChargeId(),
                        newChargeId);
                if (userChargeDB == null) {
                    userChargeTmp.setUserId(userId);
                    userChargeTmp.setVersion(version);
                    userChargeTmp.setChargeId(newChargeId);
                    processed += userChargeDao.create(userChargeTmp);
                } else {
                    //对于已经记录了账单的情况，此类账单一定已经被导入到本地的多人使用账单表中，因此需要删除相应的已经导入的多人使用账单。
                    DeleteBuilder<MemberCharge, ?> deleteBuilder = getTmpDao(MemberCharge.class, TMP_MEMBER_CHARGE).deleteBuilder();
                    // The temp member charges of a matched charge now carry newChargeId, so they
                    // are found by it and removed instead of being copied next to the target's
                    // own.
                    deleteBuilder.where().eq("ichargeid", newChargeId);
                    deleteBuilder.delete();
                }
            }
        }

        //复制多人使用账单数据到用户表
        //由于前面账单插入时都检查了是否重复记录了，所以这里的多人使用账单表中不存在重复数据
        tmpDao = getTmpDao(MemberCharge.class, TMP_MEMBER_CHARGE);
        long memberChargeCount = tmpDao.queryRawValue("select count(1) from tmp_member_charge");
        if (memberChargeCount > 0) {
            Dao<MemberCharge, Long> memberChargeDao = dbHelper.getMemberChargeDao();
            MemberCharge memberChargeTmp;
            for (long i = 0; i < memberChargeCount; i++) {
                memberChargeTmp = (MemberCharge) tmpDao.queryBuilder().limit(1L).offset(i)
                        .queryForFirst();
                // Only the version changes here. Member and charge ids in tmp_member_charge were
                // already rewritten by the member and charge passes.
                memberChargeTmp.setVersion(version);
                processed += memberChargeDao.create(memberChargeTmp);
            }
        }

        //复制用户图片到用户表里
        tmpDao = getTmpDao(UserImages.class, TMP_USER_IMAGES);
        long userImagesCount = tmpDao.countOf();
        if (userImagesCount > 0) {
            Dao<UserImages, String> userImagesDao = dbHelper.getUserImagesDao();
            QueryBuilder<UserImages, String> userImagesQueryBuilder = userImagesDao.queryBuilder();
            UserImages userImagesTmp;
            for (long i = 0; i < userImagesCount; i++) {
                userImagesTmp = (UserImages) tmpDao.queryBuilder().limit(1L).offset(i).queryForFirst();
                // Images match on url, type and parent id. The parent id was already rewritten by
                // the loan or expense pass.
                userImagesQueryBuilder.where().eq("cuserid", userId)
                        .eq("imgurl", userImagesTmp.getImageUrl())
                        .eq("imgtype", userImagesTmp.getImageType())
                        .eq("pid", userImagesTmp.getPid())
                        .ne("operatortype", 2).and(5);
                UserImages userImagesDB = userImagesQueryBuilder.queryForFirst();
                if (userImagesDB == null) {
                    String oldImageId = userImagesTmp.getImageId();
                    int i1 = oldImageId.lastIndexOf("_");
                    // The new id is a UUID followed by whatever comes after the last '_' of the
                    // old id, with no underscore between them: for example, "x_3" gives UUID +
                    // "3". An id with no '_', or whose last '_' is at position 0, gets a bare
                    // UUID.
                    String newImageId = UUID.randomUUID().toString() + (i1 > 0 ? oldImageId.substring(i1 + 1) : "");
                    userImagesTmp.setImageId(newImageId);
                    userImagesTmp.setVersion(version);
                    userImagesTmp.setUserId(userId);
                    processed += userImagesDao.create(userImagesTmp);
                }
            }
        }
        // Total rows inserted across all tables; the fund visibility updates are not counted.
        return processed;
    }

    /**
     * Renames a charge's cid in tmp_user_charge from the old value to the new one.
     */
    private void updateChargeId(String oldChargeId, String newChargeId) throws SQLException {
        UpdateBuilder<UserCharge, ?> chargeUpdate = getTmpDao(UserCharge.class, TMP_USER_CHARGE).updateBuilder();
        chargeUpdate.updateColumnValue("cid", newChargeId);
        chargeUpdate.where().eq("cid", oldChargeId);
        chargeUpdate.update();
    }

    /**
     * Given the table an id belongs to, rewrites old → new in the temp-table columns that hold
     * that id. The branch is chosen by tableName, and a name that matches no branch changes
     * nothing.
     */
    private void replaceRecordId(String tableName, String oldRecordId, String newRecordId) throws SQLException {
        UpdateBuilder<?, ?> update;
        // A remind id is referenced by credit, loan, product and expense rows as well as by the
        // reminds themselves.
        if ("bk_user_remind".equals(tableName)) {
            update = getTmpDao(Remind.class, TMP_REMIND).updateBuilder();
            update.updateColumnValue("cremindid", newRecordId);
            update.where().eq("cremindid", oldRecordId);
            update.update();

            update = getTmpDao(CreditExtra.class, TMP_CREDIT).updateBuilder();
            update.updateColumnValue("cremindid", newRecordId);
            update.where().eq("cremindid", oldRecordId);
            update.update();

            update = getTmpDao(LoanOwed.class, TMP_LOAN).updateBuilder();
            update.updateColumnValue("cremindid", newRecordId);
            update.where().eq("cremindid", oldRecordId);
            update.update();

            update = getTmpDao(FixedFinanceProduct.class,
                    TMP_FIXED_FINANCE_PRODUCT).updateBuilder();
            update.updateColumnValue("cremindid",
                    newRecordId);
            update.where().eq("cremindid",
                    oldRecordId);
            update.update();

            update = getTmpDao(ExpenseCharge.class, TMP_EXPENSE_CHARGE).updateBuilder();
            // Expense records name this column remindid, not cremindid.
            update.updateColumnValue("remindid", newRecordId);
            update.where().eq("remindid", oldRecordId);
            update.update();
        } else if ("bk_member".equals(tableName)) {//更新成员表里的数据ID
            // Member ids appear in tmp_member, in tmp_member_charge and, as a substring, in the
            // auto rules' cmemberids.
            update = getTmpDao(Member.class, TMP_MEMBER).updateBuilder();
            update.updateColumnValue("cmemberid", newRecordId);
            update.where().eq("cmemberid", oldRecordId);
            update.update();

            update = getTmpDao(MemberCharge.class, TMP_MEMBER_CHARGE).updateBuilder();
            update.updateColumnValue("cmemberid", newRecordId);
            update.where().eq("cmemberid", oldRecordId);
            update.update();

            //搜索自动记账规则中的所有符合条件的涉及数据行,更新其中的成员信息
            Dao tmpDao = getTmpDao(AutoConfig.class, TMP_AUTO_ACCOUNT);
            QueryBuilder<AutoConfig, ?> builder = tmpDao.queryBuilder();
            // cmemberids holds several ids in one string, so rows are found with LIKE %old%. Every
            // occurrence is replaced in Java, and each row is saved through the temp DAO.
            builder.where().like("cmemberids", "%" + oldRecordId + "%");
            List<AutoConfig> configs = builder.query();
            for (AutoConfig config : configs) {
                String members = config.getMemberIds();
                members = members.replace(oldRecordId, newRecordId);
                config.setMemberIds(members);
                tmpDao.update(config);
            }

        } else if ("bk_user_bill_type".equals(tableName)) {//更新账单ID
            // Bill ids are referenced by cbillid in bill types and by ibillid in charges and auto
            // rules.
            update = getTmpDao(UserBillType.class, TMP_USER_BILL_TYPE).updateBuilder();
            update.updateColumnValue("cbillid", newRecordId);
            update.where().eq("cbillid", oldRecordId);
            update.update();

            update = getTmpDao(UserCharge.class, TMP_USER_CHARGE).updateBuilder();
            update.updateColumnValue("ibillid", newRecordId);
            update.where().eq("ibillid", oldRecordId);
            update.update();

            update = getTmpDao(AutoConfig.class, TMP_AUTO_ACCOUNT).updateBuilder();
            update.updateColumnValue("ibillid", newRecordId);
            update.where().eq("ibillid", oldRecordId);
            update.update();
        } else if ("bk_fund_info".equals(tableName)) {
            //更新账户ID
            update = getTmpDao(FundAccount.class, TMP_FUND_INFO).updateBuilder();
            // Fund ids reach charges and rules (ifunsid), credit rows, repayments, loans and
            // products.
            update.updateColumnValue("cfundid", newRecordId);
            update.where().eq("cfundid", oldRecordId);
            update.update();

            update = getTmpDao(UserCharge.class, TMP_USER_CHARGE).updateBuilder();
            update.updateColumnValue("ifunsid", newRecordId);
            update.where().eq("ifunsid", oldRecordId);
            update.update();

            update = getTmpDao(AutoConfig.class, TMP_AUTO_ACCOUNT).updateBuilder();
            update.updateColumnValue("ifunsid", newRecordId);
            update.where().eq("ifunsid", oldRecordId);
            update.update();

            update = getTmpDao(CreditExtra.class, TMP_CREDIT).updateBuilder();
            update.updateColumnValue("cfundid", newRecordId);
            // Both the credit row's cfundid and its ccardid become the new id, with rows selected
            // by ccardid.
            update.updateColumnValue("ccardid", newRecordId);
            update.where().eq("ccardid", oldRecordId);
            update.update();

            update = getTmpDao(CreditRepayment.class, TMP_CREDIT_REPAYMENT).updateBuilder();
            update.updateColumnValue("ccardid", newRecordId);
            update.where().eq("ccardid", oldRecordId);
            update.update();

            update = getTmpDao(LoanOwed.class, TMP_LOAN).updateBuilder();
            update.updateColumnValue("ctargetfundid", newRecordId);
            update.where().eq("ctargetfundid", oldRecordId);
            update.update();
            // reset clears the column assignments and the where clause, so the next update on the
            // same builder sets only its own column. Otherwise the earlier assignment would be
            // repeated in the next update.
            update.reset();
            update.updateColumnValue("cetarget", newRecordId);
            update.where().eq("cetarget", oldRecordId);
            update.update();
            update.reset();
            update.updateColumnValue("cthefundid", newRecordId);
            update.where().eq("cthefundid", oldRecordId);
            update.update();

            // A finance product references funds in three columns, each updated on its own.
            update = getTmpDao(FixedFinanceProduct.class, TMP_FIXED_FINANCE_PRODUCT).updateBuilder();
            update.updateColumnValue("cthisfundid", newRecordId);
            update.where().eq("cthisfundid", oldRecordId);
            update.update();
            update.reset();
            update.updateColumnValue("cetargetfundid", newRecordId);
            update.where().eq("cetargetfundid", oldRecordId);
            update.update();
            update.reset();
            update.updateColumnValue("ctargetfundid"
                    , newRecordId);
            update.where().eq("ctargetfundid", oldRecordId);
            update.update();
        } else if ("bk_user_credit".equals(tableName)) {
            // 信用卡表无需更新
        } else if ("bk_books_type".equals(tableName)) {
            //更新账本ID
            update = getTmpDao(BooksType.class, TMP_BOOKS_TYPE).updateBuilder();
            // Book ids are rewritten in books, charges, auto rules and bill types.
            update.updateColumnValue("cbooksid", newRecordId);
            update.where().eq("cbooksid", oldRecordId);
            update.update();

            update = getTmpDao(UserCharge.class, TMP_USER_CHARGE).updateBuilder();
            update.updateColumnValue("cbooksid", newRecordId);
            update.where().eq("cbooksid", oldRecordId);
            update.update();

            update = getTmpDao(AutoConfig.class, TMP_AUTO_ACCOUNT).updateBuilder();
            update.updateColumnValue("cbooksid", newRecordId);
            update.where().eq("cbooksid", oldRecordId);
            update.update();

            update = getTmpDao(UserBillType.class, TMP_USER_BILL_TYPE).updateBuilder();
            update.updateColumnValue("cbooksid", newRecordId);
            update.where().eq("cbooksid", oldRecordId);
            update.update();
        } else if ("bk_loan".equals(tableName)) {
            //更新借贷ID
            update = getTmpDao(LoanOwed.class, TMP_LOAN).updateBuilder();
            // Loan ids also appear as the cid of type-2 charges and the pid of type-2 images.
            update.updateColumnValue("loanid", newRecordId);
            update.where().eq("loanid", oldRecordId);
            update.update();

            update = getTmpDao(UserCharge.class, TMP_USER_CHARGE).updateBuilder();
            update.updateColumnValue("cid", newRecordId);
            update.where().eq("cid", oldRecordId).eq("ichargetype", 2).and(2);
            update.update();

            //更新借贷图片表
            update = getTmpDao(UserImages.class, TMP_USER_IMAGES).updateBuilder();
            update.updateColumnValue("pid", newRecordId);
            update.where().eq("pid", oldRecordId).eq("imgtype", 2).and(2);
            update.update();
        } else if ("bk_charge_period_config".equals(tableName)) {
            //更新自动记账规则ID
            update = getTmpDao(AutoConfig.class, TMP_AUTO_ACCOUNT).updateBuilder();
            // Rule ids also appear as the cid of type-1 charges.
            update.updateColumnValue("iconfigid", newRecordId);
            update.where().eq("iconfigid", oldRecordId);
            update.update();

            update = getTmpDao(UserCharge.class, TMP_USER_CHARGE).updateBuilder();
            update.updateColumnValue("cid", newRecordId);
            update.where().eq("cid", oldRecordId).eq("ichargetype", 1).and(2);
            update.update();
        } else if ("bk_user_charge".equals(tableName)) {
            //更新普通账单的账单ID
            update = getTmpDao(UserCharge.class, TMP_USER_CHARGE).updateBuilder();
            // Only ichargeid columns change here; a charge's cid is handled by the branches of the
            // records it points to.
            update.updateColumnValue("ichargeid", newRecordId);
            update.where().eq("ichargeid", oldRecordId);
            update.update();

            update = getTmpDao(MemberCharge.class, TMP_MEMBER_CHARGE).updateBuilder();
            update.updateColumnValue("ichargeid", newRecordId);
            update.where().eq("ichargeid", oldRecordId);
            update.update();
        } else if ("bk_credit_repayment".equals(tableName)) {
            //更新信用卡已还账单ID
            update = getTmpDao(UserCharge.class, TMP_USER_CHARGE).updateBuilder();
            // Repayment ids appear as the cid of type-3 charges.
            update.updateColumnValue("cid", newRecordId);
            update.where().eq("cid", oldRecordId).eq("ichargetype", 3).and(2);
            update.update();
        } else if ("bk_fixed_finance_product".equals(tableName)) {
            //更新理财产品ID
            update = getTmpDao(FixedFinanceProduct.class, TMP_FIXED_FINANCE_PRODUCT).updateBuilder();
            update.updateColumnValue("cproductid", newRecordId);
            update.where().eq("cproductid", oldRecordId);
            update.update();

            //更新理财产品推算账单的账单ID
            update = getTmpDao(UserCharge.class, TMP_USER_CHARGE).updateBuilder();
            //使用表达式更新账单ID和账单记录ID,ID中的单引号需转义
            String escapedOldId = String.valueOf(oldRecordId).replace("'", "''");
            String escapedNewId = String.valueOf(newRecordId).replace("'", "''");
            // Example: old "P1", new "Q9" and cid "P1_3" give "Q9_3", with ichargeid handled the
            // same way. Only type-7 charges whose cid starts with the old id are touched, and
            // SQLite's replace swaps every occurrence within the value.
            String billExpression = String.format("replace(%s, '%s', '%s')", "cid", escapedOldId, escapedNewId);
            String chargeExpression = String.format("replace(%s, '%s', '%s')", "ichargeid", escapedOldId, escapedNewId);
            update.updateColumnExpression("cid", billExpression)
                    .updateColumnExpression("ichargeid", chargeExpression);
            update.where().like("cid", oldRecordId + "%")
                    .eq("ichargetype", 7).and(2);
            update.update();
        } else if ("bk_expense_project".equals(tableName)) {
            //更新报销项目ID
            update = getTmpDao(ExpenseProject.class, TMP_EXPENSE_PROJECT).updateBuilder();
            // Project ids appear as epid in projects, as the cid of type-9 charges and as
            // projectid in expense records.
            update.updateColumnValue("epid", newRecordId);
            update.where().eq("epid", oldRecordId);
            update.update();

            //更新报销项目推算账单的账单ID
            update = getTmpDao(UserCharge.class, TMP_USER_CHARGE).updateBuilder();
            update.updateColumnValue("cid", newRecordId);
            update.where().eq("cid", oldRecordId)
                    .eq("ichargetype", 9).and(2);
            update.update();

            //更新报销项目下的报销记录ID
            update = getTmpDao(ExpenseCharge.class, TMP_EXPENSE_CHARGE).updateBuilder();
            update.updateColumnValue("projectid", newRecordId);
            update.where().eq("projectid", oldRecordId);
            update.update();
        } else if ("bk_expense_charge".equals(tableName)) {
            //更新报销记录ID
            update = getTmpDao(ExpenseCharge.class, TMP_EXPENSE_CHARGE).updateBuilder();
            // Expense record ids appear as ecid, as the cid of type-8 charges and as the pid of
            // images. Here images are selected by pid alone, while the loan branch also checks
            // imgtype.
            update.updateColumnValue("ecid", newRecordId);
            update.where().eq("ecid", oldRecordId);
            update.update();

            //更新报销记录记账成功的推算账单ID
            update = getTmpDao(UserCharge.class, TMP_USER_CHARGE).updateBuilder();
            update.updateColumnValue("cid", newRecordId);
            update.where().eq("cid", oldRecordId)
                    .eq("ichargetype", 8).and(2);
            update.update();

            //更新报销图片表的报销记录ID
            update = getTmpDao(UserImages.class, TMP_USER_IMAGES).updateBuilder();
            update.updateColumnValue("pid", newRecordId);
            update.where().eq("pid", oldRecordId);
            update.update();
        }
    }

    /**
     * Creates the cache on the first call, so every later call for the same table name returns the
     * same DAO.
     */
    private <D extends Dao<T, ?>, T> D getTmpDao(Class<T> daoClass, String tmpTableName) throws SQLException {
        if (tmpDaos == null) {
            tmpDaos = new HashMap<>();
        }
        return getOrCreateTmpDao(appContext, tmpDaos, daoClass, tmpTableName);
    }

    /**
     * Returns the cached DAO for tmpTableName, or builds a TmpTableDao that maps daoClass onto
     * that table through the app's connection source. The cache is keyed by table name only, so a
     * hit ignores daoClass. With a null map, a new DAO is built on every call and nothing is
     * stored. The unchecked casts rely on the caller pairing each class with the table that holds
     * its rows.
     */
    public static <D extends Dao<T, ?>, T> D getOrCreateTmpDao(Context context, Map<String, TmpTableDao> tmpDaos,
                                                               Class<T> daoClass, String tmpTableName) throws
            SQLException {
        TmpTableDao tmpDao = null;
        if (tmpDaos != null) {
            tmpDao = tmpDaos.get(tmpTableName);
            if (tmpDao != null) {
                return (D) tmpDao;
            }
        }
        tmpDao = new TmpTableDao(DBHelper.getInstance(context).getConnectionSource(), daoClass,
                tmpTableName);
        if (tmpDaos != null) {
            tmpDaos.put(tmpTableName, tmpDao);
        }
        return (D) tmpDao;
    }
}
