/*
 * Stores, edits, soft-deletes, syncs and queries ledger charges (UserCharge rows) and their
 * per-member splits through ORMLite DAOs taken from DBHelper, returning most results as cold
 * RxJava Singles that do their work only when subscribed. Write paths first get the current
 * maximum version from VersionProvider, then take DBHelper's write lock, stamp rows with version +
 * 1, the current time and an operation type (0 add, 1 modify, 2 delete), and write. Member charges
 * are rewritten through saveMemberCharges with the same version and time. Sync support reads rows
 * above a version and merges incoming rows by update time. Read paths assemble charges with member
 * charges, bill types, linked transfer or interest rows, loans, repayments and earliest dates.
 */
package com.lormevio.accounting.charge;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.ChargeRepository;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.dao.ImageService;
import com.lormevio.accounting.dao.UserDao;
import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.data.ChargeDetail;
import com.lormevio.accounting.data.RepaymentDetail;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.SampleDB;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Result;
import com.lormevio.accounting.util.SpUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Repository for UserCharge rows and their MemberCharge splits; write methods share the
 * version-then-lock-then-write sequence, and read methods attach related objects before emitting.
 */
public class ChargeRepositoryImpl implements ChargeRepository {

    /**
     * Supplies the current maximum version for a user; callers add one, so every row written in
     * one call carries the same new version.
     */
    private VersionProvider versionProvider;

    private UserDao userDao;

    /**
     * Logs failed writes and the cwritedate repair count; several catch blocks log here instead of
     * emitting an error.
     */
    private Logger logger = new Logger();

    public ChargeRepositoryImpl(VersionProvider versionProvider,
                                UserDao userDao) {
        this.versionProvider = versionProvider;
        this.userDao = userDao;
    }

    /**
     * 将流水标记为删除并更新其成员流水
     *
     * @param context
     * @param userCharge
     * @return
     */
    @Override
    @SuppressWarnings("unchecked")
    public Single<Integer> deleteCharge(Context context, final @NonNull UserCharge userCharge) {

        // The application context is captured because the database work runs later, when the
        // returned Single is subscribed.
        final Context appContext = context.getApplicationContext();

        // map runs once the version Single emits. The result is the charge update count plus the
        // member-charge update count; the BalanceSynchronizer result is not added here, unlike
        // deleteChargeRecordById.
        return versionProvider.getMaxVersion(appContext, userCharge.getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long seq) {
                        DBHelper dbHelper = DBHelper.getInstance(appContext);

                        // The unlock in finally also runs when a SQLException is rethrown, so a
                        // failed delete cannot leave the write lock held for later writers.
                        dbHelper.getWriteLock().lock();

                        try {

                            // Example: a max version of 41 gives 42 to the charge row and to every
                            // member row updated below.
                            long newVersion = seq + 1;
                            Date newWriteDate = new Date();

                            int affectRow = 0;

                            Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();

                            // The row is kept and only marked with operation type 2, so the
                            // deletion can be synced. This must be set before saveMemberCharges,
                            // which reads the operation type to choose its mark-as-deleted branch.
                            userCharge.setOperationType(2);
                            userCharge.setVersion(newVersion);
                            userCharge.setUpdateTime(newWriteDate);

                            affectRow += chargeDao.update(userCharge);

                            // Uses the same version and timestamp as the charge row so the charge
                            // and its member rows stay at one version.
                            affectRow += saveMemberCharges(appContext, newVersion, newWriteDate, userCharge);

                            // Runs after both writes, so the synchronizer sees the charge already
                            // marked deleted; its return value is discarded here.
                            BalanceSynchronizer.sync(dbHelper, userCharge);

                            return affectRow;
                        } catch (SQLException ex) {
                            logger.warn("deleteChargeRecord failed->" + String.valueOf(userCharge), ex);
                            // Wrapping in RuntimeException lets the SQLException escape the
                            // Function and reach the subscriber through onError.
                            throw new RuntimeException(ex);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    @Override
    public Single<Result<UserCharge>> getChargeById(final Context context, @NonNull final String chargeId) {

        final Context appContext = context.getApplicationContext();

        // The lookup runs on subscribe. A missing id emits Result.empty() rather than an error;
        // only a SQLException goes to onError.
        return Single.create(new SingleOnSubscribe<Result<UserCharge>>() {
            @Override
            public void subscribe(final SingleEmitter<Result<UserCharge>> emitter) {

                DBHelper dbHelper = DBHelper.getInstance(appContext);

                try {

                    // Looked up by primary key, so the result is the row whatever its operation
                    // type, including soft-deleted rows.
                    UserCharge userCharge = dbHelper.getUserChargeDao().queryForId(chargeId);
                    Result<UserCharge> result;

                    if (userCharge == null) {
                        result = Result.empty();
                    } else {
                        QueryBuilder<MemberCharge, Long> qb = dbHelper.getMemberChargeDao().queryBuilder();

                        // Member charges are linked to the charge through the ichargeid column; an
                        // empty list is stored when the charge has no splits.
                        qb.where().eq("ichargeid", chargeId);

                        userCharge.setMemberCharges(qb.query());
                        // Bill type is resolved by ChargeBillTypes from the charge id, using the
                        // application context rather than this DBHelper instance.
                        userCharge.setUserBillType(ChargeBillTypes.getBillTypeOfCharge(appContext, chargeId));

                        result = Result.of(userCharge);
                    }


                    emitter.onSuccess(result);
                } catch (SQLException e) {
                    emitter.onError(e);
                }

            }
        });
    }

    @Override
    public Single<Result<UserCharge>> getSampleCharge(final Context context, @NonNull final String chargeId) {

        final Context appContext = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<Result<UserCharge>>() {
            @Override
            public void subscribe(final SingleEmitter<Result<UserCharge>> emitter) {

                // Reads from SampleDB instead of the user's database, and resolves the bill type
                // inline against that same database.
                DBHelper dbHelper = SampleDB.getInstance(appContext);

                try {

                    UserCharge userCharge = dbHelper.getUserChargeDao().queryForId(chargeId);
                    Result<UserCharge> result;

                    if (userCharge == null) {
                        result = Result.empty();
                    } else {
                        QueryBuilder<MemberCharge, Long> qb = dbHelper.getMemberChargeDao().queryBuilder();

                        qb.where().eq("ichargeid", chargeId);

                        userCharge.setMemberCharges(qb.query());

                        // The bill type query is built here on the sample database's own DAO.
                        Dao<UserBillType, Long> billTypeDao = dbHelper.getUserBillTypeDao();
                        QueryBuilder<UserBillType, Long> billTypeQB = billTypeDao.queryBuilder();
                        UserBillType billType;


                        // Special-type charges match a bill type by cbillid alone; other charges
                        // need cbillid, cuserid and cbooksid all equal, and and(3) joins those
                        // three clauses.
                        if (userCharge.isSpecialTypeCharge()) {
                            // 特殊类型流水只按cbillid查询类别
                            billType = billTypeQB.where().eq("cbillid",
                                    userCharge.getBillId()).queryForFirst();
                        } else {
                            billType = billTypeQB.where().eq("cbillid", userCharge.getBillId()
                            ).eq("cuserid", userCharge.getUserId()).eq(
                                    "cbooksid", userCharge.getBooksId()
                            ).and(3).queryForFirst();
                        }

                        // queryForFirst yields null when no bill type matches, so the charge may
                        // carry a null bill type.
                        userCharge.setUserBillType(billType);

                        result = Result.of(userCharge);
                    }

                    emitter.onSuccess(result);
                } catch (SQLException e) {
                    emitter.onError(e);
                }

            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public Single<Integer> deleteChargeRecordById(Context context, @NonNull String chargeId) {

        final Context appContext = context.getApplicationContext();
        final String id = chargeId;

        // find is cold and is subscribed both inside getVersion and again by zipWith, so
        // subscribing the result runs the charge lookup twice.
        Single<Result<UserCharge>> find = getChargeById(appContext, id);

        // The version is needed only when the charge exists; the user id for the version lookup
        // comes from the found row.
        Single<Long> getVersion = find.flatMap(new Function<Result<UserCharge>, Single<Long>>() {
            @Override
            public Single<Long> apply(Result<UserCharge> results) {
                if (results.isPresent()) {
                     return versionProvider.getMaxVersion(appContext, results.get().getUserId());
                } else {
                    // With no charge, 0 stands in as the version; the zip function then sees a
                    // null charge, writes nothing and returns 0.
                    return Single.just(0L);
                }
            }
        });

        // zipWith pairs the looked-up charge with its max version, so the write sees both in one
        // callback.
        return find.zipWith(getVersion, new BiFunction<Result<UserCharge>, Long, Integer> () {
            @Override
            public Integer apply(Result<UserCharge> userChargeResult, Long aLong) {

                DBHelper dbHelper = DBHelper.getInstance(appContext);

                dbHelper.getWriteLock().lock();

                try {

                    Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();

                    UserCharge userCharge = userChargeResult.orNull();

                    int affectRow = 0;

                    // Rows already at operation type 2 are skipped, so a repeated delete returns 0
                    // and does not raise the version.
                    if (userCharge != null && userCharge.getOperationType() != 2) {

                        // Example: a max version of 7 stamps the charge and its member rows with
                        // 8.
                        long newVersion = aLong + 1;
                        Date newWriteDate = new Date();

                        userCharge.setOperationType(2);
                        userCharge.setVersion(newVersion);
                        userCharge.setUpdateTime(newWriteDate);

                        affectRow += chargeDao.update(userCharge);

                        affectRow += saveMemberCharges(appContext, newVersion, newWriteDate, userCharge);

                        // Unlike deleteCharge, the count from BalanceSynchronizer is added to the
                        // returned total.
                        affectRow += BalanceSynchronizer.sync(dbHelper, userCharge);
                    }

                    return affectRow;
                } catch (SQLException ex) {
                    logger.warn("deleteChargeRecord failed->" + chargeId, ex);
                    throw new RuntimeException(ex);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }

            }
        });
    }

    @Override
    public Single<Integer> modifyChargeRecord(Context context, @NonNull UserCharge userCharge) {
        final Context cpContext = context.getApplicationContext();
        final UserCharge charge = userCharge;

        // Updates an existing row only, with update rather than createOrUpdate, so a charge id not
        // in the table changes no rows.
        return versionProvider.getMaxVersion(cpContext, userCharge.getUserId()
        ).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long seq) {
                DBHelper dbHelper = DBHelper.getInstance(cpContext);

                dbHelper.getWriteLock().lock();

                try {
                    long newVersion = seq + 1;
                    Date newWriteDate = new Date();

                    Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();

                    // Version and time are set on the caller's object, so the caller sees the new
                    // stamps after the write.
                    charge.setVersion(newVersion);
                    charge.setUpdateTime(newWriteDate);
                    // Must be set before saveMemberCharges; with type 1 that method deletes and
                    // recreates member rows and throws when the charge has no member list.
                    charge.setOperationType(1);

                    int affectRow = 0;

                    // The sum is charge rows updated plus member rows deleted and created.
                    affectRow += chargeDao.update(charge);
                    affectRow += saveMemberCharges(cpContext, newVersion, newWriteDate, charge);

                    return affectRow;
                } catch (SQLException ex) {
                    logger.warn("deleteChargeRecord failed->" + String.valueOf(charge), ex);
                    throw new RuntimeException(ex);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Writes member splits for one charge and returns a row count. A deleted charge has its member
     * rows marked deleted; any other charge has its member rows replaced by its in-memory list.
     */
    private int saveMemberCharges(Context context, long version, Date writeTime, UserCharge charge) throws SQLException {

        // 空流水或类型为6的流水不处理成员流水
        if (charge == null || charge.getType() == 6) {
            return 0;
        }

        // Example: a billId of "27" or "3" returns 0; a null billId passes this check and
        // continues.
        if (charge.getBillId() != null && charge.getBillId().length() < 4) {
            // billId少于4位的流水不处理成员流水
            return 0;
        }

        final Dao<MemberCharge, Long> memberChargeDao = DBHelper.getInstance(context).getMemberChargeDao();

        // Deletion updates the existing member rows in place instead of removing them, so sync can
        // carry the deletion; the return is the number of rows updated.
        if (charge.getOperationType() == 2) {

            UpdateBuilder<MemberCharge, Long> deleteBuilder = memberChargeDao.updateBuilder();

            // All three columns are set in one UPDATE for every row whose ichargeid matches.
            deleteBuilder.updateColumnValue("operatortype", 2);
            deleteBuilder.updateColumnValue("iversion", version);
            deleteBuilder.updateColumnValue("cwritedate", writeTime);
            deleteBuilder.where().eq("ichargeid", charge.getChargeId());

            return deleteBuilder.update();
        } else {
            // Every non-deleted charge that reaches this point must carry a member list, even an
            // empty one.
            if (charge.getMemberCharges() == null) {
                throw new RuntimeException("流水没有成员信息！！！");
            }

            final UserCharge memCharge = charge;

            // Deleting and recreating inside one transaction means a failed insert rolls back the
            // delete, so the charge is never left with only some of its splits.
            return TransactionManager.callInTransaction(DBHelper.getInstance(context).getConnectionSource(),
                    new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            int affectRow = 0;

                            // All member rows of the charge are removed first, so removed splits
                            // do not survive and re-added ones do not duplicate.
                            DeleteBuilder<MemberCharge, Long> deleteBuilder = memberChargeDao.deleteBuilder();

                            deleteBuilder.where().eq("ichargeid", memCharge.getChargeId());

                            affectRow += deleteBuilder.delete();

                            for (MemberCharge memberCharge : memCharge.getMemberCharges()) {
                                // Recreated member rows always get operation type 1, even when the
                                // parent charge is being added with type 0.
                                memberCharge.setVersion(version);
                                memberCharge.setUpdateTime(writeTime);
                                memberCharge.setOperationType(1);

                                memberChargeDao.create(memberCharge);
                            }

                            // Example: 2 old rows deleted and 3 new splits gives 2 + 3 = 5; the
                            // create return values are not used.
                            affectRow += memCharge.getMemberCharges().size();

                            return affectRow;
                        }
                    });
        }
    }

    @Override
    public Single<Integer> saveFundAccountMoney(Context context, final FundAccount fundAccount,
                         final double currentMoney, final boolean addChargeOrNot) {

        final Context appContext = context.getApplicationContext();

        // Uses the fund-account max version, not the charge max version; the optional balance
        // charge gets that same version plus one.
        return versionProvider.getFundAccountMaxVersion(appContext, fundAccount.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long aLong) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                // The fund account write and the optional charge insert run in one transaction
                // under the write lock, so both are committed or neither is.
                dbHelper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {

                                    int affectRow = 0;

                                    Date writeDate = new Date();
                                    Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();
                                    Dao<UserCharge, String> ledgerDao = dbHelper.getUserChargeDao();

                                    // The stored account, if any, is read only for its display
                                    // order.
                                    FundAccount oldFundAccount = fundAccountDao.queryForId(fundAccount.getFundId());

                                    // An existing account keeps its order; a new one goes after
                                    // the user's highest iorder, for example max 5 gives order 6.
                                    if (oldFundAccount != null) {
                                        fundAccount.setOrder(oldFundAccount.getOrder());
                                    } else {
                                        long order = fundAccountDao.queryRawValue(
                                                "select max(iorder) from bk_fund_info fi where fi.cuserid = ?",
                                                fundAccount.getUserId());

                                        fundAccount.setOrder((int) (order + 1));
                                    }

                                    // Both the account and the charge use aLong + 1, so they share
                                    // one version.
                                    fundAccount.setVersion(aLong + 1);
                                    fundAccount.setUpdateTime(writeDate);
                                    fundAccount.setOperationType(1);

                                    // createOrUpdate inserts or overwrites by fund id;
                                    // getNumLinesChanged gives the rows it touched.
                                    Dao.CreateOrUpdateStatus createOrUpdateStatus = fundAccountDao.createOrUpdate(
                                            fundAccount);

                                    affectRow += createOrUpdateStatus.getNumLinesChanged();

                                    // 这里添加一笔流水吧
                                    if (addChargeOrNot) {
                                        // The sign picks the bill: positive money gives "27", zero
                                        // or negative gives "28". The amount is stored as an
                                        // absolute value, so -120.5 becomes bill "28" with money
                                        // 120.5.
                                        String chargeId = currentMoney > 0 ? "27" : "28";

                                        UserCharge userCharge = new UserCharge();

                                        // A random UUID id means each call adds a separate charge,
                                        // never replacing an earlier one.
                                        userCharge.setChargeId(UUID.randomUUID().toString());
                                        userCharge.setBillId(chargeId);
                                        userCharge.setOperationType(1);
                                        userCharge.setVersion(aLong + 1);
                                        userCharge.setUserId(fundAccount.getUserId());
                                        userCharge.setDate(writeDate);
                                        userCharge.setFundAccount(fundAccount);
                                        // The charge is given type 10, and no books id or member
                                        // charges are set on it.
                                        userCharge.setType(10);
                                        userCharge.setMoney(Math.abs(currentMoney));
                                        userCharge.setDetailTime(DateUtil.formatDate(writeDate, "HH:mm"));

                                        userCharge.setUpdateTime(writeDate);
                                        userCharge.setClientAddDate(writeDate);

                                        affectRow += ledgerDao.create(userCharge);
                                    }

                                    return affectRow;
                                }
                            });
                } catch (SQLException e) {
                    // A SQLException is logged and the Single emits 0 instead of an error.
                    logger.warn("saveFundAccountMoney failed", e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }

                // Reached only after the catch above, since a successful transaction returns from
                // inside the try.
                return 0;
            }
        });
    }

    @Override
    public Single<Integer> saveCharge(Context context, @NonNull final UserCharge userCharge, final boolean unsureFlag) {

        final Context appContext = context.getApplicationContext();

        // Creates or updates one charge. The result is the charge rows changed plus member rows
        // written plus, when an auto config is saved, its row count.
        return versionProvider.getMaxVersion(appContext, userCharge.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) {

                DBHelper dbHelper = DBHelper.getInstance(appContext);

                dbHelper.getWriteLock().lock();

                try {
                    // One timestamp is shared by the charge, its member rows and any auto config
                    // written in this call.
                    Date writeDate = new Date();
                    userCharge.setUpdateTime(writeDate);
                    userCharge.setVersion(version + 1);
                    // An existing client add date is kept, so editing a charge does not move its
                    // original add time.
                    if (userCharge.getClientAddDate() == null) {
                        userCharge.setClientAddDate(writeDate);
                    }

                    // A missing detail time is filled from the write time using DateUtil's time
                    // format.
                    if (userCharge.getDetailTime() == null) {
                        userCharge.setDetailTime(DateUtil.getTimeFormat().format(writeDate));
                    }

                    // Whether the id already exists decides the operation type, 1 for existing and
                    // 0 for new; any type the caller set is overwritten.
                    UserCharge oldUserCharge = dbHelper.getUserChargeDao().queryForId(userCharge.getChargeId());

                    if (oldUserCharge != null) {
                        userCharge.setOperationType(1);
                    } else {
                        userCharge.setOperationType(0);
                    }

                    // Runs after the old row is read and before createOrUpdate, so the adjusted
                    // image URLs are the ones stored.
                    fixImgUrl(oldUserCharge, userCharge);

                    Dao.CreateOrUpdateStatus chargeStatus = dbHelper.getUserChargeDao().createOrUpdate(userCharge);

                    int affectRow = chargeStatus.getNumLinesChanged();

                    // The operation type here is 0 or 1, so member rows take the
                    // delete-and-recreate path and a missing member list throws.
                    affectRow += saveMemberCharges(appContext, version + 1, writeDate, userCharge);

                    int type = userCharge.getType();
                    AutoConfig autoConfig = null;

                    // Only type 1 charges with a non-empty type id load an AutoConfig; for all
                    // others autoConfig stays null and the block below is skipped.
                    if (type == 1 && !TextUtils.isEmpty(userCharge.getTypeId())) {
                        autoConfig = dbHelper.getAutoConfigDao().queryForId(userCharge.getTypeId());
                    }

                    // The auto config is written only when unsureFlag is true, and it is given the
                    // saved charge.
                    if (unsureFlag && autoConfig != null) {
                        autoConfig.setUserCharge(userCharge);

                        // Existence of the config id chooses update with type 1 or create with
                        // type 0; both stamp the same time and version as the charge.
                        AutoConfig oldConfig = dbHelper.getAutoConfigDao().queryForId(autoConfig.getConfigId());
                        AutoConfig newConfig = autoConfig;

                        int status;

                        if (oldConfig != null) {
                            // modify
                            autoConfig.setOperationType(1);
                            autoConfig.setUpdateTime(writeDate);
                            autoConfig.setVersion(version + 1);

                            status = dbHelper.getAutoConfigDao().update(autoConfig);
                        } else {
                            // add
                            autoConfig.setOperationType(0);
                            autoConfig.setUpdateTime(writeDate);
                            autoConfig.setVersion(version + 1);

                            status = dbHelper.getAutoConfigDao().create(autoConfig);
                        }

                        affectRow += status;

                        // The old and new configs are compared so a cleared image can be removed.
                        checkAutoConfigImageState(appContext, oldConfig, newConfig);
                    }

                    // Runs after the write; since the type here is 0 or 1, only the cleared-image
                    // case can remove anything.
                    checkChargeImageState(appContext, oldUserCharge, userCharge);

                    return affectRow;
                } catch (SQLException e) {
                    logger.warn("addOrModifyChargeRecord failed", e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }

                return 0;
            }
        });
    }

    // 不带目录的图片路径补上日期目录
    private void fixImgUrl(UserCharge oldCharge, UserCharge modifyCharge) {
        // Type 1 charges never get a folder prefix; every other type may.
        boolean needFixImgUrl = modifyCharge.getType() != 1;

        // The skip check applies only when the stored URL is a bare name, with no slash beyond the
        // first character.
        if (oldCharge != null && !TextUtils.isEmpty(modifyCharge.getImgUrl())
                && !TextUtils.isEmpty(oldCharge.getImgUrl())
                && oldCharge.getImgUrl().lastIndexOf("/") <= 0) {

            int urlIndex = modifyCharge.getImgUrl().lastIndexOf("/");

            // path is the new URL's file name: after the last slash if there is one, otherwise the
            // whole URL.
            String path = urlIndex > 0 ? modifyCharge.getImgUrl().substring(urlIndex + 1) : modifyCharge.getImgUrl();

            if (TextUtils.equals(oldCharge.getImgUrl(), path)) {
                // 原始路径与修改后的文件名一致则不修复
                needFixImgUrl = false;
            }
        }

        // Example: an image URL "a.jpg" becomes "<charge date as yyyy-MM-dd>/a.jpg", and the
        // thumbnail gets the same prefix. A URL that already has a slash is left alone.
        if (needFixImgUrl && !TextUtils.isEmpty(modifyCharge.getImgUrl()) && modifyCharge.getImgUrl().lastIndexOf("/") == -1) {
            // The folder comes from the charge's own date, not the write time, formatted with the
            // device's default locale.
            String prefix = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(modifyCharge.getDate());
            String thumbUrl = prefix + "/" + modifyCharge.getImgThumbUrl();
            String url = prefix + "/" + modifyCharge.getImgUrl();

            modifyCharge.setImgUrl(url);
            modifyCharge.setImgThumbUrl(thumbUrl);
        }


    }

    private void checkChargeImageState(Context appContext, @Nullable UserCharge oldCharge, UserCharge modifyCharge) {
        // Starts image removal after a charge write and returns without waiting: a deleted charge
        // removes its own image, a cleared image removes the old one, and every other case does
        // nothing.
        ImageService provider = DaoProvider.getInstance().getLedger();

        try {

            Single<Integer> act;

            // A deleted charge's image is removed using the context passed in.
            if (modifyCharge.getOperationType() == 2) {
                // 删除流水了,
                act = provider.removeImage(appContext, modifyCharge.getImgUrl());
            } else {

                // Removal here happens only when the new URL is empty and the old one is not; this
                // path uses JZApp's context instead of the parameter.
                if (TextUtils.isEmpty(modifyCharge.getImgUrl()) && oldCharge != null &&
                        !TextUtils.isEmpty(oldCharge.getImgUrl())) {
                    // 新的图片为空而旧的图片不为空
                    act = provider.removeImage(JZApp.getAppContext(), oldCharge.getImgUrl());
                } else {
                    return;
                }
            }
            // subscribe() starts the removal without a result or error handler; only exceptions
            // thrown while building it reach the catch.
            act.subscribe();
        } catch (Exception e) {
            logger.warn("checkChargeImageState failed!", e);
        }
    }

    private void checkAutoConfigImageState(Context appContext, @Nullable AutoConfig oldConfig, AutoConfig modifyConfig) {
        // Mirrors checkChargeImageState for an AutoConfig, comparing its imageUrl field instead of
        // the charge image URL.
        ImageService provider = DaoProvider.getInstance().getLedger();

        try {

            Single<Integer> act;

            if (modifyConfig.getOperationType() == 2) {
                // 删除流水了,
                act = provider.removeImage(appContext, modifyConfig.getImageUrl());
            } else {

                // A config whose image was cleared removes the previous config's image, using
                // JZApp's context.
                if (TextUtils.isEmpty(modifyConfig.getImageUrl()) && oldConfig != null &&
                        !TextUtils.isEmpty(oldConfig.getImageUrl())) {
                    // 新的图片为空而旧的图片不为空
                    act = provider.removeImage(JZApp.getAppContext(), oldConfig.getImageUrl());
                } else {
                    return;
                }
            }
            act.subscribe();
        } catch (Exception e) {
            logger.warn("checkAutoConfigImageState failed!", e);
        }
    }

    @Override
    public Single<Integer> addTransferCharges(Context context, final String userId, FundAccount authroFund, FundAccount inFund,
                         String memo, double fee) {
        final Context appContext = context.getApplicationContext();
        final FundAccount inFundAccount = inFund;
        final FundAccount exFundAccount = authroFund;
        final double transferFee = fee;
        final String info = memo;

        // Writes a pair of charges for one transfer, with ids sharing a UUID prefix, so partner
        // lookups can match by prefix.
        return versionProvider.getMaxVersion(appContext, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long aLong) throws Exception {

                DBHelper dbHelper = DBHelper.getInstance(appContext);
                // Both inserts run in one transaction under the write lock, so a transfer never
                // has only one side.
                dbHelper.getWriteLock().lock();

                try {
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date writeDate = new Date();

                                    int affectRow = 0;

                                    // Both sides share one version, the user's max charge version
                                    // plus one.
                                    long version = aLong + 1;

                                    // Example: prefix U gives "U_4" with bill "4" on the source
                                    // fund and "U_3" with bill "3" on the receiving fund.
                                    String chargeId = UUID.randomUUID().toString();

                                    UserCharge expendCharge = new UserCharge();
                                    expendCharge.setChargeId(chargeId + "_4");
                                    expendCharge.setDate(writeDate);
                                    expendCharge.setUpdateTime(writeDate);
                                    expendCharge.setClientAddDate(writeDate);
                                    expendCharge.setDetailTime(DateUtil.getTimeFormat().format(writeDate));
                                    // The fee parameter is the amount of both sides; neither row
                                    // gets a books id or member charges.
                                    expendCharge.setMoney(transferFee);
                                    expendCharge.setBillId("4");
                                    expendCharge.setFundAccount(exFundAccount);
                                    expendCharge.setMemo(info);
                                    expendCharge.setOperationType(0);
                                    expendCharge.setUserId(userId);
                                    expendCharge.setVersion(version);

                                    UserCharge inCharge = new UserCharge();
                                    inCharge.setChargeId(chargeId + "_3");
                                    inCharge.setDate(writeDate);
                                    inCharge.setUpdateTime(writeDate);
                                    inCharge.setClientAddDate(writeDate);
                                    // The incoming side copies the outgoing side's detail time so
                                    // both show the same time.
                                    inCharge.setDetailTime(expendCharge.getDetailTime());
                                    inCharge.setMoney(transferFee);
                                    inCharge.setBillId("3");
                                    inCharge.setFundAccount(inFundAccount);
                                    inCharge.setMemo(info);
                                    inCharge.setOperationType(0);
                                    inCharge.setUserId(userId);
                                    inCharge.setVersion(version);

                                    Dao<UserCharge, String> ledgerDao = dbHelper.getUserChargeDao();
                                    // The incoming charge is inserted first; on success the total
                                    // is 2.
                                    int creResult = ledgerDao.create(inCharge);
                                    affectRow += creResult;
                                    creResult = ledgerDao.create(expendCharge);
                                    affectRow += creResult;

                                    return affectRow;
                                }
                            });
                } catch (SQLException e) {

                } finally {
                    dbHelper.getWriteLock().unlock();
                }

                // A SQLException leaves the catch empty and the Single emits 0, with nothing
                // logged.
                return 0;
            }
        });
    }

    @Override
    public List<UserCharge> getSyncData(Context context, String userId, long lastSeq
    ) throws SQLException {

        // Runs synchronously on the caller's thread and throws SQLException directly instead of
        // returning a Single.
        DBHelper dbHelper = DBHelper.getInstance(context);

        // Pads any 19-character cwritedate, i.e. "yyyy-MM-dd HH:mm:ss", with ".001" so every row
        // has the 23-character millisecond form that addChargeMembers also writes. This runs
        // over the whole table, for every user, before the query.
        int fixCount = dbHelper.getUserChargeDao().executeRaw("update bk_user_charge set cwritedate = cwritedate || '.001'" +
                " where length(cwritedate) = 19");

        // 补齐缺少毫秒的cwritedate
        if (fixCount > 0) {
            logger.warn("Fix UserCharge cwritedate count->%d", fixCount);
        }

        // The query combines cuserid = userId and iversion > lastSeq with AND.
        QueryBuilder<UserCharge, String> qb = dbHelper.getUserChargeDao().queryBuilder();
        Where<UserCharge, String> where = qb.where();

        where.eq("cuserid", userId);
        where.and();
        where.gt("iversion", lastSeq);

        // Returns the user's rows with iversion strictly greater than lastSeq.
        return qb.query();
    }

    @Override
    public boolean mergeSyncData(Context context, final String userId, Iterator<UserCharge> userCharges,
                     final long lastSeq, final long newSeq) {

        // Merges incoming charges synchronously inside one transaction under the write lock. It
        // returns true on commit; after a logged SQLException it returns false.
        final Iterator<UserCharge> list = userCharges;
        final DBHelper dbHelper = DBHelper.getInstance(context.getApplicationContext());
        // The write lock is held for the whole merge and released in finally.
        dbHelper.getWriteLock().lock();

        try {

            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                    new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {

                            Dao<UserCharge, String> ledgerDao = dbHelper.getUserChargeDao();

                            // 先把版本大于lastSeq的流水更新为新的版本
                            UpdateBuilder<UserCharge, String> ub = ledgerDao.updateBuilder();
                            // Rows of every user with a version above lastSeq are first raised to
                            // newSeq + 1; for example lastSeq 10 and newSeq 15 move rows at 11
                            // through 14 to 16.
                            ub.updateColumnValue("iversion", newSeq + 1);
                            ub.where().gt("iversion", lastSeq);
                            ub.update();

                            // Collects the books this user belongs to with an istate other than 0;
                            // the list decides below which type 6 rows overwrite without a time
                            // check.
                            QueryBuilder<ShareBooksMember, String> qb = dbHelper.getShareBooksMemberDao().queryBuilder();
                            qb.selectColumns("cbooksid");
                            qb.where().eq("cmemberid", userId
                            ).ne("istate", 0).and(2);

                            // distinct with a single selected column gives one-element rows,
                            // unwrapped into a plain list of book ids.
                            List<String[]> shareIds = qb.distinct().queryRaw().getResults();

                            List<String> shareIdList = new ArrayList<>(shareIds.size());

                            for (String[] shareId : shareIds) {
                                shareIdList.add(shareId[0]);
                            }

                            // The iterator is used once; incoming rows are handled in its order,
                            // all inside the transaction.
                            while (list.hasNext()) {
                                UserCharge userCharge = list.next();

                                // Incoming rows with a type above 10 are skipped and never stored.
                                if (userCharge.getType() > 10) {
                                    continue;
                                }

                                // 这里用ichargeid查询
                                QueryBuilder<UserCharge, String> findQB = ledgerDao.queryBuilder();
                                // Only ichargeid and cwritedate are loaded; other fields of
                                // oldLedger stay unset.
                                findQB.selectColumns("ichargeid",
                                        "cwritedate");
                                findQB.where().eq("ichargeid", userCharge.getChargeId());

                                UserCharge oldLedger = findQB.queryForFirst();
                                // An id not yet present is inserted whatever its timestamps.
                                if (oldLedger == null) {
                                    /// 第一次新增
                                    ledgerDao.create(userCharge);
                                } else {
                                    // The user's own rows need a newer timestamp, except type 6
                                    // rows in a book from shareIdList. Other users' rows, and
                                    // those type 6 rows, are overwritten unconditionally.
                                    if (userCharge.getUserId().equals(userId) &&
                                            (userCharge.getType() != 6 || !shareIdList.contains(userCharge.getBooksId()))) {
                                        // 当前用户的流水只在更新时间较新时更新
                                        if (oldLedger.getUpdateTime() == null || oldLedger.getUpdateTime().getTime() < userCharge.getUpdateTime().getTime()) {
                                            // Strictly newer only: equal timestamps keep the local
                                            // row, and a null local time lets the incoming row
                                            // win.
                                            ledgerDao.update(userCharge);
                                        }
                                    } else {
                                        // 其他流水直接更新
                                        ledgerDao.update(userCharge);
                                    }

                                }
                            }

                            logger.debug("mergeUserCharge check OperationType of add success");

                            // Returned only when every incoming row was handled and the
                            // transaction committed.
                            return true;
                        }
                    });
        } catch (SQLException e) {

            // The transaction has rolled back at this point, including the version raise above.
            logger.warn("mergeUserCharge failed", e);


        } finally {
            dbHelper.getWriteLock().unlock();
        }


        // Reached only after a caught SQLException.
        return false;
    }

    @Override
    public int deleteUserData(Context context, String userId) throws SQLException {

        // A hard delete of every charge row for the user, deleted or not; member charges are not
        // touched. It returns the number of rows removed.
        DeleteBuilder<UserCharge, String> deleteBuilder = DBHelper.getInstance(context).getUserChargeDao().
                deleteBuilder();

        deleteBuilder.where().eq("cuserid", userId);

        return deleteBuilder.delete();
    }

    /**
     * 创建默认的成员流水
     *
     * @param dbHelper   db
     * @param userCharge 流水
     * @param newSeq     新版本号
     * @param newDate    更新时间
     */
    private void createMemberCharge(DBHelper dbHelper, UserCharge userCharge, long newSeq, Date newDate
    ) throws SQLException {

        // The default member id is the user id followed by "-0".
        Member ledgerMember = new Member(userCharge.getUserId() + "-0");
        // The whole charge amount goes to that one member, stamped with the given time and
        // version.
        MemberCharge memberCharge = new MemberCharge(userCharge, ledgerMember, userCharge.getMoney(), newDate, newSeq, 0);

        dbHelper.getMemberChargeDao().create(memberCharge);
    }

    @Override
    public Single<Result<String>> getLastAutoChargeDate(final Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        // The maximum cbilldate among the user's ichargetype 1 rows. With no rows SQL MAX gives
        // NULL, which is handed to Result.ofNullable.
        return Single.create(new SingleOnSubscribe<Result<String>>() {
            @Override
            public void subscribe(SingleEmitter<Result<String>> emitter) {
                DBHelper db = DBHelper.getInstance(appContext);
                try {
                    Dao<UserCharge, String> dao = db.getUserChargeDao();
                    // Deleted rows are not excluded, so a soft-deleted row can still set the
                    // latest date.
                    GenericRawResults<String[]> rawResults = dao.queryRaw(
                            "select max(cbilldate) from bk_user_charge where ichargetype = 1 and cuserid = ?", userId);
                    // An aggregate query always returns one row, so the first result is never
                    // missing, though its value may be null.
                    String dateTime = rawResults.getFirstResult()[0];
                    emitter.onSuccess(Result.ofNullable(dateTime));
                } catch (SQLException e) {
                    emitter.onSuccess((Result<String>) null);
                }
            }
        });
    }

    @Override
    public Single<Result<Date>> getFirstChargeDate(Context context, String userId, @Nullable String booksId) {

        // Delegates with no books-type filter and includeDirtyData false, so bill ids shorter than
        // four characters are left out.
        return getFirstChargeDateOfBill(context, userId, booksId, null, false);
    }

    @Override
    public Single<Result<Date>> getFirstChargeDateOfBill(Context context, String userId, String booksId, @Nullable String bookType, boolean includeDirtyData) {
        final Context appContext = context.getApplicationContext();
        final boolean cID = includeDirtyData;
        final String cuserid = userId;
        final String cbooksid = booksId;
        final String ibillid = bookType;

        // Builds the SQL step by step; deleted rows are always excluded, and optional filters add
        // a clause together with a matching argument.
        return Single.create(new SingleOnSubscribe<Result<Date>>() {
            @Override
            public void subscribe(SingleEmitter<Result<Date>> emitter) {
                DBHelper db = DBHelper.getInstance(appContext);
                String sql;
                // Without dirty data, length(ibillid) >= 4 drops short bill ids, matching the rule
                // saveMemberCharges uses.
                if (!cID) {
                    // 排除billId少于4位的流水
                    sql = "select min(uc.cbilldate) from bk_user_charge uc where uc.cuserid=? and length(uc.ibillid) >= 4 " +
                            "and uc.operatortype != 2";
                } else {
                    // 包含所有类别的流水
                    sql = "select min(uc.cbilldate) from bk_user_charge uc where uc.cuserid=? and uc.operatortype != 2";
                }

                // The arguments are kept in placeholder order; for example booksId "B" and no
                // bookType give [userId, "B"].
                List<String> args = new LinkedList<>();
                args.add(cuserid);

                // An empty or null books id adds no clause, so all of the user's books are
                // searched.
                if (!TextUtils.isEmpty(cbooksid)) {
                    sql += " and cbooksid=? ";
                    args.add(cbooksid);
                }

                if (!TextUtils.isEmpty(ibillid)) {
                    sql += " and uc.ibillid = ? ";
                    args.add(ibillid);
                }

                try {
                    Dao<UserCharge, String> dao = db.getUserChargeDao();
                    // The array order has to match the order in which the "?" clauses were
                    // appended above.
                    GenericRawResults<String[]> rawResults = dao.queryRaw(sql, args.toArray(new String[args.size()]));
                    String firstDate = rawResults.getFirstResult()[0];
                    if (TextUtils.isEmpty(firstDate)) {
                        emitter.onSuccess(Result.<Date>empty());
                    } else {
                        // DateFormat.parse reads only the leading yyyy-MM-dd and ignores any
                        // trailing text. An empty MIN gives an empty Result, and a parse failure
                        // goes to onError.
                        Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(firstDate);
                        emitter.onSuccess(Result.of(d));
                    }
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Result<Date>> startSync(final Context context, final String userId) {

        final Context appContext = context.getApplicationContext();
        final String cuserid = userId;

        // Stores the start of the day before the user's earliest client add date in shared
        // preferences under "SP_START_DATE" plus the user id, and always emits an empty Result on
        // success.
        return Single.create(new SingleOnSubscribe<Result<Date>>() {
            @Override
            public void subscribe(SingleEmitter<Result<Date>> emitter) throws Exception {
                DBHelper db = DBHelper.getInstance(appContext);
                // Deleted rows are included, since no operatortype filter is applied.
                String sql = "select min(uc.clientadddate) from bk_user_charge uc where uc.cuserid = ? ";

                try {
                    Dao<UserCharge, String> dao = db.getUserChargeDao();
                    GenericRawResults<String[]> rawResults = dao.queryRaw(sql, cuserid);
                    String firstDate = rawResults.getFirstResult()[0];

                    // With no rows nothing is stored, and any earlier stored value stays.
                    if (!TextUtils.isEmpty(firstDate)) {
                        Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(firstDate);
                        // 获取前一天
                        Calendar ca = Calendar.getInstance();
                        // The date is truncated to the start of its day and then moved back one
                        // day; for example an earliest add on day D stores midnight of D minus
                        // one.
                        ca.setTime(d);
                        DateUtil.truncateToDay(ca);
                        ca.add(Calendar.DAY_OF_MONTH, -1);
                        // The value is stored in epoch milliseconds, as computed by Calendar in
                        // the default time zone.
                        SpUtils.putLong(appContext, "SP_START_DATE" + cuserid, ca.getTimeInMillis());
                    }

                    // Callers read the result from preferences; the emitted value carries nothing.
                    emitter.onSuccess(Result.<Date>empty());
                } catch (Exception e) {
                    emitter.onError(e);
                }

            }
        });

    }

    @Override
    public Single<Result<Date>> getFirstChargeDateOfBooks(Context context, @NonNull String booksId, @Nullable final String ibillid) {

        final Context appContext = context.getApplicationContext();
        final String cbooksid = booksId;
        // 注意这个参数不是billid而是cname

        return Single.create(new SingleOnSubscribe<Result<Date>>() {
            @Override
            public void subscribe(final SingleEmitter<Result<Date>> emitter) {
                DBHelper db = DBHelper.getInstance(appContext);

                try {
                    Dao<UserCharge, String> dao = db.getUserChargeDao();
                    GenericRawResults<String[]> rawResults;
                    // Without a name filter, the earliest non-deleted charge in the book is used.
                    if (TextUtils.isEmpty(ibillid)) {
                        rawResults = dao.queryRaw("select min(uc.cbilldate) from bk_user_charge uc where uc.cbooksid = ? and uc.operatortype != 2",
                                cbooksid);
                    } else {
                        // Joins on bill types in the same book, so a name defined only in another
                        // book matches nothing.
                        rawResults = dao.queryRaw("select min(uc.cbilldate) from bk_user_charge uc, bk_user_bill_type bt where uc.cbooksid=? " +
                                        "and uc.ibillid = bt.cbillid and bt.cname=? and uc.cbooksid = bt.cbooksid and uc.operatortype != 2",
                                cbooksid, ibillid);
                    }

                    // As with the other MIN queries, a single row always comes back; an empty
                    // value gives an empty Result.
                    String firstRaw = rawResults.getFirstResult()[0];
                    if (TextUtils.isEmpty(firstRaw)) {
                        emitter.onSuccess(Result.<Date>empty());
                    } else {
                        Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(firstRaw);
                        emitter.onSuccess(Result.of(d));
                    }
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Integer> addSingleTransferCharge(Context context, final String userId, final FundAccount inFundAccount,
                         final Date writeDate, final String memo, final double money, final String adjustType
    ) {

        final Context appContext = context.getApplicationContext();

        // Inserts one charge in a transaction under the write lock, stamped with the caller's date
        // as charge date, update time and add time.
        return versionProvider.getMaxVersion(appContext, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long aLong) {

                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {

                                    long version = aLong + 1;

                                    // A fresh UUID id, so no partner row is linked by prefix.
                                    UserCharge userCharge = new UserCharge();
                                    userCharge.setChargeId(UUID.randomUUID().toString());
                                    userCharge.setDate(writeDate);
                                    userCharge.setUpdateTime(writeDate);
                                    userCharge.setClientAddDate(writeDate);
                                    userCharge.setDetailTime(DateUtil.getTimeFormat().format(writeDate));
                                    userCharge.setMoney(money);
                                    // Only adjustType "3" gives bill "3"; any other value, for
                                    // example "29", gives "4".
                                    userCharge.setBillId(adjustType.equals("3") ?
                                            "3" : "4");
                                    userCharge.setFundAccount(inFundAccount);
                                    userCharge.setMemo(memo);
                                    userCharge.setOperationType(0);
                                    userCharge.setUserId(userId);
                                    userCharge.setVersion(version);

                                    Dao<UserCharge, String> ledgerDao = dbHelper.getUserChargeDao();
                                    // The create count, 1 on success, is the emitted result.
                                    return ledgerDao.create(userCharge);
                                }
                            });
                } catch (SQLException e) {

                } finally {
                    dbHelper.getWriteLock().unlock();
                }

                // A SQLException leaves the catch empty and emits 0.
                return 0;
            }
        });
    }

    @Override
    public Single<Integer> addChargeMembers(final Context context, final String userId) {
        final Context appContext = context.getApplicationContext();

        // The SQL runs eagerly inside flatMap's function, and the count is wrapped in Single.just.
        return versionProvider.getMaxVersion(appContext, userId).flatMap(new Function<Long, Single<Integer>>() {
            @Override
            public Single<Integer> apply(final Long seq) {
                // One new version, the user's max plus one, is passed to the resource SQL.
                final long newVersion = seq + 1;
                DBHelper dbHelper = DBHelper.getInstance(appContext);

                dbHelper.getWriteLock().lock();

                try {
                    Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();

                    // The statement text comes from a string resource; its three placeholders are
                    // filled in the order write time, version, user id.
                    String exeSql = appContext.getString(R.string.addDefaultChargeMemberForOldCharge);

                    // The millisecond format matches the 23-character form that
                    // getSyncData pads cwritedate to.
                    String writeDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale
                            .CHINA).format(new Date());

                    // 参数依次为写入时间、版本号、用户id
                    return Single.just(chargeDao.executeRaw(exeSql, writeDate, String.valueOf(newVersion), userId));
                } catch (SQLException e) {
                    // A SQLException becomes a RuntimeException and reaches the subscriber through
                    // onError; the lock is still released in finally.
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * 查找与该流水同一前缀的转账或利息流水
     *
     * @param context   上下文
     * @param userId    用户id
     * @param ledger    流水
     * @param expendOrIncome 查找方向
     * @return 找到的流水
     */
    @Override
    public Single<Result<UserCharge>> getLOTransferOrInterest(Context context, String userId, UserCharge ledger, boolean expendOrIncome) {
        final Context appContext = context.getApplicationContext();
        final UserCharge userCharge = ledger;
        final String uid = userId;
        final boolean type = expendOrIncome;

        // Finds the companion row of a transfer or interest charge by the id prefix before the
        // last underscore, choosing the bill by the given direction.
        return Single.create(new SingleOnSubscribe<Result<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<Result<UserCharge>> emitter) {

                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);

                    String billId = userCharge.getBillId();

                    String computetLedgerId = userCharge.getChargeId();

                    // The id must contain "_"; otherwise substring(0, -1) throws
                    // StringIndexOutOfBoundsException, which the SQLException catch does not
                    // handle.
                    int separatePos = computetLedgerId.lastIndexOf('_');

                    String prefix = userCharge.getChargeId().substring(0, separatePos);

                    UserCharge interestOrTransfer = null;

                    // For bills 7 and 8 the partner id is built directly: bill 7 with true looks
                    // for "_6" and with false for "_5", and bill 8 the reverse.
                    if (billId.equals("7") || billId.equals("8")) {

                        String toBillType;
                        if (billId.equals("7")) {
                            toBillType = type ? "6" : "5";
                        } else {
                            toBillType = type ? "5" : "6";
                        }


                        // Example: "P_7" with expendOrIncome true first looks up "P_6".
                        String newLedgerId = prefix + "_" + toBillType;

                        Dao<UserCharge, String> ledgerDao = dbHelper.getUserChargeDao();

                        interestOrTransfer = ledgerDao.queryForId(newLedgerId);

                        // If that id is missing, the other of 7 and 8 is tried, so "P_7" falls
                        // back to "P_8".
                        if (interestOrTransfer == null) {
                            String altBillType = billId.equals("7") ?
                                    "8" : "7";

                            newLedgerId = prefix + "_" + altBillType;

                            interestOrTransfer = ledgerDao.queryForId(newLedgerId);

                        }

                    } else if (billId.equals("5") || billId.equals("6")) {


                        // For bills 5 and 6, the user's rows with the same prefix other than this
                        // one are searched, with no order set.
                        Dao<UserCharge, String> ledgerDao = dbHelper.getUserChargeDao();

                        QueryBuilder<UserCharge, String> qb = ledgerDao.queryBuilder();
                        Where<UserCharge, String> where = qb.where();


                        where.eq("cuserid", uid);
                        where.and();
                        where.like("ichargeid", prefix + "_%");

                        where.and();
                        where.ne("ichargeid", userCharge.getChargeId());

                        // The row kept is the last one the iteration reaches.
                        Iterator<UserCharge> ledgerIterator = qb.query().iterator();

                        UserCharge temp = null;
                        while (ledgerIterator.hasNext()) {
                            interestOrTransfer = ledgerIterator.next();

                            if (!type) {
                                temp = interestOrTransfer;
                            }
                        }

                        if (!type) {
                            interestOrTransfer = temp;
                        }

                    }

                    // A bill type is attached only when a partner was found; a null partner is
                    // emitted as an empty Result.
                    if (interestOrTransfer != null) {
                        interestOrTransfer.setUserBillType(ChargeBillTypes.getBillTypeOfCharge(appContext, interestOrTransfer.getChargeId()));
                    }

                    emitter.onSuccess(Result.ofNullable(interestOrTransfer));
                } catch (SQLException e) {
                    emitter.onError(e);

                    logger.warn("getLOTransferOrInterest failed->", e);
                }
            }
        });
    }

    /**
     * 获取同一次转账的流水，数组依次为billId为4、3、29的流水
     *
     * @param context     上下文
     * @param chargeId    流水id
     * @return
     */
    @Override
    public Single<UserCharge[]> getTransferCharges(Context context, @NonNull String chargeId) {
        final Context appContext = context.getApplicationContext();
        final String id = chargeId;

        // Exceptions thrown inside subscribe are sent to onError by Single.create, covering the
        // not-found and wrong-format checks.
        return Single.create(new SingleOnSubscribe<UserCharge[]>() {
            @Override
            public void subscribe(SingleEmitter<UserCharge[]> emitter) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                // A missing id throws rather than emitting an empty value.
                UserCharge srcCharge = dbHelper.getUserChargeDao().queryForId(id);

                if (srcCharge == null) {
                    throw new RuntimeException("找不到该流水！");
                }

                QueryBuilder<UserCharge, String> qb = dbHelper.getUserChargeDao().queryBuilder();


                List<UserCharge> charges;

                // Bill ids longer than three characters are rejected; the remaining branches
                // handle "29" and any other short id.
                if (srcCharge.getBillId().length() > 3) {
                    throw new RuntimeException("非转账流水！");
                } else if ("29".equals(srcCharge.getBillId())) {

                    // A bill "29" row finds its siblings by the id prefix, taken from the chargeId
                    // argument.
                    int separatePos = chargeId.lastIndexOf("_");

                    if (separatePos == -1){
                        throw new RuntimeException("转账手续费流水格式不对啊！");
                    }

                    String prefix = chargeId.substring(0, separatePos);

                    // Six clauses are ANDed: prefix LIKE, user, bill date, charge type, cid (or
                    // cid IS NULL) and not deleted.
                    Where<UserCharge, String> where = qb.where();
                    where.like("ichargeid", prefix + "_%");
                    where.eq("cuserid", srcCharge.getUserId());
                    where.eq("cbilldate", srcCharge.getDate());
                    where.eq("ichargetype", srcCharge.getType());
                    if (srcCharge.getTypeId() == null) where.isNull("cid"); else where.eq("cid", srcCharge.getTypeId());
                    where.ne("operatortype", 2);
                    where.and(6);

                    charges = qb.query();
                } else {

                    // For other short ids, siblings share user, date, type, cid and are not
                    // deleted, and then either match the money with bill 3 or 4, or differ in
                    // money with bill 29.
                    Where<UserCharge, String> where = qb.where();
                    where.eq("cuserid", srcCharge.getUserId());
                    where.eq("cbilldate", srcCharge.getDate());
                    where.eq("ichargetype", srcCharge.getType());
                    if (srcCharge.getTypeId() == null) where.isNull("cid"); else where.eq("cid", srcCharge.getTypeId());
                    where.ne("operatortype", 2);
                    where.eq("imoney", srcCharge.getMoney());
                    where.in("ibillid", "3", "4");

                    where.and(2);

                    // 或者是金额不同的29类流水
                    where.ne("imoney", srcCharge.getMoney());
                    where.eq("ibillid", "29");

                    where.and(2);
                    where.or(2);

                    where.and(6);

                    charges = qb.query();
                }


                // Slots are fixed at [bill 4, bill 3, bill 29]; a side not found stays null, and a
                // later row with the same bill overwrites an earlier one.
                UserCharge[] temp = new UserCharge[3];

                // Rows with any other bill id are skipped and get no bill type.
                for (UserCharge userCharge : charges) {
                    if ("4".equals(userCharge.getBillId())) {
                        temp[0] = userCharge;
                    } else if ("3".equals(userCharge.getBillId())) {
                        temp[1] = userCharge;
                    } else if ("29".equals(userCharge.getBillId())) {
                        temp[2] = userCharge;
                    } else {
                        continue;
                    }

                    userCharge.setUserBillType(ChargeBillTypes.getBillTypeOfCharge(appContext, userCharge.getChargeId()));
                }

                emitter.onSuccess(temp);
            }
        });
    }

    @Override
    public Single<Result<UserCharge>> getTransferCharge(Context context, String chargeId) {

        final Context appContext = context.getApplicationContext();
        final String id = chargeId;

        // Emits the first other row of the same user sharing the id prefix whose bill is not 5 or
        // 6; deleted rows are not excluded.
        return Single.create(new SingleOnSubscribe<Result<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<Result<UserCharge>> emitter) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    UserCharge userCharge = dbHelper.getUserChargeDao().queryForId(id);

                    if (userCharge == null) {
                        throw new RuntimeException("找不到该流水！");
                    }

                    // An id without "_" makes substring throw before the query runs.
                    int separatePos = userCharge.getChargeId().lastIndexOf('_');

                    String prefix = userCharge.getChargeId().substring(0, separatePos);
                    QueryBuilder<UserCharge, String> qb = dbHelper.getUserChargeDao().queryBuilder();
                    // In LIKE, "_" matches any single character, so prefix + "_%" matches the
                    // prefix followed by at least one character.
                    Where<UserCharge, String> where = qb.where();
                    where.ne("ichargeid", chargeId);
                    where.like("ichargeid", prefix + "_%");
                    where.eq("cuserid", userCharge.getUserId());
                    where.notIn("ibillid", "5", "6");
                    where.and(4);

                    // No order is set, so with several matches whichever row the database returns
                    // first is used.
                    UserCharge transferCharge = qb.queryForFirst();

                    if (transferCharge != null) {
                        transferCharge.setUserBillType(ChargeBillTypes.getBillTypeOfCharge(appContext, transferCharge.getChargeId()));
                    }

                    emitter.onSuccess(Result.ofNullable(transferCharge));
                } catch (SQLException e) {
                    emitter.onError(e);

                    logger.warn("getTransferCharge failed->", e);
                }
            }
        });
    }

    /**
     * 获取流水及其关联的借贷记录
     *
     * @param context
     * @param chargeId
     * @return
     */
    @Override
    public Single<ChargeDetail> getLoanOwedCharge(Context context, String chargeId) {
        final Context app = context.getApplicationContext();
        final String charge = chargeId;

        // Emits the charge together with the LoanOwed row whose id is the charge's type id.
        return Single.create(new SingleOnSubscribe<ChargeDetail>() {
            @Override
            public void subscribe(SingleEmitter<ChargeDetail> emitter) {
                try {
                    DBHelper mDbHelper = DBHelper.getInstance(app);
                    Dao<UserCharge, String> mUserChargeDao = mDbHelper.getUserChargeDao();
                    Dao<LoanOwed, String> mOwedDao = mDbHelper.getLoanOwedDao();

                    // A missing charge gives null here, and the next line's NullPointerException
                    // is sent to onError by Single.create.
                    UserCharge userCharge = mUserChargeDao.queryForId(charge);

                    userCharge.setUserBillType(ChargeBillTypes.getBillTypeOfCharge(app, userCharge.getChargeId()));

                    // The owed record may be null if no row has that id; ChargeDetail receives it
                    // as is.
                    LoanOwed owed = mOwedDao.queryForId(userCharge.getTypeId());

                    emitter.onSuccess(new ChargeDetail(userCharge, owed));
                } catch (SQLException e) {
                    emitter.onError(e);
                }

            }
        });
    }

    /**
     * 获取流水及其关联的还款记录
     *
     * @param context
     * @param chargeId
     * @return
     */
    @Override
    public Single<RepaymentDetail> getCreditRepaymentCharge(Context context, String chargeId) {
        final Context app = context.getApplicationContext();
        final String charge = chargeId;

        // Emits the charge, its CreditRepayment found by type id, and a credit account name.
        return Single.create(new SingleOnSubscribe<RepaymentDetail>() {
            @Override
            public void subscribe(SingleEmitter<RepaymentDetail> emitter) {

                try {
                    DBHelper mDbHelper = DBHelper.getInstance(app);
                    Dao<UserCharge, String> mUserChargeDao = mDbHelper.getUserChargeDao();
                    Dao<CreditRepayment, String> mRepaymentDao = mDbHelper.getCreditRepaymentDao();

                    UserCharge userCharge = mUserChargeDao.queryForId(charge);

                    userCharge.setUserBillType(ChargeBillTypes.getBillTypeOfCharge(app, userCharge.getChargeId()));

                    CreditRepayment repayment = mRepaymentDao.queryForId(userCharge.getTypeId());

                    // The name stays empty when the charge's fund account has parent fund id "3".
                    String billName = "";

                    // Otherwise the account name comes from the credit fund that the repayment's
                    // credit extra points to.
                    if (!userCharge.getFundAccount().getParent().getFundId().equals("3")) {
                        FundAccount creditFund = mDbHelper.getFundAccountDao().queryForId(repayment.getCreditExtra().getCreditId());
                        billName = creditFund.getAccountName();
                    }

                    emitter.onSuccess(new RepaymentDetail(userCharge, repayment, billName));
                } catch (SQLException e) {
                    emitter.onError(e);
                }

            }
        });
    }

    @Override
    public Single<Boolean> checkFundAccounts(Context context, String userId) {

        final Context appContext = context.getApplicationContext();
        final String cuserid = userId;

        // Emits whether the user has any charge row at all, deleted ones included.
        return Single.create(new SingleOnSubscribe<Boolean>() {

            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    QueryBuilder<UserCharge, String> queryBuilder = dbHelper.getUserChargeDao().queryBuilder();
                    queryBuilder.where().eq("cuserid", cuserid);

                    // 按记账日期升序
                    queryBuilder.orderBy("cbilldate", true);

                    // The ordering picks which row is returned but does not change whether one
                    // exists.
                    UserCharge charge = queryBuilder.queryForFirst();

                    emitter.onSuccess(charge != null);

                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });

    }

    @Override
    public Single<Integer> countSameCharges(Context context, final UserCharge userCharge) {

        final Context appContext = context.getApplicationContext();
        final UserCharge mUserCharge = userCharge;


        // Counts stored charges that repeat this one's user, bill, amount, book and fund,
        // excluding ichargetype 1 and deleted rows.
        return Single.create(new SingleOnSubscribe<Integer>() {

            @Override
            public void subscribe(SingleEmitter<Integer> emitter) throws Exception {

                try {
                    String userId = mUserCharge.getUserId();
                    // The bill id comes from the attached UserBillType, not from the charge's own
                    // billId, so the charge must carry a bill type.
                    String billId = mUserCharge.getUserBillType().getBillId();
                    double money = mUserCharge.getMoney();
                    String bookId = mUserCharge.getBooksId();
                    String fundsId = mUserCharge.getFundAccount().getFundId();

                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    QueryBuilder<UserCharge, String> queryBuilder = dbHelper.getUserChargeDao().queryBuilder();

                    // Seven clauses ANDed; a saved copy of this charge also matches and is
                    // counted.
                    queryBuilder.where().eq("cuserid", userId).
                            eq("ibillid", billId).
                            eq("imoney", money).
                            eq("cbooksid", bookId).
                            eq("ifunsid", fundsId).
                            ne("ichargetype", 1).
                            ne("operatortype", 2).
                            and(7);

                    // The long count is cast to int for emission.
                    long count = queryBuilder.countOf();

                    emitter.onSuccess((int) count);

                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<List<UserCharge>> loadUserCharges(final Context context, final String userId, @Nullable final String booksId) {
        final Context appContext = context.getApplicationContext();
        // Returns non-deleted charges that have an image, newest first, in one of three modes
        // chosen by booksId, and attaches books, members and bill types.
        return Single.create(new SingleOnSubscribe<List<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserCharge>> emitter) throws Exception {

                DBHelper mDbHelper = DBHelper.getInstance(appContext);

                QueryBuilder<UserCharge, String> mChargeQB;

                // With no books id: charges with an image, not of ichargetype 2, 8 or 9, that
                // belong to the user or sit in a book where the user's membership has istate 0.
                if (TextUtils.isEmpty(booksId)) {

                    // Subquery of book ids in which the user is a member with istate 0.
                    QueryBuilder<ShareBooksMember, String> ssbm = mDbHelper.getShareBooksMemberDao().queryBuilder();
                    ssbm.selectColumns("cbooksid");
                    Where<ShareBooksMember, String> sswhere = ssbm.where();
                    sswhere.eq("cmemberid", userId);
                    sswhere.eq("istate", 0);
                    sswhere.and(2);

                    mChargeQB = mDbHelper.getUserChargeDao().queryBuilder();

                    // or(2) joins the user and book clauses; and(5) ANDs them with the image,
                    // charge-type and not-deleted clauses.
                    Where<UserCharge, String> where = mChargeQB.where();

                    where.isNotNull("cimgurl").ne("cimgurl", "");
                    where.notIn("ichargetype", 2, 8, 9);
                    where.ne("operatortype", 2);
                    where.eq("cuserid", userId);
                    where.in("cbooksid", ssbm);
                    where.or(2);
                    where.and(5);

                } else if (mDbHelper.getShareBooksDao().idExists(booksId)) {

                    // For a shared book: charges in that book by any member whose istate is 0.
                    QueryBuilder<ShareBooksMember, String> ssbm = mDbHelper.getShareBooksMemberDao().queryBuilder();
                    ssbm.selectColumns("cmemberid");
                    Where<ShareBooksMember, String> sswhere = ssbm.where();
                    sswhere.eq("cbooksid", booksId)
                            .eq("istate", 0)
                            .and(2);

                    mChargeQB = mDbHelper.getUserChargeDao().queryBuilder();

                    Where<UserCharge, String> where = mChargeQB.where();

                    where.isNotNull("cimgurl").ne("cimgurl", "")
                            .ne("operatortype", 2)
                            .in("cuserid", ssbm)
                            .eq("cbooksid", booksId).and(5);
                } else {
                    // For a non-shared book: only the user's own charges in that book.
                    mChargeQB = mDbHelper.getUserChargeDao().queryBuilder();

                    Where<UserCharge, String> result = mChargeQB.where();

                    result.eq("cuserid", userId)
                            .isNotNull("cimgurl")
                            .ne("cimgurl", "")
                            .eq("cbooksid", booksId)
                            .ne("operatortype", 2)
                            .and(5);
                }


                // Sorted descending by bill date, then detail time, then write time.
                mChargeQB.orderBy("cbilldate", false);
                mChargeQB.orderBy("cdetaildate", false);
                mChargeQB.orderBy("cwritedate", false);

                List<UserCharge> ucs = mChargeQB.query();

                // Charges by other users get the shared book and a synthetic member; the user's
                // own charges get their stored splits or none.
                for (UserCharge userCharge : ucs) {
                    if (!TextUtils.equals(userCharge.getUserId(), userId)) {
                        userCharge.setAccountBook((AccountBook) mDbHelper.getShareBooksDao().queryForId(userCharge.getBooksId()));

                        ShareBooksFriendsMark sbf = mDbHelper.getShareBooksFriendsMarksDao()
                                .queryBuilder().where().eq("cbooksid", userCharge.getBooksId())
                                .eq("cuserid", userId)
                                .eq("cfriendid", userCharge.getUserId())
                                .and(3)
                                .queryForFirst();

                        // The member's name is the user's mark for that friend in this book, or
                        // "??" when there is no mark.
                        Member friend = new Member(userCharge.getUserId(),
                                sbf == null ? "??" : sbf.getMark(),
                                userCharge.getUserId(),
                                null, null, 0L, 0);

                        // The friend is given a single split for the full amount.
                        userCharge.setMemberCharges(Collections.singleton(
                                new MemberCharge(userCharge, friend, userCharge.getMoney())
                        ));

                    } else {
                        // Own charges outside shared books load their stored member splits, and
                        // the book when a books id is set.
                        if (userCharge.getBooksId() == null || !mDbHelper.getShareBooksDao()
                                .idExists(userCharge.getBooksId())) {

                            QueryBuilder<MemberCharge, Long> chargeMemberQB = mDbHelper.getMemberChargeDao()
                                    .queryBuilder();
                            chargeMemberQB.where().eq("ichargeid", userCharge.getChargeId());
                            userCharge.setMemberCharges(chargeMemberQB.query());

                            if (userCharge.getBooksId() != null) {
                                userCharge.setAccountBook(mDbHelper.getBooksTypeDao().queryForId(userCharge.getBooksId()));
                            }

                        } else {

                            // Own charges in shared books get the shared book and a null member
                            // list.
                            userCharge.setAccountBook((AccountBook) mDbHelper.getShareBooksDao().queryForId(userCharge.getBooksId()));
                            userCharge.setMemberCharges(null);
                        }
                    }

                    userCharge.setUserBillType(ChargeBillTypes.getBillTypeOfCharge(appContext, userCharge.getChargeId()));
                }

                emitter.onSuccess(ucs);
            }
        });

    }

    @Override
    public Single<Result<UserCharge>> getLastBalanceCharge(final Context context, final String userId, final String fundsId) {
        final Context appContext = context.getApplicationContext();
        // Emits the most recent non-deleted charge with bill 27 or 28 for the fund, or an empty
        // Result.
        return Single.create(new SingleOnSubscribe<Result<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<Result<UserCharge>> emitter) throws Exception {
                DBHelper mDbHelper = DBHelper.getInstance(appContext);
                QueryBuilder<UserCharge, String> mChargeQB = mDbHelper.getUserChargeDao().queryBuilder();
                Where<UserCharge, String> mChargeWhere = mChargeQB.where();
                // Four clauses ANDed: user, fund, bill in (27, 28), not deleted.
                mChargeWhere.eq("cuserid", userId)
                        .eq("ifunsid", fundsId)
                        .in("ibillid", "27", "28")
                        .ne("operatortype", 2)
                        .and(4);
                mChargeQB.orderBy("cbilldate", false);
                mChargeQB.orderBy("cdetaildate", false);
                // All matches are loaded, and the first after descending order by bill date and
                // detail time is used.
                List<UserCharge> result = mChargeQB.query();
                emitter.onSuccess(result.isEmpty() ? Result.<UserCharge>empty() : Result.of(result.get(0)));
            }
        });
    }

    @Override
    public Single<Double> getLoanMoney(Context context, String chargeId) {
        final Context appContext = context.getApplicationContext();
        // Emits the signed amount of the charge linked by cid with bill 25 or 26 and ichargetype 8
        // or 9, or 0 when none exists.
        return Single.create(new SingleOnSubscribe<Double>() {
            @Override
            public void subscribe(SingleEmitter<Double> emitter) throws Exception {
                DBHelper mDbHelper = DBHelper.getInstance(appContext);
                QueryBuilder<UserCharge, String> mChargeQB = mDbHelper.getUserChargeDao().queryBuilder();
                Where<UserCharge, String> mChargeWhere = mChargeQB.where();
                // The chargeId argument is matched against the cid column, not against ichargeid.
                mChargeWhere.eq("cid", chargeId)
                        .in("ibillid", "25", "26")
                        .in("ichargetype", 8, 9)
                        .ne("operatortype", 2)
                        .and(4);
                UserCharge result = mChargeQB.queryForFirst();
                double money = 0;
                if (result != null) {
                    // Bill 25 gives a positive amount and bill 26 a negative one; for example 300
                    // on bill 26 gives -300.
                    money = "25".equals(result.getBillId()) ? result.getMoney() : -result.getMoney();
                }
                emitter.onSuccess(money);
            }
        });
    }

    @Override
    public Single<Date> getFirstChargeDateInRange(Context context, String userId, String adjustType, Date minDate, Date maxDate) {
        final Context appContext = context.getApplicationContext();
        // Emits the earliest bill date in [minDate, maxDate], both ends inclusive, among the
        // user's non-deleted charges in the fund whose bill type has itype 1, leaving out bills 27
        // and 28.
        return Single.create(new SingleOnSubscribe<Date>() {
            @Override
            public void subscribe(SingleEmitter<Date> emitter) throws Exception {
                DBHelper mDbHelper = DBHelper.getInstance(appContext);
                QueryBuilder<UserCharge, String> mQBCharge = mDbHelper.getUserChargeDao().queryBuilder();
                QueryBuilder<UserBillType, Long> mQBBillType = mDbHelper.getUserBillTypeDao().queryBuilder();

                Where<UserCharge, String> mWhereCharge = mQBCharge.where();
                // The adjustType argument is compared with the ifunsid column.
                mWhereCharge.eq("cuserid", userId)
                        .eq("ifunsid", adjustType)
                        .ge("cbilldate", minDate)
                        .le("cbilldate", maxDate)
                        .notIn("ibillid", "27", "28")
                        .ne("operatortype", 2)
                        .and(6);
                Where<UserBillType, Long> mWhereBT = mQBBillType.where();
                mWhereBT.eq("itype", 1);

                // The inner join keeps only charges whose ibillid has a bill type row with itype
                // 1.
                mQBCharge.join("ibillid", "cbillid", mQBBillType);
                mQBCharge.selectRaw("min(cbilldate)");

                // Only the raw MIN column is selected, so the first result row holds the earliest
                // date as a string.
                String[] results = mQBCharge.queryRawFirst();
                // minDate is returned when the raw row has no columns or no charge matched.
                emitter.onSuccess(results.length == 0 || results[0] == null ? minDate : DateUtil.parseDate(results[0]));
            }
        });
    }
}
