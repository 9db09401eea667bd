/*
 * Keeps the users of this device and their UserExtra rows. Every Single is built with
 * Single.create, so its work runs at subscription. Writes take the DBHelper write lock. A local
 * user with register state 0 is made on demand by createLocalUser, which getAllUsers,
 * getOfflineUser and getLoginUser share. Registered users arrive through mergeUsers, which
 * overwrites the server's fields of known rows and adds unknown ones with a fresh UserExtra.
 */
package com.lormevio.accounting.charge;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.dao.UserDao;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.SpUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

/**
 * The users on this device: registered ones (iregisterstate 1) come from the server, the local
 * user (0) is made here. The user table has no version column; a user's sync section is its own
 * row.
 */
public class UserDaoImpl implements UserDao {

    public UserDaoImpl(VersionProvider versionProvider) {
    }

    /**
     * Logs merge failures, which callers see only as a false result.
     */
    private Logger logger = new Logger();

    /**
     * The local user, made when there is none. Never empty, so a logout and a first start always
     * find a user.
     */
    @Override
    public Single<User> getAllUsers(Context context) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<User>() {
            @Override
            public void subscribe(SingleEmitter<User> emitter) throws Exception {
                // queryForFirst with no order set picks one local user when several are stored;
                // which one depends on the database's row order.
                User user = DBHelper.getInstance(appContext).getUserDao().queryBuilder()
                        .where().eq(User.C_REGISTER_STATE, 0).queryForFirst();
                // With no local user stored, a new one is saved under the write lock and emitted.
                emitter.onSuccess(user != null ? user : createLocalUser(appContext));
            }
        });
    }

    /**
     * Writes the changed user, for example a new icon or name. Emits the rows changed.
     */
    @Override
    public Single<Long> updateUser(Context context, @NonNull final User user) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Long>() {
            @Override
            public void subscribe(SingleEmitter<Long> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                // The lock serialises this write with the other writes that take the DBHelper
                // lock.
                helper.getWriteLock().lock();
                try {
                    // createOrUpdate reports the lines changed, 1 for an insert or an update,
                    // widened to Long for the interface.
                    emitter.onSuccess((long) helper.getUserDao().createOrUpdate(user).getNumLinesChanged());
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * After the user's data was dropped: the current book goes back to the default book, which
     * has the user's id, and the user is written again. newName, the clean request's key, is
     * stored nowhere on this device.
     */
    @Override
    public Single<User> updateUser(Context context, final User user, String newName) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<User>() {
            @Override
            public void subscribe(SingleEmitter<User> emitter) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    UserExtra extra = user.getUserExtra();
                    // A null UserExtra throws a NullPointerException here, which fails the Single
                    // before anything is written.
                    extra.setCurBooksType(new BooksType(user.getUserId()));
                    // The extra is written before the user, so the user row's reference points at
                    // a stored extra.
                    helper.getUserExtraDao().createOrUpdate(extra);
                    helper.getUserDao().createOrUpdate(user);
                    // Emits the same object that was passed in, now written.
                    emitter.onSuccess(user);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Fails with NoSuchElementException when no user has this id, an empty one included.
     */
    @Override
    public Single<User> findUser(Context context, final String name) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<User>() {
            @Override
            public void subscribe(SingleEmitter<User> emitter) throws Exception {
                // A null or empty name skips the query and ends in the same exception as an
                // unknown id.
                User user = TextUtils.isEmpty(name) ? null : DBHelper.getInstance(appContext).getUserDao().queryForId(name);
                if (user == null) {
                    // An exception thrown inside subscribe is delivered to the Single's onError.
                    throw new NoSuchElementException("no user " + name);
                }
                emitter.onSuccess(user);
            }
        });
    }

    /**
     * The user's own row as stored, the only user row a sync sends.
     */
    @Override
    public List<User> queryUsersPage(Context context, User user, long largeId) throws SQLException {
        // The result depends only on user.getUserId(); a user not yet stored gives an empty list.
        User stored = DBHelper.getInstance(context).getUserDao().queryForId(user.getUserId());
        return stored == null ? Collections.<User>emptyList() : Collections.singletonList(stored);
    }

    /**
     * Takes the server's fields of each user. A stored user keeps its UserExtra; an unknown one
     * is added with a new UserExtra. False on an SQLException.
     */
    @Override
    public boolean mergeUsers(Context context, Iterator<User> iterator) {
        DBHelper helper = DBHelper.getInstance(context.getApplicationContext());
        // The lock covers the whole loop but there is no transaction, so users merged before an
        // SQLException stay written when false is returned.
        helper.getWriteLock().lock();
        try {
            Dao<User, String> userDao = helper.getUserDao();
            while (iterator.hasNext()) {
                User remote = iterator.next();
                // Known id: only mobile number, real name, icon, signature and register state are
                // overwritten; other columns, the UserExtra link included, keep their stored
                // values.
                if (userDao.idExists(remote.getUserId())) {
                    UpdateBuilder<User, String> updateBuilder = userDao.updateBuilder();
                    updateBuilder.updateColumnValue(User.C_MOBILE_NO, remote.getMobileNo())
                            .updateColumnValue(User.C_REAL_NAME, remote.getRealName())
                            .updateColumnValue(User.C_ICON, remote.getIcon())
                            .updateColumnValue(User.C_SIGNATURE, remote.getUserSignature())
                            .updateColumnValue(User.C_REGISTER_STATE, remote.isUserRegistered() ? 1 : 0)
                            .where().idEq(remote.getUserId());
                    updateBuilder.update();
                } else {
                    // Unknown id: the extra is saved first so the new user can point at a stored
                    // row.
                    UserExtra extra = new UserExtra(remote.getUserId());
                    helper.getUserExtraDao().createOrUpdate(extra);
                    userDao.create(remote);
                    UpdateBuilder<User, String> updateBuilder = userDao.updateBuilder();
                    // After the create, the extra column is set explicitly, so the row refers to
                    // the extra just saved whatever extra the remote object carried.
                    updateBuilder.updateColumnValue(User.C_USER_EXTRA, extra).where().idEq(remote.getUserId());
                    updateBuilder.update();
                }
            }
            return true;
        } catch (SQLException e) {
            logger.error("mergeUsers failed", e);
            return false;
        } finally {
            helper.getWriteLock().unlock();
        }
    }

    /**
     * A new local user, saved with its UserExtra.
     */
    @Override
    public Single<User> getLoginUser(Context context) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<User>() {
            @Override
            public void subscribe(SingleEmitter<User> emitter) throws Exception {
                // Always makes and saves a new user, even when a local one already exists.
                emitter.onSuccess(createLocalUser(appContext));
            }
        });
    }

    /**
     * True when a registered user has ever been on this device.
     */
    @Override
    public Single<Boolean> checkUser(Context context) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
                // Counts the registered rows; any count above zero gives true.
                emitter.onSuccess(DBHelper.getInstance(appContext).getUserDao().queryBuilder()
                        .where().eq(User.C_REGISTER_STATE, 1).countOf() > 0);
            }
        });
    }

    @Override
    public Single<List<User>> listUsers(Context context) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<User>>() {
            @Override
            public void subscribe(SingleEmitter<List<User>> emitter) throws Exception {
                // Every user row, local and registered, with no filter or order.
                emitter.onSuccess(DBHelper.getInstance(appContext).getUserDao().queryForAll());
            }
        });
    }

    /**
     * The local user whose records a registered user may take over; made when there is none, and
     * then it has no records.
     */
    @Override
    public Single<User> getOfflineUser(Context context) {
        return getAllUsers(context);
    }

    /**
     * Saves a new local user and its UserExtra, and notes when it was made
     * (SP_NO_LOGIN_USER_CREATE_DATE, read by the merge prompt).
     */
    private User createLocalUser(Context appContext) throws SQLException {
        DBHelper helper = DBHelper.getInstance(appContext);
        // The extra is created before the user so the user row refers to a stored extra; both
        // writes run under the lock but in no transaction.
        helper.getWriteLock().lock();
        try {
            User user = new User(UUID.randomUUID().toString());
            helper.getUserExtraDao().create(user.getUserExtra());
            helper.getUserDao().create(user);
            // Stored as a decimal string of epoch milliseconds, and only after both rows are
            // saved.
            SpUtils.putString(appContext, AppConfig.SP_NO_LOGIN_USER_CREATE_DATE, String.valueOf(System.currentTimeMillis()));
            return user;
        } finally {
            helper.getWriteLock().unlock();
        }
    }
}
