/*
 * Counts the user's rows in the fund account table and asks GenerateDefaultUserData for the
 * default data only when the count is zero. Any other count writes nothing and returns 0.
 * BookSyncHelper and SyncManager.fixData make the same check, each on its own table.
 */
package com.lormevio.accounting.sync;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.User;

import java.sql.SQLException;

public class AssetSyncHelper {

    /**
     * A user without any fund account gets the default rows back, among them the cash account.
     * Returns the rows made.
     */
    public static int fixData(Context context, User user) throws SQLException {
        long accounts = DBHelper.getInstance(context).getFundAccountDao().queryBuilder().where()
                .eq(FundAccount.C_USER_ID, user.getUserId()).countOf();
        return accounts > 0 ? 0 : GenerateDefaultUserData.addDefaultData(context, user.getUserId());
    }
}
