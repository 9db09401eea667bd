package com.lormevio.accounting.dao;

import a.a.ag;

import android.content.Context;

import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.net.data.UserExtraResponse;

public interface UserExtraDao {

    ag<Integer> saveUserExtra(Context context, UserExtra userExtra);

    /**
     * Stores a server response instead of a local UserExtra entity.
     */
    ag<Integer> saveRemoteUserExtra(Context context, UserExtraResponse response);

    ag<Integer> updateUserExtra(Context context, UserExtra userExtra);

}
