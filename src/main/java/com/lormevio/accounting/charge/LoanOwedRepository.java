/*
 * Keeps loans in the local ORMLite database and keeps each loan's money movements, stored as
 * charge rows, in step with it. Most operations return RxJava Singles. Each write first waits for
 * the user's current version from the VersionProvider. It then holds the DBHelper write lock and
 * runs one transaction that stamps every touched row with that version plus one and an operation
 * type: 0 on new rows, 1 on edited rows and 2 on deleted rows. Every charge of a loan has charge
 * type 2 and the loan id: bills 3 and 4 when a loan is added or ended, 7 and 8 for later additions
 * and reductions, 9 and 10 for amount edits, and 5 or 6 for interest. The change methods find a
 * charge's partners again through the write time they share.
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
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.dao.LoanOwedApi;
import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Result;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Holds no cached data. All state lives in the database reached through DBHelper.getInstance, and
 * the only fields are the logger and the version source, so the write methods serialize through
 * the DBHelper write lock rather than through this object.
 */
public class LoanOwedRepository implements LoanOwedApi {

    /**
     * Used only for debug output when a database call fails. Each message starts with the name of
     * the operation that failed.
     */
    Logger logger = new Logger();
    /**
     * Supplies the user's current data version. Every write method waits for the value it emits,
     * then stamps all rows it writes with that value plus one.
     */
    private VersionProvider versionProvider;

    public LoanOwedRepository(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    /**
     * Adds a new loan in one transaction, together with its two opening charges, its images and,
     * if one is set, its reminder. Emits the sum of the create counts: normally 3, or 4 with a
     * reminder. Image rows are created but not added to that sum. An SQLException is logged and
     * becomes 0, so a failed insert reaches the subscriber as a success value of 0 rather than as
     * an error.
     */
    @Override
    public Single<Integer> addLoanOwed(Context context, LoanOwed loanOwed, List<UserImages> userImages) {
        // Only the application context is used from here on, for both the version lookup and
        // DBHelper.
        Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, loanOwed.getUserId())
                .map(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        // The raw Function passes the version emitted upstream as Object, so it is
                        // cast back to Long before it is used in the version arithmetic below.
                        Long version = (Long) o;
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        // The lock is taken before the transaction and released in finally on
                        // every path, so the other write methods here, which take the same lock,
                        // cannot interleave their writes with this one.
                        dbHelper.getWriteLock().lock();
                        try {
                            // callInTransaction commits only when call() returns normally. Any
                            // exception inside it rolls back every write made so far and is
                            // rethrown as an SQLException, which the catch below turns into 0.
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                                    new Callable<Integer>() {

                                        @Override
                                        public Integer call() throws Exception {
                                            // One timestamp serves the whole operation, so the
                                            // loan, its images and its reminder share the same
                                            // write time.
                                            Date now = new Date();
                                            // Every row written in this call gets this version. If
                                            // upstream emitted 41, the loan, both charges, the
                                            // images and the reminder are all stamped 42.
                                            long nextVersion = version + 1;
                                            loanOwed.setWriteDate(now);
                                            loanOwed.setVersion(nextVersion);
                                            Dao<LoanOwed, String> loDao = dbHelper.getLoanOwedDao();
                                            Dao<Remind, String> remindDao = dbHelper.getRemindDao();
                                            Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                                            Dao<UserImages, String> imagesDao = dbHelper.getUserImagesDao();
                                            // The charges get a time one second after the loan's
                                            // write time. That same value is their update time and
                                            // their client add date, so both rows of the pair
                                            // carry an identical time.
                                            Date chargeUpdateTime = new Date(now.getTime() + 1000);
                                            // One random UUID is the stem of both charge ids,
                                            // which then differ only in the bill suffix, for
                                            // example the UUID followed by _4 and by _3.
                                            String uuid = UUID.randomUUID().toString();
                                            // A null or empty list skips the image inserts and
                                            // also leaves the image marker off both charges
                                            // further down. Each image is inserted as a new row
                                            // with operation type 0, the new version and the
                                            // shared write time.
                                            if (userImages != null && userImages.size() > 0) {
                                                for (UserImages ui : userImages) {
                                                    ui.setOpetatorType(0);
                                                    ui.setVersion(version + 1);
                                                    ui.setWriteDate(now);
                                                    imagesDao.create(ui);
                                                }
                                            }
                                            UserCharge inflowCharge;
                                            UserCharge outflowCharge;
                                            // The loan type picks the bills. For type 0, the
                                            // charge on the target fund gets bill 4 and the one on
                                            // this fund gets bill 3. Any other type swaps the bill
                                            // ids but keeps the same funds.
                                            // updateLoanOwedAddRemind relies on this pairing to
                                            // tell the two charges apart later.
                                            if (loanOwed.getType() == 0) {
                                                inflowCharge = new UserCharge(uuid + "_4");
                                                inflowCharge.setBillId("4");
                                                inflowCharge.setFundAccount(loanOwed.getTargetFund());
                                                outflowCharge = new UserCharge(uuid + "_3");
                                                outflowCharge.setBillId("3");
                                                outflowCharge.setFundAccount(loanOwed.getThisFund());
                                            } else {
                                                inflowCharge = new UserCharge(uuid + "_3");
                                                inflowCharge.setBillId("3");
                                                inflowCharge.setFundAccount(loanOwed.getTargetFund());
                                                outflowCharge = new UserCharge(uuid + "_4");
                                                outflowCharge.setBillId("4");
                                                outflowCharge.setFundAccount(loanOwed.getThisFund());
                                            }
                                            // Both charges carry the full loan amount on the loan
                                            // date, with the loan's memo, charge type 2 and the
                                            // loan id as type id. Later lookups in this class
                                            // select a loan's charges by ichargetype 2 and cid
                                            // equal to the loan id.
                                            inflowCharge.setDate(loanOwed.getLoanOwedDate());
                                            inflowCharge.setUpdateTime(chargeUpdateTime);
                                            inflowCharge.setClientAddDate(chargeUpdateTime);
                                            // The detail time is formatted once and copied to the
                                            // second charge, so both rows show the same time
                                            // string.
                                            inflowCharge.setDetailTime(DateUtil.getTimeFormat().format(chargeUpdateTime));
                                            inflowCharge.setMoney(loanOwed.getLoanOwedMoney());
                                            inflowCharge.setMemo(loanOwed.getMemo());
                                            inflowCharge.setOperationType(0);
                                            inflowCharge.setUserId(loanOwed.getUserId());
                                            // Both charges use the same next version as the loan,
                                            // so a sync by version picks up the loan and its pair
                                            // together.
                                            inflowCharge.setVersion(nextVersion);
                                            inflowCharge.setType(2);
                                            inflowCharge.setTypeId(loanOwed.getLoanId());

                                            outflowCharge.setDate(loanOwed.getLoanOwedDate());
                                            outflowCharge.setUpdateTime(chargeUpdateTime);
                                            outflowCharge.setClientAddDate(chargeUpdateTime);
                                            outflowCharge.setDetailTime(inflowCharge.getDetailTime());
                                            outflowCharge.setMoney(loanOwed.getLoanOwedMoney());
                                            outflowCharge.setMemo(loanOwed.getMemo());
                                            outflowCharge.setOperationType(0);
                                            outflowCharge.setUserId(loanOwed.getUserId());
                                            outflowCharge.setVersion(nextVersion);
                                            outflowCharge.setType(2);
                                            outflowCharge.setTypeId(loanOwed.getLoanId());

                                            // The literal marker takes the image URL field of both
                                            // charges when the loan has images.
                                            // updateLoanOwedAddRemind later sets or clears the
                                            // same marker.
                                            if (userImages != null && userImages.size() > 0) {
                                                inflowCharge.setImgUrl("loanowed");
                                                outflowCharge.setImgUrl("loanowed");
                                            }

                                            // A present reminder is prepared as a new row with
                                            // operation type 0, and its last remind date is
                                            // cleared so no earlier date carries over to the new
                                            // loan.
                                            Remind remind = loanOwed.getRemind();
                                            if (remind != null) {
                                                remind.setUpdateTime(now);
                                                remind.setOperationType(0);
                                                remind.setLastRemindDate(null);
                                                remind.setVersion(nextVersion);
                                            }
                                            int updates;
                                            // The result is the sum of the create counts. Each
                                            // successful create normally reports 1, so a loan with
                                            // a reminder gives 4 and one without gives 3. The
                                            // reminder is created last, after the loan and both
                                            // charges.
                                            if (loanOwed.getRemind() != null) {
                                                updates = loDao.create(loanOwed) + chargeDao.create(inflowCharge) + chargeDao.create(outflowCharge) + remindDao.create(remind);
                                            } else {
                                                updates = loDao.create(loanOwed) + chargeDao.create(inflowCharge) + chargeDao.create(outflowCharge);
                                            }

                                            return updates;
                                        }
                                    });
                        } catch (SQLException e) {
                            // The failure is logged and 0 is returned as a normal value, so the
                            // Single still succeeds.
                            logger.d("addLoanOwed failed", e);
                            return 0;
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Reads one page of a user's loans in one fund whose iend column equals type, newest loan date
     * first and larger amounts first within a date, together with the number of live images of
     * each loan. The two lists in the Pair are parallel: the count at index i belongs to the loan
     * at index i. An SQLException is logged and passed to onError.
     */
    @Override
    public Single<Pair<List<LoanOwed>, List<Integer>>> getLoanOwedPage(Context context, String userId, String fundId, int type, int pageSize, int offset) {
        Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Pair<List<LoanOwed>, List<Integer>>>() {
            @Override
            public void subscribe(SingleEmitter<Pair<List<LoanOwed>, List<Integer>>> e) throws Exception {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    QueryBuilder<LoanOwed, String> loQb = dbHelper.getLoanOwedDao().queryBuilder();
                    QueryBuilder<UserImages, String> uiQb = dbHelper.getUserImagesDao().queryBuilder();
                    Where<LoanOwed, String> loWhere = loQb.where();
                    // and(4) joins the four clauses above with AND, so the number must match the
                    // count of clauses. Loans with operation type 2 are left out.
                    loWhere.eq("cuserid", userId)
                            .eq("cthefundid", fundId)
                            .eq("iend", type)
                            .ne("operatortype", 2)
                            .and(4);
                    // The false arguments make both orderings descending: by cborrowdate first,
                    // then by jmoney among loans of the same date.
                    loQb.orderBy("cborrowdate", false).orderBy("jmoney", false);
                    // limit and offset select the page. With pageSize 20 and offset 40 the query
                    // returns at most the 41st to 60th rows of the ordering. A page past the end
                    // is empty, and then both lists in the Pair are empty.
                    loQb.limit((long) pageSize).offset((long) offset);
                    List<Integer> imageCountList = new ArrayList<>();
                    List<LoanOwed> loanOweds = loQb.query();
                    // count the images attached to each loan
                    for (LoanOwed lo : loanOweds) {
                        // Images are matched through their pid column against the loan id, and
                        // deleted ones are skipped. An image created by addLoanOwed therefore
                        // counts until updateLoanOwedAddRemind marks it with operation type 2.
                        uiQb.selectColumns("imageid").where()
                                .eq("pid", lo.getLoanId())
                                .ne("operatortype", 2)
                                .and(2);
                        int count = (int) uiQb.countOf();
                        // The same builder serves every loan, so reset clears the previous where
                        // clause. Without it, each iteration would add its clauses to those of the
                        // loan before.
                        uiQb.reset();
                        imageCountList.add(count);
                    }
                    // onSuccess is reached only after every count has run, so a failing count
                    // query sends the whole page to onError instead.
                    e.onSuccess(new Pair<>(loanOweds, imageCountList));
                } catch (SQLException ex) {
                    logger.d("getLoanOwed failed->", ex);
                    e.onError(ex);
                }
            }
        });
    }

    /**
     * Runs the raw SQL kept in a string resource and folds its rows into four totals. Index 0
     * holds totalMoney for iend 0 and index 1 holds it for any other iend value. Index 2 and index
     * 3 hold totalInterest in the same way. A total with no matching row stays 0.0. No catch is
     * present here, so anything thrown inside subscribe is routed by Single.create to the
     * subscriber's error path.
     */
    @Override
    public Single<Double[]> getLoanOwedTotals(Context context, String userId, String fundId, String date) {
        Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Double[]>() {
            @Override
            public void subscribe(SingleEmitter<Double[]> e) throws Exception {
                // The statement comes from the app's resources, so its placeholders and the six
                // arguments below must change together.
                String sql = appContext.getString(R.string.getLoanOwedTotalMoneyInterest);
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                // The six arguments are bound in order to the placeholders of that statement:
                // user, fund, user, date, user, fund.
                GenericRawResults<String[]> results = dbHelper.getLoanOwedDao().queryRaw(sql,
                        userId, fundId, userId, date, userId, fundId);
                List<String[]> resultlist = results.getResults();
                // rows are (value, iend of the loans, kind of total)
                Double[] totals = new Double[]{0.0, 0.0, 0.0, 0.0};
                for (String[] value : resultlist) {
                    if (TextUtils.equals(value[2], "totalMoney")) {
                        if (TextUtils.equals(value[1], "0")) {
                            totals[0] = Double.valueOf(value[0]);
                        } else {
                            totals[1] = Double.valueOf(value[0]);
                        }
                    } else if (TextUtils.equals(value[2], "totalInterest")) {
                        if (TextUtils.equals(value[1], "0")) {
                            totals[2] = Double.valueOf(value[0]);
                        } else {
                            totals[3] = Double.valueOf(value[0]);
                        }
                    }
                }
                e.onSuccess(totals);
            }
        });
    }

    /**
     * Looks up one loan by its loanid column and wraps the result of queryForFirst in Result.of;
     * that result is null when no row matches. No operation-type filter is applied, so a loan
     * marked deleted is still found here.
     */
    @Override
    public Single<Result<LoanOwed>> getLoanOwedById(Context context, String loanId) {
        Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Result<LoanOwed>>() {
            @Override
            public void subscribe(SingleEmitter<Result<LoanOwed>> e) throws Exception {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    QueryBuilder<LoanOwed, String> qb = dbHelper.getLoanOwedDao().queryBuilder();
                    // Only the loan id is compared, with no user filter.
                    qb.where().eq("loanid", loanId);
                    e.onSuccess(Result.of(qb.queryForFirst()));
                } catch (SQLException ex) {
                    logger.d("getBudgetById failed->", ex);
                    e.onError(ex);
                }
            }
        });
    }

    /**
     * Saves an edited loan in one transaction. It replaces the loan's image set and books a
     * nonzero money as a pair of bill 9 and 10 charges. It realigns the opening bill 3 and 4
     * charges with the loan's funds, date and memo, updates the loan, and creates or updates its
     * reminder. money is signed: its sign picks the bills and its absolute value is booked. The
     * loan's own amount must already be set on loanOwed, because this method does not change it.
     * An SQLException is logged and rethrown unchecked, so the Single ends with an error.
     */
    @Override
    public Single<Integer> updateLoanOwedAddRemind(Context context, String userId, LoanOwed loanOwed, double money, List<UserImages> userImages) {
        Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, userId)
                .map(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        Long version = (Long) o;
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                                    new Callable<Integer>() {
                                        @Override
                                        public Integer call() throws Exception {
                                            Date now = new Date();
                                            long nextVersion = version + 1;
                                            // updates gathers the image lines changed, one per
                                            // charge created or updated, and the loan update. The
                                            // bulk image update and the reminder write below are
                                            // not added to it.
                                            int updates = 0;
                                            Dao<LoanOwed, String> loanDao = dbHelper.getLoanOwedDao();
                                            Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                                            Dao<Remind, String> remindDao = dbHelper.getRemindDao();
                                            Dao<UserImages, String> imagesDao = dbHelper.getUserImagesDao();
                                            String uuid = UUID.randomUUID().toString();
                                            // hasImage decides two things: whether images are
                                            // saved here, and whether the bill 3 and 4 charges
                                            // below keep or lose the image marker.
                                            boolean hasImage = userImages != null && userImages.size() > 0;
                                            if (hasImage) {
                                                for (UserImages ui : userImages) {
                                                    // createOrUpdate inserts images new to the table and
                                                    // updates existing ones. Each image gets operation
                                                    // type 1, the new version and the write time now,
                                                    // and counts by the lines it reports changed.
                                                    ui.setOpetatorType(1);
                                                    ui.setVersion(version + 1);
                                                    ui.setWriteDate(now);
                                                    updates += imagesDao.createOrUpdate(ui).getNumLinesChanged();
                                                }
                                            }
                                            // images of this loan written before now are marked deleted
                                            UpdateBuilder<UserImages, String> ubOP = imagesDao.updateBuilder();
                                            // The images saved above carry exactly now as write
                                            // date, so the strict lt leaves them untouched. Only
                                            // older images of this loan with imgtype 2 get
                                            // operation type 2. This only works while the save
                                            // runs first and shares the same now. An empty or null
                                            // list marks every earlier image of the loan deleted.
                                            ubOP.updateColumnValue("cwritedate", now)
                                                    .updateColumnValue("iversion", nextVersion)
                                                    .updateColumnValue("operatortype", 2);
                                            ubOP.where().eq("imgtype", 2)
                                                    .eq("pid", loanOwed.getLoanId())
                                                    .lt("cwritedate", now)
                                                    .and(3);
                                            ubOP.update();
                                            // A zero money writes no charges. For type 0, a
                                            // positive money puts bill 10 on the target fund and
                                            // bill 9 on this fund, and a negative money swaps
                                            // them. Any other type uses the opposite pairing. For
                                            // example, type 0 and money -50 give bill 9 of 50 on
                                            // the target fund and bill 10 of 50 on this fund.
                                            // deleteChangeCharge reads these bills back to reverse
                                            // the edit.
                                            if (money != 0) {
                                                // a changed amount is booked as a pair of charges (bills 9 and 10)
                                                Date chargeUpdateTime = new Date(now.getTime() + 1000);
                                                UserCharge chargeIn = null;
                                                UserCharge chargeOut = null;
                                                if (loanOwed.getType() == 0) {
                                                    if (money > 0) {
                                                        chargeIn = new UserCharge(uuid + "_10");
                                                        chargeIn.setBillId("10");
                                                        chargeOut = new UserCharge(uuid + "_9");
                                                        chargeOut.setBillId("9");
                                                    } else {
                                                        chargeIn = new UserCharge(uuid + "_9");
                                                        chargeIn.setBillId("9");
                                                        chargeOut = new UserCharge(uuid + "_10");
                                                        chargeOut.setBillId("10");
                                                    }
                                                } else {
                                                    if (money > 0) {
                                                        chargeIn = new UserCharge(uuid + "_9");
                                                        chargeIn.setBillId("9");
                                                        chargeOut = new UserCharge(uuid + "_10");
                                                        chargeOut.setBillId("10");
                                                    } else {
                                                        chargeIn = new UserCharge(uuid + "_10");
                                                        chargeIn.setBillId("10");
                                                        chargeOut = new UserCharge(uuid + "_9");
                                                        chargeOut.setBillId("9");
                                                    }
                                                }
                                                chargeIn.setDate(loanOwed.getLoanOwedDate());
                                                chargeIn.setUpdateTime(chargeUpdateTime);
                                                chargeIn.setClientAddDate(chargeUpdateTime);
                                                chargeIn.setDetailTime(DateUtil.getTimeFormat().format(chargeUpdateTime));
                                                chargeIn.setFundAccount(loanOwed.getTargetFund());
                                                // Only the magnitude is stored. The direction lives
                                                // in which bill sits on which fund, so -50 and 50
                                                // both store 50.
                                                chargeIn.setMoney(Math.abs(money));
                                                chargeIn.setMemo(loanOwed.getMemo());
                                                chargeIn.setOperationType(0);
                                                chargeIn.setUserId(userId);
                                                chargeIn.setVersion(nextVersion);
                                                chargeIn.setType(2);
                                                chargeIn.setTypeId(loanOwed.getLoanId());
                                                // Each charge adds one to updates by increment
                                                // instead of by the create result.
                                                chargeDao.create(chargeIn);
                                                updates++;

                                                chargeOut.setDate(loanOwed.getLoanOwedDate());
                                                chargeOut.setUpdateTime(chargeUpdateTime);
                                                chargeOut.setClientAddDate(chargeUpdateTime);
                                                chargeOut.setDetailTime(chargeIn.getDetailTime());
                                                chargeOut.setFundAccount(loanOwed.getThisFund());
                                                chargeOut.setMoney(Math.abs(money));
                                                chargeOut.setMemo(loanOwed.getMemo());
                                                chargeOut.setOperationType(0);
                                                chargeOut.setUserId(userId);
                                                chargeOut.setVersion(nextVersion);
                                                chargeOut.setType(2);
                                                chargeOut.setTypeId(loanOwed.getLoanId());
                                                chargeDao.create(chargeOut);
                                                updates += 1;
                                            }

                                            // bring the loan's original charges (bills 3 and 4) in line with the edit
                                            Date chargeUpdateTime = new Date();
                                            // The opening pair is found by user, charge type 2,
                                            // loan id and bill 3 or 4, skipping deleted rows. The
                                            // time used for these edits is a fresh now, without
                                            // the one second offset given to new charges.
                                            UserCharge ucBase = null;
                                            UserCharge ucLatest = null;
                                            List<UserCharge> userCharges = chargeDao.queryBuilder().where()
                                                    .eq("cuserid", userId)
                                                    .eq("ichargetype", 2)
                                                    .eq("cid", loanOwed.getLoanId())
                                                    .in("ibillid", "3", "4")
                                                    .ne("operatortype", 2)
                                                    .and(5).query();
                                            // The base charge is the one addLoanOwed put on the
                                            // target fund: bill 4 for type 0, bill 3 for any other
                                            // type. Every other charge found is taken as ucLatest,
                                            // the side on this fund. If more than one row falls on
                                            // a side, the last in query order is used. If a side
                                            // has no row, its update is skipped.
                                            for (UserCharge uc : userCharges) {
                                                String billId = uc.getBillId();
                                                if (loanOwed.getType() == 0 && billId.equals("4")) {
                                                    ucBase = uc;
                                                } else if (loanOwed.getType() != 0 && billId.equals("3")) {
                                                    ucBase = uc;
                                                } else {
                                                    ucLatest = uc;
                                                }
                                            }
                                            // Only the fund, date, image marker, memo, operation
                                            // type 1 and version change here. The stored amount of
                                            // the opening pair stays as it is, and the edit of the
                                            // amount is carried by the bill 9 and 10 pair above.
                                            if (ucBase != null) {
                                                ucBase.setFundAccount(loanOwed.getTargetFund());
                                                ucBase.setDate(loanOwed.getLoanOwedDate());
                                                ucBase.setUpdateTime(chargeUpdateTime);
                                                // The marker is set when images came with this call
                                                // and cleared to null otherwise, so an edit that
                                                // drops all images also drops the marker.
                                                ucBase.setImgUrl(hasImage ? "loanowed" : null);
                                                ucBase.setMemo(loanOwed.getMemo());
                                                ucBase.setOperationType(1);
                                                ucBase.setVersion(nextVersion);
                                                chargeDao.update(ucBase);
                                                updates++;
                                            }
                                            if (ucLatest != null) {
                                                ucLatest.setFundAccount(loanOwed.getThisFund());
                                                ucLatest.setDate(loanOwed.getLoanOwedDate());
                                                ucLatest.setUpdateTime(chargeUpdateTime);
                                                ucLatest.setImgUrl(hasImage ? "loanowed" : null);
                                                ucLatest.setMemo(loanOwed.getMemo());
                                                ucLatest.setOperationType(1);
                                                ucLatest.setVersion(nextVersion);
                                                chargeDao.update(ucLatest);
                                                updates++;
                                            }
                                            // The loan row is written after the charges, with the
                                            // new version, operation type 1 and write time now.
                                            // The whole object is saved, so any fields the caller
                                            // changed go with it.
                                            loanOwed.setVersion(nextVersion);
                                            loanOwed.setOperationType(1);
                                            loanOwed.setWriteDate(now);
                                            updates += loanDao.update(loanOwed);
                                            // createOrUpdate inserts a reminder that has no row
                                            // yet, so a reminder first attached during an edit is
                                            // created here. Its last remind date is cleared, just
                                            // as on creation.
                                            Remind remind = loanOwed.getRemind();
                                            if (remind != null) {
                                                remind.setUpdateTime(now);
                                                remind.setOperationType(1);
                                                remind.setLastRemindDate(null);
                                                remind.setVersion(nextVersion);
                                                remindDao.createOrUpdate(remind);
                                            }
                                            return updates;
                                        }
                                    });
                        } catch (SQLException e) {
                            logger.d("updateLoanOwedAddRemind failed ->" + userId, e);
                            // Unlike addLoanOwed, a failure is rethrown unchecked. The map
                            // operator then delivers it as the Single's error, after finally has
                            // released the lock.
                            throw new RuntimeException(e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Closes a loan in one transaction. It saves the loan with what the caller already set on it,
     * sets its reminder's state to 0, and books money as a bill 3 and 4 pair on the loan's end
     * date. A nonzero interest adds one more charge. Emits the sum of the loan update, the two
     * charge creates, the reminder update and the interest charge. An SQLException is logged and
     * rethrown unchecked.
     */
    @Override
    public Single<Integer> endLoanOwed(Context context, String userId, LoanOwed loanOwed, double money, double interest) {
        Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, userId)
                .map(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        Long version = (Long) o;
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        try {
                            dbHelper.getWriteLock().lock();
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                                    new Callable<Integer>() {
                                        @Override
                                        public Integer call() throws Exception {
                                            Date now = new Date();
                                            long nextVersion = version + 1;
                                            // Only version, operation type 1 and write time are
                                            // set here. The update writes the whole object, so the
                                            // end date read below and any other closing fields
                                            // must already be on loanOwed when this is called.
                                            loanOwed.setVersion(nextVersion);
                                            loanOwed.setOperationType(1);
                                            loanOwed.setWriteDate(now);
                                            int updates = 0;
                                            Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
                                            Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                                            Dao<Remind, String> remindDao = dbHelper.getRemindDao();
                                            Remind remind = loanOwed.getRemind();
                                            // The reminder is updated, not created. A reminder
                                            // without a row changes nothing and adds 0. State 0,
                                            // operation type 1 and the new version are written.
                                            if (remind != null) {
                                                remind.setState(0);
                                                remind.setVersion(nextVersion);
                                                remind.setOperationType(1);
                                                remind.setUpdateTime(now);
                                                updates += remindDao.update(remind);
                                            }
                                            String uuid = UUID.randomUUID().toString();
                                            UserCharge outflowCharge, inflowCharge;
                                            // For type 0, the charge on the fund from
                                            // geteTargetFund gets bill 3 and the one on this fund
                                            // gets bill 4, the reverse of the bills addLoanOwed
                                            // gives to the target and this fund. Any other type
                                            // swaps them. Both charges carry the same amount money
                                            // on the end date.
                                            if (loanOwed.getType() == 0) {
                                                outflowCharge = new UserCharge(uuid + "_3");
                                                outflowCharge.setBillId("3");
                                                outflowCharge.setFundAccount(loanOwed.geteTargetFund());
                                                inflowCharge = new UserCharge(uuid + "_4");
                                                inflowCharge.setBillId("4");
                                                inflowCharge.setFundAccount(loanOwed.getThisFund());
                                            } else {
                                                outflowCharge = new UserCharge(uuid + "_4");
                                                outflowCharge.setBillId("4");
                                                outflowCharge.setFundAccount(loanOwed.geteTargetFund());
                                                inflowCharge = new UserCharge(uuid + "_3");
                                                inflowCharge.setBillId("3");
                                                inflowCharge.setFundAccount(loanOwed.getThisFund());
                                            }
                                            // The new charges share one time a second after the
                                            // loan's write time, and both charges copy the first
                                            // one's detail time string.
                                            Date chargeTime = new Date(now.getTime() + 1000);
                                            outflowCharge.setDate(loanOwed.getEndDate());
                                            outflowCharge.setUpdateTime(chargeTime);
                                            outflowCharge.setClientAddDate(chargeTime);
                                            outflowCharge.setDetailTime(DateUtil.getTimeFormat().format(chargeTime));
                                            outflowCharge.setMoney(money);
                                            outflowCharge.setMemo(loanOwed.getMemo());
                                            outflowCharge.setOperationType(0);
                                            outflowCharge.setUserId(userId);
                                            outflowCharge.setVersion(nextVersion);
                                            outflowCharge.setType(2);
                                            outflowCharge.setTypeId(loanOwed.getLoanId());

                                            inflowCharge.setDate(loanOwed.getEndDate());
                                            inflowCharge.setUpdateTime(chargeTime);
                                            inflowCharge.setClientAddDate(chargeTime);
                                            inflowCharge.setDetailTime(outflowCharge.getDetailTime());
                                            inflowCharge.setMoney(money);
                                            inflowCharge.setMemo(loanOwed.getMemo());
                                            inflowCharge.setOperationType(0);
                                            inflowCharge.setUserId(userId);
                                            inflowCharge.setVersion(nextVersion);
                                            inflowCharge.setType(2);
                                            inflowCharge.setTypeId(loanOwed.getLoanId());
                                            // interest is booked as a separate charge
                                            if (interest != 0) {
                                                UserCharge ucInterest;
                                                // Bill 5 is used for type 0 and bill 6 for any other
                                                // type. The interest charge goes on the same fund as
                                                // the outflow charge, for the interest amount on the
                                                // end date. A zero interest writes no charge.
                                                if (loanOwed.getType() == 0) {
                                                    ucInterest = new UserCharge(uuid + "_5");
                                                    ucInterest.setBillId("5");
                                                } else {
                                                    ucInterest = new UserCharge(uuid + "_6");
                                                    ucInterest.setBillId("6");
                                                }
                                                ucInterest.setFundAccount(loanOwed.geteTargetFund());
                                                ucInterest.setDate(loanOwed.getEndDate());
                                                ucInterest.setUpdateTime(chargeTime);
                                                ucInterest.setClientAddDate(chargeTime);
                                                ucInterest.setDetailTime(outflowCharge.getDetailTime());
                                                ucInterest.setMoney(interest);
                                                ucInterest.setMemo(loanOwed.getMemo());
                                                ucInterest.setOperationType(0);
                                                ucInterest.setUserId(userId);
                                                ucInterest.setVersion(nextVersion);
                                                ucInterest.setType(2);
                                                ucInterest.setTypeId(loanOwed.getLoanId());
                                                // The interest charge is created before the loan
                                                // update and the pair, but inside the same
                                                // transaction, so all of them commit or roll back
                                                // together.
                                                chargeDao.create(ucInterest);
                                                updates++;
                                            }
                                            // A loan with a reminder and interest normally yields
                                            // 1 + 1 + 1 + 2 = 5. Without either, it yields 3.
                                            return loanOwedDao.update(loanOwed)
                                                    + chargeDao.create(outflowCharge)
                                                    + chargeDao.create(inflowCharge)
                                                    + updates;
                                        }
                                    });
                        } catch (SQLException e) {
                            logger.d("endLoanOwed failed ->" + userId, e);
                            throw new RuntimeException(e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Soft-deletes a loan. The loan, its reminder and every live charge with charge type 2 and
     * this loan id get operation type 2 and the new version. The rows stay in their tables, and
     * the loan row still shows up in getSyncData, which does not filter on operation type. Emits
     * the number of rows updated; an SQLException is logged and rethrown unchecked.
     */
    @Override
    public Single<Integer> deleteLoanOwed(Context context, LoanOwed loanOwed) {
        Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, loanOwed.getUserId())
                .map(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        Long version = (Long) o;
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                                    new Callable<Integer>() {
                                        @Override
                                        public Integer call() throws Exception {
                                            Date now = new Date();
                                            long nextVersion = version + 1;
                                            int updates = 0;
                                            Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
                                            Dao<Remind, String> remindDao = dbHelper.getRemindDao();
                                            Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                                            // The loan's fields are set first but it is written
                                            // last, after its reminder and charges.
                                            loanOwed.setOperationType(2);
                                            loanOwed.setVersion(nextVersion);
                                            loanOwed.setWriteDate(now);
                                            Remind remind = loanOwed.getRemind();
                                            // The reminder is updated in place and counted. A loan
                                            // without one skips this step.
                                            if (remind != null) {
                                                remind.setOperationType(2);
                                                remind.setVersion(nextVersion);
                                                remind.setUpdateTime(now);
                                                updates += remindDao.update(remind);
                                            }
                                            // mark every charge of this loan as deleted
                                            QueryBuilder<UserCharge, String> qb = userChargeDao.queryBuilder();
                                            // Charges are matched on charge type and loan id only,
                                            // not on user. Charges already deleted are skipped, so
                                            // they keep their earlier version and time.
                                            qb.where().eq("ichargetype", 2)
                                                    .eq("cid", loanOwed.getLoanId())
                                                    .ne("operatortype", 2)
                                                    .and(3);
                                            List<UserCharge> userCharges = qb.query();
                                            // Each charge is updated one by one and counted. An
                                            // empty result leaves the count at the reminder's.
                                            for (UserCharge uc : userCharges) {
                                                uc.setUpdateTime(now);
                                                uc.setOperationType(2);
                                                uc.setVersion(nextVersion);
                                                userChargeDao.update(uc);
                                                updates++;
                                            }
                                            // A loan with a reminder and four live charges yields
                                            // 1 + 1 + 4 = 6.
                                            return loanOwedDao.update(loanOwed) + updates;
                                        }
                                    });
                        } catch (SQLException e) {
                            logger.d("deleteLoanOwed failed ->", e);
                            throw new RuntimeException(e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Lists a user's live loans whose cthefundid equals the given account's fund id, in no set
     * order. Errors are logged and passed to onError.
     */
    @Override
    public Single<List<LoanOwed>> getLoanOwedInAccount(Context context, String userId, FundAccount fundAccount) {
        Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<LoanOwed>>() {
            @Override
            public void subscribe(SingleEmitter<List<LoanOwed>> e) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<LoanOwed, String> qb = dbHelper.getLoanOwedDao().queryBuilder();
                    qb.where().eq("cthefundid", fundAccount.getFundId())
                            .eq("cuserid", userId)
                            .ne("operatortype", 2)
                            .and(3);
                    // An account with no loans yields an empty list, not an error.
                    e.onSuccess(qb.query());
                } catch (SQLException ex) {
                    logger.d("getLoanOwedInAccount failed", ex);
                    e.onError(ex);
                }
            }
        });
    }

    /**
     * Finds the user's live loan linked to a reminder id through the cremindid column and wraps
     * the first match, or null, in Result.of. An SQLException goes to onError without being
     * logged.
     */
    @Override
    public Single<Result<LoanOwed>> getLoanOwedByRemindId(Context context, String userId, String remindId) {
        Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Result<LoanOwed>>() {
            @Override
            public void subscribe(SingleEmitter<Result<LoanOwed>> e) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<LoanOwed, String> qb = dbHelper.getLoanOwedDao().queryBuilder();
                    qb.where().eq("cremindid", remindId)
                            .eq("cuserid", userId)
                            .ne("operatortype", 2)
                            .and(3);
                    e.onSuccess(Result.of(qb.queryForFirst()));
                } catch (SQLException ex) {
                    e.onError(ex);
                }
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread and throws SQLException to the caller. It returns
     * every loan of the user above the given version, whatever its operation type, so loans marked
     * deleted are included.
     */
    @Override
    public List<LoanOwed> getSyncData(Context context, String userId, long version) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        QueryBuilder<LoanOwed, String> loanOwedQb = dbHelper.getLoanOwedDao().queryBuilder();
        // The version filter is strict: rows at exactly the given version are not returned.
        loanOwedQb.where().eq("cuserid", userId)
                .and()
                .gt("iversion", version);
        return loanOwedQb.query();
    }

    /**
     * Merges loans from a remote source under the write lock in one transaction. It returns true
     * after a commit and false after any failure, in which case the whole merge is rolled back.
     * Local rows changed after localVersion are first moved to version syncVer + 1. Each remote
     * loan is then inserted when unknown locally, or written over the local row when its write
     * date is strictly later.
     */
    @Override
    public boolean mergeSyncData(Context context, Iterator<LoanOwed> remoteLoanOwedIter, long localVersion, long syncVer) {
        Context appContext = context.getApplicationContext();
        DBHelper dbHelper = DBHelper.getInstance(appContext);
        dbHelper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                    new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            Dao<LoanOwed, String> loDao = dbHelper.getLoanOwedDao();
                            // This update is not limited to one user: every loan row with iversion
                            // above localVersion gets syncVer + 1. With localVersion 10 and
                            // syncVer 15, rows at 11 and 12 move to 16, and rows at 10 or below
                            // stay. It runs before the remote rows are written, so those keep the
                            // versions they arrive with.
                            UpdateBuilder<LoanOwed, String> local2Version = loDao.updateBuilder();
                            local2Version.updateColumnValue("iversion", syncVer + 1);
                            local2Version.where().gt("iversion", localVersion);
                            local2Version.update();
                            // insert unknown loans, overwrite local ones that are older
                            while (remoteLoanOwedIter.hasNext()) {
                                LoanOwed remoteLoanOwed = remoteLoanOwedIter.next();
                                // Only the id and write date of the local row are loaded for the
                                // comparison. The local object is never written back; the remote
                                // object is.
                                LoanOwed localLoanOwed = loDao.queryBuilder().selectColumns("loanid")
                                        .selectColumns("cwritedate")
                                        .where().eq("loanid", remoteLoanOwed.getLoanId())
                                        .queryForFirst();
                                // An equal or newer local write date keeps the local row. A local
                                // date one second older than the remote one leads to an update. A
                                // null write date on either side throws, which rolls the merge
                                // back and returns false.
                                if (localLoanOwed == null) {
                                    loDao.create(remoteLoanOwed);
                                } else if (localLoanOwed.getWriteDate().getTime() < remoteLoanOwed.getWriteDate().getTime()) {
                                    loDao.update(remoteLoanOwed);
                                }
                            }
                            return true;
                        }
                    });
        } catch (SQLException e) {
            // ORMLite rethrows any exception from the callable as an SQLException after the
            // rollback, so every failure inside the merge ends here as false.
            logger.d("mergeLoanOweds failed", e);
            return false;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    /**
     * Physically removes all loan rows of the user, whatever their operation type, and returns the
     * number deleted. After an SQLException it prints the stack trace and returns -1. Charges,
     * reminders and images are not touched here.
     */
    @Override
    public int deleteUserData(Context context, String userId) {
        try {
            DBHelper dbHelper = DBHelper.getInstance(context);
            DeleteBuilder<LoanOwed, String> loanOwedDeleteBuilder = dbHelper.getLoanOwedDao().deleteBuilder();
            loanOwedDeleteBuilder.where().eq("cuserid", userId);
            return loanOwedDeleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Lists a loan's live charges for one user, newest bill date first and newest write date
     * within a date. Every charge on the loan's own fund is kept. A charge on any other fund is
     * kept only when it is interest, bill 5 or 6.
     */
    @Override
    public Single<List<UserCharge>> getChangeUcList(Context context, String userId, LoanOwed loanOwed) {
        Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserCharge>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<UserCharge, String> qb = dbHelper.getUserChargeDao().queryBuilder();
                    qb.where().eq("cuserid", userId)
                            .eq("ichargetype", 2)
                            .eq("cid", loanOwed.getLoanId())
                            .ne("operatortype", 2)
                            .and(4);
                    // Both orderings are descending, so among charges of the same bill date the
                    // most recently written comes first.
                    qb.orderBy("cbilldate", false).orderBy("cwritedate", false);
                    List<UserCharge> charges = qb.query();
                    List<UserCharge> result = new ArrayList<>();
                    for (UserCharge uc : charges) {
                        String billId = uc.getBillId();
                        // A bill 7 charge on a different fund is dropped, a bill 5 charge on a
                        // different fund is kept, and any bill on this fund is kept. Funds are
                        // compared by fund id, not by object identity.
                        if (!uc.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {
                            // from other accounts only the interest charges are listed
                            if (billId.equals("5") || billId.equals("6")) {
                                result.add(uc);
                            }
                        } else {
                            result.add(uc);
                        }
                    }
                    e.onSuccess(result);
                } catch (SQLException ex) {
                    logger.d("getChangeUcList failed->", ex);
                    e.onError(ex);
                }
            }
        });
    }

    /**
     * Records a reduction of a loan. The loan amount drops by changeMoney, and a bill 7 and 8 pair
     * of changeMoney is booked on changeTime between the change account and the loan's own fund. A
     * nonzero interest adds a bill 5 or 6 charge on the change account. Amount 1000 and
     * changeMoney 300 leave 700. Emits the summed row counts, normally 3 or 4, and 0 after an
     * SQLException.
     */
    @Override
    public Single<Integer> generateChangeCharge(Context context, LoanOwed loanOwed, FundAccount changeFundAccount, Date changeTime, double changeMoney, double interest, String memo) {
        Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, loanOwed.getUserId())
                .map(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        Long version = (Long) o;
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                                    new Callable<Integer>() {
                                        @Override
                                        public Integer call() throws Exception {
                                            Date now = new Date();
                                            long nextVersion = version + 1;
                                            int updates = 0;
                                            Dao<LoanOwed, String> loDao = dbHelper.getLoanOwedDao();
                                            Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                                            // The subtraction is made on the passed object and
                                            // saved by the loan update at the end. The caller's
                                            // object keeps the new amount even if the transaction
                                            // later fails.
                                            loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() - changeMoney);
                                            loanOwed.setOperationType(1);
                                            loanOwed.setWriteDate(now);
                                            loanOwed.setVersion(nextVersion);

                                            String uuid = UUID.randomUUID().toString();
                                            UserCharge chargeOut, chargeIn;
                                            // For type 0, the change account gets bill 7 and the
                                            // loan's own fund gets bill 8. Any other type swaps
                                            // them. updateChangeLoanOwed and deleteChangeLoanOwed
                                            // read bill 8 on the own fund for type 0, and bill 7
                                            // otherwise, as a charge that lowered the amount.
                                            if (loanOwed.getType() == 0) {
                                                chargeOut = new UserCharge(uuid + "_7");
                                                chargeOut.setBillId("7");
                                                chargeOut.setFundAccount(changeFundAccount);
                                                chargeIn = new UserCharge(uuid + "_8");
                                                chargeIn.setBillId("8");
                                                chargeIn.setFundAccount(loanOwed.getThisFund());
                                            } else {
                                                chargeOut = new UserCharge(uuid + "_8");
                                                chargeOut.setBillId("8");
                                                chargeOut.setFundAccount(changeFundAccount);
                                                chargeIn = new UserCharge(uuid + "_7");
                                                chargeIn.setBillId("7");
                                                chargeIn.setFundAccount(loanOwed.getThisFund());
                                            }
                                            // The pair and the interest charge share this update
                                            // time. updateChangeLoanOwed and deleteChangeLoanOwed
                                            // later find them again by comparing cwritedate with
                                            // it.
                                            Date chargeUpdateTime = new Date(now.getTime() + 1000);
                                            chargeOut.setDate(changeTime);
                                            chargeOut.setUpdateTime(chargeUpdateTime);
                                            chargeOut.setClientAddDate(chargeUpdateTime);
                                            chargeOut.setDetailTime(DateUtil.getTimeFormat().format(chargeUpdateTime));
                                            chargeOut.setMoney(changeMoney);
                                            chargeOut.setMemo(memo);
                                            chargeOut.setOperationType(0);
                                            chargeOut.setUserId(loanOwed.getUserId());
                                            chargeOut.setVersion(nextVersion);
                                            chargeOut.setType(2);
                                            chargeOut.setTypeId(loanOwed.getLoanId());

                                            chargeIn.setDate(changeTime);
                                            chargeIn.setUpdateTime(chargeUpdateTime);
                                            chargeIn.setClientAddDate(chargeUpdateTime);
                                            chargeIn.setDetailTime(chargeOut.getDetailTime());
                                            chargeIn.setMoney(changeMoney);
                                            chargeIn.setMemo(memo);
                                            chargeIn.setOperationType(0);
                                            chargeIn.setUserId(loanOwed.getUserId());
                                            chargeIn.setVersion(nextVersion);
                                            chargeIn.setType(2);
                                            chargeIn.setTypeId(loanOwed.getLoanId());
                                            // interest is booked as a separate charge
                                            if (interest != 0) {
                                                UserCharge ucInterest;
                                                // Bill 5 is used for type 0 and bill 6 otherwise.
                                                // The charge is booked on the change account for the
                                                // interest amount, with the change date and memo.
                                                if (loanOwed.getType() == 0) {
                                                    ucInterest = new UserCharge(uuid + "_5");
                                                    ucInterest.setBillId("5");
                                                } else {
                                                    ucInterest = new UserCharge(uuid + "_6");
                                                    ucInterest.setBillId("6");
                                                }
                                                ucInterest.setFundAccount(changeFundAccount);
                                                ucInterest.setDate(changeTime);
                                                ucInterest.setUpdateTime(chargeUpdateTime);
                                                ucInterest.setClientAddDate(chargeUpdateTime);
                                                ucInterest.setDetailTime(chargeOut.getDetailTime());
                                                ucInterest.setMoney(interest);
                                                ucInterest.setMemo(memo);
                                                ucInterest.setOperationType(0);
                                                ucInterest.setUserId(loanOwed.getUserId());
                                                ucInterest.setVersion(nextVersion);
                                                ucInterest.setType(2);
                                                ucInterest.setTypeId(loanOwed.getLoanId());
                                                chargeDao.create(ucInterest);
                                                updates++;
                                            }
                                            // With interest the result is 1 loan update + 2
                                            // creates + 1 = 4; without interest it is 3.
                                            return loDao.update(loanOwed)
                                                    + chargeDao.create(chargeOut)
                                                    + chargeDao.create(chargeIn)
                                                    + updates;
                                        }
                                    });
                        } catch (SQLException e) {
                            logger.d("generateChangeCharge failed", e);
                            return 0;
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Edits a charge written by generateChangeCharge or generateAdditionalLoanOwed. The loan
     * amount is corrected by the difference between the old and new amount. The edited charge, its
     * partner and any interest charge written at the same time get the new amount, date, memo and
     * accounts. The loan is loaded through the charge's type id and saved. Emits the summed update
     * counts, or 0 after an SQLException.
     */
    @Override
    public Single<Integer> updateChangeLoanOwed(Context context, UserCharge originUserCharge, final FundAccount changeAccount, Date changeTime, double changeMoney, double interest, String changeMemo) {
        Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, originUserCharge.getUserId())
                .map(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        Long version = (Long) o;
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                                    new Callable<Integer>() {
                                        @Override
                                        public Integer call() throws Exception {
                                            Date now = new Date();
                                            long nextVersion = version + 1;
                                            Dao<LoanOwed, String> loDao = dbHelper.getLoanOwedDao();
                                            Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();

                                            int updates = 0;
                                            LoanOwed loanOwed = loDao.queryForId(originUserCharge.getTypeId());
                                            String billId = originUserCharge.getBillId();
                                            double newLoanOwedMoney;
                                            // The old amount is taken back out and the new one
                                            // applied. The sign depends on the fund the edited
                                            // charge sits on and on its bill. On the own fund,
                                            // bill 7 for type 0 (8 otherwise) is what
                                            // generateAdditionalLoanOwed put there, so the new
                                            // amount is the old amount minus the charge plus the
                                            // change. The other bill gives the old amount plus the
                                            // charge minus the change. Amount 1000, type 0,
                                            // own-fund bill 7 of 200 edited to 300 gives 1100;
                                            // own-fund bill 8 gives 900.
                                            if (originUserCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {
                                                if (loanOwed.getType() == 0) {
                                                    if (billId.equals("7")) {
                                                        newLoanOwedMoney = loanOwed.getLoanOwedMoney()
                                                                - originUserCharge.getMoney() + changeMoney;
                                                    } else {
                                                        newLoanOwedMoney = loanOwed.getLoanOwedMoney()
                                                                + originUserCharge.getMoney() - changeMoney;
                                                    }
                                                } else {
                                                    if (billId.equals("8")) {
                                                        newLoanOwedMoney = loanOwed.getLoanOwedMoney()
                                                                - originUserCharge.getMoney() + changeMoney;
                                                    } else {
                                                        newLoanOwedMoney = loanOwed.getLoanOwedMoney()
                                                                + originUserCharge.getMoney() - changeMoney;
                                                    }
                                                }
                                            } else {
                                                // On any other fund the bills are mirrored. For type
                                                // 0, a bill other than 7 there came from an
                                                // addition, since generateAdditionalLoanOwed puts
                                                // bill 8 on the added account, so it is reversed
                                                // with minus the old plus the new. Bill 7 there came
                                                // from generateChangeCharge and takes the opposite
                                                // sign. Types other than 0 apply the same rule with
                                                // bill 8.
                                                if (loanOwed.getType() == 0) {
                                                    if (!billId.equals("7")) {
                                                        newLoanOwedMoney = loanOwed.getLoanOwedMoney()
                                                                - originUserCharge.getMoney() + changeMoney;
                                                    } else {
                                                        newLoanOwedMoney = loanOwed.getLoanOwedMoney()
                                                                + originUserCharge.getMoney() - changeMoney;
                                                    }
                                                } else {
                                                    if (!billId.equals("8")) {
                                                        newLoanOwedMoney = loanOwed.getLoanOwedMoney()
                                                                - originUserCharge.getMoney() + changeMoney;
                                                    } else {
                                                        newLoanOwedMoney = loanOwed.getLoanOwedMoney()
                                                                + originUserCharge.getMoney() - changeMoney;
                                                    }
                                                }
                                            }
                                            loanOwed.setLoanOwedMoney(newLoanOwedMoney);
                                            loanOwed.setOperationType(1);
                                            loanOwed.setWriteDate(now);
                                            loanOwed.setVersion(nextVersion);
                                            // charges written together with the edited one
                                            List<UserCharge> relatedCharges = chargeDao.queryBuilder().where()
                                                    .eq("ichargetype", 2)
                                                    .eq("cid", loanOwed.getLoanId())
                                                    .eq("cwritedate", originUserCharge.getUpdateTime())
                                                    .ne("ichargeid", originUserCharge.getChargeId())
                                                    .ne("operatortype", 2)
                                                    .and(5)
                                                    .query();
                                            UserCharge principle = null, interestCharge = null;

                                            // The partners are told apart by count. One match is
                                            // the principal partner. With two, the first is taken
                                            // as interest when its bill is 5 or 6 and the second
                                            // as principal, otherwise the other way round. Matches
                                            // beyond two are left untouched. With no partner,
                                            // get(0) throws, the transaction rolls back and 0 is
                                            // emitted.
                                            if (relatedCharges.size() == 1) {
                                                principle = relatedCharges.get(0);
                                            } else {
                                                String type = relatedCharges.get(0).getBillId();
                                                if (type.equals("5") || type.equals("6")) {
                                                    interestCharge = relatedCharges.get(0);
                                                    principle = relatedCharges.get(1);
                                                } else {
                                                    principle = relatedCharges.get(0);
                                                    interestCharge = relatedCharges.get(1);
                                                }
                                            }
                                            Date chargeUpdateTime = new Date(now.getTime() + 1000);
                                            // The edited charge and its partner get the same new
                                            // amount, memo, date and a fresh update time one
                                            // second after now. They keep a shared time, which
                                            // later edits and deletions rely on to find them
                                            // again.
                                            originUserCharge.setMoney(changeMoney);
                                            originUserCharge.setMemo(changeMemo);
                                            originUserCharge.setDate(changeTime);
                                            originUserCharge.setOperationType(1);
                                            originUserCharge.setUpdateTime(chargeUpdateTime);
                                            originUserCharge.setVersion(nextVersion);
                                            principle.setMoney(changeMoney);
                                            principle.setMemo(changeMemo);
                                            principle.setDate(changeTime);
                                            principle.setOperationType(1);
                                            principle.setUpdateTime(chargeUpdateTime);
                                            principle.setVersion(nextVersion);

                                            // An existing interest charge is counted first, then
                                            // handled in one of two ways. If the new interest is
                                            // zero, it is marked deleted. Otherwise it gets the
                                            // new amount, memo, date and the change account.
                                            // Interest 12 edited to 0 deletes the charge; edited
                                            // to 15, it is saved as 15.
                                            if (interestCharge != null) {
                                                updates++;
                                                if (interest == 0) {
                                                    // no interest any more: drop the interest charge
                                                    interestCharge.setOperationType(2);
                                                    interestCharge.setUpdateTime(chargeUpdateTime);
                                                    interestCharge.setVersion(nextVersion);
                                                } else {
                                                    interestCharge.setMoney(interest);
                                                    interestCharge.setMemo(changeMemo);
                                                    interestCharge.setDate(changeTime);
                                                    interestCharge.setFundAccount(changeAccount);
                                                    interestCharge.setOperationType(1);
                                                    interestCharge.setUpdateTime(chargeUpdateTime);
                                                    interestCharge.setVersion(nextVersion);
                                                }
                                                chargeDao.update(interestCharge);
                                            }
                                            // Accounts are reassigned by which side was edited. If
                                            // the edited charge is on the loan's own fund, it
                                            // stays there and the partner moves to the change
                                            // account. Otherwise the edited charge moves to the
                                            // change account and the partner moves to the own
                                            // fund. Either way one charge of the pair sits on the
                                            // own fund, which the amount rules above depend on.
                                            if (originUserCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {
                                                principle.setFundAccount(changeAccount);
                                                if (interestCharge != null) interestCharge.setFundAccount(changeAccount);
                                            } else {
                                                originUserCharge.setFundAccount(changeAccount);
                                                if (interestCharge != null) interestCharge.setFundAccount(changeAccount);
                                                principle.setFundAccount(loanOwed.getThisFund());
                                            }
                                            // The loan and both principal charges are saved last,
                                            // after their amounts and accounts are final. The
                                            // result is normally 3, or 4 with an interest charge.
                                            int update = loDao.update(loanOwed);
                                            return update
                                                    + chargeDao.update(originUserCharge)
                                                    + chargeDao.update(principle)
                                                    + updates;
                                        }
                                    });
                        } catch (SQLException e) {
                            logger.d("updateChangeLoanOwed failed", e);
                            return 0;
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Deletes a charge written by generateChangeCharge or generateAdditionalLoanOwed, together
     * with its partner and any interest charge written at the same time. It also reverses the
     * charge's effect on the loan amount. All of these charges get operation type 2. The loan is
     * loaded through the charge's type id and saved with the new amount. Emits the summed counts,
     * or 0 after an SQLException.
     */
    @Override
    public Single<Integer> deleteChangeLoanOwed(Context context, UserCharge userCharge) {
        Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, userCharge.getUserId())
                .map(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        Long version = (Long) o;
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                                    new Callable<Integer>() {
                                        @Override
                                        public Integer call() throws Exception {
                                            Date now = new Date();
                                            long nextVersion = version + 1;
                                            Dao<LoanOwed, String> loDao = dbHelper.getLoanOwedDao();
                                            Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                                            LoanOwed loanOwed = loDao.queryForId(userCharge.getTypeId());
                                            double newLoanOwedMoney;
                                            // Undoing follows the same bill rules as
                                            // updateChangeLoanOwed with a new amount of zero: an
                                            // addition is subtracted and a reduction is added
                                            // back. Type 0 with amount 1000 and an own-fund bill 7
                                            // of 200 gives 800; an own-fund bill 8 of 200 gives
                                            // 1200. On another fund the bills are mirrored, so for
                                            // type 0 bill 8 there is the addition.
                                            if (loanOwed.getType() == 0) {
                                                if (userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {
                                                    if (userCharge.getBillId().equals("7")) {
                                                        newLoanOwedMoney = loanOwed.getLoanOwedMoney()
                                                                - userCharge.getMoney();
                                                    } else {
                                                        newLoanOwedMoney = loanOwed.getLoanOwedMoney()
                                                                + userCharge.getMoney();
                                                    }
                                                } else {
                                                    if (userCharge.getBillId().equals("8")) {
                                                        newLoanOwedMoney = loanOwed.getLoanOwedMoney()
                                                                - userCharge.getMoney();
                                                    } else {
                                                        newLoanOwedMoney = loanOwed.getLoanOwedMoney()
                                                                + userCharge.getMoney();
                                                    }
                                                }
                                            } else {
                                                if (userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {
                                                    if (userCharge.getBillId().equals("8")) {
                                                        newLoanOwedMoney = loanOwed.getLoanOwedMoney()
                                                                - userCharge.getMoney();
                                                    } else {
                                                        newLoanOwedMoney = loanOwed.getLoanOwedMoney()
                                                                + userCharge.getMoney();
                                                    }
                                                } else {
                                                    if (userCharge.getBillId().equals("7")) {
                                                        newLoanOwedMoney = loanOwed.getLoanOwedMoney()
                                                                - userCharge.getMoney();
                                                    } else {
                                                        newLoanOwedMoney = loanOwed.getLoanOwedMoney()
                                                                + userCharge.getMoney();
                                                    }
                                                }
                                            }
                                            loanOwed.setLoanOwedMoney(newLoanOwedMoney);
                                            loanOwed.setOperationType(1);
                                            loanOwed.setWriteDate(now);
                                            loanOwed.setVersion(nextVersion);
                                            // charges written together with the deleted one
                                            List<UserCharge> relatedCharges = chargeDao.queryBuilder().where()
                                                    .eq("ichargetype", 2)
                                                    .eq("cid", loanOwed.getLoanId())
                                                    .eq("cwritedate", userCharge.getUpdateTime())
                                                    .ne("ichargeid", userCharge.getChargeId())
                                                    .ne("operatortype", 2)
                                                    .and(5)
                                                    .query();
                                            // Every partner found, interest included, is marked
                                            // deleted with the same fresh time and version. An
                                            // empty result deletes only the given charge.
                                            Date chargeUpdateTime = new Date(now.getTime() + 1000);
                                            userCharge.setOperationType(2);
                                            userCharge.setUpdateTime(chargeUpdateTime);
                                            userCharge.setVersion(nextVersion);
                                            int updates = 0;
                                            for (UserCharge uc : relatedCharges) {
                                                uc.setOperationType(2);
                                                uc.setUpdateTime(chargeUpdateTime);
                                                uc.setVersion(nextVersion);
                                                chargeDao.update(uc);
                                                updates++;
                                            }

                                            // A charge with a partner and an interest charge gives
                                            // 1 + 1 + 2 = 4. The given charge and the loan are
                                            // written after the partners.
                                            return chargeDao.update(userCharge)
                                                    + loDao.update(loanOwed)
                                                    + updates;
                                        }
                                    });
                        } catch (SQLException e) {
                            logger.d("deleteChangeLoanOwed failed", e);
                            return 0;
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Records an addition to a loan in one transaction. The loan amount grows by additionalMoney,
     * and a bill 7 and 8 pair of that amount is booked on additionalTime between the added account
     * and the loan's own fund. Amount 1000 plus 200 gives 1200. Emits the summed counts, normally
     * 3, or 0 after an SQLException.
     */
    @Override
    public Single<Integer> generateAdditionalLoanOwed(Context context, LoanOwed loanOwed, FundAccount additionalAccount, Date additionalTime, double additionalMoney, String memo) {
        Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, loanOwed.getUserId())
                .map(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        Long version = (Long) o;
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                                    new Callable<Integer>() {
                                        @Override
                                        public Integer call() throws Exception {
                                            Date now = new Date();
                                            long nextVersion = version + 1;
                                            // The addition is made on the passed object, so the
                                            // caller's loan holds the new amount even if the
                                            // transaction later fails.
                                            loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() + additionalMoney);
                                            loanOwed.setOperationType(1);
                                            loanOwed.setWriteDate(now);
                                            loanOwed.setVersion(nextVersion);
                                            String uuid = UUID.randomUUID().toString();
                                            UserCharge chargeIn, chargeOut;
                                            // For type 0, the added account gets bill 8 and the
                                            // loan's own fund gets bill 7, the reverse of
                                            // generateChangeCharge. Any other type swaps them.
                                            // This is how updateChangeLoanOwed and
                                            // deleteChangeLoanOwed tell additions from reductions
                                            // by the bill on the own fund.
                                            if (loanOwed.getType() == 0) {
                                                chargeIn = new UserCharge(uuid + "_8");
                                                chargeIn.setBillId("8");
                                                chargeIn.setFundAccount(additionalAccount);
                                                chargeOut = new UserCharge(uuid + "_7");
                                                chargeOut.setBillId("7");
                                                chargeOut.setFundAccount(loanOwed.getThisFund());
                                            } else {
                                                chargeIn = new UserCharge(uuid + "_7");
                                                chargeIn.setBillId("7");
                                                chargeIn.setFundAccount(additionalAccount);
                                                chargeOut = new UserCharge(uuid + "_8");
                                                chargeOut.setBillId("8");
                                                chargeOut.setFundAccount(loanOwed.getThisFund());
                                            }

                                            // Both charges share this update time, one second
                                            // after the loan's write time, so the change methods
                                            // can find one from the other. No interest charge is
                                            // written for additions.
                                            Date chargeUpdateTime = new Date(now.getTime() + 1000);
                                            chargeIn.setDate(additionalTime);
                                            chargeIn.setUpdateTime(chargeUpdateTime);
                                            chargeIn.setClientAddDate(chargeUpdateTime);
                                            chargeIn.setDetailTime(DateUtil.getTimeFormat().format(chargeUpdateTime));
                                            chargeIn.setMoney(additionalMoney);
                                            chargeIn.setMemo(memo);
                                            chargeIn.setOperationType(0);
                                            chargeIn.setUserId(loanOwed.getUserId());
                                            chargeIn.setVersion(nextVersion);
                                            chargeIn.setType(2);
                                            chargeIn.setTypeId(loanOwed.getLoanId());

                                            chargeOut.setDate(additionalTime);
                                            chargeOut.setUpdateTime(chargeUpdateTime);
                                            chargeOut.setClientAddDate(chargeUpdateTime);
                                            chargeOut.setDetailTime(chargeIn.getDetailTime());
                                            chargeOut.setMoney(additionalMoney);
                                            chargeOut.setMemo(memo);
                                            chargeOut.setOperationType(0);
                                            chargeOut.setUserId(loanOwed.getUserId());
                                            chargeOut.setVersion(nextVersion);
                                            chargeOut.setType(2);
                                            chargeOut.setTypeId(loanOwed.getLoanId());
                                            Dao<LoanOwed, String> loDao = dbHelper.getLoanOwedDao();
                                            Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                                            // The loan update and the two creates run inside the
                                            // transaction and commit together, normally giving 3.
                                            return loDao.update(loanOwed)
                                                    + chargeDao.create(chargeIn)
                                                    + chargeDao.create(chargeOut);
                                        }
                                    });
                        } catch (SQLException e) {
                            logger.d("generateAdditionalLoanOwed failed", e);
                            return 0;
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Deletes a charge of an amount edit together with its partner, and reverses the amount it
     * stood for on the loan. The partner is the first other live charge of the same user and loan
     * whose cwritedate equals this charge's update time. The amount rule treats bill 9 one way and
     * any other bill the other way, matching the bill 9 and 10 pair written by
     * updateLoanOwedAddRemind. Emits the loan update count plus 2, or 0 after an SQLException.
     */
    @Override
    public Single<Integer> deleteChangeCharge(Context context, UserCharge changeCharge, LoanOwed loanOwed) {
        Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, loanOwed.getUserId())
                .map(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        Long version = (Long) o;
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                                    new Callable<Integer>() {
                                        @Override
                                        public Integer call() throws Exception {
                                            Date now = new Date();
                                            long nextVersion = version + 1;
                                            Dao<LoanOwed, String> loDao = dbHelper.getLoanOwedDao();
                                            Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                                            // the paired charge written together with the deleted one
                                            UserCharge relatedCharge = chargeDao.queryBuilder().where()
                                                    .eq("cuserid", changeCharge.getUserId())
                                                    .eq("cwritedate", changeCharge.getUpdateTime())
                                                    .eq("ichargetype", 2)
                                                    .eq("cid", loanOwed.getLoanId())
                                                    .ne("ichargeid", changeCharge.getChargeId())
                                                    .ne("operatortype", 2)
                                                    .and(6)
                                                    .queryForFirst();
                                            // Both charges are marked deleted with the time now,
                                            // without the one second offset used elsewhere, and
                                            // they are written before the new amount is worked
                                            // out. If no partner matches, relatedCharge is null
                                            // and the call throws, which rolls the transaction
                                            // back and emits 0.
                                            changeCharge.setOperationType(2);
                                            changeCharge.setUpdateTime(now);
                                            changeCharge.setVersion(nextVersion);
                                            chargeDao.update(changeCharge);
                                            relatedCharge.setOperationType(2);
                                            relatedCharge.setUpdateTime(now);
                                            relatedCharge.setVersion(nextVersion);
                                            chargeDao.update(relatedCharge);
                                            double newLoanOwedMoney;
                                            String type = changeCharge.getBillId();
                                            // For type 0, bill 9 on the own fund is what a
                                            // positive money in updateLoanOwedAddRemind wrote, so
                                            // deleting it subtracts the charge. Bill 9 on another
                                            // fund came from a negative money and is added back.
                                            // Other types mirror this. Type 0 with amount 1000 and
                                            // an own-fund bill 9 of 50 gives 950; the same charge
                                            // on another fund gives 1050.
                                            if (loanOwed.getType() == 0) {
                                                if (changeCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {
                                                    if (type.equals("9")) {
                                                        newLoanOwedMoney = loanOwed.getLoanOwedMoney() - changeCharge.getMoney();
                                                    } else {
                                                        newLoanOwedMoney = loanOwed.getLoanOwedMoney() + changeCharge.getMoney();
                                                    }
                                                } else {
                                                    if (type.equals("9")) {
                                                        newLoanOwedMoney = loanOwed.getLoanOwedMoney() + changeCharge.getMoney();
                                                    } else {
                                                        newLoanOwedMoney = loanOwed.getLoanOwedMoney() - changeCharge.getMoney();
                                                    }
                                                }
                                            } else {
                                                if (changeCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {
                                                    if (type.equals("9")) {
                                                        newLoanOwedMoney = loanOwed.getLoanOwedMoney() + changeCharge.getMoney();
                                                    } else {
                                                        newLoanOwedMoney = loanOwed.getLoanOwedMoney() - changeCharge.getMoney();
                                                    }
                                                } else {
                                                    if (type.equals("9")) {
                                                        newLoanOwedMoney = loanOwed.getLoanOwedMoney() - changeCharge.getMoney();
                                                    } else {
                                                        newLoanOwedMoney = loanOwed.getLoanOwedMoney() + changeCharge.getMoney();
                                                    }
                                                }
                                            }
                                            // The loan's write date takes the offset time, one
                                            // second after now, unlike the other loan writes in
                                            // this class, which use now itself.
                                            Date chargeUpdateTime = new Date(now.getTime() + 1000);
                                            loanOwed.setLoanOwedMoney(newLoanOwedMoney);
                                            loanOwed.setOperationType(1);
                                            loanOwed.setWriteDate(chargeUpdateTime);
                                            loanOwed.setVersion(nextVersion);

                                            // The two charge updates count as fixed ones, so the
                                            // result is 3 whenever the loan update reports 1.
                                            return loDao.update(loanOwed)
                                                    + 1 // the deleted change charge
                                                    + 1; // its paired charge
                                        }
                                    });
                        } catch (SQLException e) {
                            logger.d("deleteChangeCharge failed", e);
                            return 0;
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Finds the newest live bill 7 or 8 charge of the loan on the loan's own fund, matched through
     * the ifunsid column. Emits it wrapped in Result.of, or Result.empty when there is none. An
     * SQLException is logged and passed to onError.
     */
    @Override
    public Single<Result<UserCharge>> getLatestLoanOwedCharge(Context context, String userId, LoanOwed loanOwed) {
        Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Result<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<Result<UserCharge>> e) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<UserCharge, String> qb = dbHelper.getUserChargeDao().queryBuilder();
                    qb.where().eq("cuserid", userId)
                            .eq("ichargetype", 2)
                            .eq("cid", loanOwed.getLoanId())
                            .eq("ifunsid", loanOwed.getThisFund().getFundId())
                            .in("ibillid", "7", "8")
                            .ne("operatortype", 2)
                            .and(6);
                    // Both orderings are descending, so the first row has the latest bill date
                    // and, within that date, the latest write date.
                    qb.orderBy("cbilldate", false).orderBy("cwritedate", false);
                    List<UserCharge> charges = qb.query();
                    // All matching charges are loaded but only the first is used. An empty list
                    // yields Result.empty instead of an error.
                    e.onSuccess(charges.size() > 0 ? Result.of(charges.get(0)) : Result.<UserCharge>empty());
                } catch (SQLException ex) {
                    logger.d("getLatestLOCharge failed->", ex);
                    e.onError(ex);
                }
            }
        });
    }
}
