package com.lormevio.accounting.dao;

import a.a.ag;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lormevio.accounting.db.User;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface UserDao {

    ag<User> getAllUsers(Context context);

    ag<Long> updateUser(Context context, @NonNull User user);

    ag<User> updateUser(Context context, User user, String newName);

    ag<User> findUser(Context context, String name);

    /**
     * Pages by largeId rather than an offset. It is synchronous and throws SQLException.
     */
    List<User> queryUsersPage(Context context, User user, long largeId) throws SQLException;

    /**
     * Unlike the other sync methods, this takes no syncId or updateTime.
     */
    boolean mergeUsers(Context context, Iterator<User> iterator);

    ag<User> getLoginUser(Context context);

    ag<Boolean> checkUser(Context context);

    ag<List<User>> listUsers(Context context);

    ag<User> getOfflineUser(Context context);

}
