package com.lormevio.accounting.dao;

import a.a.ag;

import android.content.Context;

import com.lormevio.accounting.db.AutoConfig;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface AutoConfigDao {

    ag<Integer> saveAutoConfig(Context context, AutoConfig autoConfig);

    ag<List<AutoConfig>> listAutoConfigs(Context context, String userId);

    /**
     * Same as listAutoConfigs but also filtered by a date.
     */
    ag<List<AutoConfig>> listAutoConfigsByDate(Context context, String userId, Date date);

    /**
     * Synchronous. The user's rows changed after the given version.
     */
    List<AutoConfig> getSyncData(Context context, String userId, long version) throws SQLException;

    boolean mergeSyncData(Context context, Iterator<AutoConfig> iterator, long minVersion, long maxVersion);

    ag<Integer> updateAutoConfig(Context context, AutoConfig autoConfig);

    /**
     * Keys are restricted by prefix. clearAutoConfigs takes a prefix of the same kind.
     */
    ag<Map<String, String>> getAutoConfigMap(Context context, String prefix);

    int deleteUserData(Context context, String userId) throws SQLException;

    ag<Integer> deleteAutoConfig(Context context, AutoConfig autoConfig);

    /**
     * Filters by a book id, not a user id.
     */
    ag<List<String>> listAutoConfigNames(Context context, String bookId);

    ag<Integer> clearAutoConfigs(Context context, String prefix);
}
