/*
 * Stores and reads expense-reimbursement charges in a local ORMLite database, and keeps the
 * charges' reminders, images, linked user-charge ledger rows and expense projects in step. Each
 * Single-returning write first asks the VersionProvider for the user's current version. It then
 * takes the DBHelper write lock in a map step and runs one transaction that stamps written rows
 * with a shared timestamp, a version above that one and an operator type: 0 on create, 1 on edit
 * or settle, 2 on removal. Most queries skip rows with operator type 2. fillUserCharge and
 * settleCharge hold the ledger-row logic shared by the create, settle and batch-settle paths, and
 * getSyncData and mergeSyncData exchange rows by version for synchronisation.
 */
package com.lormevio.accounting.charge;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.ExpenseChargeDao;
import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.data.expense.ExpenseDateItem;
import com.lormevio.accounting.data.expense.ExpenseHeadItem;
import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.exception.ChargeNotFoundException;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.Result;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RawRowMapper;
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
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Implements ExpenseChargeDao without caching any database objects: every call fetches the
 * DBHelper singleton again, so the only state kept is the version source.
 */
public class ExpenseChargeStore implements ExpenseChargeDao {

    /**
     * Supplies the per-user version; each Single-returning write maps over its result, so no
     * database work starts until a version arrives.
     */
    private VersionProvider userService;

    public ExpenseChargeStore(VersionProvider userService) {
        this.userService = userService;
    }

    @Override
    public Single<Integer> saveExpenseWithImages(Context context, ExpenseCharge expenseCharge, List<UserImages> images) {
        // Only the application context is captured for the deferred work, so the returned Single
        // does not hold the caller's context.
        final Context appContext = context.getApplicationContext();
        // Nothing runs until the Single is subscribed; if the version lookup fails, the map step
        // and the whole write are skipped.
        return userService.getUserVersion(appContext, expenseCharge.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        // All DAOs below come from this helper and share its connection source,
                        // which lets them take part in the same transaction.
                        DBHelper instance = DBHelper.getInstance(appContext);
                        // The lock is taken before the transaction and released in finally, so it
                        // is freed even when the transaction throws and rolls back.
                        instance.getWriteLock().lock();
                        try {
                            // callInTransaction commits only if the callable returns normally; an
                            // exception undoes every insert and update below, and the result is
                            // the sum of affected row counts.
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                                    Dao<Remind, String> remindDao = instance.getRemindDao();
                                    Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();
                                    Dao<FundAccount, String> fundAccountDao = instance.getFundAccountDao();
                                    Dao<UserImages, String> userImagesDao = instance.getUserImagesDao();
                                    int effectCount = 0;
                                    // One timestamp is shared by all rows written in this call, so
                                    // they carry the same write date.
                                    Date current = new Date();
                                    //禁用生活参考
                                    UpdateBuilder<FundAccount, String> ub = fundAccountDao.updateBuilder();
                                    // Sets display flag 1, operator type 1, the new version and
                                    // write date on the fund account whose id is the user id plus
                                    // "-9"; the second ledger row below points at that same
                                    // account id.
                                    ub.updateColumnValue("idisplay", 1).updateColumnValue("operatortype", 1)
                                            .updateColumnValue("cwritedate", current).updateColumnValue("iversion", version + 1L)
                                            .where().eq("cfundid", expenseCharge.getUserId() + "-9").ne("idisplay", 1).eq("operatortype", 2)
                                            .or(2).and(2);
                                    effectCount += ub.update();
                                    //保存报销
                                    expenseCharge.setVersion(version + 1);
                                    expenseCharge.setWriteDate(current);
                                    //添加时间
                                    expenseCharge.setAddDate(current.getTime());
                                    expenseCharge.setSettleDate(expenseCharge.getPayDate());
                                    expenseCharge.setOperatorType(0);
                                    // create returns the number of rows inserted, which is added
                                    // to the running count.
                                    effectCount += expenseChargeDao.create(expenseCharge);
                                    // An attached reminder is inserted with the same version and
                                    // type 7; a charge without one writes nothing for it.
                                    if (expenseCharge.getRemind() != null) {
                                        Remind remind = expenseCharge.getRemind();
                                        remind.setVersion(version + 1);
                                        remind.setUpdateTime(current);
                                        remind.setType(7);
                                        remind.setOperationType(0);
                                        effectCount += remindDao.create(remind);
                                    }
                                    // Null and empty image lists are both skipped; each supplied
                                    // image is inserted with operator type 0 and the shared
                                    // version and timestamp.
                                    if (images != null && images.size() > 0) {
                                        for (UserImages item : images) {
                                            item.setOpetatorType(0);
                                            item.setVersion(version + 1L);
                                            item.setWriteDate(current);
                                            effectCount += userImagesDao.create(item);
                                        }
                                    }
                                    //生成流水
                                    String firstHalf = java.util.UUID.randomUUID().toString();
                                    //支出
                                    UserCharge userCharge = new UserCharge(firstHalf + "_24");
                                    // Both ledger rows share one random UUID prefix and differ
                                    // only by the suffix "_24" or "_23", so the pair can be
                                    // matched by id; only when images were saved does the first
                                    // row get image url "expense".
                                    if (images != null && images.size() > 0)
                                        userCharge.setImgUrl("expense");
                                    // The bill "24" row takes the charge's pay fund, money, pay
                                    // date and memo.
                                    userCharge.setBillId("24");
                                    userCharge.setFundAccount(expenseCharge.getPayFund());
                                    userCharge.setMoney(expenseCharge.getMoney());
                                    userCharge.setDate(expenseCharge.getPayDate());
                                    userCharge.setMemo(expenseCharge.getMemo());
                                    // fillUserCharge adds the shared fields, links the row to this
                                    // charge's id with type 8 and stamps operator type 0.
                                    fillUserCharge(userCharge, expenseCharge, version + 1, current, 0);
                                    effectCount += userChargeDao.create(userCharge);
                                    //报销
                                    userCharge = new UserCharge(firstHalf + "_23");
                                    // The bill "23" row uses a FundAccount built only from the id
                                    // user id + "-9" and gets no memo.
                                    userCharge.setBillId("23");
                                    FundAccount fundAccount = new FundAccount(expenseCharge.getUserId() + "-9");
                                    userCharge.setFundAccount(fundAccount);
                                    userCharge.setMoney(expenseCharge.getMoney());
                                    userCharge.setDate(expenseCharge.getPayDate());
                                    fillUserCharge(userCharge, expenseCharge, version + 1, current, 0);
                                    effectCount += userChargeDao.create(userCharge);
                                    return effectCount;
                                }
                            });
                        } finally {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }

    @Override
    public Single<Integer> saveExpenseWithImagePath(Context context, ExpenseCharge expenseCharge,
                                                List<UserImages> images, String ecid) {
        final Context appContext = context.getApplicationContext();
        // Edits an existing charge with the same version, lock and transaction pattern as
        // creation, but rows are updated or upserted and stamped with operator type 1.
        return userService.getUserVersion(appContext, expenseCharge.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        DBHelper instance = DBHelper.getInstance(appContext);
                        instance.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                                    Dao<Remind, String> remindDao = instance.getRemindDao();
                                    Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();
                                    Dao<UserImages, String> userImagesDao = instance.getUserImagesDao();
                                    int effect = 0;
                                    Date current = new Date();
                                    //保存报销
                                    expenseCharge.setVersion(version + 1);
                                    expenseCharge.setWriteDate(current);
                                    // The settle date is reset to the pay date, overwriting any
                                    // earlier settle date on the object.
                                    expenseCharge.setOperatorType(1);
                                    expenseCharge.setSettleDate(expenseCharge.getPayDate());
                                    // update matches by id, so the charge is expected to exist
                                    // already; a missing row adds 0 to the count instead of
                                    // throwing.
                                    effect += expenseChargeDao.update(expenseCharge);
                                    if (expenseCharge.getRemind() != null) {
                                        Remind remind = expenseCharge.getRemind();
                                        remind.setVersion(version + 1);
                                        remind.setUpdateTime(current);
                                        remind.setOperationType(1);
                                        // createOrUpdate inserts a reminder added during the edit
                                        // or updates an existing one, and getNumLinesChanged
                                        // supplies the count.
                                        effect += remindDao.createOrUpdate(remind).getNumLinesChanged();
                                    }
                                    // Computed once because both the image loop and the two ledger
                                    // updates (image url "expense" or null) depend on it.
                                    boolean useImages = images != null && images.size() > 0;
                                    if (useImages) {
                                        for (UserImages item : images) {
                                            item.setVersion(version + 1L);
                                            item.setWriteDate(current);
                                            item.setOpetatorType(1);
                                            // Each supplied image is upserted with write date
                                            // current, which the next step relies on to tell them
                                            // apart.
                                            effect += userImagesDao.createOrUpdate(item).getNumLinesChanged();
                                        }
                                    }
                                    // mark the images not written in this update as deleted
                                    UpdateBuilder<UserImages, String> ub1 = userImagesDao.updateBuilder();
                                    ub1.updateColumnValue("cwritedate", current).updateColumnValue("iversion", version + 1L)
                                            .updateColumnValue("operatortype", 2);
                                    ub1.where().eq("imgtype", 2).eq("pid", expenseCharge.getId()).lt("cwritedate", current).and(3);
                                    ub1.update();
                                    //更新Ucharge
                                    UpdateBuilder<UserCharge, String> ub = userChargeDao.updateBuilder();
                                    // Rewrites this charge's live bill "24" ledger row, selected
                                    // by bill id, cid equal to the charge id and charge type 8,
                                    // with the new date, fund, memo, money and image url.
                                    ub.updateColumnValue("cbilldate", expenseCharge.getPayDate())
                                            .updateColumnValue("ifunsid", expenseCharge.getPayFund()).updateColumnValue("cmemo", expenseCharge.getMemo())
                                            .updateColumnValue("imoney", expenseCharge.getMoney()).updateColumnValue("iversion", version + 1L)
                                            .updateColumnValue("cimgurl", useImages ? "expense" : null).updateColumnValue("cwritedate", current)
                                            .updateColumnValue("operatortype", 1);
                                    ub.where().eq("ibillid", "24").eq("cid", expenseCharge.getId()).eq("ichargetype", 8).ne("operatortype", 2)
                                            .and(4);
                                    effect += ub.update();
                                    // reset clears both the set columns and the where clause so
                                    // the builder can be reused for the second row.
                                    ub.reset();
                                    //报销
                                    ub.updateColumnValue("cbilldate", expenseCharge.getPayDate())
                                            .updateColumnValue("imoney", expenseCharge.getMoney()).updateColumnValue("iversion", version + 1L)
                                            .updateColumnValue("cimgurl", useImages ? "expense" : null).updateColumnValue("cwritedate", current)
                                            .updateColumnValue("operatortype", 1);
                                    // The bill "23" row gets the same date, money and image url
                                    // but keeps its fund account and memo.
                                    ub.where().eq("ibillid", "23").eq("cid", expenseCharge.getId()).eq("ichargetype", 8).ne("operatortype", 2)
                                            .and(4);
                                    effect += ub.update();
                                    //项目结束流程
                                    if (!TextUtils.isEmpty(ecid)) {
                                        String oldProID = expenseCharge.getProject() == null ? "" : expenseCharge.getProject().getPid();
                                        if (!ecid.equals(oldProID)) {
                                            Dao<ExpenseProject, String> expenseProjectDao = instance.getExpenseProjectDao();
                                            UpdateBuilder<ExpenseProject, String> ub2 = expenseProjectDao.updateBuilder();
                                            QueryBuilder<ExpenseCharge, String> qb = expenseChargeDao.queryBuilder();
                                            // The project ecid is marked ended only if it has at
                                            // least one live charge and none of them is still
                                            // open: live charges with iend 1 and 1 end it, 1 and 0
                                            // do not, and none at all leaves it unchanged.
                                            qb.selectColumns("ecid").where().eq("projectid", ecid).ne("operatortype", 2).and(2);
                                            if (qb.countOf() > 0) {
                                                // reset is needed because the builder still holds
                                                // the first where clause and selection.
                                                qb.reset();
                                                qb.selectColumns("ecid").where().eq("projectid", ecid).ne("operatortype", 2).ne("iend", 1).and(3);
                                                if (qb.countOf() == 0) {
                                                    ub2.updateColumnValue("iend", 1).updateColumnValue("iversion", version + 1L).updateColumnValue("cwritedate", current)
                                                            .where().eq("epid", ecid);
                                                    effect += ub2.update();
                                                }
                                            }
                                        }
                                    }
                                    return effect;
                                }
                            });
                        } finally {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Builds the display list of the user's charges that have no project: open ones when isSeal is
     * false, ended ones when true. The list holds an optional header, then for each pay date,
     * newest first, a date item followed by that day's items.
     */
    @Override
    public Single<List<ExpenseItem>> listExpenses(Context context, final String uid, final boolean isSeal) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ExpenseItem>>() {
            @Override
            public void subscribe(SingleEmitter<List<ExpenseItem>> emitter) throws Exception {
                DBHelper instance = DBHelper.getInstance(appContext);
                Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                List<ExpenseItem> result = new ArrayList<>();
                // _END_ is replaced in the SQL text by "1" or "0", the only two values possible,
                // while the user id stays a bound parameter; grouping yields one row per distinct
                // pay date.
                List<Object[]> paydays = expenseChargeDao.queryRaw(
                        "select paydate from bk_expense_charge where cuserid = ? and  projectid is null and operatortype != 2 and iend = _END_ group by paydate  order by paydate desc"
                                .replace("_END_", isSeal ? "1" : "0"), new DataType[]{DataType.STRING}, uid).getResults();
                List<String> pays = new ArrayList<>();
                if (paydays != null && paydays.size() > 0) {
                    for (Object[] item : paydays) {
                        pays.add((String) item[0]);
                    }
                }
                // With no pay dates the result stays empty and the header step below is skipped as
                // well.
                if (pays.size() > 0) {
                    String sql = appContext.getString(R.string.getDayNoprojectCharge);
                    RawRowMapper<EChargeItemData> rawRowMapper = EChargeItemData.getRowMapper(appContext);
                    String end = isSeal ? "1" : "0";
                    for (String time : pays) {
                        List<EChargeItemData> chargeItemDatas = expenseChargeDao.queryRaw(
                                sql, rawRowMapper, uid + "_expense", end, uid, time).getResults();
                        // The day total adds base and extra money of each item: items of 100+5 and
                        // 50+0 give 155.
                        double day = 0;
                        for (EChargeItemData item : chargeItemDatas) {
                            day += item.getMoney() + item.getExtraMoney();
                        }
                        // The date item goes in before its items so each group reads date first,
                        // then rows.
                        result.add(new ExpenseDateItem(time, day));
                        result.addAll(chargeItemDatas);
                    }
                }
                if (result.size() > 0) {
                    //头部的统计数据
                    String sql = appContext.getString(R.string.sumExpenseNoProjectCharge)
                            .replace("_END_", isSeal ? "1" : "0");
                    // The header query returns two doubles; when it yields no row the header is
                    // skipped and the list starts with a date item.
                    Object[] sum = expenseChargeDao.queryRaw(sql, new DataType[]{DataType.DOUBLE, DataType.DOUBLE},
                            uid).getFirstResult();
                    if (sum != null && sum.length > 0) {
                        // Inserted at index 0 so the header precedes all date groups.
                        result.add(0, new ExpenseHeadItem((Double) sum[0], (Double) sum[1], "流水", isSeal));
                    }
                }
                emitter.onSuccess(result);
            }
        });
    }

    /**
     * Loads one charge by primary key without filtering on operator type; queryForId gives null
     * when no row matches, and RxJava's emitter turns a null onSuccess value into an error.
     */
    @Override
    public Single<ExpenseCharge> queryExpenseCharge(Context context, final String ecid) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<ExpenseCharge>() {
            @Override
            public void subscribe(SingleEmitter<ExpenseCharge> emitter) throws Exception {
                DBHelper instance = DBHelper.getInstance(appContext);
                Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                emitter.onSuccess(expenseChargeDao.queryForId(ecid));
            }
        });
    }

    /**
     * Maps the first row of the getEchargeDataById resource query for the user and charge; a row
     * whose id is null yields Result.empty(), any other row is wrapped by Result.of.
     */
    @Override
    public Single<Result<EChargeItemData>> getExpenseCharge(Context context, final String ecid, final String uid) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Result<EChargeItemData>>() {
            @Override
            public void subscribe(SingleEmitter<Result<EChargeItemData>> emitter) throws Exception {
                DBHelper instance = DBHelper.getInstance(appContext);
                String sql = appContext.getResources().getString(R.string.getEchargeDataById);
                Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                EChargeItemData eChargeItemData = expenseChargeDao.queryRaw(sql, EChargeItemData.getRowMapper(appContext)
                        , uid, ecid).getFirstResult();
                if (eChargeItemData.getId() == null) {
                    emitter.onSuccess(Result.empty());
                } else
                    emitter.onSuccess(Result.of(eChargeItemData));
            }
        });
    }

    /**
     * Returns a category name with an amount; an exception thrown inside subscribe reaches
     * subscribers as onError, so a missing row surfaces as ChargeNotFoundException.
     */
    @Override
    public Single<Pair<String, Double>> sumExpenseByCategory(Context context, final String ecid, String uid, String cid
            , final String cbkid) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Pair<String, Double>>() {
            @Override
            public void subscribe(SingleEmitter<Pair<String, Double>> emitter) throws Exception {
                DBHelper instance = DBHelper.getInstance(appContext);
                Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();
                Pair<String, Double> result;
                // TextUtils.isEmpty treats null and "" alike, so either selects the name-only
                // lookup by bill id and books id.
                if (TextUtils.isEmpty(uid)) {
                    Object[] objects = userChargeDao.queryRaw("select distinct cname from bk_user_bill_type where cbillid = ? and cbooksid = ?;"
                            , new DataType[]{DataType.STRING}, cid, cbkid).getFirstResult();
                    // No matching row is signalled by an exception instead of a result.
                    if (objects == null || objects.length <= 0) {
                        throw new ChargeNotFoundException("find the bill type name null");
                    }
                    // The amount is 0 on this path because no sum is computed.
                    result = new Pair<String, Double>((String) objects[0], 0D);
                } else {
                    String sql = appContext.getString(R.string.getEchargeExtraMoney);
                    Object[] object = userChargeDao.queryRaw(sql, new DataType[]{DataType.STRING, DataType.DOUBLE}, ecid
                            , uid, cid, cbkid).getFirstResult();
                    if (object == null || object.length <= 0) {
                        throw new ChargeNotFoundException("find the category sum null");
                    }
                    // Column 0 is read as the name and column 1 as the amount, matching the
                    // DataType order given to queryRaw.
                    result = new Pair<String, Double>((String) object[0], (Double) object[1]);
                }
                emitter.onSuccess(result);
            }
        });
    }

    /**
     * Lists the project's live, still-open charges (iend 0, operator type not 2), ordered by pay
     * date then client date, both descending; an unknown project gives an empty list.
     */
    @Override
    public Single<List<ExpenseCharge>> listExpenseCharges(Context context, final String pid) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ExpenseCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<ExpenseCharge>> emitter) throws Exception {
                DBHelper instance = DBHelper.getInstance(appContext);
                Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                QueryBuilder<ExpenseCharge, String> qb = expenseChargeDao.queryBuilder();
                qb.orderBy("paydate", false).orderBy("cclientdate", false)
                        .where().eq("projectid", pid).ne("operatortype", 2).eq("iend", 0).and(3);
                List<ExpenseCharge> expenseCharges = qb.query();
                emitter.onSuccess(expenseCharges);
            }
        });
    }

    /**
     * Builds a project's display list grouped by settle date, newest first: each group is a date
     * item with in and out totals followed by its items, with an optional total row at index 1.
     */
    @Override
    public Single<List<ExpenseItem>> listFilteredExpenses(Context context, final String pid, final boolean hasTotalCharge, String uid) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ExpenseItem>>() {
            @Override
            public void subscribe(SingleEmitter<List<ExpenseItem>> emitter) throws Exception {
                DBHelper instance = DBHelper.getInstance(appContext);
                Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();
                List<ExpenseItem> items = new ArrayList<>();
                // Gives each live ledger row of the project a signed amount: bill id '25' keeps
                // imoney positive and any other bill is negated, so a '25' row of 40 gives 40 and
                // a '26' row of 40 gives -40.
                String sql = "select distinct ub.cname, uc.ichargeid, uc.cbilldate, ub.ccolor, ub.cicoin, uc.cid, " +
                        "(case ibillid when '25' then imoney else -imoney end) imoney from bk_user_charge uc " +
                        "inner join bk_user_bill_type ub on ub.cbillid = uc.ibillid where uc.cid = ? and uc.operatortype != 2;";
                List<Object[]> list = expenseChargeDao.queryRaw("select settledate  from bk_expense_charge where projectid = ? and operatortype != 2 group by settledate order by settledate desc;"
                        , new DataType[]{DataType.STRING}, pid).getResults();
                List<String> settleDates = new ArrayList<>();
                if (list != null && list.size() > 0) {
                    for (Object[] item : list) {
                        settleDates.add((String) item[0]);
                    }
                }
                String chargeSql = appContext.getString(R.string.getProjectChargeMsg);
                RawRowMapper<EChargeItemData> mapper = EChargeItemData.getRowMapper(appContext);
                // One resource query per settle date, with the user id, the date and the project
                // id as parameters.
                for (String date : settleDates) {
                    List<EChargeItemData> itemDatas = expenseChargeDao.queryRaw(chargeSql, mapper, uid, date, pid).getResults();
                    double in = 0, out = 0;
                    for (EChargeItemData item : itemDatas) {
                        // Items of type 1 add to in and every other type to out, counting base
                        // money only: types 1 (20) and 0 (50) give in 20 and out 50.
                        if (item.getType() == 1) {
                            in += item.getMoney();
                        } else {
                            out += item.getMoney();
                        }
                    }
                    items.add(new ExpenseDateItem(date, in, out));
                    items.addAll(itemDatas);
                }
                // The total row is inserted right after the first date item and only when at least
                // one group exists; otherwise it is dropped.
                if (hasTotalCharge) {
                    ChargeItemData itemData = userChargeDao.queryRaw(sql, ChargeItemData.getRowMapper(appContext), pid)
                            .getFirstResult();
                    if (itemData != null && items.size() > 0)
                        items.add(1, itemData);
                }
                emitter.onSuccess(items);
            }
        });
    }

    /**
     * Settles one charge and, when money is non-zero, books the difference as one extra ledger
     * row; it may also end the charge's project.
     */
    @Override
    public Single<Integer> updateExpenseAmount(Context context, final ExpenseCharge expenseCharge, final double money) {
        final Context appContext = context.getApplicationContext();
        return userService.getUserVersion(appContext, expenseCharge.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        DBHelper instance = DBHelper.getInstance(appContext);
                        instance.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                                    Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();
                                    Dao<Remind, String> remindDao = instance.getRemindDao();
                                    Dao<FundAccount, String> fundAccountDao = instance.getFundAccountDao();
                                    //结算报销
                                    int effect = 0;
                                    Date current = new Date();
                                    // settleCharge receives the base version and adds one itself,
                                    // so its rows carry the same version + 1 as the rows below.
                                    effect += settleCharge(expenseChargeDao, userChargeDao, remindDao, fundAccountDao
                                            , current, expenseCharge, version);
                                    //记一笔账
                                    if (money != 0) {
                                        // The sign picks bill "25" for positive and "26" for
                                        // negative, and the stored amount is the absolute value,
                                        // so money -30 books bill "26" for 30; zero books nothing.
                                        String billID = money > 0 ? "25" : "26";
                                        UserCharge userCharge = new UserCharge(UUID.randomUUID().toString() + "_" + billID);
                                        userCharge.setBillId(billID);
                                        userCharge.setMoney(Math.abs(money));
                                        // The balancing row uses the charge's settle fund and
                                        // settle date.
                                        userCharge.setFundAccount(expenseCharge.getSettleFund());
                                        userCharge.setDate(expenseCharge.getSettleDate());
                                        fillUserCharge(userCharge, expenseCharge, version + 1, current, 0);
                                        effect += userChargeDao.create(userCharge);
                                    }
                                    //检测是否结束项目
                                    ExpenseProject proc = expenseCharge.getProject();
                                    if (proc != null) {
                                        Dao<ExpenseProject, String> expenseProjectDao = instance.getExpenseProjectDao();
                                        QueryBuilder<ExpenseCharge, String> qb = expenseChargeDao.queryBuilder();
                                        // Looks for another live, still-open charge in the same
                                        // project besides this one; when queryForFirst finds none,
                                        // the project gets iend 1 with the new version.
                                        qb.where().eq("projectid", proc).ne("operatortype", 2)
                                                .ne("ecid", expenseCharge.getId()).eq("iend", 0).and(4);
                                        if (qb.queryForFirst() == null) {
                                            proc.setWriteDate(current);
                                            proc.setVersion(version + 1);
                                            proc.setIend(1);
                                            effect += expenseProjectDao.update(proc);
                                        }
                                    }
                                    return effect;
                                }
                            });
                        } finally {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Settles a batch of charges in one transaction. The list must be non-empty: its first element
     * supplies the user id for the version lookup, the fund and date of the balancing row, and the
     * project, which must be non-null.
     */
    @Override
    public Single<Integer> updateExpenses(Context context, final List<ExpenseCharge> expenseCharges, final double money) {
        final Context appContext = context.getApplicationContext();
        return userService.getUserVersion(appContext, expenseCharges.get(0).getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        DBHelper instance = DBHelper.getInstance(appContext);
                        instance.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                                    Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();
                                    Dao<Remind, String> remindDao = instance.getRemindDao();
                                    Dao<FundAccount, String> fundAccountDao = instance.getFundAccountDao();
                                    Dao<ExpenseProject, String> expenseProjectDao = instance.getExpenseProjectDao();
                                    int effect = 0;
                                    Date current = new Date();
                                    //结算报销
                                    for (ExpenseCharge item : expenseCharges) {
                                        effect += settleCharge(expenseChargeDao, userChargeDao, remindDao
                                                , fundAccountDao, current, item, version + 1L);
                                    }
                                    //记一笔账
                                    if (money != 0) {
                                        // Uses the same sign rule as the single-charge path: bill
                                        // "25" for positive money and "26" for negative, always
                                        // with the absolute amount.
                                        String billID = money > 0 ? "25" : "26";
                                        UserCharge userCharge = new UserCharge(UUID.randomUUID().toString() + "_" + billID);
                                        userCharge.setBillId(billID);
                                        userCharge.setMoney(Math.abs(money));
                                        ExpenseCharge item = expenseCharges.get(0);
                                        userCharge.setFundAccount(item.getSettleFund());
                                        userCharge.setDate(item.getSettleDate());
                                        fillUserCharge(userCharge, item, version + 1, current, 0);
                                        //记录项目加新的ID
                                        userCharge.setType(9);
                                        userCharge.setTypeId(item.getProject().getPid());
                                        effect += userChargeDao.create(userCharge);
                                    }
                                    // The first charge's project is marked ended without counting
                                    // any other charges.
                                    ExpenseProject pro = expenseCharges.get(0).getProject();
                                    pro.setIend(1);
                                    pro.setVersion(version + 1);
                                    pro.setWriteDate(current);
                                    effect += expenseProjectDao.update(pro);
                                    return effect;
                                }
                            });
                        } finally {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Removes a charge by stamping it, its reminder and its ledger rows with operator type 2
     * instead of deleting them, then updates its project.
     */
    @Override
    public Single<Integer> saveExpenseCharge(Context context, final ExpenseCharge expenseCharge) {
        final Context appContext = context.getApplicationContext();
        return userService.getUserVersion(appContext, expenseCharge.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        DBHelper instance = DBHelper.getInstance(appContext);
                        instance.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                                    Dao<Remind, String> remindDao = instance.getRemindDao();
                                    Dao<UserCharge, String> userChargeDao = instance.getUserChargeDao();
                                    int effect = 0;
                                    Date nowTime = new Date();
                                    expenseCharge.setOperatorType(2);
                                    expenseCharge.setVersion(version + 1L);
                                    expenseCharge.setWriteDate(nowTime);
                                    effect += expenseChargeDao.update(expenseCharge);
                                    if (expenseCharge.getRemind() != null) {
                                        Remind remind = expenseCharge.getRemind();
                                        remind.setUpdateTime(nowTime);
                                        remind.setOperationType(2);
                                        remind.setVersion(version + 1L);
                                        // update matches the reminder by id; unlike the edit path,
                                        // no missing reminder is created here.
                                        effect += remindDao.update(remind);
                                    }
                                    UpdateBuilder<UserCharge, String> ub = userChargeDao.updateBuilder();
                                    // Marks every live ledger row whose cid is this charge's id,
                                    // whatever its bill id.
                                    ub.updateColumnValue("operatortype", 2).updateColumnValue("cwritedate", nowTime)
                                            .updateColumnValue("iversion", version + 1L).where().eq("cid", expenseCharge.getId()).ne("operatortype", 2)
                                            .and(2);
                                    effect += ub.update();
                                    //检测是否删除流程项目
                                    ExpenseProject proc = expenseCharge.getProject();
                                    if (proc != null) {
                                        QueryBuilder<ExpenseCharge, String> qb = expenseChargeDao.queryBuilder();
                                        // There are two cases. If the project has already ended
                                        // (iend 1) and no live charges remain, live ledger rows
                                        // whose cid equals the project id are marked too. If the
                                        // project is open, it is marked ended when live charges
                                        // remain and none is open; with none remaining it stays
                                        // open.
                                        if (proc.getIend() == 1) {
                                            qb.selectColumns("ecid").where().eq("projectid", proc).ne("operatortype", 2).and(2);
                                            if (qb.countOf() == 0) {
                                                //如果流程都被删除了，项目也一起被删除
                                                ub.reset();
                                                ub.updateColumnValue("operatortype", 2).updateColumnValue("cwritedate", nowTime)
                                                        .updateColumnValue("iversion", version + 1L).where().eq("cid", proc.getPid())
                                                        .ne("operatortype", 2).and(2);
                                                effect += ub.update();
                                            }
                                        } else {
                                            Dao<ExpenseProject, String> expenseProjectDao = instance.getExpenseProjectDao();
                                            qb.selectColumns("ecid").where().eq("projectid", proc).ne("operatortype", 2).and(2);
                                            if (qb.countOf() > 0) {
                                                // reset clears the first where clause before the
                                                // stricter count that also excludes ended charges.
                                                qb.reset();
                                                qb.selectColumns("ecid").where().eq("projectid", proc).ne("operatortype", 2)
                                                        .ne("iend", 1).and(3);
                                                if (qb.countOf() == 0) {
                                                    proc.setIend(1);
                                                    proc.setVersion(version + 1);
                                                    proc.setWriteDate(nowTime);
                                                    effect += expenseProjectDao.update(proc);
                                                }
                                            }
                                        }
                                    }
                                    return effect;
                                }
                            });
                        } finally {
                            instance.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Finds the first live charge linked to the given reminder; when there is none, the thrown
     * ChargeNotFoundException reaches subscribers as onError.
     */
    @Override
    public Single<ExpenseCharge> queryExpenseByRemind(Context context, final Remind remind) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<ExpenseCharge>() {
            @Override
            public void subscribe(SingleEmitter<ExpenseCharge> emitter) throws Exception {
                DBHelper instance = DBHelper.getInstance(appContext);
                Dao<ExpenseCharge, String> expenseChargeDao = instance.getExpenseChargeDao();
                QueryBuilder<ExpenseCharge, String> qb = expenseChargeDao.queryBuilder();
                qb.where().eq("remindid", remind).ne("operatortype", 2).and(2);
                ExpenseCharge expenseCharge = qb.queryForFirst();
                if (expenseCharge != null) {
                    emitter.onSuccess(expenseCharge);
                } else {
                    throw new ChargeNotFoundException("find the remind expensecharge null");
                }
            }
        });
    }

    /**
     * Deletes every charge row of the user, removed or not, synchronously and without taking the
     * write lock, and returns the number of rows deleted.
     */
    @Override
    public int deleteUserData(Context context, String userId) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        Dao<ExpenseCharge, String> expenseChargeDao = helper.getExpenseChargeDao();
        DeleteBuilder<ExpenseCharge, String> db = expenseChargeDao.deleteBuilder();
        db.where().eq("cuserid", userId);
        return db.delete();
    }

    /**
     * Returns the user's rows whose version exceeds preVersion, including rows with operator type
     * 2, so removals are included; preVersion 10 returns rows at version 11 and up.
     */
    @Override
    public List<ExpenseCharge> getSyncData(Context context, String userId, long preVersion) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        Dao<ExpenseCharge, String> expenseChargeDao = helper.getExpenseChargeDao();
        List<ExpenseCharge> expenseCharges = expenseChargeDao.queryBuilder()
                .where().eq("cuserid", userId).gt("iversion", preVersion)
                .and(2).query();
        return expenseCharges;
    }

    /**
     * Merges incoming rows under the write lock, with each statement run on its own rather than
     * inside one transaction.
     */
    @Override
    public boolean mergeSyncData(Context context, Iterator<ExpenseCharge> itemIterator, long laterVersion, long version) {
        DBHelper dbHelper = DBHelper.getInstance(context);
        dbHelper.getWriteLock().lock();
        try {
            Dao<ExpenseCharge, String> expenseChargeDao = dbHelper.getExpenseChargeDao();
            UpdateBuilder<ExpenseCharge, String> ub = expenseChargeDao.updateBuilder();
            // Every local row above laterVersion, for any user, is first set to version + 1.
            ub.updateColumnValue("iversion", version + 1L);
            ub.where().gt("iversion", laterVersion);
            ub.update();
            while (itemIterator.hasNext()) {
                ExpenseCharge expenseCharge = itemIterator.next();
                QueryBuilder<ExpenseCharge, String> qb = expenseChargeDao.queryBuilder();
                // Only the id and write date are loaded, which is enough to choose between insert
                // and update.
                ExpenseCharge cur = qb.selectColumns("ecid").selectColumns("cwritedate").where()
                        .eq("ecid", expenseCharge.getId()).queryForFirst();
                if (cur == null) {
                    expenseChargeDao.create(expenseCharge);
                } else {
                    // The last write wins by write date: the incoming row replaces the local one
                    // only when its date is strictly later, so an equal or earlier date keeps the
                    // local row.
                    if (cur.getWriteDate().getTime() < expenseCharge.getWriteDate().getTime()) {
                        expenseChargeDao.update(expenseCharge);
                    }
                }
            }
            return true;
        } catch (SQLException e) {
            // SQLException is rethrown unchecked, so whenever the method returns normally it
            // returns true, and the lock is released in every case.
            throw new RuntimeException(e);
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    /*
    * 结算报销
    * */
    private int settleCharge(Dao<ExpenseCharge, String> expenseChargeDao, Dao<UserCharge, String> userChargeDao
            , Dao<Remind, String> remindDao, Dao<FundAccount, String> fundAccountDao
            , Date current, ExpenseCharge expenseCharge, Long version) throws SQLException {
        // Marks the charge ended (iend 1, operator type 1), closes its reminder (operator type 2,
        // state 0) and inserts two ledger rows sharing one UUID prefix, both dated at the settle
        // date. The funds are swapped compared with creation: bill "24" takes the "-9" account and
        // bill "23" the settle fund. The version is increased once here, so callers pass the base
        // version.
        int effectNum = 0;
        expenseCharge.setiEnd(1);
        expenseCharge.setWriteDate(current);
        expenseCharge.setVersion(version + 1);
        expenseCharge.setOperatorType(1);
        effectNum += expenseChargeDao.update(expenseCharge);
        Remind remind = expenseCharge.getRemind();
        if (remind != null) {
            remind.setOperationType(2);
            remind.setState(0);
            remind.setVersion(version + 1);
            remind.setUpdateTime(current);
            effectNum += remindDao.update(remind);
        }
        String firstHalf = java.util.UUID.randomUUID().toString();
        //支出
        UserCharge userCharge = new UserCharge(firstHalf + "_24");
        userCharge.setBillId("24");
        // queryForId returns null when no account with that id exists.
        FundAccount fundAccount = fundAccountDao.queryForId(expenseCharge.getUserId() + "-9");
        userCharge.setFundAccount(fundAccount);
        userCharge.setMoney(expenseCharge.getMoney());
        userCharge.setDate(expenseCharge.getSettleDate());
        fillUserCharge(userCharge, expenseCharge, version + 1, current, 0);
        effectNum += userChargeDao.create(userCharge);
        //报销
        userCharge = new UserCharge(firstHalf + "_23");
        userCharge.setBillId("23");
        userCharge.setFundAccount(expenseCharge.getSettleFund());
        userCharge.setMoney(expenseCharge.getMoney());
        userCharge.setDate(expenseCharge.getSettleDate());
        fillUserCharge(userCharge, expenseCharge, version + 1, current, 0);
        effectNum += userChargeDao.create(userCharge);
        return effectNum;
    }

    /**
     * Sets the fields shared by each ledger row of a charge: update and client-add time, user,
     * version, books id user id + "_expense", operator type, type 8 with the charge id as type id,
     * and a detail time formatted from current. Callers set bill id, fund, money and date; type 8
     * is the value the edit path filters on through ichargetype.
     */
    private void fillUserCharge(UserCharge c, ExpenseCharge expenseCharge, long version, Date current
            , int operatorType) {
        c.setUpdateTime(current);
        c.setClientAddDate(current);
        c.setUserId(expenseCharge.getUserId());
        c.setVersion(version);
        c.setBooksId(expenseCharge.getUserId() + "_expense");
        c.setOperationType(operatorType);
        c.setType(8);
        c.setTypeId(expenseCharge.getId());
        c.setDetailTime(DateUtil.getTimeFormat().format(current));
    }

}
