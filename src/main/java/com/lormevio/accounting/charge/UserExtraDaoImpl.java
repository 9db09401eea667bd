package com.lormevio.accounting.charge;

import a.a.ag;
import a.a.ah;
import a.a.aj;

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
    public ag<Integer> saveUserExtra(Context context, final UserExtra userExtra) {
        final Context appContext = context.getApplicationContext();
        return ag.a(new aj<Integer>() {
            @Override
            public void a(ah<Integer> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    emitter.a(helper.getUserExtraDao().createOrUpdate(userExtra).getNumLinesChanged());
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
    public ag<Integer> saveRemoteUserExtra(Context context, UserExtraResponse response) {
        return ag.b(0);
    }

    /**
     * Writes the stored row; 0 when there is none.
     */
    @Override
    public ag<Integer> updateUserExtra(Context context, final UserExtra userExtra) {
        final Context appContext = context.getApplicationContext();
        return ag.a(new aj<Integer>() {
            @Override
            public void a(ah<Integer> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    emitter.a(helper.getUserExtraDao().update(userExtra));
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }
}
