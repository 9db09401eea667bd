/*
 * Makes sure the user's UserExtra row, keyed by user id, exists. idExists looks the id up as the
 * primary key, and create inserts a fresh row only when it is absent, returning the row count
 * ORMLite reports.
 */
package com.lormevio.accounting.sync;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;

import java.sql.SQLException;

public class ExtraSyncHelper {

    /**
     * A user whose settings row (UserExtra) is missing gets a new one. Returns the rows made.
     */
    public static int fixData(Context context, User user) throws SQLException {
        Dao<UserExtra, String> dao = DBHelper.getInstance(context).getUserExtraDao();
        return dao.idExists(user.getUserId()) ? 0 : dao.create(new UserExtra(user.getUserId()));
    }
}
