/*
 * Declares the storage operations for User records: updates, lookups by name, the login and
 * offline users, and a check flag, all through an RxJava Single. queryUsersPage and mergeUsers are
 * the synchronous pair, and the merge takes no version bounds.
 */
package com.lormevio.accounting.dao;

import io.reactivex.Single;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lormevio.accounting.db.User;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface UserDao {

    Single<User> getAllUsers(Context context);

    /**
     * Two updateUser overloads: this one yields a Long, while the next takes a new name and yields
     * the User.
     */
    Single<Long> updateUser(Context context, @NonNull User user);

    Single<User> updateUser(Context context, User user, String newName);

    Single<User> findUser(Context context, String name);

    /**
     * Synchronous read keyed by a User and a long largeId. It declares SQLException.
     */
    List<User> queryUsersPage(Context context, User user, long largeId) throws SQLException;

    /**
     * Unlike the mergeSyncData calls in other interfaces, this takes no version bounds and returns
     * a boolean.
     */
    boolean mergeUsers(Context context, Iterator<User> iterator);

    Single<User> getLoginUser(Context context);

    Single<Boolean> checkUser(Context context);

    Single<List<User>> listUsers(Context context);

    Single<User> getOfflineUser(Context context);

}
