/*
 * Declares only the sync side of charge member shares: rows leave through getSyncData, arrive
 * through mergeSyncData, and are cleared with the user's data through deleteUserData.
 */
package com.lormevio.accounting.dao;

import android.content.Context;

import com.lormevio.accounting.db.MemberCharge;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * The member shares of charges (bk_member_charge), as sync sends and merges them.
 */
public interface MemberChargeDao {

    /**
     * The member rows of the user's charges whose version is above lastVersion.
     */
    List<MemberCharge> getSyncData(Context context, String userId, long lastVersion) throws SQLException;

    /**
     * Takes the received rows as an iterator, along with the sync's two version numbers.
     */
    boolean mergeSyncData(Context context, Iterator<MemberCharge> memberCharges, long version, long dbVersion);

    /**
     * Removes the member rows of the user's members; returns the count.
     */
    int deleteUserData(Context context, String userId) throws SQLException;
}
