/*
 * Runs account-data jobs for one user at a time on the worker thread of an IntentService: two-way
 * sync with the server, full re-pull, wiping all data, logout, merging guest data, re-pushing and
 * merging books. The static starters pack an action and extras into an intent. onHandleIntent
 * makes sure a current user exists, resolves the target user and dispatches on the action. A sync
 * exports rows changed since the local sync version to a JSON file under the database write lock,
 * zips and uploads it, unzips the server reply and merges it table by table under the same lock,
 * then runs post-sync data fixes. Results go out as events on the app event bus, not as return
 * values, and the static syncUserId marks the user being synced until the intent finishes.
 */
package com.lormevio.accounting.sync;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import com.lormevio.accounting.BaseBuildInfo;
import com.lormevio.accounting.BuildDefaults;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.dao.UserDao;
import com.lormevio.accounting.dao.VersionProvider;
import com.lormevio.accounting.event.AccountBookChangeEvent;
import com.lormevio.accounting.event.CleanResultEvent;
import com.lormevio.accounting.event.LoginEvent;
import com.lormevio.accounting.event.RePullResultEvent;
import com.lormevio.accounting.event.SyncFailEvent;
import com.lormevio.accounting.event.SyncResultEvent;
import com.lormevio.accounting.event.SyncStartEvent;
import com.lormevio.accounting.data.SyncFileWriter;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.SampleDB;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.dbDataCompat.LoanOwedDataUpgrade;
import com.lormevio.accounting.db.dbDataCompat.TransferChargeFixer;
import com.lormevio.accounting.db.dbDataCompat.UserBillTypeFixer;
import com.lormevio.accounting.db.dbDataCompat.UserChargeUpgrade;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.util.AccountRefresher;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.DigestUtil;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.SpUtils;
import com.lormevio.accounting.util.ZipUtils;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.tinker.CheckTinkerPatchService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import retrofit2.Call;
import retrofit2.Response;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * IntentService queues incoming intents and hands them to onHandleIntent one at a time on a single
 * background thread, so two jobs started back to back never overlap inside one service instance.
 */
public class SyncService extends IntentService {

    private static final String ACTION_CHECK_FOR_SYNC = "ACTION_CHECK_FOR_SYNC";       //同步账本
    private static final String ACTION_FORCE_SYNC = "ACTION_FORCE_SYNC";               //忽略网络设置，强制同步
    private static final String ACTION_REPULL_ALL_DATA = "ACTION_REPULL_ALL_DATA";     //重新拉取服务器上所有数据
    private static final String ACTION_CLEAN_ALL_DATA = "ACTION_CLEAN_ALL_DATA";       //清空服务器上所有数据
    private static final String ACTION_MERGE_NO_LOGIN_USER_DATA = "ACTION_MERGE_NO_LOGIN_USER_DATA";   //登录后将临时用户的数据转移到登录账户
    private static final String ACTION_PUSH_ALL_DATA = "ACTION_PUSH_ALL_DATA";    //推送所有数据到服务器
    private static final String ACTION_MERGE_ACCOUNT_BOOK = "ACTION_MERGE_ACCOUNT_BOOK";
    /**
     * Matches no branch in onHandleIntent, so a check-user intent only runs the shared steps:
     * current-user creation, the patch check, the duplicate-charge fix, user loading and the
     * reminder start.
     */
    private static final String ACTION_CHECK_USER = "ACTION_CHECK_USER";
    private static final String ACTION_DO_LOGOUT = "ACTION_DO_LOGOUT";

    /**
     * When this extra is missing or empty, loadUser falls back to the current user instead of
     * looking one up.
     */
    private static final String PARAM_USER_ID = "PARAM_USER_ID";
    //从别的用户转移的合并参数
    private static final String PARAM_MERGE_BY_MODIFY_DATE = "PARAM_MERGE_BY_MODIFY_DATE";//是否按照修改日期合并
    /**
     * Both bounds travel as epoch milliseconds, and 0 means no bound; the handler turns 0 back
     * into a null Date.
     */
    private static final String PARAM_MERGE_DATE_START = "PARAM_MERGE_DATE_START";
    private static final String PARAM_MERGE_DATE_END = "PARAM_MERGE_DATE_END";
    /**
     * Both book ids must be non-empty, or the handler posts a failed SyncResultEvent and stops
     * before any merge.
     */
    private static final String PARAM_MERGE_OLD_BOOKID = "PARAM_MERGE_OLD_BOOKID";
    private static final String PARAM_MERGE_NEW_BOOKID = "PARAM_MERGE_NEW_BOOKID";

    /**
     * Used to derive the upload zip name from the export file and to pick the JSON entry out of
     * the server's zip.
     */
    private static final String JSON_SUFFIX = ".json";

    /**
     * Set by syncUser when a registered user's sync begins and cleared at the end of every handled
     * intent; other code reads it through getSyncUserId.
     */
    private static String syncUserId = null; //当前正在同步的用户

    private Logger logger = new Logger();

    /**
     * The name passed to the IntentService constructor becomes the name of its worker thread.
     */
    public SyncService() {
        super("SyncService");
    }

    /**
     * Sends no user id, so the handler works on the current user and only the shared steps run.
     */
    public static void checkUser(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_CHECK_USER);
        context.startService(intent);
    }

    /**
     * Sends no user id, so the current user is the one logged out and synced.
     */
    public static void logout(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_DO_LOGOUT);
        context.startService(intent);
    }

    /**
     * The handler refuses this job for an unregistered user and posts a RePullResultEvent with
     * code 0.
     */
    public static void repullAllData(Context context, String userId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_REPULL_ALL_DATA);
        intent.putExtra(PARAM_USER_ID, userId);
        context.startService(intent);
    }

    /**
     * For a registered user the server copy is deleted first; an unregistered user only has local
     * data removed.
     */
    public static void cleanAllData(Context context, String userId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_CLEAN_ALL_DATA);
        intent.putExtra(PARAM_USER_ID, userId);
        context.startService(intent);
    }

    /**
     * isForce picks the forced action, which skips the sync-over-network preference and always
     * starts image sync and the server sync.
     */
    public static void startSync(Context context, boolean isForce, String userId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(isForce ? ACTION_FORCE_SYNC : ACTION_CHECK_FOR_SYNC);
        intent.putExtra(PARAM_USER_ID, userId);
        context.startService(intent);
    }

    /**
     * Stopping an IntentService quits its worker loop, so queued intents that have not been
     * handled yet are dropped.
     */
    public static void stop(Context context) {
        context.stopService(new Intent(context, SyncService.class));
    }

    /**
     * Merges by modify date with no start or end bound, since both dates are passed as null.
     */
    public static void mergeNoLoginUser(Context context, String userId) {
        startMergeNoLoginUserData(context, userId, true, null, null);
    }

    /**
     * A null date is sent as 0, which the handler maps back to null, so a real date at epoch 0
     * would also read as no bound.
     */
    public static void startMergeNoLoginUserData(Context context, String userId, boolean mergeByDate,
                                                 @Nullable Date start, @Nullable Date end) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_MERGE_NO_LOGIN_USER_DATA);
        intent.putExtra(PARAM_USER_ID, userId);
        intent.putExtra(PARAM_MERGE_BY_MODIFY_DATE, mergeByDate);
        intent.putExtra(PARAM_MERGE_DATE_START, start == null ? 0 : start.getTime());
        intent.putExtra(PARAM_MERGE_DATE_END, end == null ? 0 : end.getTime());
        context.startService(intent);
    }

    public static void pushAllData(Context context, String userId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_PUSH_ALL_DATA);
        intent.putExtra(PARAM_USER_ID, userId);
        context.startService(intent);
    }

    public static void mergeAccountBook(Context context, String userId, String bookId, String mergeBookId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_MERGE_ACCOUNT_BOOK);
        intent.putExtra(PARAM_USER_ID, userId);
        intent.putExtra(PARAM_MERGE_OLD_BOOKID, bookId);
        intent.putExtra(PARAM_MERGE_NEW_BOOKID, mergeBookId);
        context.startService(intent);
    }

    /**
     * Runs once per queued intent on the worker thread; the action work happens inside the
     * subscriber of loadUser, and syncUserId is cleared after subscribe returns.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform may deliver a null intent, for example when the service is restarted;
        // nothing is done then.
        if (intent == null) {
            return;
        }

        // Runs before loadUser, because loadUser hands back JZApp.getCurrentUser() when no user id
        // was sent.
        ensureCurrentUser();
        startService(new Intent(getApplicationContext(), CheckTinkerPatchService.class));
        // Runs before every action, so duplicated charges are fixed even when the action then does
        // nothing.
        UserBillTypeFixer.duplicateChargeFix(this);

        loadUser(intent.getStringExtra(PARAM_USER_ID)).subscribe(new Consumer<User>() {
            @Override
            public void accept(User user) throws Exception {
                if (ACTION_CHECK_FOR_SYNC.equals(intent.getAction())) {
                    // The preference gates image sync and the server sync only; the local fixes
                    // below run whether or not the network may be used.
                    boolean isSyncOverNet = isSyncAllOverNetwork();
                    if (isSyncOverNet) {
                        ImageSyncService.start(getApplicationContext());
                    }
                    // Adds the counts reported by the four fixers; for example 0 + 2 + 0 + 0 = 2
                    // is positive, so an AccountBookChangeEvent is posted so listeners reload.
                    int num = new BookSyncHelper().fixData(getApplicationContext(), user.getUserId())
                            + AssetSyncHelper.fixData(getApplicationContext(), user)
                            + SyncManager.fixData(getApplicationContext(), user)
                            + ExtraSyncHelper.fixData(getApplicationContext(), user);
                    if (num > 0) {
                        JZApp.getEBus().post(new AccountBookChangeEvent(user));
                    }
                    if (isSyncOverNet) {
                        syncUser(user);
                    }
                } else if (ACTION_FORCE_SYNC.equals(intent.getAction())) {
                    // Same steps as the check branch, but image sync and the server sync run
                    // without consulting the network preference.
                    ImageSyncService.start(getApplicationContext());
                    int num = new BookSyncHelper().fixData(getApplicationContext(), user.getUserId())
                            + AssetSyncHelper.fixData(getApplicationContext(), user)
                            + SyncManager.fixData(getApplicationContext(), user)
                            + ExtraSyncHelper.fixData(getApplicationContext(), user);
                    if (num > 0) {
                        JZApp.getEBus().post(new AccountBookChangeEvent(user));
                    }
                    syncUser(user);
                } else if (ACTION_DO_LOGOUT.equals(intent.getAction())) {
                    logoutUser(user);
                } else if (ACTION_REPULL_ALL_DATA.equals(intent.getAction())) {
                    repullAllDataFor(user);
                } else if (ACTION_CLEAN_ALL_DATA.equals(intent.getAction())) {
                    cleanAllDataFor(user);
                } else if (ACTION_MERGE_NO_LOGIN_USER_DATA.equals(intent.getAction())) {
                    // A missing extra defaults to merging by modify date, matching what
                    // mergeNoLoginUser sends.
                    boolean mergeByDate = intent.getBooleanExtra(PARAM_MERGE_BY_MODIFY_DATE, true);
                    long start = intent.getLongExtra(PARAM_MERGE_DATE_START, 0);
                    long end = intent.getLongExtra(PARAM_MERGE_DATE_END, 0);
                    Date startDate = (start == 0) ? null : new Date(start);
                    Date endDate = (end == 0) ? null : new Date(end);
                    UserAccountMerger merger = new UserAccountMerger(getApplicationContext());
                    // Only a successful merge announces changed books and syncs, which uploads the
                    // moved guest data for the logged-in user.
                    boolean success = merger.mergeNoLoginUserData(user, mergeByDate, startDate, endDate);
                    if (success) {
                        JZApp.getEBus().post(new AccountBookChangeEvent(user));
                        syncUser(user);
                    }
                } else if (ACTION_PUSH_ALL_DATA.equals(intent.getAction())) {
                    repushIfNeeded(user);
                } else if (ACTION_MERGE_ACCOUNT_BOOK.equals(intent.getAction())) {
                    String oldId = intent.getStringExtra(PARAM_MERGE_OLD_BOOKID);
                    String newId = intent.getStringExtra(PARAM_MERGE_NEW_BOOKID);
                    // This early return also skips the reminder start at the end of the callback.
                    if (TextUtils.isEmpty(oldId) || TextUtils.isEmpty(newId)) {
                        JZApp.getEBus().post(new SyncResultEvent(-1, "账本id异常"));
                        return;
                    }
                    mergeAccountBookOnServer(user, oldId, newId);
                }

                // Runs after every branch, including actions that match none, except when the
                // merge-book branch returns early.
                AccountRemindService.start(getApplicationContext());
            }
        });

        // Reset even when the action never called syncUser, so getSyncUserId reads null between
        // intents.
        syncUserId = null;
    }

    /**
     * Delegates to the books DAO's mergeBooks and reports the outcome as a SyncResultEvent: 1 with
     * an empty message on true, -1 with a message on false or on an error, which is also logged.
     */
    private void mergeAccountBookOnServer(final User user, String oldBookId, String newBookId) {
        Context ctx = getApplicationContext();
        DaoProvider.getInstance().getBooksTypeDao()
                .mergeBooks(ctx, user.getUserId(), oldBookId, newBookId)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean success) throws Exception {
                        if (success) {
                            JZApp.getEBus().post(new SyncResultEvent(1, ""));
                            JZApp.getEBus().post(new AccountBookChangeEvent(user));
                        } else {
                            JZApp.getEBus().post(new SyncResultEvent(-1, "合并失败"));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        JZApp.getEBus().post(new SyncResultEvent(-1, "合并失败"));
                        logger.error("mergeAccountBook failed ", throwable);
                    }
                });
    }

    /**
     * An empty id resolves at once to the current user that ensureCurrentUser has just made sure
     * of; any other id is looked up through the user DAO.
     */
    private Single<User> loadUser(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return Single.just(JZApp.getCurrentUser());
        } else {
            return DaoProvider.getInstance().getUserDao().findUser(getApplicationContext(), userId);
        }
    }

    /**
     * An unset preference is stored as "true" on first read, so syncing over any network is on by
     * default. With "false" stored, the result rests on MoneyUtils.isWifi; Boolean.valueOf also
     * gives false for any text other than "true" in any letter case.
     */
    private boolean isSyncAllOverNetwork() {
        String netStr = SpUtils.getString(SyncService.this, "SP_KEY_SYNC_ALL_NET");
        if (TextUtils.isEmpty(netStr)) {
            netStr = "true";
            SpUtils.putString(SyncService.this, "SP_KEY_SYNC_ALL_NET", "true");
        }
        return Boolean.valueOf(netStr) || MoneyUtils.isWifi(SyncService.this);
    }

    /**
     * A registered user is replaced as current user by the first result of getAllUsers, or the
     * login user if that is null. The stored userId, appId and accessToken are then cleared for
     * any user, events are posted, and the user passed in, not the new current one, is synced.
     */
    private void logoutUser(final User user) {
        if (user.isUserRegistered()) {
            final UserDao userDao = DaoProvider.getInstance().getUserDao();
            userDao.getAllUsers(this).flatMap(new Function<User, Single<User>>() {
                @Override
                public Single<User> apply(User user) throws Exception {
                    if (user == null) {
                        return userDao.getLoginUser(getApplicationContext());
                    } else {
                        return Single.just(user);
                    }
                }
            }).subscribe(new Consumer<User>() {
                @Override
                public void accept(User user) throws Exception {
                    // Both lookups came back empty, so there is no user to switch to.
                    if (user == null) {
                        throw new RuntimeException("无法创建新用户！");
                    }

                    JZApp.setCurrentUser(user);
                }
            });
        }
        // Runs for registered and unregistered users alike, so stored credentials are always wiped
        // on logout.
        SpUtils.putString(getApplicationContext(), "userId", null);
        SpUtils.putString(getApplicationContext(), "appId", null);
        SpUtils.putString(getApplicationContext(), "accessToken", null);
        // Both events carry whatever JZApp.getCurrentUser() returns at this point, which is the
        // replacement user once the subscriber above has run.
        JZApp.getEBus().post(new AccountBookChangeEvent(JZApp.getCurrentUser()));
        JZApp.getEBus().post(new LoginEvent(JZApp.getCurrentUser()).setLogout(true));
        // syncUser returns at once with a SyncFailEvent for an unregistered user, so only a
        // registered account reaches the server here.
        syncUser(user);

        AccountRemindService.start(getApplicationContext());

        SignatureService.start(this);
    }

    /**
     * Does nothing when a current user already exists; otherwise loads or creates one, makes it
     * current and posts a LoginEvent. Both a null user and a load error end in a RuntimeException.
     */
    private void ensureCurrentUser() {
        if (JZApp.getCurrentUserNoGenerate() == null) {
            loadOrCreateUser(this).subscribe(new Consumer<User>() {
                @Override
                public void accept(User user) throws Exception {
                    if (user == null) {
                        throw new RuntimeException("无法创建用户！");
                    }

                    JZApp.setCurrentUser(user);
                    JZApp.getEBus().post(new LoginEvent(user));
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    throw new RuntimeException("无法创建用户！", throwable);
                }
            });
        }
    }

    /**
     * Creates or upgrades the sample database before any lookup. It then looks up the user id
     * stored in preferences and, if that lookup errors, falls back to the Single from getAllUsers,
     * which is built here but only subscribed on error.
     */
    public static Single<User> loadOrCreateUser(Context ctx) {
        SampleDB.createOrUpgradeSampleDB(ctx);

        String userId = SpUtils.getString(ctx, "userId");
        final UserDao userDao = DaoProvider.getInstance().getUserDao();
        final Context sampleDbContext = ctx.getApplicationContext();
        return userDao.findUser(sampleDbContext, userId).onErrorResumeNext(userDao.getAllUsers(sampleDbContext));
    }

    /**
     * Skips all work when the stored version marker equals the running versionName. Otherwise, for
     * a stored version that isOlderThan290 accepts, it inserts a shared fund account row if
     * missing and empties the sync table. The finally block writes the marker even after an
     * SQLException, so a failed step is not retried on the next sync.
     */
    private void upgradeDataIfNeeded() {
        String lastVersion = SpUtils.getString(getApplicationContext(), "SP_LAST_VERSION");
        if (BaseBuildInfo.versionName.equals(lastVersion)) {
            return;
        }
        try {
            //更新了表结构，先把同步表清掉
            if (isOlderThan290(lastVersion)) {
                Dao<FundAccount, String> fundAccountDao = DBHelper.getInstance(getApplicationContext()).getFundAccountDao();
                // Looks for the shared row that has no user id and fund id '9'; any hit means the
                // row is already there.
                String q = "select cfundid from bk_fund_info where cuserid is null and cfundid = '9'";
                GenericRawResults<String[]> rawResults = fundAccountDao.queryRaw(q);
                List<String[]> v9FundAc = rawResults.getResults();
                // Creating only on an empty result keeps repeated upgrades from inserting the row
                // twice.
                if (v9FundAc.size() == 0) {
                    FundAccount account = new FundAccount("9", "应收钱款", "借款", "ft_yingshouqian"
                            , null, null, "#f1658c", "0", "10");
                    fundAccountDao.create(account);
                }

                // The delete builder has no where clause, so every row of the sync table is
                // removed.
                DBHelper.getInstance(getApplicationContext()).getSyncDao().deleteBuilder().delete();
            }
        } catch (SQLException e) {
            logger.error("after upgrade, clear Sync record failed!", e);
        } finally {
            SpUtils.putString(getApplicationContext(), "SP_LAST_VERSION", "3.2.1");
        }
    }

    /**
     * Compares plain strings character by character. "2.8.5" counts as older, "3.0.0" does not,
     * and neither does a new install, which has no version stored.
     */
    private boolean isOlderThan290(String lastVersion) {
        return lastVersion != null && lastVersion.compareTo("2.9.0") < 0;
    }

    public static String getSyncUserId() {
        return syncUserId;
    }

    public static void setSyncUserId(String userId) {
        SyncService.syncUserId = userId;
    }

    /**
     * An unregistered user only gets the local fixes and a SyncFailEvent carrying a hint, with no
     * network call. For a registered user the steps run in order: mark the user, post
     * SyncStartEvent, upgrade, exchange data, fix data, post the result, then refresh accounts;
     * any exception becomes a SyncFailEvent.
     */
    private void syncUser(final User user) {
        if (!user.isUserRegistered()) {
            try {
                //非注册用户不会走正常的更新流程，可能导致旧数据无法完全更新
                fixDataAfterSync(user);
            } catch (SQLException e) {
                Log.e("---", "dataFixAfterSync for unLogin user failed!", e);
            }
            JZApp.getEBus().post(new SyncFailEvent(user, 0, getString(com.lormevio.accounting.R.string.hint_no_login_sync_err)));
            // This return comes before the try block, so promptMerge in the finally below never
            // runs for unregistered users.
            return;
        }
        syncUserId = user.getUserId();
        JZApp.getEBus().post(new SyncStartEvent(user));
        // Runs before the versions are read, since on an upgrade it can empty the sync table.
        upgradeDataIfNeeded();
        try {
            VersionProvider versionProvider = DaoProvider.getInstance().getDatabase();
            // The data version is the newest local change and the sync version is the point the
            // server was last told about; both are passed to syncWithServer.
            long localDataVersion = versionProvider.getLocalDataVersion(this, user.getUserId());
            long localSyncVersion = versionProvider.getSyncVersion(this, user.getUserId());
            boolean success;

            logger.info("SyncService start sync \n" +
                            "syncVersion->%d\n" +
                            "user->%s\n" +
                            "versionCode->%d\n" +
                            "versionName->%s\n" +
                            "buildType->%s\n" +
                            "flavor->%s\n" +
                            "domain->%s",
                    localSyncVersion,
                    user.toString(),
                    91,
                    "3.2.1",
                    "release",
                    "jyjzb",
                    AppConfig.getDomain());

            // Server and file failures arrive here as exceptions, mostly SyncException; false
            // means a table merge reported failure.
            success = syncWithServer(user, localSyncVersion, localDataVersion);

            try {
                // The fixes run even when the merge returned false, and their SQLException is only
                // logged, so a failed fix never hides the sync result.
                fixDataAfterSync(user);
            } catch (SQLException e) {
                logger.error("dataFixAfterSync failed!", e);
            }

            if (success) {
                JZApp.getEBus().post(new AccountBookChangeEvent(user));
            } else {
                JZApp.getEBus().post(new SyncFailEvent(user, 0, ""));
            }

            // A LoginEvent is posted only when the synced user is still the current user, so
            // listeners refresh its profile.
            if (user.getUserId().equals(JZApp.getCurrentUser().getUserId())) {
                JZApp.getEBus().post(new LoginEvent(JZApp.getCurrentUser()));
            }

            AccountRefresher.refresh(getApplicationContext());
        } catch (Exception e) {
            logger.error("sync failed with unCatch exception", e);

            // The failure message is also sent to the app's statistics module before the event is
            // posted.
            com.youyu.yystat.Stat.onEvent(getApplicationContext(), "sync_failed", e.getMessage());

            // SyncException carries the server or local error code; any other exception is
            // reported with code 0 and its own message.
            if (e instanceof SyncException) {
                JZApp.getEBus().post(new SyncFailEvent(user, ((SyncException) e).code, e.getMessage()));
            } else {
                JZApp.getEBus().post(new SyncFailEvent(user, 0, e.getMessage()));
            }
        } finally {
            // Runs after success and failure alike, for registered users only.
            new UserAccountMerger(getApplicationContext()).promptMerge(user);
        }
    }

    /**
     * local data version before fixDataAfterSync is lastLocalDataVersion
     * and after fix version is lastLocalDataVersion + 1
     *
     * @param user user need to fix data
     * @throws SQLException
     */
    private void fixDataAfterSync(User user) throws SQLException {
        // Reads the current local data version and passes one more to each fixer that takes a
        // version; for example, version 10 stamps fixes with 11.
        long lastLocalDataVersion = DaoProvider.getInstance().getDatabase().getLocalDataVersion(this, user.getUserId());
        long fixDataVersion = lastLocalDataVersion + 1;

        DBHelper dbHelper = DBHelper.getInstance(this);

        // Runs the book fixer again here, after the server data has been merged.
        new BookSyncHelper().fixData(this, user.getUserId());

        UserChargeUpgrade.updateUserChargeDateTimeFields(this, fixDataVersion);

        GenerateDefaultUserData.updateV8LoanOwedCharge(dbHelper, fixDataVersion);
        GenerateDefaultUserData.updateV8LoanOwedAccountColor(dbHelper, null, fixDataVersion);

        GenerateDefaultUserData.updateV8LoanOwedChargeItem(dbHelper, null, fixDataVersion);

        //fix user transfer charge
        TransferChargeFixer.fixTransferCharge(this, user.getUserId(), fixDataVersion);

        GenerateDefaultUserData.fixOldBkAaDelete(this, fixDataVersion);

        GenerateDefaultUserData.fixLownChargeDelete(this, fixDataVersion);

        GenerateDefaultUserData.upgradeV12FundAccountData(this);

        GenerateDefaultUserData.upgradeV15FundAccountData(this);
        GenerateDefaultUserData.updateV17FundAccount(this);

        GenerateDefaultUserData.checkAndGenerateShareBookUserBill(this, user.getUserId(), fixDataVersion);

        GenerateDefaultUserData.add260ExtraRemindForAllUser(this);

        try {
            // Clears the book id on this user's charges whose bill id matches the filter: a bill
            // id of 5 is cleared, 13 is kept. Any failure is ignored so the remaining fixers still
            // run.
            dbHelper.getUserChargeDao().executeRaw("update bk_user_charge set cbooksid = null where " +
                    "length(ibillid) < 4 and ibillid != 13 and ibillid != 14 and cuserid = ? " +
                    "and ibillid not between 23 and 26", user.getUserId());
        } catch (Exception ignore) {
        }

        LoanOwedDataUpgrade.upgradeLoanOwed(this, user);

        LoanOwedDataUpgrade.loanJMoneyReCalculate(this, user.getUserId(), fixDataVersion);

        GenerateDefaultUserData.addFixedFINProductFundAccount(this);

        UserBillTypeFixer.losingUserBillTypeFix(this, user.getUserId(), fixDataVersion);

        GenerateDefaultUserData.addExpenseFundAccount(this);
        GenerateDefaultUserData.addExpenseVirtualBook(this);

        GenerateDefaultUserData.addCreditRefundClientAddDate(this);
    }

    /**
     * @param user
     * @return 是否同步成功
     */
    private boolean syncWithServer(User user, long localSyncVersion, long localDataVersion) {
        // For example, a local data version of 10 gives a new sync version of 12, which is
        // recorded with this export and passed to every table merge.
        long newSyncVersion = localDataVersion + 2; //更新的sync是最新的localdata +1，导入数据版本+1

        DBHelper dbHelper = DBHelper.getInstance(this);

        File syncFile;

        // Export and sync-record insert share the write lock, so writers that take the same lock
        // cannot change rows between the snapshot and the record.
        dbHelper.getWriteLock().lock();
        try {
            syncFile = exportUserData(user, localSyncVersion);
            // A result of 0 is only logged; the sync carries on with the export file.
            int insertSuc = DaoProvider.getInstance().getDatabase().addSyncRecord(this, user.getUserId(), newSyncVersion, 1);
            if (insertSuc == 0) {
                logger.error("添加同步记录失败！");
            }
        } finally {
            dbHelper.getWriteLock().unlock();
        }

        // The zip name is the export path with .json replaced by .zip; createSyncFile always ends
        // names in .json.
        File localZipFile = new File(syncFile.getAbsolutePath().replace(JSON_SUFFIX, ".zip"));
        try {
            ZipUtils.zip(localZipFile, "同步文件", syncFile);
            // The plain JSON export is kept when crash reporting is enabled in the build defaults.
            if (!BuildDefaults.crashReportingEnabled) {
                syncFile.delete();
            }
        } catch (IOException e) {
            logger.error("zip sync file failed!");
            throw new SyncException(-1, "压缩同步文件失败！");
        }

        // Throws SyncException on any network or server error, so the steps below run only when a
        // reply was saved.
        File serverSyncZipFile = exchangeWithServer(user, localSyncVersion, localZipFile);

        localZipFile.delete();

        // May return a JSON file from the archive, the reply file itself when it is not a zip, or
        // null when the archive held no JSON.
        File serverSyncFile = unzipSyncFile(serverSyncZipFile);

        // When the reply was not a zip, the returned file is the reply itself and must not be
        // deleted before merging.
        if (serverSyncFile == null || !serverSyncFile.getPath().equals(serverSyncZipFile.getPath())) {
            //服务器zip文件本身就是同步文件时不删除
            serverSyncZipFile.delete();
        }

        // false keeps local rows; only a re-pull drops them before merging.
        boolean success = mergeData(serverSyncFile, user, newSyncVersion, false, localDataVersion);

        return success;
    }

    /**
     * Sends the zipped export with a signed set of fields and blocks on the call. A JSON or HTML
     * content type means the server answered with an error instead of a file; any other reply body
     * is streamed to server.zip in the cache. Network errors become SyncException with code -1,
     * and the elapsed time is logged on every exit.
     */
    private File exchangeWithServer(User user, long localSyncVersion, File localZipFile) {
        final long startTime = System.currentTimeMillis();
        String longStr = MoneyUtils.getDeviceInfo(getApplicationContext());
        if (TextUtils.isEmpty(longStr)) {
            longStr = "";
        }
        String md5 = DigestUtil.digestFile(localZipFile, "MD5");
        String appId = MoneyUtils.getAppId(this);
        // The signed text joins the fields in order; for user u1, empty device info, time 1000,
        // app id a and sync version 5 it is u11000a5accountbook, and startTime is also sent as its
        // own field.
        String signature = MoneyUtils.sign(user.getUserId() + longStr + startTime
                + appId + localSyncVersion + "accountbook", false);
        MultipartBody.Part zipBody = MultipartBody.Part.createFormData("file", localZipFile.getName(),
                RequestBody.create(MediaType.parse("application/zip"), localZipFile));
        Call<ResponseBody> call = JZApp.getJzNetApi().sync(user.getUserId(), longStr, startTime, appId,
                localSyncVersion, md5, signature, zipBody);
        try {
            Response<ResponseBody> response = call.execute();
            String contentType = response.headers().get("Content-Type");
            // A reply with no Content-Type header is treated as a sync file.
            if (contentType != null && (contentType.contains("json") || contentType.contains("html"))) {
                // The error carries the HTTP code, status message and body text, so the server's
                // own explanation reaches the failure event.
                throw new SyncException(-1, String.format(Locale.getDefault(), "同步异常code=%d,desc=%s\n%s", response.code(),
                        response.message(), (response.body() == null ? "" : response.body().string())));
            } else {
                InputStream syncInputStream = response.body().byteStream();
                File serverSyncZipFile = new File(getCacheDir(), "server.zip");
                // false opens the file for overwrite, so each exchange replaces the previous
                // server.zip.
                FileOutputStream fos = new FileOutputStream(serverSyncZipFile, false);
                byte[] buffer = new byte[1024];
                int len;
                while ((len = syncInputStream.read(buffer, 0, buffer.length)) != -1) {
                    fos.write(buffer, 0, len);
                }
                fos.flush();

                MoneyUtils.closeQuietly((Closeable) syncInputStream);
                MoneyUtils.closeQuietly(response.body());
                MoneyUtils.closeQuietly(fos);

                return serverSyncZipFile;
            }
        } catch (SocketTimeoutException e) {
            throw new SyncException(-1, "连接超时，请检查网络连接！");
        } catch (SocketException e) {
            if (e.getMessage() != null && e.getMessage().contains("Permission denied")) {
                throw new SyncException(-1, "没有联网权限，无法同步！");
            } else {
                throw new SyncException(-1, "连接失败，请重试！\n" + e.getMessage());
            }
        } catch (UnknownHostException e) {
            throw new SyncException(-1, "无法连接到服务器，请检查网络连接！");
        } catch (IOException e) {
            logger.error("sync execute call failed", e);
            throw new SyncException(-1, "同步失败，请重试！\n" + e.getMessage());
        } finally {
            logger.debug("server execute cost time %dms", System.currentTimeMillis() - startTime);
        }
    }

    /**
     * Uses cache/unZipDir as a scratch folder, creating it or emptying the files in it first.
     * After unzipping it returns the first regular .json file met, deleting the other entries it
     * passes on the way. If unzipping throws, the input is taken to be the sync file itself; an
     * archive with no JSON gives null.
     */
    private File unzipSyncFile(File serverZipFile) {
        File unZipDirFile = new File(getCacheDir(), "unZipDir");
        if (!unZipDirFile.isDirectory()) {
            unZipDirFile.mkdirs();
        } else {
            File[] delFiles = unZipDirFile.listFiles();
            // File.listFiles gives no order, so when an archive holds several JSON files the one
            // returned rests on the listing order.
            for (File delFile : delFiles) {
                delFile.delete();
            }
        }
        try {
            ZipUtils.unzip(serverZipFile, unZipDirFile);
            File[] files = unZipDirFile.listFiles();
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(JSON_SUFFIX)) {
                    return file;
                } else {
                    file.delete();
                }
            }
            logger.error("Could't find *%s file from server zip file. No json file ?", JSON_SUFFIX);
        } catch (Throwable t) {
            logger.error("not a zip file, just return this file!");
            return serverZipFile;
        }
        return null;
    }

    /**
     * Names follow sync_yyyyMMdd_HHmmss.json in the cache folder, so two exports in the same
     * second share a name.
     */
    private File createSyncFile() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
        String timeString = dateFormat.format(new Date());

        String syncFileName = "sync_" + timeString + JSON_SUFFIX;

        return new File(getCacheDir(), syncFileName);
    }

    /**
     * Writes result code 1, then each table's rows for the user changed since localSyncVersion. On
     * an exception the writer is closed and the error rethrown wrapped; the finally block calls
     * finish before the file is handed back.
     */
    private File exportUserData(User user, long localSyncVersion) {
        File tmpFile = createSyncFile();
        SyncFileWriter writer = null;
        try {
            DaoProvider daoProvider = DaoProvider.getInstance();
            Context ctx = getApplicationContext();
            writer = new SyncFileWriter(tmpFile, false);
            writer.writeCode(1);

            String userId = user.getUserId();
            // The user and credit extra tables take the whole user object; the other queries take
            // only the user id.
            writer.writeUsers(daoProvider.getUserDao().queryUsersPage(ctx, user, localSyncVersion));
            writer.writeScheduler(daoProvider.getScheduler().getSyncData(ctx, userId, localSyncVersion));
            writer.writeFundAccounts(daoProvider.getFundAccountDao().getSyncData(ctx, userId, localSyncVersion));
            writer.writeDataSync(daoProvider.getDataSync().getSyncData(ctx, userId, localSyncVersion));
            writer.writeAutoConfig(daoProvider.getAutoConfigDao().getSyncData(ctx, userId, localSyncVersion));
            writer.writeBudgets(daoProvider.getBudgetDao().getSyncData(ctx, userId, localSyncVersion));
            writer.writeBooksType(daoProvider.getBooksTypeDao().getSyncData(ctx, userId, localSyncVersion));
            writer.writeSequencer(daoProvider.getSequencer().getSyncData(ctx, userId, localSyncVersion));
            writer.writeChargeSync(daoProvider.getChargeSync().getSyncData(ctx, userId, localSyncVersion));
            writer.writeMigration(daoProvider.getMigration().getSyncData(ctx, userId, localSyncVersion));
            writer.writeCreditExtra(daoProvider.getCreditExtraDao().getSyncData(ctx, user, localSyncVersion));
            writer.writeReportQuery(daoProvider.getReportQuery().getSyncData(ctx, userId, localSyncVersion));
            writer.writeCreditRepayment(daoProvider.getCreditRepaymentDao().getSyncData(ctx, userId, localSyncVersion));
            writer.writeRestore(daoProvider.getRestore().getSyncData(ctx, userId, localSyncVersion));
            writer.writeAnalytics(daoProvider.getAnalytics().getSyncData(ctx, userId, localSyncVersion));
            writer.writeImporter(daoProvider.getImporter().getSyncData(ctx, userId, localSyncVersion));
            writer.writeWishes(daoProvider.getWishDao().getSyncData(ctx, userId, localSyncVersion));
            writer.writeWishCharges(daoProvider.getWishChargeDao().getSyncData(ctx, userId, localSyncVersion));
            writer.writeSync(daoProvider.getSync().getSyncData(ctx, userId, localSyncVersion));
            writer.writeFixedFinanceProducts(daoProvider.getFixedFinanceProductDao().getSyncData(ctx, userId, localSyncVersion));
            writer.writeFundBillTypes(daoProvider.getFundBillTypeDao().getSyncData(ctx, userId, localSyncVersion));
            writer.writeExpenseCharges(daoProvider.getExpenseChargeDao().getSyncData(ctx, userId, localSyncVersion));
            writer.writeExpenseProjects(daoProvider.getExpenseProjectDao().getSyncData(ctx, userId, localSyncVersion));
            writer.writeUserImages(daoProvider.getUserImagesDao().getSyncData(ctx, userId, localSyncVersion));

            // The return value reaches the caller only after the finally block has called finish
            // on the writer.
            return tmpFile;
        } catch (Exception e) {
            if (writer != null) {
                writer.close();
            }
            throw new RuntimeException(e);
        } finally {
            if (writer != null) {
                try {
                    writer.finish();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * @param serverSyncFile 服务器返回的同步文件
     * @param user           当前合并的用户
     * @param newSyncVersion 当前合并数据的同步版本
     * @param isReSyncData   是否用服务器数据覆盖本地数据
     * @return 合并成功
     */
    private boolean mergeData(File serverSyncFile, User user, long newSyncVersion, boolean isReSyncData, long localDataVersion) {
        // Reads the server's result code first; any code other than 1 becomes a SyncException, and
        // -2000 also triggers repushIfNeeded. Under the write lock it optionally drops local data,
        // then merges every table and ANDs the results. Versions are updated only when all merges
        // succeed; other exceptions are rethrown wrapped, so syncUser reports them with code 0.
        SyncFileWriter reader;
        int code;
        String desc;
        try {
            reader = new SyncFileWriter(serverSyncFile, true);
            code = reader.readCode();
            desc = reader.readDesc();
        } catch (Exception e) {
            // A file that cannot be opened or lacks a readable code and description is reported as
            // a format error with code -1.
            throw new SyncException(-1, "同步文件格式异常！");
        }

        if (code != 1) {
            logger.error("mergeData failed! server code = %d, desc = %s", code, desc);
            if (code == -2000) {
                // Runs before the throw, so the reset and the queued forced sync happen even
                // though this sync fails.
                repushIfNeeded(user);
            }
            throw new SyncException(code, desc);
        }

        DBHelper dbHelper = DBHelper.getInstance(this);

        boolean success = true;

        dbHelper.getWriteLock().lock();
        try {
            if (isReSyncData) {
                // The drop runs inside the lock, so no other writer that takes the lock sees the
                // user with data half removed.
                dropUserData(user);
            }
            DaoProvider daoProvider = DaoProvider.getInstance();
            long serverDataVersion = reader.readServerVersion();
            Context ctx = getApplicationContext();
            // The user merge result is not ANDed into success.
            daoProvider.getUserDao().mergeUsers(ctx, reader.readUsers());
            success &= daoProvider.getScheduler().mergeSyncData(ctx, reader.readScheduler(), newSyncVersion, serverDataVersion);
            success &= daoProvider.getBooksTypeDao().mergeSyncData(ctx, user, reader.readBooksType(), newSyncVersion, serverDataVersion);
            boolean fundAccountSuccess = daoProvider.getFundAccountDao().mergeSyncData(ctx, reader.readFundAccounts(), newSyncVersion, serverDataVersion);
            success &= fundAccountSuccess;
            success &= daoProvider.getAutoConfigDao().mergeSyncData(ctx, reader.readAutoConfig(), newSyncVersion, serverDataVersion);
            success &= daoProvider.getBudgetDao().mergeSyncData(ctx, reader.readBudgets(), newSyncVersion, serverDataVersion);
            success &= daoProvider.getSequencer().mergeSyncData(ctx, reader.readSequencer(), newSyncVersion, serverDataVersion);
            success &= daoProvider.getMigration().mergeSyncData(ctx, reader.readMigration(), newSyncVersion, serverDataVersion);
            success &= daoProvider.getCreditExtraDao().mergeSyncData(ctx, reader.readCreditExtra(), newSyncVersion, serverDataVersion);
            success &= daoProvider.getReportQuery().mergeSyncData(ctx, reader.readReportQuery(), newSyncVersion, serverDataVersion);
            success &= daoProvider.getCreditRepaymentDao().mergeSyncData(ctx, reader.readCreditRepayment(), newSyncVersion, serverDataVersion);
            success &= daoProvider.getRestore().mergeSyncData(ctx, reader.readRestore(), user.getUserId(), newSyncVersion, serverDataVersion);
            success &= daoProvider.getImporter().mergeSyncData(ctx, reader.readImporter(), newSyncVersion, serverDataVersion);
            success &= daoProvider.getAnalytics().mergeSyncData(ctx, user, reader.readAnalytics(), reader.readAnalyticsDetails(), newSyncVersion, serverDataVersion);
            success &= daoProvider.getWishDao().mergeSyncData(ctx, reader.readWishes(), newSyncVersion, serverDataVersion);
            success &= daoProvider.getWishChargeDao().mergeSyncData(ctx, reader.readWishCharges(), newSyncVersion, serverDataVersion);
            success &= daoProvider.getSync().mergeSyncData(ctx, reader.readSync(), newSyncVersion, serverDataVersion);
            success &= daoProvider.getFixedFinanceProductDao().mergeSyncData(ctx, reader.readFixedFinanceProducts(), newSyncVersion, serverDataVersion);
            success &= daoProvider.getFundBillTypeDao().mergeSyncData(ctx, reader.readFundBillTypes(), newSyncVersion, serverDataVersion);
            success &= daoProvider.getExpenseChargeDao().mergeSyncData(ctx, reader.readExpenseCharges(), newSyncVersion, serverDataVersion);
            success &= daoProvider.getExpenseProjectDao().mergeSyncData(ctx, reader.readExpenseProjects(), newSyncVersion, serverDataVersion);
            success &= daoProvider.getUserImagesDao().mergeSyncData(ctx, reader.readUserImages(), newSyncVersion, serverDataVersion);

            String userId = user.getUserId();
            // These two merges run only after the fund accounts merged; if that failed, success is
            // already false and they are skipped.
            if (fundAccountSuccess) {
                success &= daoProvider.getDataSync().mergeSyncData(ctx, userId, reader.readDataSync(), newSyncVersion, serverDataVersion);
                success &= daoProvider.getChargeSync().mergeSyncData(ctx, reader.readChargeSync(), newSyncVersion, serverDataVersion);
            }

            // Returning here leaves both version records untouched; the finally block still closes
            // the reader and releases the lock.
            if (!success) {
                return false;
            }

            // Stores the local data version captured before the exchange, and adds a sync record
            // with the server version and flag 0, unlike the flag 1 written at export.
            daoProvider.getDatabase().updateVersion(ctx, userId, localDataVersion);
            daoProvider.getDatabase().addSyncRecord(ctx, userId, serverDataVersion, 0);

            final DaoProvider refreshProvider = DaoProvider.getInstance();

            Single<User> userSingle = refreshProvider.getUserDao().findUser(getApplication(), user.getUserId());
            userSingle.subscribe(new Consumer<User>() {
                @Override
                public void accept(User user) throws Exception {
                    // Replaces the cached current user only when the merged user is the current
                    // one, so its merged fields become visible.
                    if (JZApp.getCurrentUser().getUserId().equals(user.getUserId())) {
                        JZApp.setCurrentUser(user);
                    }
                }
            });

            // Adds charge members for this user after the merge and logs how many were added.
            Single<Integer> count = refreshProvider.getDataSync().addChargeMembers(getApplicationContext(), userId);
            count.subscribe(new Consumer<Integer>() {
                @Override
                public void accept(Integer integer) throws Exception {
                    if (integer > 0) {
                        logger.debug("添加流水成员数：%d条", integer);
                    }
                }
            });

        } catch (Exception e) {
            // Wrapped as a plain RuntimeException, so callers report code 0 instead of a server
            // code.
            throw new RuntimeException("合并异常", e);
        } finally {
            // Runs on every exit, including the early false return, so the lock is always
            // released.
            reader.close();
            DBHelper.getInstance(this).getWriteLock().unlock();
        }

        return true;
    }

    /**
     * Deletes the user's rows from each table and returns the summed count. An SQLException logs
     * and returns 0, even though earlier tables may already be cleared. It also clears the export
     * table, which the sync export and merge do not cover.
     */
    private int dropUserData(User user) {
        DaoProvider daoProvider = DaoProvider.getInstance();
        String userId = user.getUserId();
        int totalCount = 0;
        try {
            totalCount += daoProvider.getScheduler().deleteUserData(getApplicationContext(), userId);
            totalCount += daoProvider.getScheduler().deleteUserRecords(getApplicationContext(), userId);
            totalCount += daoProvider.getBooksTypeDao().deleteUserData(getApplicationContext(), userId);
            totalCount += daoProvider.getFundAccountDao().deleteUserData(getApplicationContext(), userId);
            totalCount += daoProvider.getAutoConfigDao().deleteUserData(getApplicationContext(), userId);
            totalCount += daoProvider.getBudgetDao().deleteUserData(getApplicationContext(), userId);
            totalCount += daoProvider.getChargeSync().deleteUserData(getApplicationContext(), userId);
            totalCount += daoProvider.getSequencer().deleteUserData(getApplicationContext(), userId);
            totalCount += daoProvider.getDataSync().deleteUserData(getApplicationContext(), userId);
            totalCount += daoProvider.getMigration().deleteUserData(getApplicationContext(), userId);
            totalCount += daoProvider.getReportQuery().deleteUserData(getApplicationContext(), userId);
            totalCount += daoProvider.getCreditExtraDao().deleteUserData(getApplicationContext(), user);
            totalCount += daoProvider.getCreditRepaymentDao().deleteUserData(getApplicationContext(), userId);
            totalCount += daoProvider.getRestore().deleteUserData(getApplicationContext(), userId);
            totalCount += daoProvider.getAnalytics().deleteUserData(getApplicationContext(), userId);
            totalCount += daoProvider.getExport().deleteUserData(getApplicationContext(), userId);
            totalCount += daoProvider.getImporter().deleteUserData(getApplicationContext(), userId);
            totalCount += daoProvider.getWishDao().deleteUserData(getApplicationContext(), userId);
            totalCount += daoProvider.getWishChargeDao().deleteUserData(getApplicationContext(), userId);
            totalCount += daoProvider.getSync().deleteUserData(getApplicationContext(), userId);
            totalCount += daoProvider.getFixedFinanceProductDao().deleteUserData(getApplicationContext(), userId);
            totalCount += daoProvider.getFundBillTypeDao().deleteUserData(getApplicationContext(), userId);
            totalCount += daoProvider.getExpenseChargeDao().deleteUserData(getApplicationContext(), userId);
            totalCount += daoProvider.getExpenseProjectDao().deleteUserData(getApplicationContext(), userId);
            totalCount += daoProvider.getUserImagesDao().deleteUserData(getApplicationContext(), userId);

        } catch (SQLException e) {
            logger.error("drop dropUserPrimaryData failed!", e);
            return 0;
        }

        logger.debug("drop dropUserData count->" + totalCount);

        return totalCount;
    }

    /**
     * When the stored data version is positive, resets the sync records through a blocking call,
     * and when any were reset queues a forced sync. That sync is a new intent, so it runs after
     * the current intent finishes.
     */
    private void repushIfNeeded(final User user) {
        final VersionProvider versionProvider = DaoProvider.getInstance().getDatabase();
        versionProvider.queryDataVersion(getApplicationContext(), user.getUserId()).filter(new Predicate<Long>() {
            @Override
            public boolean test(Long localDataVersion) throws Exception {
                return localDataVersion > 0;    //本地没数据不需要重新push了
            }
        }).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long aLong) throws Exception {
                return versionProvider.resetSyncRecords(getApplicationContext(), user.getUserId()).blockingGet();
            }
        }).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer localSyncedDataCount) throws Exception {
                if (localSyncedDataCount > 0) {
                    logger.error("强制重新同步所有数据！");
                    // Forcing the sync skips the network preference so the reset data is uploaded.
                    SyncService.startSync(getApplicationContext(), true, user.getUserId());
                }
            }
        });
    }

    /**
     * Only registered users can re-pull. An upload holding just the user record with sync version
     * 0 is sent, and the reply is merged with local data dropped first and both versions set to 0.
     * The outcome goes out as a RePullResultEvent: 1 or 0 from the merge, or the code of a
     * SyncException.
     */
    private void repullAllDataFor(User user) {
        if (!user.isUserRegistered()) {
            JZApp.getEBus().post(new RePullResultEvent(0, "未登录用户无法重新拉取数据！"));
            return;
        }

        try {
            File syncFile = createSyncFile();
            try {
                SyncFileWriter writer = new SyncFileWriter(syncFile, false);
                // The upload carries only the user row, with no result code or table data, unlike
                // the normal export.
                writer.writeUsers(Collections.singletonList(user));
                writer.finish();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            File localZipFile = new File(syncFile.getAbsolutePath().replace(JSON_SUFFIX, ".zip"));
            try {
                ZipUtils.zip(localZipFile, "同步文件", syncFile);
                syncFile.delete();
            } catch (IOException e) {
                logger.error("zip sync file failed!");
                throw new RuntimeException("zip sync file failed!");
            }

            // Sync version 0 is sent and also goes into the signature.
            File serverSyncZipFile = exchangeWithServer(user, 0, localZipFile);

            File serverSyncFile = unzipSyncFile(serverSyncZipFile);

            if (serverSyncFile == null || !serverSyncFile.getPath().equals(serverSyncZipFile.getPath())) {
                serverSyncZipFile.delete();
            }

            // isReSyncData true drops the user's local rows inside mergeData before the server
            // rows are written.
            boolean mergeSuccess = mergeData(serverSyncFile, user, 0, true, 0);

            serverSyncFile.delete();

            if (mergeSuccess) {
                logger.debug("rePullAllData success");
                JZApp.getEBus().post(new AccountBookChangeEvent(user));
                JZApp.getEBus().post(new LoginEvent(user));
            } else {
                logger.debug("rePullAllData failed");
            }
            JZApp.getEBus().post(new RePullResultEvent(mergeSuccess ? 1 : 0, ""));
        } catch (Exception e) {
            logger.error("rePullAllData failed", e);
            if (e instanceof SyncException) {
                JZApp.getEBus().post(new RePullResultEvent(((SyncException) e).code, e.getMessage()));
            } else {
                JZApp.getEBus().post(new RePullResultEvent(0, e.getMessage()));
            }
        }
    }

    /**
     * Deletes the server copy for a registered user, then removes local data, updates the user
     * with the request passport, adds default data, reloads the user and makes it current. It then
     * syncs and posts CleanResultEvent 1; any failure ends in a CleanResultEvent with the
     * SyncException code or 0.
     */
    private void cleanAllDataFor(final User user) {
        // A fresh random passport per request is sent to the server and later passed to
        // updateUser.
        final String requestPassport = UUID.randomUUID().toString();
        Single<Boolean> deleteFromServer;
        if (user.isUserRegistered()) {
            deleteFromServer = JZApp.getJzNetApi().deleteAllData(user.getUserId(), requestPassport)
                    .map(new Function<ApiResponse<Object>, Boolean>() {
                        @Override
                        public Boolean apply(ApiResponse<Object> objectApiResponse) throws Exception {
                            // An unsuccessful API reply becomes a SyncException with the server's
                            // code and description, which the error consumer posts.
                            if (!objectApiResponse.isSuccess()) {
                                throw new SyncException(objectApiResponse.getCode(), objectApiResponse.getDesc());
                            }
                            return true;
                        }
                    });
        } else {
            deleteFromServer = Single.just(true);  //未注册用户不用删除服务器数据
        }

        deleteFromServer.map(new Function<Boolean, Boolean>() {
            @Override
            public Boolean apply(Boolean aBoolean) throws Exception {
                // Local data is removed only after the server delete has succeeded.
                int droppedCount = dropUserData(user);
                logger.debug("cleanAllData delete count -> " + droppedCount);
                return true;
            }
        }).flatMap(new Function<Boolean, Single<User>>() {
            @Override
            public Single<User> apply(Boolean aBoolean) throws Exception {
                return DaoProvider.getInstance().getUserDao().updateUser(getApplicationContext(), user, requestPassport);
            }
        }).map(new Function<User, User>() {
            @Override
            public User apply(User user) throws Exception {
                try {
                    // The checked exception from adding default data is wrapped so the chain
                    // reports it in the error consumer.
                    GenerateDefaultUserData.addDefaultData(getApplicationContext(), user.getUserId());
                    return user;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).flatMap(new Function<User, Single<User>>() {
            @Override
            public Single<User> apply(User user) throws Exception {
                return DaoProvider.getInstance().getUserDao().findUser(getApplicationContext(), user.getUserId());
            }
        }).subscribe(new Consumer<User>() {
            @Override
            public void accept(User user) throws Exception {
                // Stores this user's id so that later launches and loadOrCreateUser find it.
                SpUtils.putString(getApplicationContext(), "userId", user.getUserId());
                JZApp.setCurrentUser(user);
                JZApp.getEBus().post(new AccountBookChangeEvent(user));
                JZApp.getEBus().post(new LoginEvent(user));

                // The sync runs before the success event, so CleanResultEvent follows the sync
                // attempt whatever its result.
                syncUser(user);
                JZApp.getEBus().post(new CleanResultEvent(1, null));
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                if (throwable instanceof SyncException) {
                    SyncException exception = (SyncException) throwable;
                    JZApp.getEBus().post(new CleanResultEvent(exception.code, throwable.getMessage()));
                    logger.error("cleanAllData failed!->code=" + exception.code, throwable);
                } else {
                    JZApp.getEBus().post(new CleanResultEvent(0, throwable.getMessage()));
                    logger.error("cleanAllData failed!", throwable);
                }
            }
        });

    }

    /**
     * A runtime exception carrying a numeric result code beside its message, so callers can
     * forward the code in their failure events.
     */
    private static class SyncException extends RuntimeException {
        int code;

        SyncException(int code, String desc) {
            // The message joins both parts: code -1 with desc X reads code=-1; desc=X, and that
            // text is what events built from getMessage carry.
            super("code=" + code + "; desc=" + desc);
            this.code = code;
        }
    }
}
