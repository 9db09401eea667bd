/*
 * Declares the store of members a user shares charges with: the live members for screens, then the
 * sync calls that send, merge and clear them.
 */
package com.lormevio.accounting.dao;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.Member;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * The members a user shares charges with (bk_member).
 */
public interface Sequencer {

    /**
     * The user's members that are not deleted.
     */
    Single<List<Member>> getMembers(Context context, String userId);

    List<Member> getSyncData(Context context, String userId, long version) throws SQLException;

    /**
     * Takes the received members as an iterator, along with the sync's two version numbers.
     */
    boolean mergeSyncData(Context context, Iterator<Member> members, long version, long dbVersion);

    int deleteUserData(Context context, String userId) throws SQLException;
}
