/*
 * Declares the storage operations for AutoConfig records. Most reads and writes come back through
 * an RxJava Single, and clearAutoConfigs and getAutoConfigMap both work from a prefix string. The
 * sync-related calls (getSyncData, mergeSyncData and deleteUserData) return plain values instead.
 */
package com.lormevio.accounting.dao;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.AutoConfig;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface AutoConfigDao {

    Single<Integer> saveAutoConfig(Context context, AutoConfig autoConfig);

    Single<List<AutoConfig>> listAutoConfigs(Context context, String userId);

    Single<List<AutoConfig>> listAutoConfigsByDate(Context context, String userId, Date date);

    /**
     * Synchronous. The user's rows changed after the given version.
     */
    List<AutoConfig> getSyncData(Context context, String userId, long version) throws SQLException;

    /**
     * Reports the merge outcome as a boolean and declares no checked exception, unlike getSyncData
     * and deleteUserData. The caller supplies both version bounds.
     */
    boolean mergeSyncData(Context context, Iterator<AutoConfig> iterator, long minVersion, long maxVersion);

    Single<Integer> updateAutoConfig(Context context, AutoConfig autoConfig);

    /**
     * Filtered by the same prefix argument that clearAutoConfigs takes. Both the keys and the
     * values of the map are strings.
     */
    Single<Map<String, String>> getAutoConfigMap(Context context, String prefix);

    /**
     * Returns an int directly rather than through a Single, and SQL failures surface as
     * SQLException.
     */
    int deleteUserData(Context context, String userId) throws SQLException;

    Single<Integer> deleteAutoConfig(Context context, AutoConfig autoConfig);

    Single<List<String>> listAutoConfigNames(Context context, String bookId);

    Single<Integer> clearAutoConfigs(Context context, String prefix);
}
