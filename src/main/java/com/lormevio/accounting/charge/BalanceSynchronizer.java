/*
 * Marks the remaining charges of a transfer deleted once one of its sides is deleted, and passes
 * user bills through VersionedRows for sync. sync handles one charge, and syncBalance runs it on
 * each deleted transfer charge of an account.
 */
package com.lormevio.accounting.charge;

import android.content.Context;

import com.lormevio.accounting.dao.BalanceSync;
import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the balances of two accounts in step: a transfer is booked as charges of one id prefix
 * ("_4" out, "_3" in, "_29" the fee), and when one side is deleted the rest of the transfer is
 * deleted with it, with the same version and write time.
 */
public class BalanceSynchronizer implements BalanceSync {

    private VersionProvider versionProvider;

    public BalanceSynchronizer(VersionProvider versionProvider) {
        this.versionProvider = versionProvider;
    }

    /**
     * For a deleted transfer charge (bill id 3 or 4), marks the other charges of its transfer
     * deleted. Returns the rows changed, 0 for any other charge.
     */
    public static int sync(DBHelper helper, UserCharge charge) throws SQLException {
        // The prefix is everything before the last underscore. An id with no underscore, or one
        // that starts with it, gives 0 or less and is left alone.
        int separatePos = charge.getChargeId().lastIndexOf('_');
        if (charge.getOperationType() != 2 || separatePos <= 0
                || !("3".equals(charge.getBillId()) || "4".equals(charge.getBillId()))) {
            return 0;
        }
        Dao<UserCharge, String> dao = helper.getUserChargeDao();
        UpdateBuilder<UserCharge, String> ub = dao.updateBuilder();
        ub.updateColumnValue("operatortype", 2);
        // The other charges take the version read from this charge and its update time, so callers
        // stamp the charge before calling.
        ub.updateColumnValue("iversion", VersionedRows.get(dao, charge, "iversion"));
        ub.updateColumnValue("cwritedate", charge.getUpdateTime());
        // Example: charge id "t9_4" gives prefix "t9" and the pattern "t9_%", which matches "t9_3"
        // and "t9_29" of the same user. Rows already marked deleted are not touched again.
        ub.where().like("ichargeid", charge.getChargeId().substring(0, separatePos) + "_%").and()
                .eq("cuserid", charge.getUserId()).and().ne("operatortype", 2);
        return ub.update();
    }

    /**
     * Does the same for every deleted transfer charge of the account. Returns the rows changed.
     */
    public static int syncBalance(DBHelper helper, FundAccount fundAccount) throws SQLException {
        List<UserCharge> charges = helper.getUserChargeDao().queryBuilder().where()
                .eq("ifunsid", fundAccount.getFundId()).and().eq("operatortype", 2)
                .and().in("ibillid", "3", "4").query();
        int count = 0;
        for (UserCharge charge : charges) {
            // When both sides of a transfer are in the list, the second call changes nothing,
            // because the first already marked the remaining rows deleted.
            count += sync(helper, charge);
        }
        return count;
    }

    @Override
    public List<UserBill> getSyncData(Context context, String userId, long version) throws SQLException {
        return VersionedRows.changedRows(DBHelper.getInstance(context).getDao(UserBill.class), userId, version);
    }

    @Override
    public boolean mergeSyncData(Context context, Iterator<UserBill> userBills, long version, long dbVersion) {
        return VersionedRows.merge(context, UserBill.class, userBills, version, dbVersion);
    }

    @Override
    public int deleteUserData(Context context, String userId) throws SQLException {
        return VersionedRows.deleteRows(DBHelper.getInstance(context).getDao(UserBill.class), userId);
    }
}
