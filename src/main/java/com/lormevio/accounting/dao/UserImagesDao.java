package com.lormevio.accounting.dao;

import a.a.ag;

import android.content.Context;

import com.lormevio.accounting.db.UserImages;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface UserImagesDao {

    ag<List<UserImages>> queryImagesByUser(Context context, String userId);

    ag<Integer> saveImages(Context context, List<UserImages> imagesList);

    /**
     * Synchronous, unlike the wrapped reads. SQL errors propagate to the caller.
     */
    List<UserImages> queryImagesPage(Context context, String userId, long offset) throws SQLException;

    boolean syncImages(Context context, Iterator<UserImages> iterator, long syncId, long updateTime);

    /**
     * Synchronous count. It may throw SQLException.
     */
    int countImages(Context context, String userId) throws SQLException;
}
