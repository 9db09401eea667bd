/*
 * Writes a user's UserExtra row on this device. Each Single does its work at subscription and
 * holds the DBHelper write lock while writing, so these writes do not interleave with the other
 * writes that take that lock.
 */
package com.lormevio.accounting.charge;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import android.content.Context;

import com.lormevio.accounting.dao.UserExtraDao;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.net.data.UserExtraResponse;

/**
 * A user's settings on this device (current book, lock, fund display ...). The table has no
 * version: it is not synced. Each method emits the rows written.
 */
public class UserExtraDaoImpl implements UserExtraDao {

    /**
     * Inserts the row or replaces the stored one.
     */
    @Override
    public Single<Integer> saveUserExtra(Context context, final UserExtra userExtra) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    // createOrUpdate reports the lines changed: 1 for an insert or an update.
                    emitter.onSuccess(helper.getUserExtraDao().createOrUpdate(userExtra).getNumLinesChanged());
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * The response carries none of the columns of a UserExtra row yet, so nothing is written.
     */
    @Override
    public Single<Integer> saveRemoteUserExtra(Context context, UserExtraResponse response) {
        // Emits 0 at once without touching the database.
        return Single.just(0);
    }

    /**
     * Writes the stored row; 0 when there is none.
     */
    @Override
    public Single<Integer> updateUserExtra(Context context, final UserExtra userExtra) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    // Dao.update matches by id and never inserts, so a missing row gives 0 rather
                    // than an error.
                    emitter.onSuccess(helper.getUserExtraDao().update(userExtra));
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }
}
