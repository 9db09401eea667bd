/*
 * Reads and writes fund account rows, and the records tied to them, in the local ORMLite database.
 * Read methods wrap their query in a Single that runs only when subscribed. Write methods first
 * take the user's highest sync version from the VersionProvider. Then, under DBHelper's write lock
 * and mostly inside one transaction, they stamp every row they touch with that version plus one,
 * the current time and an operatortype value. Marking an account as removed sets operatortype 2 on
 * it and on the LoanOwed, FixedFinanceProduct, Remind, AutoConfig, TransferCycle, ExpenseCharge,
 * CreditRepayment, FundBillType and UserCharge rows reached from it; deleteUserData alone deletes
 * rows outright. getSyncData and mergeSyncData exchange rows by version for synchronisation.
 */
package com.lormevio.accounting.charge;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import android.content.Context;
import android.text.TextUtils;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.dao.FundAccountDao;
import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Result;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Every method gets its database through DBHelper.getInstance. Only the writing methods take the
 * helper's write lock, and each releases it in a finally block so a failed write never leaves it
 * held.
 */
public class FundAccountService implements FundAccountDao {

    /**
     * Shared logger for SQL failures. After logging, a method either emits the error, rethrows it,
     * or turns it into a 0 or false result, depending on the method.
     */
    private Logger logger = new Logger();

    /**
     * Supplies the highest version stored for a user. Every write here uses that value plus one as
     * the row version, so one call's changes share a single version number.
     */
    private VersionProvider versionService;

    public FundAccountService(VersionProvider versionService) {
        this.versionService = versionService;
    }

    /**
     * Returns top-level accounts, meaning rows whose cparent is null, sorted ascending by their
     * order value.
     */
    @Override
    public Single<List<FundAccount>> listAccounts(Context context, final String accountId) {

        // The deferred query keeps the application context instead of the caller's, so a later
        // subscription holds no reference to a shorter-lived context.
        final Context appContext = context.getApplicationContext();
        // Nothing runs until subscription; the query then runs on whatever scheduler the
        // subscriber chooses.
        return Single.create(new SingleOnSubscribe<List<FundAccount>>() {
            @Override
            public void subscribe(SingleEmitter<List<FundAccount>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> builder = helper.getFundAccountDao()
                            .queryBuilder();

                    // Only the ids "0" and "1" act as an itype filter. For example, "1" returns
                    // top-level rows with itype 1, while any other string such as "5" returns
                    // every top-level row regardless of itype.
                    if (accountId.equals("0") || accountId.equals("1")) {
                        builder.where().isNull("cparent").and()
                                .eq("itype", accountId);
                    } else {
                        builder.where().isNull("cparent");
                    }

                    List<FundAccount> fundAccounts = builder.query();
                    if (fundAccounts != null && fundAccounts.size() > 0) {
                        // Sorting happens in memory because the query sets no order; the
                        // comparator subtracts order values, so an order of 2 comes before 7.
                        Collections.sort(fundAccounts, new Comparator() {
                            public int compare(Object o1, Object o2) {
                                return compareOrder((FundAccount) o1, (FundAccount) o2);
                            }

                            public int compareOrder(FundAccount account, FundAccount other) {
                                return account.getOrder() - other.getOrder();
                            }
                        });
                    }
                    // May emit an empty list when no top-level rows exist; the sort is skipped in
                    // that case.
                    emitter.onSuccess(fundAccounts);
                } catch (SQLException sqle) {
                    logger.d("getParentFundAccounts failed", sqle);
                    emitter.onError(sqle);
                }
            }
        });
    }

    /**
     * Despite the parameter name, this matches rows that have no cuserid and whose cparent equals
     * the given value, ordered by iorder ascending.
     */
    @Override
    public Single<List<FundAccount>> listDeletedAccounts(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<FundAccount>>() {
            @Override
            public void subscribe(SingleEmitter<List<FundAccount>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> builder = helper.getFundAccountDao().queryBuilder();
                    builder.orderBy("iorder", true);
                    // and(2) joins the two preceding clauses, giving cuserid IS NULL AND cparent =
                    // ?.
                    builder.where().isNull("cuserid")
                            .eq("cparent", userId)
                            .and(2);
                    emitter.onSuccess(builder.query());
                } catch (SQLException sqle) {
                    // A runtime exception thrown inside a Single.create subscribe callback reaches
                    // the subscriber through onError.
                    throw new RuntimeException(sqle);
                }
            }
        });
    }

    /**
     * Returns the user's child accounts, meaning cparent is set. It leaves out children of parents
     * 10, 11, 17 and 22 and rows with operatortype 2.
     */
    @Override
    public Single<List<FundAccount>> getUserFundAccounts(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<List<FundAccount>>() {
            @Override
            public void subscribe(SingleEmitter<List<FundAccount>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);

                try {

                    QueryBuilder<FundAccount, String> builder = helper.getFundAccountDao()
                            .queryBuilder();
                    // and(7) combines all seven preceding clauses (isNotNull, one eq and five ne)
                    // into one AND chain; the count must change whenever a clause is added or
                    // removed.
                    builder.where().isNotNull("cparent")
                            .eq("cuserid", userId).ne("cparent", 10).ne("cparent", 11).ne("cparent", 17).ne("cparent", 22)
                            .ne("operatortype", 2).and(7);

                    // The "+ 0" makes SQLite compare iorder numerically even when the value is
                    // stored as text, so 9 sorts before 10. Equal orders fall back to the newest
                    // cwritedate first.
                    builder.orderByRaw(" iorder + 0 asc ")
                            .orderBy("cwritedate", false);

                    List<FundAccount> fundAccounts = builder.query();
                    emitter.onSuccess(fundAccounts);

                } catch (SQLException sqle) {
                    logger.d("getUserFundAccounts failed", sqle);
                    emitter.onError(sqle);
                }
            }
        });
    }

    /**
     * Same as getUserFundAccounts, except that it keeps only rows with idisplay = 1 and applies no
     * cparent exclusions.
     */
    @Override
    public Single<List<FundAccount>> getFundAccounts(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<List<FundAccount>>() {
            @Override
            public void subscribe(SingleEmitter<List<FundAccount>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);

                try {
                    QueryBuilder<FundAccount, String> builder = helper.getFundAccountDao()
                            .queryBuilder();
                    // and(4) joins the not-null parent, idisplay = 1, user and operatortype
                    // filters.
                    builder.where().isNotNull("cparent")
                            .eq("idisplay", 1)
                            .eq("cuserid", userId)
                            .ne("operatortype", 2).and(4);

                    // Same numeric-then-newest ordering as getUserFundAccounts.
                    builder.orderByRaw(" iorder + 0 asc ")
                            .orderBy("cwritedate", false);
                    List<FundAccount> fundAccounts = builder.query();
                    emitter.onSuccess(fundAccounts);

                } catch (SQLException sqle) {
                    logger.d("getUserFundAccounts failed", sqle);
                    emitter.onError(sqle);
                }
            }
        });
    }

    /**
     * Despite its name, this marks the stored account with operatortype 2 and cascades that to
     * everything linked to it. It emits the total number of rows changed, or 0 when the account is
     * missing or SQL fails.
     */
    @Override
    public Single<Integer> saveAccount(Context context, final FundAccount fa) {

        final Context appContext = context.getApplicationContext();
        // The write runs only after the max version arrives. With a stored maximum of 41, every
        // row touched here gets version 42.
        return versionService.getMaxVersion(appContext, fa.getUserId()).map(new Function<Long, Integer>() {

            @Override
            public Integer apply(final Long aLong) throws Exception {

                final DBHelper helper = DBHelper.getInstance(appContext);
                // The lock stays held for the whole transaction and is released in finally, so two
                // writers never interleave version stamps.
                helper.getWriteLock().lock();

                try {
                    // callInTransaction rolls the whole set of updates back if any step throws, so
                    // the account is never marked without its dependents.
                    return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                        public Integer call() throws Exception {
                            // The stored row is re-read by id. Field changes made to fa by the
                            // caller are not saved; only its id and user id are used.
                            FundAccount queryFundAccount = helper.getFundAccountDao().queryForId(fa.getFundId());
                            // Unknown id: nothing is written and the result is 0.
                            if (queryFundAccount == null) return 0;

                            Date writeDate = new Date();
                            queryFundAccount.setOperationType(2);
                            queryFundAccount.setVersion(aLong + 1);
                            // The update time must be set before the cascade, because
                            // cascadeDeleteFundAccount stamps every dependent row with this
                            // account's update time.
                            queryFundAccount.setUpdateTime(writeDate);
                            int amount = helper.getFundAccountDao().update(queryFundAccount);

                            amount += cascadeDeleteFundAccount(helper, aLong + 1, queryFundAccount);

                            // Millisecond-precision text timestamp passed to the raw SQL, matching
                            // the precision of writeDate.
                            String writeDateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(writeDate);
                            String deleteCharge = appContext.getString(R.string.deleteFundAccountCharges);
                            // The string resource holds the SQL. Its four parameters are the new
                            // version, the timestamp text, the fund id and the user id, in that
                            // order.
                            amount += helper.getUserChargeDao().updateRaw(deleteCharge, String.valueOf(aLong + 1), writeDateStr, fa.getFundId(), fa.getUserId());
                            // The count returned by BalanceSynchronizer is added to the total like
                            // the other updates.
                            amount += BalanceSynchronizer.syncBalance(helper, queryFundAccount);

                            return amount;
                        }
                    });
                } catch (SQLException sqle) {
                    // SQL failures are logged and reported as 0 changed rows; the transaction has
                    // already been rolled back.
                    logger.d("saveFundAccountMoney failed", sqle);
                    return 0;
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Marks every live record reachable from the account's charges with operatortype 2, the given
     * version and the account's update time, and returns how many rows changed. It must run inside
     * the caller's transaction and after the caller has set fa's update time.
     */
    public static int cascadeDeleteFundAccount(DBHelper helper, long version, FundAccount fa) throws SQLException {

        // A single timestamp for every dependent row, so they all match the account's own update
        // time.
        Date updateTime = fa.getUpdateTime();
        Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();
        int deletedCount = 0;
        new Logger("deleteFundAccountExtraData");
        // The inner select collects the 36-character ichargeid prefixes of live charges in this
        // fund. The outer select returns each distinct pair of non-zero ichargetype and
        // 36-character cid prefix among the user's live charges that share one of those prefixes.
        GenericRawResults<String[]> results = userChargeDao.queryRaw("select distinct ichargetype as type, substr(cid, 1, 36) as cid from bk_user_charge where substr(ichargeid, 1, 36) in (select distinct substr(ichargeid, 1, 36) from bk_user_charge where ifunsid = ? and operatortype != 2) and ichargetype is not null and ichargetype != 0 and cid is not null and operatortype != 2 and cuserid=?", fa.getFundId(), fa.getUserId());
        for (String[] record : results.getResults()) {

            // record[0] is the type and record[1] the id prefix. The query guarantees the type is
            // non-null and non-zero, so parsing gets a value.
            int type = Integer.valueOf(record[0]);
            String id = record[1];

            // Each type selects the table the id points into: 2 LoanOwed, 7 FixedFinanceProduct, 1
            // AutoConfig, 5 TransferCycle, 8 ExpenseCharge, 3 CreditRepayment. Any other type
            // changes nothing.
            if (type == 2) {
                // and(2) joins the id match with the live filter, so a record already at
                // operatortype 2 is skipped without being counted.
                LoanOwed loanOwed = helper.getLoanOwedDao().queryBuilder().where().eq("loanid", id).ne("operatortype", 2).and(2).queryForFirst();
                if (loanOwed == null) {
                    continue;
                }
                loanOwed.setWriteDate(updateTime);
                loanOwed.setOperationType(2);
                loanOwed.setVersion(version);
                deletedCount += helper.getLoanOwedDao().update(loanOwed);
                // A loan's reminder is marked too, but only when it exists and is not already
                // operatortype 2.
                Remind remind = loanOwed.getRemind();
                if (remind == null || remind.getOperationType() == 2) continue;
                remind.setUpdateTime(updateTime);
                remind.setOperationType(2);
                remind.setVersion(version);
                deletedCount += helper.getRemindDao().update(remind);
            } else if (type == 7) {
                // Same pattern for products: the live product is marked first, then its still-live
                // reminder.
                FixedFinanceProduct fixedFinanceProduct = helper.getFixedFinanceProductDao().queryBuilder().where().eq("cproductid", id).ne("operatortype", 2).and(2).queryForFirst();
                if (fixedFinanceProduct == null) {
                    continue;
                }
                fixedFinanceProduct.setUpdateTime(updateTime);
                fixedFinanceProduct.setVersion(version);
                fixedFinanceProduct.setOperatorType(2);
                deletedCount += helper.getFixedFinanceProductDao().update(fixedFinanceProduct);

                Remind remind = fixedFinanceProduct.getRemind();
                if (remind == null || remind.getOperationType() == 2) continue;
                remind.setOperationType(2);
                remind.setVersion(version);
                remind.setUpdateTime(updateTime);
                deletedCount += helper.getRemindDao().update(remind);

            } else if (type == 1) {
                // AutoConfig, TransferCycle, ExpenseCharge and CreditRepayment rows carry no
                // reminder, so a single update each is enough.
                AutoConfig autoConfig = helper.getAutoConfigDao().queryBuilder().where().eq("iconfigid", id).ne("operatortype", 2).and(2).queryForFirst();
                if (autoConfig == null) {
                    continue;
                }
                autoConfig.setUpdateTime(updateTime);
                autoConfig.setVersion(version);
                autoConfig.setOperationType(2);
                deletedCount += helper.getAutoConfigDao().update(autoConfig);

            } else if (type == 5) {
                TransferCycle transferCycle = helper.getTransferCycleDao().queryBuilder().where().eq("icycleid", id).ne("operatortype", 2).and(2).queryForFirst();
                if (transferCycle == null) {
                    continue;
                }
                transferCycle.setUpdateTime(updateTime);
                transferCycle.setVersion(version);
                transferCycle.setOperationType(2);
                deletedCount += helper.getTransferCycleDao().update(transferCycle);
            } else if (type == 8) {
                ExpenseCharge expenseCharge = helper.getExpenseChargeDao().queryBuilder().where().eq("ecid", id).ne("operatortype", 2).and(2).queryForFirst();
                if (expenseCharge == null) {
                    continue;
                }
                expenseCharge.setWriteDate(updateTime);
                expenseCharge.setVersion(version);
                expenseCharge.setOperatorType(2);
                deletedCount += helper.getExpenseChargeDao().update(expenseCharge);
            } else if (type == 3) {
                CreditRepayment creditRepayment = helper.getCreditRepaymentDao().queryBuilder().where().eq("crepaymentid", id).ne("operatortype", 2).and(2).queryForFirst();
                if (creditRepayment == null) {
                    continue;
                }
                creditRepayment.setWriteDate(updateTime);
                creditRepayment.setVersion(version);
                creditRepayment.setOperatorType(2);
                deletedCount += helper.getCreditRepaymentDao().update(creditRepayment);
            }
        }

        // Books where the user is a member with istate other than 0. Charges filed in these books
        // are left untouched by the charge update below.
        List<String[]> booksResult = helper.getShareBooksDao().queryRaw("select cbooksid from bk_share_books_member where istate != 0 and cmemberid = ?", fa.getUserId()).getResults();
        Set<String> validBooks = new HashSet<>(booksResult.size());
        for (String[] book : booksResult) {
            validBooks.add(book[0]);
        }

        // Charges are marked in one bulk UPDATE instead of row by row.
        UpdateBuilder<UserCharge, String> updateBuilder = helper.getUserChargeDao().updateBuilder();
        updateBuilder.updateColumnValue("operatortype", 2);
        updateBuilder.updateColumnValue("iversion", version);
        updateBuilder.updateColumnValue("cwritedate", updateTime);
        // The where builds (cid prefix in the fund's charge set OR (ichargetype = 0 AND ifunsid =
        // fund)) AND cuserid = user AND operatortype != 2 AND cbooksid NOT IN validBooks. or(2)
        // consumes the raw clause and the first and(2) group; and(4) then joins that OR with the
        // last three clauses.
        updateBuilder.where().raw("substr(cid, 1, 36) in (select distinct substr(cid, 1, 36) from bk_user_charge where ifunsid = ? and operatortype != 2)", new SelectArg(SqlType.STRING, fa.getFundId())).eq("ichargetype", 0).eq("ifunsid", fa.getFundId()).and(2).or(2).eq("cuserid", fa.getUserId()).ne("operatortype", 2).notIn("cbooksid", validBooks).and(4);
        deletedCount += updateBuilder.update();

        // Bill-type rows tied to this fund and user are marked in the same way.
        UpdateBuilder<FundBillType, String> fundBillUpdateBuilder = helper.getFundBillTypeDao().updateBuilder();
        fundBillUpdateBuilder.updateColumnValue("operatortype", 2);
        fundBillUpdateBuilder.updateColumnValue("iversion", version);
        fundBillUpdateBuilder.updateColumnValue("cwritedate", updateTime);

        fundBillUpdateBuilder.where().eq("cfundid", fa.getFundId()).eq("cuserid", fa.getUserId()).ne("operatortype", 2).and(3);
        deletedCount += fundBillUpdateBuilder.update();

        // The total counts every row updated here, with each reminder counted separately from its
        // loan or product.
        return deletedCount;
    }

    /**
     * Looks up one child account (cparent set) by its fund id and user, including rows with
     * operatortype 2.
     */
    @Override
    public Single<Result<FundAccount>> getFundAccountById(Context context, final String userId, final String accountId) {
        final Context appContext = context.getApplicationContext();

        return Single.create(new SingleOnSubscribe<Result<FundAccount>>() {
            @Override
            public void subscribe(SingleEmitter<Result<FundAccount>> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                // There is no try block: a SQLException thrown here leaves subscribe and
                // Single.create delivers it through onError.
                QueryBuilder<FundAccount, String> builder = helper.getFundAccountDao().queryBuilder();
                builder.where().eq("cfundid", accountId).isNotNull("cparent")
                        .eq("cuserid", userId).and(3);
                FundAccount fundAccount = builder.queryForFirst();
                // Emits a wrapped possibly-null row, so a missing account does not count as an
                // error.
                emitter.onSuccess(Result.ofNullable(fundAccount));
            }
        });
    }

    /**
     * Returns the user's rows whose version is above the given one, for an incremental pull.
     */
    @Override
    public List<FundAccount> getSyncData(Context context, String userId, long version) throws SQLException {

        // Uses the given context directly, without switching to the application context, and runs
        // synchronously on the calling thread.
        DBHelper helper = DBHelper.getInstance(context);

        QueryBuilder<FundAccount, String> builder = helper.getFundAccountDao().queryBuilder();
        builder.where().eq("cuserid", userId).and()
                .gt("iversion", version == -1 ? -100 : version);
        return builder.query();
    }

    /**
     * Applies downloaded rows to the local table inside one transaction. Returns true on success
     * and false when a SQLException rolled everything back.
     */
    @Override
    public boolean mergeSyncData(Context context, final Iterator<FundAccount> fundAccounts, final long minVersion, final long maxVersion) {
        final DBHelper helper = DBHelper.getInstance(context.getApplicationContext());
        helper.getWriteLock().lock();

        try {
            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {

                    Dao<FundAccount, String> fundAccountDao = helper.getFundAccountDao();
                    UpdateBuilder<FundAccount, String> updateBuilder = fundAccountDao.updateBuilder();
                    // Before merging, every local row above minVersion is moved to maxVersion + 1.
                    // This touches all rows in the table, not only one user's, and remote rows
                    // inserted or updated afterwards keep their own version.
                    updateBuilder.updateColumnValue("iversion", maxVersion + 1);
                    updateBuilder.where().gt("iversion", minVersion);
                    updateBuilder.update();

                    // The iterator is consumed once; remote rows are processed in the order it
                    // yields them.
                    while (fundAccounts.hasNext()) {
                        FundAccount remoteAccount = fundAccounts.next();
                        FundAccount queryResult = fundAccountDao.queryForId(remoteAccount.getFundId());
                        if (queryResult == null) {
                            fundAccountDao.create(remoteAccount);
                        } else if (queryResult.getUpdateTime().getTime() < remoteAccount.getUpdateTime().getTime()) {
                            // The remote row replaces the local one only when its update time is
                            // strictly later. At equal times, for example both 1000 ms, the local
                            // row stays.
                            fundAccountDao.update(remoteAccount);
                        }
                    }

                    return true;
                }
            });
        } catch (SQLException sqle) {
            logger.d("mergeFundAccount failed", sqle);
            return false;
        } finally {
            helper.getWriteLock().unlock();
        }
    }

    /**
     * Physically deletes every fund account row of the user and returns the number of rows
     * removed; no soft marking happens here.
     */
    @Override
    public int deleteUserData(Context context, String userId) throws SQLException {

        DBHelper helper = DBHelper.getInstance(context);
        DeleteBuilder deleteBuilder = helper.getFundAccountDao().deleteBuilder();
        deleteBuilder.where().eq("cuserid", userId);
        return deleteBuilder.delete();
    }

    /**
     * Despite its name, this writes nothing. It emits true when another live account of the same
     * user already has this account's name, and false otherwise.
     */
    @Override
    public Single<Boolean> deleteAccount(Context context, final FundAccount account) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> builder = helper.getFundAccountDao()
                            .queryBuilder();
                    // ne on cfundid excludes the account itself, so renaming an account to its
                    // current name does not count as a conflict.
                    builder.where().ne("cfundid", account.getFundId())
                            .eq("cacctname", account.getAccountName())
                            .eq("cuserid", account.getUserId())
                            .ne("operatortype", 2).and(4);

                    FundAccount fundAccount = builder.queryForFirst();
                    emitter.onSuccess(fundAccount != null);
                } catch (SQLException sqle) {
                    logger.d("checkFundAccountNameExists failed", sqle);
                }
            }
        });
    }

    /**
     * Stores the order value of each listed account under one new version and timestamp. Returns
     * the list size, including entries whose id was not found.
     */
    @Override
    public Single<Integer> saveFundOrder(Context context, final List<FundAccount> accountList) {
        final Context appContext = context.getApplicationContext();
        // A null or empty list emits 0 at once, without fetching a version or taking the lock.
        if (accountList == null || accountList.size() == 0) {
            return Single.just(0);
        }
        // The version comes from the first account's user, so the list is expected to belong to
        // one user.
        return versionService.getMaxVersion(appContext, accountList.get(0).getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long aLong) throws Exception {

                final DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            Date writeDate = new Date();
                            Dao<FundAccount, String> fundAccountDao = helper.getFundAccountDao();

                            for (FundAccount account : accountList) {
                                // Each stored row is reloaded and only its order is copied from
                                // the given object; other fields in the list entries are ignored.
                                FundAccount queryResult = fundAccountDao.queryForId(account.getFundId());
                                if (queryResult != null) {
                                    queryResult.setUpdateTime(writeDate);
                                    // operatortype 1 is used for edits; rows marked with 2
                                    // elsewhere are overwritten to 1 here if they appear in the
                                    // list.
                                    queryResult.setOperationType(1);
                                    queryResult.setVersion(aLong + 1);
                                    queryResult.setOrder(account.getOrder());
                                    fundAccountDao.update(queryResult);
                                }
                            }
                            return accountList.size();
                        }
                    });
                } catch (SQLException sqle) {
                    // Wrapped so the map function can throw; the Single then ends with that error.
                    throw new RuntimeException(sqle);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }

        });
    }

    /**
     * Returns the first live account whose cparent equals id, meaning a child of the given
     * account, not the row with that id.
     */
    @Override
    public Single<Result<FundAccount>> queryAccountById(Context context, final String userId, final String id) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Result<FundAccount>>() {
            @Override
            public void subscribe(SingleEmitter<Result<FundAccount>> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    // and(3) joins the parent match, user match and live filter.
                    FundAccount account = helper.getFundAccountDao().queryBuilder().where()
                            .eq("cparent", id)
                            .eq("cuserid", userId)
                            .ne("operatortype", 2).and(3)
                            .queryForFirst();
                    emitter.onSuccess(Result.ofNullable(account));
                } catch (SQLException sqle) {
                    logger.d("getFundAccountByParentId failed ->", sqle);
                    sqle.printStackTrace();
                }
            }
        });
    }

    /**
     * Hides the account: it sets idisplay 0 with operatortype 1. When deleteLoanOwed is true, it
     * also marks the account's live loans, their reminders and their type-2 charges with
     * operatortype 2. Emits the count of changed rows, or 0 on SQL failure.
     */
    @Override
    public Single<Integer> updateUserAccount(Context context, final String userId, final FundAccount fundAccount, final boolean deleteLoanOwed) {
        final Context appContext = context.getApplicationContext();
        return versionService.getMaxVersion(appContext, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long aLong) throws Exception {

                final DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            Date writeDate = new Date();
                            // One version for every row written in this call.
                            long newVersion = aLong + 1;
                            Dao<FundAccount, String> fundAccountDao = helper.getFundAccountDao();
                            Dao<LoanOwed, String> loanOwedDao = helper.getLoanOwedDao();
                            Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();
                            Dao<Remind, String> remindDao = helper.getRemindDao();

                            int amount = 0;
                            if (deleteLoanOwed) {
                                // Loans linked through cthefundid to this account, for this user,
                                // still live.
                                List<LoanOwed> loanOweds = loanOwedDao.queryBuilder().where().eq("cthefundid", fundAccount.getFundId())
                                        .eq("cuserid", userId).ne("operatortype", 2)
                                        .and(3).query();

                                // Reminders are gathered before any loan is changed. A reminder is
                                // included even if it is already marked.
                                List<Remind> reminds = new ArrayList<>();
                                for (LoanOwed loanOwed : loanOweds) {
                                    Remind remind = loanOwed.getRemind();
                                    if (remind != null) {
                                        reminds.add(remind);
                                    }
                                }

                                List<UserCharge> charges = new ArrayList<>();
                                for (LoanOwed loanOwed : loanOweds) {
                                    // Charges of type 2 whose cid equals the loan id are the ones
                                    // belonging to that loan.
                                    List<UserCharge> userCharges = userChargeDao.queryBuilder().where().eq("cuserid", userId)
                                            .eq("ichargetype", 2).eq("cid", loanOwed.getLoanId())
                                            .ne("operatortype", 2).and(4).query();
                                    if (userCharges.size() > 0) {
                                        charges.addAll(userCharges);
                                    }
                                }

                                int loanDeletedCount = 0;
                                if (loanOweds.size() > 0) {
                                    for (LoanOwed loanOwed1 : loanOweds) {
                                        loanOwed1.setOperationType(2);
                                        loanOwed1.setVersion(newVersion);
                                        loanOwed1.setWriteDate(writeDate);
                                        loanOwedDao.update(loanOwed1);
                                        // Counts are taken per update call, not from the number of
                                        // rows each update reports.
                                        loanDeletedCount += 1;
                                    }
                                }

                                int reminderDeletedCount = 0;
                                if (reminds.size() > 0) {
                                    for (Remind remind : reminds) {
                                        remind.setOperationType(2);
                                        remind.setVersion(newVersion);
                                        remind.setUpdateTime(writeDate);
                                        remindDao.update(remind);
                                        reminderDeletedCount += 1;
                                    }
                                }

                                int chargeDeletedCount = 0;
                                if (charges.size() > 0) {
                                    for (UserCharge charge : charges) {
                                        charge.setUpdateTime(writeDate);
                                        charge.setOperationType(2);
                                        charge.setVersion(newVersion);
                                        userChargeDao.update(charge);
                                        chargeDeletedCount += 1;
                                    }
                                }

                                // For example, 2 loans with 1 reminder and 3 charges add 6 to the
                                // total.
                                amount += loanDeletedCount + reminderDeletedCount + chargeDeletedCount;
                            }

                            // The caller's object is saved as given, so all of its fields are
                            // written, not only the four set here.
                            fundAccount.setIsDisplay(0);
                            fundAccount.setOperationType(1);
                            fundAccount.setVersion(newVersion);
                            fundAccount.setUpdateTime(writeDate);
                            // syncBalance runs before the account update and its result is not
                            // added to the total.
                            BalanceSynchronizer.syncBalance(helper, fundAccount);

                            amount += fundAccountDao.update(fundAccount);
                            return amount;
                        }
                    });
                } catch (SQLException sqle) {
                    logger.d("deleteLoanOwedAccount failed->", sqle);
                    return 0;
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Hides the account the same way as updateUserAccount. Instead of loans, it marks the
     * account's live fixed products, their reminders and their type-7 charges with operatortype 2.
     * Returns the changed-row total, or 0 on SQL failure.
     */
    @Override
    public Single<Integer> saveUserAccount(Context context, final String userId, final FundAccount fundAccount) {
        final Context appContext = context.getApplicationContext();
        return versionService.getMaxVersion(appContext, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long aLong) throws Exception {

                final DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            Date writeDate = new Date();
                            long version = aLong + 1;
                            Dao<FundAccount, String> fundAccountDao = helper.getFundAccountDao();
                            Dao<FixedFinanceProduct, String> financeProductDao = helper.getFixedFinanceProductDao();
                            Dao<UserCharge, String> chargeDao = helper.getUserChargeDao();
                            Dao<Remind, String> remindDao = helper.getRemindDao();

                            //delete fixed_finance_product from this account;
                            List<FixedFinanceProduct> products = financeProductDao.queryBuilder().where().eq("cthisfundid", fundAccount.getFundId())
                                    .eq("cuserid", userId).ne("operatortype", 2)
                                    .and(3).query();

                            int amount = 0;
                            // Each product is marked first; its reminder follows only when one
                            // exists.
                            for (FixedFinanceProduct product : products) {
                                product.setOperatorType(2);
                                product.setVersion(version);
                                product.setUpdateTime(writeDate);
                                amount += financeProductDao.update(product);

                                Remind remind = product.getRemind();
                                if (remind != null) {
                                    remind.setOperationType(2);
                                    remind.setVersion(version);
                                    remind.setUpdateTime(writeDate);
                                    remindDao.update(remind);
                                    // A reminder always adds 1, whatever the update call reports.
                                    amount += 1;
                                }
                            }

                            // One builder is reused for every product; where() starts a fresh
                            // condition on each pass.
                            UpdateBuilder<UserCharge, String> updateBuilder = chargeDao.updateBuilder();
                            for (FixedFinanceProduct product : products) {

                                // The LIKE pattern is the product id followed by %. Product P
                                // therefore matches cid values such as P and P_2.
                                updateBuilder.updateColumnValue("iversion", version)
                                        .updateColumnValue("cwritedate", writeDate)
                                        .updateColumnValue("operatortype", 2)
                                        .where().eq("cuserid", userId)
                                        .eq("ichargetype", 7)
                                        .like("cid", product.getProductId().concat("%"))
                                        .ne("operatortype", 2).and(4);
                                amount += updateBuilder.update();
                            }

                            fundAccount.setIsDisplay(0);
                            fundAccount.setOperationType(1);
                            fundAccount.setVersion(version);
                            fundAccount.setUpdateTime(writeDate);

                            amount += fundAccountDao.update(fundAccount);
                            // Here syncBalance runs after the account update and its count is
                            // added to the total.
                            amount += BalanceSynchronizer.syncBalance(helper, fundAccount);
                            return amount;
                        }
                    });
                } catch (SQLException sqle) {
                    // SQL failures return 0 without logging; the transaction is already rolled
                    // back.
                    return 0;
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Stamps the given account with the next version and the current time and inserts or updates
     * it. There is no transaction, because only one row is written.
     */
    @Override
    public Single<Integer> updateAccount(Context context, final FundAccount account, final boolean fresh) {
        final Context appContext = context.getApplicationContext();
        return versionService.getMaxVersion(appContext, account.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long aLong) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    account.setVersion(aLong + 1);
                    account.setUpdateTime(new Date());
                    // fresh selects operatortype 1; otherwise the row is written with 0.
                    account.setOperationType(fresh ? 1 : 0);
                    // Emits the number of rows createOrUpdate reports as changed.
                    return helper.getFundAccountDao().createOrUpdate(account).getNumLinesChanged();
                } catch (SQLException sqle) {
                    throw new RuntimeException(sqle);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Runs the SQL held in a string resource and emits true when it returns at least one row.
     */
    @Override
    public Single<Boolean> accountExists(Context context, final String userId, final String accountId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    String checkFundAccountHasData = appContext.getString(R.string.checkFundAccountHasData);
                    // The statement takes seven parameters: three user/account pairs, then the
                    // account id once more.
                    GenericRawResults<String[]> results = helper.getFundAccountDao().queryRaw(checkFundAccountHasData, userId, accountId, userId, accountId, userId, accountId, accountId);
                    emitter.onSuccess(results.getResults().size() > 0);
                } catch (SQLException sqle) {
                    emitter.onError(sqle);
                }
            }

        });
    }

    /**
     * Moves every charge of fromAccount to toAccount and repoints the linked transfer cycles,
     * loans, auto configs, expense charges and fixed products. When deleteFund is set, it then
     * removes fromAccount. Emits the changed-row count; SQL failures end the Single with an error.
     */
    @Override
    public Single<Integer> mergeAccount(Context context, final String userId, final FundAccount fromAccount, final FundAccount toAccount, final boolean deleteFund) {

        final Context appContext = context.getApplicationContext();
        return versionService.getMaxVersion(appContext, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long aLong) throws Exception {
                final DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {

                            // writeDate marks this merge. Rows already stamped at or after it are
                            // treated as handled and are not rewritten.
                            Date writeDate = new Date();
                            long version = aLong + 1;
                            // Millisecond offset added to writeDate for transfer and loan rows, so
                            // each pair gets its own later timestamp.
                            int time = 0;

                            Dao<UserCharge, String> userChargeDao = helper.getUserChargeDao();
                            Dao<TransferCycle, String> transferCycleDao;
                            Dao<LoanOwed, String> loanOwedDao = helper.getLoanOwedDao();
                            Dao<ExpenseCharge, String> expenseChargeDao = helper.getExpenseChargeDao();

                            // All charges of the account are loaded, including those with
                            // operatortype 2, because their fund reference moves too.
                            List<UserCharge> charges = userChargeDao.queryBuilder().where().eq("ifunsid", fromAccount.getFundId())
                                    .eq("cuserid", userId)
                                    .and(2).query();

                            int amount = 0;
                            for (UserCharge charge : charges) {

                                // A row rewritten earlier in this loop carries writeDate plus at
                                // least 1 ms in the database, while the in-memory list is stale.
                                // The countOf check skips such charges when their own turn comes,
                                // so a transfer, loan or expense pair is not processed twice.
                                if ((charge.getType() == 2
                                        || ((charge.getType() == 5 || charge.getType() == 4 || charge.getType() == 8) && !TextUtils.isEmpty(charge.getTypeId())))
                                        && userChargeDao.queryBuilder().selectColumns("ichargeid").where().eq("ichargeid", charge.getChargeId())
                                        .gt("cwritedate", writeDate).and(2).countOf() > 0) {
                                    // skip charges written later than this operation
                                    continue;
                                }
                                // Transfer charge: its other side is the charge with a different
                                // ichargeid whose cid equals this one's type id.
                                if (charge.getType() == 5 && !TextUtils.isEmpty(charge.getTypeId())) {
                                    UserCharge charge2 = userChargeDao.queryBuilder().where().ne("ichargeid", charge.getChargeId()).eq("cid", charge.getTypeId()).and(2).queryForFirst();
                                    if (charge2 == null) {
                                        logger.d("can't find pair charge for transferCharge->" + charge);
                                        continue;
                                    }
                                    // First pair stamped writeDate + 1 ms, the next pair + 2 ms,
                                    // and so on.
                                    time += 1;
                                    Date time1 = new Date(writeDate.getTime() + time);
                                    charge.setVersion(version);
                                    charge.setUpdateTime(time1);
                                    charge2.setVersion(version);
                                    charge2.setUpdateTime(time1);

                                    // When the other side already sits in toAccount, moving this
                                    // side would make a transfer from toAccount to itself, so both
                                    // sides get operatortype 2 instead.
                                    if (charge2.getFundAccount().getFundId().equals(toAccount.getFundId())) {
                                        charge.setOperationType(2);
                                        charge2.setOperationType(2);
                                    } else {
                                        charge.setFundAccount(toAccount);
                                        // The ternary keeps rows already at 2 at 2 and marks every
                                        // other row as edited.
                                        charge.setOperationType(charge.getOperationType() == 2 ? 2 : 1);
                                        charge2.setOperationType(charge2.getOperationType() == 2 ? 2 : 1);
                                    }

                                    amount += userChargeDao.update(charge);
                                    amount += userChargeDao.update(charge2);

                                    transferCycleDao = helper.getTransferCycleDao();
                                    // The cycle's id is the charge's type id. It is updated only
                                    // if its time is still before writeDate, so a second charge of
                                    // the same cycle does not rewrite it.
                                    TransferCycle cycle = transferCycleDao.queryForId(charge.getTypeId());
                                    if (cycle != null && cycle.getUpdateTime().getTime() < writeDate.getTime()) {
                                        // Whichever side is not fromAccount's inbound side is
                                        // treated as outbound and switched to toAccount.
                                        if (cycle.getInAccount().getFundId().equals(fromAccount.getFundId())) {
                                            cycle.setInAccount(toAccount);
                                        } else {
                                            cycle.setOutAccount(toAccount);
                                        }
                                        cycle.setUpdateTime(writeDate);
                                        cycle.setOperationType(cycle.getOperationType() == 2 ? 2 : 1);
                                        cycle.setVersion(version);
                                        amount += helper.getTransferCycleDao().update(cycle);
                                    }

                                } else if (charge.getType() == 2) {

                                    // Loan charge ids may carry a suffix after the last
                                    // underscore. Without an underscore there are no sibling
                                    // charges, and a charge already at 2 is skipped.
                                    int pos = charge.getChargeId().lastIndexOf('_');
                                    if (pos == -1 && charge.getOperationType() == 2) {
                                        continue;
                                    }
                                    List<UserCharge> pairCharges = new ArrayList<UserCharge>();
                                    if (pos != -1) {
                                        String prefix = charge.getChargeId().substring(0, pos);
                                        // In LIKE, _ matches any single character. For id L_2 the
                                        // prefix is L and the pattern L_% matches L_1 and also any
                                        // other id starting with L followed by at least one
                                        // character.
                                        pairCharges = helper.getUserChargeDao().queryBuilder().where().like("ichargeid", prefix + "_%")
                                                .ne("ichargeid", charge.getChargeId()).and(2).query();
                                    }

                                    // Pre-increment, so the loan charge and its siblings share one
                                    // new offset.
                                    Date writeTime2 = new Date(++time + writeDate.getTime());
                                    charge.setVersion(version);
                                    charge.setUpdateTime(writeTime2);
                                    charge.setOperationType(charge.getOperationType() == 2 ? 2 : 1);
                                    charge.setFundAccount(toAccount);
                                    amount += userChargeDao.update(charge);

                                    for (UserCharge pairCharge : pairCharges) {
                                        // Siblings are restamped whatever their fund, but only
                                        // those in fromAccount are moved.
                                        if (pairCharge.getFundAccount().getFundId().equals(fromAccount.getFundId())) {
                                            pairCharge.setFundAccount(toAccount);
                                        }
                                        pairCharge.setOperationType(pairCharge.getOperationType() == 2 ? 2 : 1);
                                        pairCharge.setUpdateTime(writeTime2);
                                        pairCharge.setVersion(version);
                                        amount += userChargeDao.update(pairCharge);
                                    }

                                    // The loan is found through the charge's type id; a missing
                                    // loan ends this charge's processing after the charge itself
                                    // was saved.
                                    LoanOwed loanOwed = loanOwedDao.queryForId(charge.getTypeId());
                                    if (loanOwed == null) {
                                        logger.d("loanOwed charge but loanOwed not found!->" + charge);
                                        continue;
                                    }
                                    // A loan already rewritten in this merge carries exactly
                                    // writeDate and is left alone.
                                    if (loanOwed.getWriteDate().getTime() != writeDate.getTime()) {
                                        boolean refChange = false;
                                        // The first fund reference that equals fromAccount is
                                        // switched; if neither matches, the loan is not updated.
                                        if (loanOwed.getTargetFund().getFundId().equals(fromAccount.getFundId())) {
                                            refChange = true;
                                            loanOwed.setTargetFund(toAccount);
                                        } else if (loanOwed.geteTargetFund().getFundId().equals(fromAccount.getFundId())) {
                                            loanOwed.seteTargetFund(toAccount);
                                            refChange = true;
                                        }
                                        if (refChange) {
                                            loanOwed.setWriteDate(writeDate);
                                            loanOwed.setOperationType(loanOwed.getOperationType() == 2 ? 2 : 1);
                                            loanOwed.setVersion(version);
                                            amount += loanOwedDao.update(loanOwed);
                                        }
                                    }
                                } else if (charge.getType() == 1) {
                                    // Auto-config charges are stamped with writeDate itself, not
                                    // an offset.
                                    charge.setVersion(version);
                                    charge.setUpdateTime(writeDate);
                                    charge.setFundAccount(toAccount);
                                    charge.setOperationType(charge.getOperationType() == 2 ? 2 : 1);

                                    amount += userChargeDao.update(charge);

                                    AutoConfig autoConfig = helper.getAutoConfigDao().queryForId(charge.getTypeId());
                                    if (autoConfig == null) {
                                        continue;
                                    }
                                    // The config is restamped whenever it predates writeDate, even
                                    // when its fund is not fromAccount.
                                    if (autoConfig.getUpdateTime().getTime() < writeDate.getTime()) {
                                        if (TextUtils.equals(autoConfig.getFundAccount().getFundId(), fromAccount.getFundId())) {
                                            autoConfig.setFundAccount(toAccount);
                                        }
                                        autoConfig.setUpdateTime(writeDate);
                                        autoConfig.setOperationType(autoConfig.getOperationType() == 2 ? 2 : 1);
                                        autoConfig.setVersion(version);
                                        amount += helper.getAutoConfigDao().update(autoConfig);
                                    }
                                } else if (charge.getType() == 8 && !TextUtils.isEmpty(charge.getTypeId())) {
                                    charge.setVersion(version);
                                    charge.setUpdateTime(writeDate);
                                    charge.setOperationType(charge.getOperationType() == 2 ? 2 : 1);
                                    charge.setFundAccount(toAccount);
                                    amount += userChargeDao.update(charge);

                                    ExpenseCharge expenseCharge = expenseChargeDao.queryForId(charge.getTypeId());
                                    if (expenseCharge != null) {
                                        // Bill id 23 moves the settle fund and 24 the pay fund;
                                        // any other bill id leaves the expense row unchanged.
                                        if ("23".equals(charge.getBillId())) {
                                            expenseCharge.setSettleFund(toAccount);
                                        } else if ("24".equals(charge.getBillId())) {
                                            expenseCharge.setPayFund(toAccount);
                                        } else {
                                            continue;
                                        }
                                        expenseCharge.setVersion(version);
                                        expenseCharge.setWriteDate(writeDate);
                                        expenseCharge.setOperatorType(expenseCharge.getOperatorType() == 2 ? 2 : 1);
                                        amount += expenseChargeDao.update(expenseCharge);
                                    }
                                } else if (charge.getType() == 7) {
                                    charge.setVersion(version);
                                    charge.setUpdateTime(writeDate);
                                    charge.setOperationType(charge.getOperationType() == 2 ? 2 : 1);
                                    charge.setFundAccount(toAccount);
                                    amount += userChargeDao.update(charge);

                                    // The product id is the type id before its first underscore:
                                    // P_3 gives P. An id that begins with _ or has none is used
                                    // whole.
                                    int spliterPos = charge.getTypeId().indexOf('_');
                                    String productId = spliterPos > 0 ? charge.getTypeId().substring(0, spliterPos) : charge.getTypeId();

                                    // or(2) joins the two target-fund clauses and and(2) joins
                                    // that group with the product id, so the product must point at
                                    // fromAccount on either side.
                                    FixedFinanceProduct fixedFinanceProduct = helper.getFixedFinanceProductDao().queryBuilder().where().eq("cproductid", productId)
                                            .eq("ctargetfundid", fromAccount.getFundId())
                                            .eq("cetargetfundid", fromAccount.getFundId())
                                            .or(2)
                                            .and(2).queryForFirst();
                                    if (fixedFinanceProduct != null) {
                                        // The target fund is checked first; otherwise the other
                                        // target is assumed to be fromAccount, as the query
                                        // required.
                                        if (TextUtils.equals(fixedFinanceProduct.getTargetFund().getFundId(), fromAccount.getFundId())) {
                                            fixedFinanceProduct.setTargetFund(toAccount);
                                        } else {
                                            fixedFinanceProduct.setETargetFund(toAccount);
                                        }
                                        fixedFinanceProduct.setVersion(version);
                                        fixedFinanceProduct.setUpdateTime(writeDate);
                                        fixedFinanceProduct.setOperatorType(fixedFinanceProduct.getOperatorType() == 2 ? 2 : 1);
                                        amount += helper.getFixedFinanceProductDao().update(fixedFinanceProduct);
                                    }
                                } else {
                                    // Every other type, including 3 and 4 and types 5 or 8 without
                                    // a type id, only has its fund reference moved.
                                    charge.setVersion(version);
                                    charge.setUpdateTime(writeDate);
                                    charge.setOperationType(charge.getOperationType() == 2 ? 2 : 1);
                                    charge.setFundAccount(toAccount);
                                    amount += userChargeDao.update(charge);
                                }
                            }

                            // Runs after all charges are moved, inside the same transaction and
                            // lock.
                            if (deleteFund) {
                                // getParent must be loaded here: a fromAccount without a parent
                                // fails at this point.
                                FundAccount subType = fromAccount.getParent();
                                String subTypeId = subType.getFundId();
                                // Accounts whose parent id is 3 or 16 are removed through the
                                // CreditExtra DAO when a CreditExtra row exists with the account's
                                // id; if none exists, nothing is removed.
                                if ("3".equals(subTypeId) || "16".equals(subTypeId)) {

                                    CreditExtra creditExtra = helper.getCreditDao().queryForId(fromAccount.getFundId());
                                    if (creditExtra != null) {
                                        amount += DaoProvider.getInstance().getCreditExtraDao()
                                                .deleteCreditExtra(appContext, creditExtra)
                                                .blockingGet();
                                    }
                                } else {
                                    // Any other parent goes through saveAccount, run synchronously
                                    // with its own version lookup, which marks fromAccount and its
                                    // dependents with operatortype 2.
                                    amount += saveAccount(appContext, fromAccount).blockingGet();
                                }
                            }

                            return amount;
                        }
                    });
                } catch (SQLException sqle) {
                    logger.d("mergeFundAccount failed ->", sqle);
                    // Rethrown so the failure reaches the subscriber as an error rather than a 0
                    // count.
                    throw new RuntimeException(sqle);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Finds another live charge of the same user with equal money, bill date, charge type and cid.
     * and(7) joins all seven clauses.
     */
    private UserCharge findMatchingCharge(Dao<UserCharge, String> dao, UserCharge charge) {
        try {
            return dao.queryBuilder().where().ne("ichargeid", charge.getChargeId())
                    .eq("cuserid", charge.getUserId())
                    .eq("imoney", charge.getMoney())
                    .eq("cbilldate", charge.getDate())
                    .eq("ichargetype", charge.getType())
                    .eq("cid", charge.getTypeId())
                    .ne("operatortype", 2)
                    .and(7).queryForFirst();
        } catch (SQLException sql) {
            // On SQL failure the stack trace is printed and the method falls through to return
            // null, the same result as no match.
            sql.printStackTrace();
        }
        return null;
    }

    /**
     * Finds another live charge of the same user with equal money, bill date and write time whose
     * bill id is neither 5 nor 6.
     */
    private UserCharge findSameDayCharge(Dao<UserCharge, String> dao, UserCharge charge) {
        try {
            return dao.queryBuilder().where().ne("ichargeid", charge.getChargeId())
                    .eq("cuserid", charge.getUserId())
                    .eq("imoney", charge.getMoney())
                    .eq("cbilldate", charge.getDate())
                    .eq("cwritedate", charge.getUpdateTime())
                    .notIn("ibillid", "5", "6")
                    .ne("operatortype", 2)
                    .and(7).queryForFirst();
        } catch (SQLException sql) {
            sql.printStackTrace();
        }
        return null;
    }

    /**
     * Finds any live charge of the user written at the same moment with bill id 5 or 6. Unlike the
     * two lookups above, it does not exclude the given charge itself.
     */
    private UserCharge findBillLinkedCharge(Dao<UserCharge, String> dao, UserCharge charge) {
        try {
            return dao.queryBuilder().where().eq("cuserid", charge.getUserId())
                    .eq("cwritedate", charge.getUpdateTime())
                    .in("ibillid", "5", "6")
                    .ne("operatortype", 2)
                    .and(4).queryForFirst();
        } catch (SQLException sql) {
            sql.printStackTrace();
        }
        return null;
    }

}
