/*
 * Declares RxJava Single-wrapped save and update calls for UserExtra records.
 */
package com.lormevio.accounting.dao;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.net.data.UserExtraResponse;

public interface UserExtraDao {

    Single<Integer> saveUserExtra(Context context, UserExtra userExtra);

    /**
     * Saves from a network UserExtraResponse rather than a local UserExtra.
     */
    Single<Integer> saveRemoteUserExtra(Context context, UserExtraResponse response);

    Single<Integer> updateUserExtra(Context context, UserExtra userExtra);

}
