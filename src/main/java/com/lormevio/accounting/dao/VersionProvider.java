/*
 * Tracks the version numbers that make sync incremental. The highest stamped version sets the next
 * stamp, tells whether tables hold newer data and bounds what to send, while bk_sync records mark
 * how far each sync got. getSyncVersion picks the rows to send, addSyncRecord and updateVersion
 * record what a sync reached, and resetSyncRecords makes the next sync start from nothing. Several
 * reads come in a Single form and a blocking form that throws SQLException.
 */
package com.lormevio.accounting.dao;

import io.reactivex.Single;

import android.content.Context;

import java.sql.SQLException;

/**
 * The sync version counter of a user. Every write stamps its rows with the user's highest version
 * plus one, so a sync can select what changed since the version it last reached. The sync points
 * are rows of bk_sync: type 1 when local rows were sent, type 0 for the server's data version.
 */
public interface VersionProvider {

    /**
     * The highest version among the user's rows and sync records, 0 for none.
     */
    Single<Long> getMaxVersion(Context context, String userId);

    /**
     * A plain alias of getMaxVersion(context, userId) that adds no logic.
     */
    default Single<Long> getVersion(Context context, String userId) {
        return getMaxVersion(context, userId);
    }

    /**
     * Another alias of getMaxVersion(context, userId); all three aliases always give the same
     * value.
     */
    default Single<Long> getUserVersion(Context context, String userId) {
        return getMaxVersion(context, userId);
    }

    /**
     * A third alias of getMaxVersion(context, userId), so changing that one method changes all
     * three.
     */
    default Single<Long> getUserMaxVersion(Context context, String userId) {
        return getMaxVersion(context, userId);
    }

    /**
     * The highest version among the user's fund accounts and sync records.
     */
    Single<Long> getFundAccountMaxVersion(Context context, String userId);

    /**
     * The highest version among the user's rows of the given tables only.
     */
    Single<Long> getMaxVersion(Context context, String userId, Class[] tables);

    /**
     * Whether the user has a row of the given tables above the version.
     */
    Single<Boolean> hasNewerData(Context context, String userId, long version, Class[] tables);

    /**
     * What getMaxVersion gives, read at once.
     */
    long getLocalDataVersion(Context context, String userId) throws SQLException;

    /**
     * The highest version of the user's rows alone, without sync records: 0 means no local data.
     */
    Single<Long> queryDataVersion(Context context, String userId);

    /**
     * The server data version that the last finished sync reached: rows above it are sent.
     */
    long getSyncVersion(Context context, String userId) throws SQLException;

    /**
     * Adds a sync record; returns the rows written, 0 on failure.
     */
    int addSyncRecord(Context context, String userId, long version, int type);

    /**
     * Records the local data version a finished sync sent: the user's send records (type 1) above
     * it are set to it. Returns the rows changed.
     */
    int updateVersion(Context context, String userId, long version);

    /**
     * Drops the user's sync records, so the next sync sends every row. Returns how many there were.
     */
    Single<Integer> resetSyncRecords(Context context, String userId);
}
