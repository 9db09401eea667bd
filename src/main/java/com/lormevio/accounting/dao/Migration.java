/*
 * Declares the reminder store: one lookup by id for screens, and the three calls that sync and
 * clear the user's reminders.
 */
package com.lormevio.accounting.dao;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.util.Result;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * The user's reminders (bk_user_remind).
 */
public interface Migration {

    /**
     * Yields the reminder for the id, wrapped in a Result.
     */
    Single<Result<Remind>> getRemindById(Context context, String remindId);

    List<Remind> getSyncData(Context context, String userId, long version) throws SQLException;

    boolean mergeSyncData(Context context, Iterator<Remind> reminds, long version, long dbVersion);

    int deleteUserData(Context context, String userId) throws SQLException;
}
