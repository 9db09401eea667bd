/*
 * Reads and writes expense projects in the local ORMLite database, wrapping most operations in
 * RxJava Singles whose work runs on subscription. The add, update and soft-delete methods first
 * ask the VersionProvider for the user's highest version. They then stamp each touched row with
 * that value plus one, the current time as write date, and an operatortype of 0 on create, 1 on
 * update or 2 on delete, so sync can find changes by version. Most of these writes hold the
 * DBHelper write lock, and the two multi-table deletes also run inside one transaction so their
 * changes commit together. getSyncData and mergeSyncData exchange rows by version and settle
 * conflicts by the newer write date.
 */
package com.lormevio.accounting.charge;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import android.content.Context;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.ExpenseProjectDao;
import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.data.expense.EProjectItemData;
import com.lormevio.accounting.data.expense.ExpenseHeadItem;
import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.util.Result;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * This class stores expense projects with soft deletes: rows are marked with operatortype 2 and a
 * new version instead of being removed, except in deleteUserData.
 */
public class ExpenseProjectStore implements ExpenseProjectDao {

    /**
     * Source of the user's current highest version; each versioned write uses the emitted value
     * plus one as the new row version.
     */
    private VersionProvider versionProvider;

    public ExpenseProjectStore(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    /**
     * Returns -1 when a live project of the same name already exists for the user; otherwise
     * returns the row count from create, with the project stamped as a fresh insert.
     */
    @Override
    public Single<Integer> addExpenseProject(Context context, final ExpenseProject project) {
        // The anonymous function runs later, when the Single is subscribed, so it captures the
        // application context rather than the caller's, which may be an activity.
        final Context appContext = context.getApplicationContext();
        // The database work happens in map, so it runs only after the version Single emits and
        // fails the whole Single if that lookup errors.
        return versionProvider.getMaxVersion(appContext, project.getUserId())
                .map(new Function() {
                    @Override
                    public Object apply(Object value) throws Exception {
                        // The Function is a raw type, so the emitted value arrives as Object and
                        // must be cast back to the Long that getMaxVersion produces.
                        Long version = (Long) value;
                        DBHelper dbhelper = DBHelper.getInstance(appContext);
                        QueryBuilder<ExpenseProject, String> queryBuilder = dbhelper.getExpenseProjectDao().queryBuilder();
                        // The duplicate check matches on name and user and ignores deleted rows
                        // (operatortype 2) and ended rows (iend 1); and(4) joins exactly the four
                        // preceding clauses, so adding or removing a clause means changing that
                        // count.
                        queryBuilder.where()
                                .eq("projectname", project.getpName())
                                .eq("cuserid", project.getUserId())
                                .notIn("operatortype", 2)
                                .ne("iend", 1)
                                .and(4);
                        // -1 signals a name clash to the caller; nothing is written in that case.
                        if (queryBuilder.queryForFirst() != null) {
                            return -1;
                        }
                        // The lock covers only the stamping and insert, and is released in finally
                        // even if create throws.
                        dbhelper.getWriteLock().lock();
                        try {
                            Date writeDate = new Date();
                            project.setWriteDate(writeDate);
                            project.setOpetatorType(0);
                            // For example, a max version of 41 gives this row version 42, which
                            // getSyncData(…, 41) would then return.
                            project.setVersion(version + 1);

                            // ORMLite's create returns the number of rows inserted, so 1 on
                            // success.
                            return dbhelper.getExpenseProjectDao().create(project);
                        } finally {
                            dbhelper.getWriteLock().unlock();
                        }

                    }
                });

    }

    /**
     * Returns -1 for a name clash with another live project, -2 when the new project date falls
     * after the earliest live charge of the project, else the rows updated.
     */
    @Override
    public Single<Integer> updateExpenseProject(Context context, final ExpenseProject project) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getMaxVersion(appContext, project.getUserId())
                .map(new Function() {
                    @Override
                    public Object apply(Object value) throws Exception {
                        Long version = (Long) value;
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        QueryBuilder<ExpenseProject, String> queryBuilder = dbHelper.getExpenseProjectDao().queryBuilder();
                        // Same duplicate rule as on add, but the ne on epid excludes the project
                        // being edited, so saving it under its own unchanged name does not count
                        // as a clash; and(5) must match the five clauses.
                        queryBuilder.where()
                                .eq("projectname", project.getpName())
                                .ne("operatortype", 2)
                                .ne("iend", 1)
                                .ne("epid", project.getPid())
                                .eq("cuserid", project.getUserId())
                                .and(5);

                        if (queryBuilder.queryForFirst() != null) {
                            return -1;
                        }

                        // Selecting only paydate, distinct and ascending, makes queryForFirst
                        // yield the earliest pay date among the project's charges that are not
                        // deleted.
                        QueryBuilder<ExpenseCharge, String> innerBuilder = dbHelper.getExpenseChargeDao().queryBuilder();
                        innerBuilder.selectColumns("paydate")
                                .orderBy("paydate", true)
                                .distinct()
                                .where()
                                .eq("projectid", project)
                                .ne("operatortype", 2)
                                .and(2);

                        // With no live charges the date check is skipped and any project date is
                        // accepted.
                        ExpenseCharge expenseCharge = innerBuilder.queryForFirst();
                        if (expenseCharge != null) {
                            // 项目日期不能晚于最早的报销记录日期
                            Date firstPayDate = expenseCharge.getPayDate();
                            // after is strict, so a project date equal to the first pay date
                            // passes; for example, charges on the 3rd and 10th with a project date
                            // of the 5th return -2.
                            if (project.getpDate().after(firstPayDate)) {
                                return -2;
                            }
                        }

                        // Lock is taken only after both checks pass, so a rejected update writes
                        // nothing.
                        dbHelper.getWriteLock().lock();
                        try {
                            Date writeDate = new Date();

                            project.setWriteDate(writeDate);
                            // operatortype 1 marks the row as modified for sync.
                            project.setOpetatorType(1);
                            project.setVersion(version + 1);

                            // ORMLite update matches on the id field, so it returns 0 if no row
                            // with this project id exists.
                            return dbHelper.getExpenseProjectDao().update(project);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Emits the user's projects newest first (orderBy with false is descending on epdate), leaving
     * out deleted rows and those with iend 1; an empty list is emitted when none match.
     */
    @Override
    public Single<List<ExpenseProject>> getUserExpenseProjects(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ExpenseProject>>() {
            @Override
            public void subscribe(SingleEmitter<List<ExpenseProject>> e) throws Exception {
                QueryBuilder<ExpenseProject, String> queryBuilder = DBHelper.getInstance(appContext).getExpenseProjectDao().queryBuilder();

                queryBuilder.orderBy("epdate", false)
                        .where()
                        .eq("cuserid", userId)
                        .ne("operatortype", 2)
                        .ne("iend", 1)
                        .and(3);

                // Query exceptions thrown here propagate out of subscribe and reach the subscriber
                // as an error.
                e.onSuccess(queryBuilder.query());
            }
        });
    }

    /**
     * Looks the project up by primary key with no filter on operatortype or iend, so a
     * soft-deleted project is still returned.
     */
    @Override
    public Single<Result<ExpenseProject>> getProject(Context context, final String pid) {
        final Context appContext = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<Result<ExpenseProject>>() {
            @Override
            public void subscribe(SingleEmitter<Result<ExpenseProject>> e) throws Exception {
                // queryForId yields null for an unknown id; Result.ofNullable turns that into an
                // empty Result instead of an error, since a Single cannot emit null.
                e.onSuccess(Result.ofNullable(DBHelper.getInstance(appContext).getExpenseProjectDao().queryForId(pid)));
            }
        });
    }

    /**
     * Builds the list shown for either the plan view or the other view, one row per project from a
     * raw SQL query, headed by a totals row when any project qualifies.
     */
    @Override
    public Single<List<ExpenseItem>> getExpenseProjectItems(Context context, final String userId, final boolean isExpensePlan) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ExpenseItem>>() {
            @Override
            public void subscribe(SingleEmitter<List<ExpenseItem>> e) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                Dao<ExpenseProject, String> expenseProjectDao = dbHelper.getExpenseProjectDao();
                // The SQL text comes from a string resource whose _END_ placeholder becomes 1 for
                // plans and 0 otherwise; the DataType array fixes the seven column types read
                // positionally below, and userId is bound to both query parameters.
                GenericRawResults<Object[]> rawResults = expenseProjectDao.queryRaw(
                        appContext.getString(R.string.getUserExpenseProjectData).replace("_END_", isExpensePlan ? "1" : "0"),
                        new DataType[]{DataType.STRING, DataType.STRING, DataType.DOUBLE, DataType.INTEGER, DataType.INTEGER, DataType.DOUBLE, DataType.STRING},
                        userId, userId);
                List<ExpenseItem> expenseItemList = new ArrayList<>();
                // Each row maps by column index into EProjectItemData, so changing the SELECT
                // order in the resource requires changing these indices and the DataType array
                // together.
                for (Object[] result : rawResults.getResults()) {
                    EProjectItemData item = new EProjectItemData(
                            (String) result[0], (String) result[1],
                            (Double) result[2], (Integer) result[3],
                            (Integer) result[4], (Double) result[5],
                            (String) result[6], isExpensePlan);

                    // 已结束的项目只在两个计数相等时显示，未结束的项目只在前者更大时显示
                    if (isExpensePlan && item.chargeCount == item.billCount) {
                        expenseItemList.add(item);
                    } else if (!isExpensePlan && item.chargeCount > item.billCount) {
                        expenseItemList.add(item);
                    }
                }
                // For example, with counts of 3 charges and 3 bills a project appears only when
                // isExpensePlan is true; with 3 and 1 it appears only when false; with 1 charge
                // and 3 bills it appears in neither.
                if (expenseItemList.size() > 0) {
                    double totalCount = 0;
                    double totalBillCount = 0;
                    for (ExpenseItem expenseItem : expenseItemList) {
                        EProjectItemData eProjectItemData = (EProjectItemData) expenseItem;
                        totalCount += eProjectItemData.money;
                        totalBillCount += eProjectItemData.billMoney;
                    }
                    // Totals add money and billMoney across the kept items; for example, items
                    // with money 100 and 50 and bill money 20 and 0 give a head of 150 and 20.
                    ExpenseHeadItem head = new ExpenseHeadItem(totalCount, totalBillCount, "项目", isExpensePlan);
                    // Head goes to index 0 so it sits above the items; an empty result gets no
                    // head and is emitted as an empty list.
                    expenseItemList.add(0, head);
                }


                e.onSuccess(expenseItemList);
            }
        });
    }

    /**
     * Soft-deletes the project together with its charges, their reminders and the related user
     * charges, all in one transaction, and returns the total number of rows updated across those
     * tables.
     */
    @Override
    public Single<Integer> deleteExpenseProjectWithCharges(Context context, final ExpenseProject project) {
        final Context appContext = context.getApplicationContext();

        return versionProvider.getMaxVersion(appContext, project.getUserId())
                .map(new Function() {
                    @Override
                    public Object apply(Object value) throws Exception {
                        final Long version = (Long) value;
                        final DBHelper dbHelper = DBHelper.getInstance(appContext);
                        // The lock is held for the whole transaction and released in finally
                        // whether the transaction commits or rolls back.
                        dbHelper.getWriteLock().lock();
                        try {
                            // callInTransaction rolls back every update below if any of them
                            // throws, so a partly deleted project is not left behind.
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    int result;

                                    Dao<ExpenseCharge, String> expenseChargeDao = dbHelper.getExpenseChargeDao();
                                    Dao<ExpenseProject, String> expenseProjectDao = dbHelper.getExpenseProjectDao();
                                    Dao<Remind, String> remindDao = dbHelper.getRemindDao();
                                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                                    Date writeDate = new Date();


                                    // One update builder on the user charge table is reused; each
                                    // use sets a new where clause before update runs, first for
                                    // every charge's id inside the loop and then for the project's
                                    // id.
                                    UpdateBuilder<UserCharge, String> userChargeUpdateBuilder = userChargeDao.updateBuilder();
                                    userChargeUpdateBuilder.updateColumnValue("operatortype", 2)
                                            .updateColumnValue("cwritedate", writeDate)
                                            .updateColumnValue("iversion", version + 1)
                                            .where()
                                            .eq("cid", project.getPid())
                                            .ne("operatortype", 2)
                                            .and(2);


                                    //1.删除项目下所有的报销记录
                                    QueryBuilder<ExpenseCharge, String> expenseCharQueryBuilder = expenseChargeDao.queryBuilder();
                                    // Targets the project's charges that are not yet deleted, so
                                    // charges deleted earlier keep their old version and write
                                    // date.
                                    expenseCharQueryBuilder.distinct()
                                            .where()
                                            .eq("projectid", project)
                                            .ne("operatortype", 2)
                                            .and(2);

                                    result = 0;
                                    // The count adds one per updated row; for example, two
                                    // charges, one with a reminder, each with one user charge,
                                    // plus one user charge for the project and the project itself
                                    // give 2 + 1 + 2 + 1 + 1 = 7.
                                    for (ExpenseCharge expenseCharge : expenseCharQueryBuilder.query()) {
                                        expenseCharge.setOperatorType(2);
                                        expenseCharge.setVersion(version + 1);
                                        expenseCharge.setWriteDate(writeDate);
                                        result += expenseChargeDao.update(expenseCharge);
                                        // The reminder is read from the charge's foreign field; a
                                        // charge without one skips this step.
                                        Remind remind = expenseCharge.getRemind();
                                        if (remind != null) {
                                            remind.setUpdateTime(writeDate);
                                            remind.setOperationType(2);
                                            remind.setVersion(version + 1);
                                            result += remindDao.update(remind);
                                        }

                                        // User charges whose cid equals this charge's id are
                                        // soft-deleted with the same version and write date.
                                        userChargeUpdateBuilder.updateColumnValue("operatortype", 2)
                                                .updateColumnValue("cwritedate", writeDate)
                                                .updateColumnValue("iversion", version + 1)
                                                .where()
                                                .eq("cid", expenseCharge.getId())
                                                .ne("operatortype", 2)
                                                .and(2);

                                        result += userChargeUpdateBuilder.update();
                                    }

                                    // After the loop the builder is pointed at user charges whose
                                    // cid is the project id itself.
                                    userChargeUpdateBuilder.updateColumnValue("operatortype", 2)
                                            .updateColumnValue("cwritedate", writeDate)
                                            .updateColumnValue("iversion", version + 1)
                                            .where()
                                            .eq("cid", project.getPid())
                                            .ne("operatortype", 2)
                                            .and(2);

                                    result += userChargeUpdateBuilder.update();
                                    //2.删除项目
                                    project.setWriteDate(writeDate);
                                    project.setOpetatorType(2);
                                    project.setVersion(version + 1);
                                    // The project row is updated last, inside the same
                                    // transaction, with the same version as every child row.
                                    result += expenseProjectDao.update(project);

                                    return result;
                                }
                            });
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Soft-deletes the project only when it has no charges left that are not deleted; emits true
     * when the project row was updated and false otherwise.
     */
    @Override
    public Single<Boolean> deleteExpenseProjectIfEmpty(Context context, final ExpenseProject project) {
        final Context appContext = context.getApplicationContext();

        return versionProvider.getMaxVersion(appContext, project.getUserId())
                .map(new Function() {
                    @Override
                    public Object apply(Object value) throws Exception {
                        Long version = (Long) value;
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        boolean result;
                        //只有在项目报销记录已经全被删除才能真正删除
                        QueryBuilder<ExpenseCharge, String> expenseChargeQuery = dbHelper.getExpenseChargeDao().queryBuilder();
                        // This check matches projectid against the project id value, and its
                        // and(2) joins both clauses.
                        expenseChargeQuery.where()
                                .eq("projectid", project.getPid())
                                .ne("operatortype", 2)
                                .and(2);

                        // One remaining live charge is enough to refuse; the version fetched above
                        // is then unused and nothing is written.
                        if (expenseChargeQuery.countOf() == 0) {
                            Dao<ExpenseProject, String> expenseProjectDao = dbHelper.getExpenseProjectDao();
                            Date writeDate = new Date();

                            project.setVersion(version + 1);
                            project.setOpetatorType(2);
                            project.setWriteDate(writeDate);
                            // Turns the update count into a boolean, so an unknown project id
                            // gives false.
                            result = expenseProjectDao.update(project) > 0;
                        } else {
                            result = false;
                        }

                        return result;
                    }
                });
    }

    /**
     * Soft-deletes all of the user's expense data across six tables in one transaction and returns
     * the summed count of affected rows plus the balance sync result.
     */
    @Override
    public Single<Integer> deleteUserExpenseData(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getMaxVersion(appContext, userId)
                .map(new Function() {
                    @Override
                    public Object apply(Object value) throws Exception {
                        final Long version = (Long) value;
                        final DBHelper dbHelper = DBHelper.getInstance(appContext);
                        // The lock is held across the whole transaction and released in finally.
                        dbHelper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                                    Dao<ExpenseCharge, String> expenseChargeDao = dbHelper.getExpenseChargeDao();
                                    Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();
                                    Date writeDate = new Date();

                                    //删除报销相关的流水
                                    UpdateBuilder<UserCharge, String> userChargeUpdate = userChargeDao.updateBuilder();
                                    // Only user charges with ichargetype 8 or 9 are marked; and(3)
                                    // joins the user, type and not-deleted clauses.
                                    userChargeUpdate.updateColumnValue("operatortype", 2)
                                            .updateColumnValue("cwritedate", writeDate)
                                            .updateColumnValue("iversion", version + 1)
                                            .where()
                                            .eq("cuserid", userId)
                                            .in("ichargetype", 8, 9)
                                            .ne("operatortype", 2)
                                            .and(3);
                                    // Each bulk update returns its own row count, and these are
                                    // summed into result.
                                    int result = 0;
                                    result += userChargeUpdate.update();

                                    //删除报销记录
                                    UpdateBuilder<ExpenseCharge, String> expenseChargeUpdate = expenseChargeDao.updateBuilder();
                                    // Every charge of the user that is not deleted, whatever its
                                    // project, is marked deleted here.
                                    expenseChargeUpdate.updateColumnValue("operatortype", 2)
                                            .updateColumnValue("cwritedate", writeDate)
                                            .updateColumnValue("iversion", version + 1)
                                            .where()
                                            .ne("operatortype", 2)
                                            .eq("cuserid", userId)
                                            .and(2);
                                    result += expenseChargeUpdate.update();

                                    //删除用户项目
                                    UpdateBuilder<ExpenseProject, String> expenseProjectUpdate = dbHelper.getExpenseProjectDao().updateBuilder();
                                    // Projects of the user not yet deleted, ended or not, get the
                                    // same version and write date as their charges.
                                    expenseProjectUpdate.updateColumnValue("operatortype", 2)
                                            .updateColumnValue("cwritedate", writeDate)
                                            .updateColumnValue("iversion", version + 1)
                                            .where()
                                            .ne("operatortype", 2)
                                            .eq("cuserid", userId)
                                            .and(2);
                                    result += expenseProjectUpdate.update();

                                    //删除费用项目有关的提醒
                                    UpdateBuilder<Remind, String> remindUpdate = dbHelper.getRemindDao().updateBuilder();
                                    // Only reminders with itype 7 are marked; and(3) joins the
                                    // three where clauses.
                                    remindUpdate.updateColumnValue("cwritedate", writeDate)
                                            .updateColumnValue("iversion", version + 1)
                                            .updateColumnValue("operatortype", 2)
                                            .where()
                                            .ne("operatortype", 2)
                                            .eq("itype", 7)
                                            .eq("cuserid", userId)
                                            .and(3);
                                    result += remindUpdate.update();

                                    //移除 imgtype 为 1 的用户图片
                                    UpdateBuilder<UserImages, String> userImagesUpdate = dbHelper.getUserImagesDao().updateBuilder();
                                    // Only user images with imgtype 1 are marked deleted.
                                    userImagesUpdate.updateColumnValue("operatortype", 2)
                                            .updateColumnValue("cwritedate", writeDate)
                                            .updateColumnValue("iversion", version + 1)
                                            .where()
                                            .ne("operatortype", 2)
                                            .eq("imgtype", 1)
                                            .eq("cuserid", userId)
                                            .and(3);
                                    result += userImagesUpdate.update();

                                    //隐藏 ID 为「用户ID-9」的资金账户
                                    FundAccount account = fundAccountDao.queryForId(userId + "-9");
                                    // The account with id userId plus "-9" is read from the
                                    // database and stamped with operation type 1 and isDisplay 0,
                                    // so it is hidden rather than deleted.
                                    account.setUpdateTime(writeDate);
                                    account.setVersion(version + 1);
                                    account.setOperationType(1);
                                    account.setIsDisplay(0);
                                    result += fundAccountDao.update(account);
                                    // The return value of syncBalance is added to the total like
                                    // the row counts above.
                                    result += BalanceSynchronizer.syncBalance(dbHelper, account);
                                    return result;
                                }
                            });
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Removes the user's project rows for good, regardless of operatortype or version, runs
     * synchronously on the caller's thread and returns the number of rows deleted.
     */
    @Override
    public int deleteUserData(Context context, String userId) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        DeleteBuilder<ExpenseProject, String> deleteBuilder = dbHelper.getExpenseProjectDao().deleteBuilder();
        deleteBuilder.where().eq("cuserid", userId);
        return deleteBuilder.delete();
    }

    /**
     * Returns every project of the user whose version is strictly greater than the given one,
     * deleted rows included, so soft deletes are sent too; for example, version 20 returns rows at
     * 21 and above.
     */
    @Override
    public List<ExpenseProject> getSyncData(Context context, String userId, long version) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        return dbHelper.getExpenseProjectDao().queryBuilder()
                .where()
                .eq("cuserid", userId)
                .gt("iversion", version)
                .and(2)
                .query();
    }

    /**
     * Merges incoming projects into the local table under the write lock and returns true once all
     * have been processed; an SQLException is rethrown unchecked.
     */
    @Override
    public boolean mergeSyncData(Context context, Iterator<ExpenseProject> iterator, long minVersion, long maxVersion) {
        DBHelper dbHelper = DBHelper.getInstance(context);
        Dao<ExpenseProject, String> expenseProjectDao;

        // The lock is taken before the try, so finally only ever unlocks a lock this call holds.
        dbHelper.getWriteLock().lock();

        try {
            expenseProjectDao = dbHelper.getExpenseProjectDao();

            //把同步区间修改为下次的分段
            UpdateBuilder<ExpenseProject, String> updateBuilder = expenseProjectDao.updateBuilder();
            // For example, with minVersion 10 and maxVersion 20, a local row at 12 becomes 21, so
            // a later getSyncData with version 20 still returns it; rows at 10 or below are
            // untouched.
            updateBuilder.updateColumnValue("iversion", maxVersion + 1);
            updateBuilder.where().gt("iversion", minVersion);
            updateBuilder.update();


            ExpenseProject local;
            // Each remote row is processed in iterator order and compared by id.
            while (iterator.hasNext()) {
                ExpenseProject remote = iterator.next();
                //只查询id和修改时间用于比较
                QueryBuilder<ExpenseProject, String> queryBuilder = expenseProjectDao.queryBuilder();
                // Only epid and cwritedate are loaded, which is all the comparison needs.
                local = queryBuilder
                        .selectColumns("epid")
                        .selectColumns("cwritedate")
                        .where()
                        .eq("epid", remote.getPid())
                        .queryForFirst();
                // A remote row unknown locally is inserted as it is, keeping its own version and
                // write date.
                if (local == null) {
                    expenseProjectDao.create(remote);
                } else if (local.getWriteDate().getTime() < remote.getWriteDate().getTime()) {
                    // The remote row replaces the local one only when the local write date is
                    // strictly older; on equal or newer local dates the remote row is dropped, and
                    // a replaced row takes the remote's version.
                    expenseProjectDao.update(remote);
                }
            }
        } catch (SQLException e) {
            // Wrapping the checked exception lets it escape a method without a throws clause; the
            // lock is still released by finally.
            throw new RuntimeException(e);
        } finally {
            dbHelper.getWriteLock().unlock();
        }

        // true is only reached when every remote row was processed without an exception.
        return true;
    }
}
