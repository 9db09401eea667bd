/*
 * Entry points used around sync. startSync hands the user's id to SyncService. fixData, like the
 * asset and book helpers, counts the user's rows in one table, here the members table, and writes
 * the defaults only when the count is zero.
 */
package com.lormevio.accounting.sync;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;

import java.sql.SQLException;

public class SyncManager {

    /**
     * Queues a sync of the user's data, when the network settings allow one.
     */
    public static void startSync(Context context, User user) {
        // Only the user id is passed on, and the second argument is always false here.
        SyncService.startSync(context, false, user.getUserId());
    }

    /**
     * A user without any member gets the default rows back, among them the member for himself
     * that every charge is shared with. Returns the rows made.
     */
    public static int fixData(Context context, User user) throws SQLException {
        // A count of one or more returns 0 and writes nothing.
        long members = DBHelper.getInstance(context).getMemberDao().queryBuilder().where()
                .eq(Member.C_USER_ID, user.getUserId()).countOf();
        return members > 0 ? 0 : GenerateDefaultUserData.addDefaultData(context, user.getUserId());
    }
}
