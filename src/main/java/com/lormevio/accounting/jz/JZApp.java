/*
 * Holds app-wide static state that the screens share: the application context, the current user, a
 * pending Uri, one event bus, a main-thread Handler and the jsoniter config. onCreate sets
 * appContext and installs the JSON, skin, Retrofit and Picasso setup, so it must run before any
 * static getter that uses the context. getCurrentUser loads or creates the user lazily, and
 * doDelaySync merges repeated sync requests through uiHandler. The transformer factories pair the
 * single worker thread or the io pool with main-thread delivery for the activities' Rx chains.
 */
package com.lormevio.accounting.jz;

import com.lormevio.accounting.jz.SchedulerTransformer;
import io.reactivex.Flowable;
import io.reactivex.Observable;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.jsoniter.spi.Config;
import com.jsoniter.spi.DecodingMode;
import com.jsoniter.output.EncodingMode;
import com.jsoniter.spi.JsoniterSpi;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.net.JzNetApi;
import com.lormevio.accounting.net.NetSetup;
import com.lormevio.accounting.sync.SyncManager;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.SpUtils;
import com.skin.core.SkinManager;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * The application: current user, event bus, thread transformers and app-wide handles.
 */
public class JZApp extends Application {

    private static Context appContext;
    /**
     * volatile so that the unsynchronized read in getCurrentUserNoGenerate, and the fast path of
     * getCurrentUser, see a user set on another thread.
     */
    private static volatile User currentUser;
    /**
     * Stored and returned as given; this class neither reads nor clears it.
     */
    private static Uri pendingUri;
    private static final EventBus eBus = new EventBus();
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    // One thread for the database work, so that writes run in the order they were asked for.
    private static final Scheduler workerScheduler = Schedulers.from(Executors.newSingleThreadExecutor());
    /**
     * Reflection mode for both decoding and encoding; onCreate installs it as the jsoniter
     * default.
     */
    private static final Config jsoniterConfig = new Config.Builder()
            .decodingMode(DecodingMode.REFLECTION_MODE)
            .encodingMode(EncodingMode.REFLECTION_MODE)
            .build();

    /**
     * The app's screens between onStart and onStop (BaseActivity counts them); none while the app
     * is in the background, which is remembered until a screen starts again.
     */
    int startedScreens;
    boolean inBackground;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        JsoniterSpi.setDefaultConfig(jsoniterConfig);
        SkinManager.getInstance().init(this);
        NetSetup.initRetrofit();
        NetSetup.initPicasso(this);
    }

    /**
     * Builds the server API again, for example after AppConfig's domain changed.
     */
    public static void initRetrofit() {
        NetSetup.initRetrofit();
    }

    public static JzNetApi getJzNetApi() {
        return NetSetup.getJzNetApi();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Handler getDefaultUIHandler() {
        return uiHandler;
    }

    public static Config getJsoniterConfig() {
        return jsoniterConfig;
    }

    public static EventBus getEBus() {
        return eBus;
    }

    public static Uri getPendingUri() {
        return pendingUri;
    }

    public static void setPendingUri(Uri uri) {
        pendingUri = uri;
    }

    /**
     * The current user, or null while none has been loaded or made.
     */
    public static User getCurrentUserNoGenerate() {
        return currentUser;
    }

    public static void setCurrentUser(User user) {
        currentUser = user;
    }

    /**
     * Never null, because it goes through getCurrentUser, which creates a user when none exists.
     */
    public static String getCurrentUserId() {
        return getCurrentUser().getUserId();
    }

    /**
     * The current user; when none is set, the one saved under AppConfig.userIdKey, else the first
     * user on the device, else a new local user, which is saved with its UserExtra.
     */
    public static synchronized User getCurrentUser() {
        if (currentUser != null) {
            return currentUser;
        }
        try {
            DBHelper helper = DBHelper.getInstance(appContext);
            Dao<User, String> dao = helper.getUserDao();
            String userId = SpUtils.getString(appContext, AppConfig.userIdKey);
            // A blank saved id skips the lookup. A saved id with no matching row falls through to
            // the device's first user.
            User user = TextUtils.isEmpty(userId) ? null : dao.queryForId(userId);
            if (user == null) {
                List<User> users = dao.queryForAll();
                user = users.isEmpty() ? null : users.get(0);
            }
            // The new user gets a random UUID as its id, and its UserExtra row is created before
            // the user row itself.
            if (user == null) {
                user = new User(UUID.randomUUID().toString());
                helper.getUserExtraDao().create(user.getUserExtra());
                dao.create(user);
            }
            // Cached, so later calls return without touching the database; setCurrentUser replaces
            // it.
            currentUser = user;
            return user;
        } catch (SQLException e) {
            // Database errors surface as unchecked exceptions, so this method never returns null.
            throw new RuntimeException(e);
        }
    }

    /**
     * Asks for a sync of the current user a moment after a change, once; further calls within the
     * delay push it back.
     */
    public static void doDelaySync() {
        // Removing the pending run first is what makes repeated calls restart the delay. Calls at
        // 0 s and 2 s give one sync at 5 s.
        uiHandler.removeCallbacks(delaySync);
        uiHandler.postDelayed(delaySync, SYNC_DELAY_MS);
    }

    private static final long SYNC_DELAY_MS = 3000;

    private static final Runnable delaySync = new Runnable() {
        @Override
        public void run() {
            // Reads the current user when the delay ends, not when doDelaySync was called.
            SyncManager.startSync(appContext, getCurrentUser());
        }
    };

    /**
     * The bare one-thread scheduler, for chains that set their own threads.
     */
    public static Scheduler workerScheduler() {
        return workerScheduler;
    }

    /** Single on the worker thread, results on the main thread. */
    public static <T> SchedulerTransformer<T> workerSThreadChange() {
        return new SchedulerTransformer<T>(workerScheduler, AndroidSchedulers.mainThread());
    }

    /** Single on the io threads, results on the main thread. */
    public static <T> SchedulerTransformer<T> workerSIOThreadChange() {
        return new SchedulerTransformer<T>(Schedulers.io(), AndroidSchedulers.mainThread());
    }

    /** Observable on the worker thread, results on the main thread. */
    public static <T> SchedulerTransformer<T> workerThreadChange() {
        return new SchedulerTransformer<T>(workerScheduler, AndroidSchedulers.mainThread());
    }

    /** Observable on the io threads, results on the main thread. */
    public static <T> SchedulerTransformer<T> workerIOThreadChange() {
        return new SchedulerTransformer<T>(Schedulers.io(), AndroidSchedulers.mainThread());
    }

    /** Flowable on the worker thread, results on the main thread. */
    public static <T> SchedulerTransformer<T> workerFThreadChange() {
        return new SchedulerTransformer<T>(workerScheduler, AndroidSchedulers.mainThread());
    }

    /** Flowable on the io threads, results on the main thread. */
    public static <T> SchedulerTransformer<T> workerFIOThreadChange() {
        return new SchedulerTransformer<T>(Schedulers.io(), AndroidSchedulers.mainThread());
    }

    /**
     * The app's event bus: every posted event goes to the subscribers of its type.
     */
    public static final class EventBus {
        /**
         * Serialized, so post may be called from any thread. A PublishSubject hands each event
         * only to the subscribers present when it is posted and replays nothing to later ones.
         */
        private final Subject<Object> subject = PublishSubject.create().toSerialized();

        public void post(Object event) {
            subject.onNext(event);
        }

        public Observable<Object> toObservable() {
            // wrap hides the subject, so subscribers cannot push events into it.
            return Observable.wrap(subject);
        }

        public <T> Observable<T> toObservable(Class<T> type) {
            // ofType passes on only events that are instances of type, subclasses included.
            return Observable.wrap(subject.ofType(type));
        }

        public <T> Observable<T> ofType(Class<T> type) {
            return toObservable(type);
        }

        public Flowable<Object> toFlowable() {
            // BUFFER keeps every event for a slow subscriber instead of dropping any.
            return Flowable.fromPublisher(subject.toFlowable(BackpressureStrategy.BUFFER));
        }
    }
}
