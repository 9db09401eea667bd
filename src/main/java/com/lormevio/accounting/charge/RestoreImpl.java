/*
 * Stores recurring transfer cycles and books the charges of a transfer. Each cycle write first
 * asks the VersionProvider for the user's max version. Then, under the DBHelper write lock and in
 * one transaction, it stamps the cycle with that version + 1 and may book the transfer charges
 * with the same version and write time. Editing a booked transfer finds its sibling charges
 * through their shared id prefix. listTransfers joins booked out/in pairs and live cycles into one
 * list, and the sync methods pass their work to VersionedRows.
 */
package com.lormevio.accounting.charge;


import android.content.Context;

import com.lormevio.accounting.dao.Restore;
import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.Result;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.UpdateBuilder;

import io.reactivex.Single;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * A transfer is booked as charges of type 5 whose cid is the cycle id and whose ids share one
 * prefix: "_4" takes the money out of the out account, "_3" puts it into the in account and "_29",
 * when there is a fee, takes the fee from the out account.
 */
public class RestoreImpl implements Restore {

    /**
     * Source of the user's max version; every write here is stamped one above it.
     */
    private VersionProvider versionProvider;

    public RestoreImpl(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    @Override
    public Single<Result<TransferCycle>> getTransferCycleById(Context context, final String cycleId) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(() -> Result.ofNullable(DBHelper.getInstance(appContext).getTransferCycleDao().queryForId(cycleId)));
    }

    @Override
    public Single<Integer> addTransferCycle(Context context, final TransferCycle cycle) {
        // Operation type 0; a new cycle is booked at once when its start date has come.
        return saveCycle(context, cycle, 0, true);
    }

    @Override
    public Single<Integer> updateTransferCycle(Context context, TransferCycle cycle, boolean bookTransfer) {
        // Operation type 1; charges are booked again only when bookTransfer is set, so an update
        // can change the cycle alone.
        return saveCycle(context, cycle, 1, bookTransfer);
    }

    @Override
    public Single<Integer> deleteTransferCycle(Context context, TransferCycle cycle) {
        // Soft delete: the row stays, with operation type 2 and a new version, so sync can carry
        // the deletion; no charges are booked or removed.
        return saveCycle(context, cycle, 2, false);
    }

    private Single<Integer> saveCycle(Context context, final TransferCycle cycle, final int operationType, final boolean bookTransfer) {
        final Context appContext = context.getApplicationContext();
        // The map runs only after the max version is emitted, so the cycle and every charge of
        // this write share version + 1; an error from getMaxVersion skips the write.
        return versionProvider.getMaxVersion(appContext, cycle.getUserId()).map(version ->
                inTransaction(appContext, () -> {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    // One timestamp for the cycle and all the charges of this write.
                    Date writeDate = new Date();
                    cycle.setVersion(version + 1);
                    cycle.setOperationType(operationType);
                    cycle.setUpdateTime(writeDate);
                    // createOrUpdate inserts a new id and updates a stored one, so add, update and
                    // delete share this path; count starts with the cycle row.
                    int count = helper.getTransferCycleDao().createOrUpdate(cycle).getNumLinesChanged();
                    if (bookTransfer) {
                        count += bookTransfer(helper, cycle, version + 1, writeDate);
                    }
                    return count;
                }));
    }

    /**
     * Books the cycle's transfer on its start date, unless that day is still to come.
     */
    private static int bookTransfer(DBHelper helper, TransferCycle cycle, long version, Date writeDate) throws SQLException {
        // Date.after compares the full time, so a start date equal to or earlier than now is
        // booked; a cycle starting tomorrow returns 0 and only the cycle row is written.
        if (cycle.getStartDate() == null || cycle.getStartDate().after(writeDate)) {
            return 0;
        }
        Dao<UserCharge, String> dao = helper.getUserChargeDao();
        // The cycle's id becomes each charge's type id, which ties the charges to their cycle.
        String cycleId = helper.getTransferCycleDao().extractId(cycle);
        // A fresh random prefix for each booking; the ids become prefix_4, prefix_3 and prefix_29,
        // and modifyOrDeleteTransferCharge and listTransfers find siblings by that shape.
        String prefix = UUID.randomUUID().toString();
        int count = dao.create(transferCharge(cycle, cycleId, prefix, "4", cycle.getOutAccount(), cycle.getMoney(), version, writeDate));
        count += dao.create(transferCharge(cycle, cycleId, prefix, "3", cycle.getInAccount(), cycle.getMoney(), version, writeDate));
        // No fee row when poundage is zero or less, so a booking creates two or three rows.
        if (cycle.getPoundage() > 0) {
            count += dao.create(transferCharge(cycle, cycleId, prefix, "29", cycle.getOutAccount(), cycle.getPoundage(), version, writeDate));
        }
        return count;
    }

    private static UserCharge transferCharge(TransferCycle cycle, String cycleId, String prefix, String billId,
                                             FundAccount account, double money, long version, Date writeDate) {
        UserCharge charge = new UserCharge(prefix + "_" + billId);
        charge.setUserId(cycle.getUserId());
        charge.setBillId(billId);
        charge.setFundAccount(account);
        charge.setMoney(money);
        charge.setMemo(cycle.getMemo());
        charge.setDate(cycle.getStartDate());
        // The charge's date is the cycle's start date, but its time of day is taken from the write
        // time.
        charge.setDetailTime(DateUtil.getTimeFormat().format(writeDate));
        charge.setClientAddDate(writeDate);
        charge.setType(5);
        charge.setTypeId(cycleId);
        charge.setVersion(version);
        // Booked charges are new rows, so they get operation type 0 and the version of the cycle
        // write.
        charge.setOperationType(0);
        charge.setUpdateTime(writeDate);
        return charge;
    }

    @Override
    public Single<Integer> modifyOrDeleteTransferCharge(Context context, final UserCharge transferOut, final UserCharge transferIn,
                                                    final UserCharge transferFee, final boolean modify) {
        final Context appContext = context.getApplicationContext();
        // The in charge's user supplies both the version and, on delete, the user filter.
        return versionProvider.getMaxVersion(appContext, transferIn.getUserId()).map(version ->
                inTransaction(appContext, () -> {
                    Dao<UserCharge, String> dao = DBHelper.getInstance(appContext).getUserChargeDao();
                    Date writeDate = new Date();
                    String chargeId = transferIn.getChargeId();
                    // The prefix is everything before the last underscore, so "p_3" gives "p". An
                    // id with no underscore, or with one only at index 0, is used whole.
                    String prefix = chargeId.lastIndexOf('_') > 0 ? chargeId.substring(0, chargeId.lastIndexOf('_')) : chargeId;
                    // One builder holds the soft-delete columns for both branches: operation type
                    // 2, version + 1 and the write time.
                    UpdateBuilder<UserCharge, String> ub = dao.updateBuilder();
                    ub.updateColumnValue("operatortype", 2);
                    ub.updateColumnValue("iversion", version + 1);
                    ub.updateColumnValue("cwritedate", writeDate);
                    // Delete: every live charge of the transfer (out, in and fee) is soft-deleted
                    // in one update, and rows already at 2 keep their old version.
                    if (!modify) {
                        ub.where().like("ichargeid", prefix + "_%").and().eq("cuserid", transferIn.getUserId())
                                .and().ne("operatortype", 2);
                        return ub.update();
                    }
                    int count = 0;
                    // Modify: out and in are written whole with operation type 1; Dao.update
                    // matches by id and never inserts.
                    for (UserCharge charge : new UserCharge[]{transferOut, transferIn}) {
                        charge.setVersion(version + 1);
                        charge.setOperationType(1);
                        charge.setUpdateTime(writeDate);
                        count += dao.update(charge);
                    }
                    // A fee passed in is inserted or updated, and its operation type is left as
                    // the caller set it.
                    if (transferFee != null) {
                        transferFee.setVersion(version + 1);
                        transferFee.setUpdateTime(writeDate);
                        count += dao.createOrUpdate(transferFee).getNumLinesChanged();
                    } else {
                        // No fee now: a live fee row of this transfer is soft-deleted with the
                        // columns set on the builder above.
                        ub.where().eq("ichargeid", prefix + "_29").and().ne("operatortype", 2);
                        count += ub.update();
                    }
                    return count;
                }));
    }

    /**
     * Takes the write lock before the transaction opens and releases it after commit or rollback.
     * An exception from write rolls the transaction back and reaches the Single as its error.
     */
    private static int inTransaction(Context context, Callable<Integer> write) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        helper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(helper.getConnectionSource(), write);
        } finally {
            helper.getWriteLock().unlock();
        }
    }

    @Override
    public Single<List<String[]>> listTransfers(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        // Each row has six columns: charge id (null for a cycle), cycle id (null for a charge),
        // date, amount, out account name and in account name. The first part pairs each live "4"
        // charge with the live "3" charge whose id differs only in its last character. The second
        // part adds the live cycles whose type is not -1. Both parts are sorted together by date,
        // newest first, and userId fills one placeholder in each part.
        return Single.fromCallable(() -> DBHelper.getInstance(appContext).getUserChargeDao().queryRaw(
                "select o.ichargeid, null, o.cbilldate, o.imoney, fo.cacctname, fi.cacctname from bk_user_charge o"
                        + " join bk_user_charge i on i.ichargeid = substr(o.ichargeid, 1, length(o.ichargeid) - 1) || '3'"
                        + " join bk_fund_info fo on fo.cfundid = o.ifunsid join bk_fund_info fi on fi.cfundid = i.ifunsid"
                        + " where o.cuserid = ? and o.ibillid = '4' and o.ichargetype in (0, 5) and o.operatortype != 2"
                        + " and i.operatortype != 2 union all"
                        + " select null, c.icycleid, c.cstartdate, c.imoney, fo.cacctname, fi.cacctname from bk_transfer_cycle c"
                        + " join bk_fund_info fo on fo.cfundid = c.coutaccountid join bk_fund_info fi on fi.cfundid = c.cinaccountid"
                        + " where c.cuserid = ? and c.icycletype != -1 and c.operatortype != 2 order by 3 desc",
                ConfigStoreImpl.ROWS, userId, userId).getResults());
    }

    @Override
    public List<TransferCycle> getSyncData(Context context, String userId, long version) throws SQLException {
        return VersionedRows.changedRows(DBHelper.getInstance(context).getTransferCycleDao(), userId, version);
    }

    @Override
    public boolean mergeSyncData(Context context, Iterator<TransferCycle> cycles, String userId, long version, long dbVersion) {
        // Merged by id and write time, like the other synced tables.
        return VersionedRows.merge(context, TransferCycle.class, cycles, version, dbVersion);
    }

    @Override
    public int deleteUserData(Context context, String userId) throws SQLException {
        return VersionedRows.deleteRows(DBHelper.getInstance(context).getTransferCycleDao(), userId);
    }
}
