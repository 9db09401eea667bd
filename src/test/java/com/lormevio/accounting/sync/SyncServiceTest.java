package com.lormevio.accounting.sync;

import static com.lormevio.accounting.StartApp.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.jsoniter.JsonIterator;
import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.StartApp;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.CleanResultEvent;
import com.lormevio.accounting.event.MergeResultEvent;
import com.lormevio.accounting.event.RePullResultEvent;
import com.lormevio.accounting.event.SyncFailEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.LoginsActivityTest;
import com.lormevio.accounting.jz.MergeNoLoginUserDataActivity;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.SpUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.disposables.Disposable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Sync with the server stand-in, run in this process as StartApp runs it.
 */
public class SyncServiceTest extends AppTestCase {

    /**
     * Started before each test and stopped after it; one test stops it early to simulate a server
     * that is down.
     */
    private HttpServer standIn;
    /**
     * A copy-on-write list lets posted iterate safely while the subscription may still be adding
     * events.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private Disposable subscription;

    @Before
    public void startServer() throws Exception {
        standIn = StartApp.stubsServer();
        AppConfig.setDomain("http://127.0.0.1:" + standIn.getAddress().getPort());
        // Disposed in stopServer, so events from one test never reach the next test's list.
        subscription = JZApp.getEBus().toObservable().subscribe(events::add);
    }

    @After
    public void stopServer() {
        subscription.dispose();
        standIn.stop(0);
    }

    /**
     * What the sign-in leaves: the user's row as the server sends it, the settings, the current user.
     */
    public static void signIn(String userId) {
        Context context = RuntimeEnvironment.getApplication();
        User remote = JsonIterator.deserialize("{\"cuserid\":\"" + userId + "\",\"cmobileno\":\"13800000000\","
                + "\"iregisterstate\":1}", User.class);
        // The remote row holds only the id, a mobile number and a registered state; the merge must
        // report success.
        assertTrue(DaoProvider.getInstance().getUserDao().mergeUsers(context, Collections.singletonList(remote).iterator()));
        SpUtils.putString(context, "userId", userId);
        SpUtils.putString(context, "appId", "app-" + userId);
        SpUtils.putString(context, "accessToken", "token-" + userId);
        SpUtils.putString(context, "SP_LAST_LOGIN_TYPE", "mobile");
        SpUtils.putString(context, "SP_LAST_LOGIN_NAME", "13800000000");
        // The current user is read back from the database, so it is the merged row, not the parsed
        // one.
        JZApp.setCurrentUser(DaoProvider.getInstance().getUserDao().findUser(context, userId).blockingGet());
    }

    /**
     * The user signs in and the app starts as it does on every start: SyncService syncs the
     * current user (StartActivity's startSync), which also makes a new user's default data.
     */
    private void signInAndStart(String userId) throws Exception {
        signIn(userId);
        // Syncing runs in the started service, so nothing happens until runStartedServices drives
        // it.
        SyncService.startSync(context(), true, null);
        runStartedServices();
    }

    /**
     * A change asks for a sync a moment later (JZApp.doDelaySync), which SyncService runs.
     */
    private void syncAfterChange() throws Exception {
        JZApp.doDelaySync();
        // Four seconds of main-looper time covers the delay before the sync request fires; the
        // service it starts then runs in the next line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        runStartedServices();
    }

    /**
     * Puts this device's database aside under its name and opens the other device's, a new one
     * when it has none yet.
     */
    public static void switchDevice(Context context, String from, String to) throws Exception {
        // The DBHelper singleton is closed and its static field is cleared, so the next
        // getInstance opens whatever file now sits at the database path.
        Field instance = DBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((DBHelper) instance.get(null)).close();
        instance.set(null, null);
        // Clears the current user, so a signIn is needed after every switch.
        JZApp.setCurrentUser(null);
        File db = context.getDatabasePath(AppConfig.dbName);
        // The live database becomes name.from. For switchDevice(A, B) on the first use, the file
        // becomes name.A, no name.B exists, and the unchecked rename leaves no file, so a fresh
        // database is created. A later switchDevice(B, A) moves name.A back into place.
        assertTrue(db.renameTo(new File(db.getPath() + "." + from)));
        new File(db.getPath() + "." + to).renameTo(db);
    }

    /**
     * Returns the recorded events of the given type in the order they were posted.
     */
    private <T> List<T> posted(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object event : events) {
            if (type.isInstance(event)) {
                found.add(type.cast(event));
            }
        }
        return found;
    }

    /**
     * What the app shows of the user: the books, the accounts with their balances and the charges
     * of the everyday book.
     */
    private String shown(String userId) {
        DaoProvider daos = DaoProvider.getInstance();
        // A TreeSet sorts the rows and drops duplicates, so two devices match regardless of the
        // order their queries return rows.
        TreeSet<String> rows = new TreeSet<>();
        for (BooksType book : daos.getBooksTypeDao().getBooksTypes(context(), userId).blockingGet()) {
            rows.add("book " + book.getBooksId() + " " + book.getName());
        }
        for (FundAccount account : daos.getFundAccountDao().getFundAccounts(context(), userId).blockingGet()) {
            // Each account row carries its balance, e.g. a 30 charge on an account starting at
            // zero shows -30.0.
            rows.add("account " + account.getFundId() + " " + account.getAccountName() + " "
                    + daos.getConfigStore().getFundBalance(context(), userId, account.getFundId()).blockingGet());
        }
        for (ChargeItemData item : daos.getConfigStore().getChargeItems(context(), userId, null, 100, userId).blockingGet()) {
            // Items without a charge id are left out, so only real charges appear.
            if (item.getChargeId() != null) {
                rows.add("charge " + item.getChargeId() + " " + item.getTypeName() + " " + item.getMoney() + " " + item.getMemo());
            }
        }
        return String.join("\n", rows);
    }

    /**
     * Saves a charge in the user's everyday book, whose id is the user's id, on a fixed day. The
     * whole amount is assigned to the member userId-0, and the save must write at least one row.
     */
    private UserCharge saveCharge(String userId, String billId, String fundId, double money, String memo) {
        UserCharge charge = new UserCharge(UUID.randomUUID().toString());
        charge.setUserId(userId);
        charge.setBooksId(userId);
        charge.setBillId(billId);
        charge.setFundAccount(new FundAccount(fundId));
        charge.setMoney(money);
        charge.setDate(DateUtil.parseDate("2024-05-31"));
        charge.setMemo(memo);
        charge.setMemberCharges(Collections.singletonList(new MemberCharge(charge, new Member(userId + "-0"), money)));
        assertTrue(DaoProvider.getInstance().getDataSync().saveCharge(context(), charge, true).blockingGet() > 0);
        return charge;
    }

    @Test
    public void secondDeviceGetsTheUsersDataAndItsChangeReachesTheFirst() throws Exception {
        String userId = UUID.randomUUID().toString();
        signInAndStart(userId);
        // Account ids follow userId-N, which saveCharge and the balance checks rely on.
        FundAccount card = new FundAccount(userId + "-2", "储蓄卡", null, "ft_chuxuka", new FundAccount("2"),
                userId, "#4aa4e6", "0", "2");
        assertTrue(DaoProvider.getInstance().getFundAccountDao().updateAccount(context(), card, true).blockingGet() > 0);
        FundAccount wallet = new FundAccount(userId + "-1", "钱包", null, "ft_cash", new FundAccount("1"),
                userId, "#fc7a60", "0", "1");
        assertTrue(DaoProvider.getInstance().getFundAccountDao().updateAccount(context(), wallet, true).blockingGet() > 0);
        UserCharge lunch = saveCharge(userId, "1001", userId + "-2", 30, "午饭");
        syncAfterChange();
        String onA = shown(userId);
        assertTrue(onA, onA.contains("charge " + lunch.getChargeId() + " 餐饮 30.0 午饭"));
        // The 30 charge on the card leaves it at -30.0, while the wallet stays at 0.0.
        assertTrue(onA, onA.contains("account " + userId + "-2 储蓄卡 -30.0"));
        assertTrue(onA, onA.contains("account " + userId + "-1 钱包 0.0"));
        assertTrue(posted(SyncFailEvent.class).isEmpty());

        // device B: a new database where the same user signs in; the app's start syncs
        switchDevice(context(), "A", "B");
        // Device B starts with an empty database, so everything it shows must come from the
        // server.
        signInAndStart(userId);
        assertEquals(onA, shown(userId));

        UserCharge edited = DaoProvider.getInstance().getDataSync().getChargeById(context(), lunch.getChargeId()).blockingGet().get();
        edited.setMoney(45);
        edited.setMemo("晚饭");
        // The member share is replaced with 45 to match the new amount.
        edited.setMemberCharges(Collections.singletonList(new MemberCharge(edited, new Member(userId + "-0"), 45)));
        assertTrue(DaoProvider.getInstance().getDataSync().saveCharge(context(), edited, true).blockingGet() > 0);
        syncAfterChange();
        String onB = shown(userId);

        switchDevice(context(), "B", "A");
        // Back on A the user signs in again, because the switch cleared the current user. The
        // delayed sync then pulls B's edit.
        signIn(userId);
        syncAfterChange();
        assertEquals(onB, shown(userId));
        assertTrue(onB, onB.contains("charge " + lunch.getChargeId() + " 餐饮 45.0 晚饭"));
        assertTrue(onB, onB.contains("account " + userId + "-2 储蓄卡 -45.0"));
        assertTrue(posted(SyncFailEvent.class).isEmpty());
    }

    @Test
    public void syncWithTheServerDownPostsSyncFailEventAndKeepsLocalData() throws Exception {
        String userId = UUID.randomUUID().toString();
        signInAndStart(userId);
        UserCharge taxi = saveCharge(userId, "1002", userId + "-1", 25, "打车");
        String before = shown(userId);
        standIn.stop(0);

        syncAfterChange();

        List<SyncFailEvent> failures = posted(SyncFailEvent.class);
        assertEquals(1, failures.size());
        assertEquals(userId, failures.get(0).user.getUserId());
        // A failed connection is reported with code -1 and a message containing the
        // connection-failure text.
        assertEquals(-1, failures.get(0).code);
        assertTrue(failures.get(0).message, failures.get(0).message.contains("连接失败"));
        // The failed sync must leave every local row and balance unchanged.
        assertEquals(before, shown(userId));
        assertTrue(before, before.contains("charge " + taxi.getChargeId() + " 交通 25.0 打车"));
    }

    @Test
    public void mergeMovesTheLoggedOutChargesToTheSignedInUser() throws Exception {
        // the app's start on a new install makes the local user and its default data
        SyncService.startSync(context(), true, null);
        runStartedServices();
        String localId = JZApp.getCurrentUserId();
        UserCharge taxi = saveCharge(localId, "1002", localId + "-1", 25, "打车");

        // the sync after the sign-in asks, over the screen the user is on, whether to merge
        ActivityController<LoginsActivity> signInScreen = Robolectric.buildActivity(LoginsActivity.class).setup();
        LoginsActivityTest.signIn(signInScreen.get(), "13800000000");
        runStartedServices();
        String userId = JZApp.getCurrentUserId();
        // The signed-in user has no charges until the merge is confirmed.
        assertEquals("", chargesOf(userId));
        Intent asked = shadowOf(signInScreen.get().getApplication()).getNextStartedActivity();
        assertEquals(MergeNoLoginUserDataActivity.class.getName(), asked.getComponent().getClassName());

        ActivityController<MergeNoLoginUserDataActivity> prompt = Robolectric.buildActivity(
                MergeNoLoginUserDataActivity.class, asked).setup();
        MergeNoLoginUserDataActivity activity = prompt.get();
        // The prompt masks the middle four digits of the signed-in number.
        assertEquals("是否要将未登录记的账同步到当前登录的手机号：138****0000 账号上？",
                ((TextView) activity.findViewById(R.id.message_txt)).getText().toString());
        activity.findViewById(R.id.do_sync).performClick();
        runStartedServices();

        List<MergeResultEvent> results = posted(MergeResultEvent.class);
        assertEquals(1, results.size());
        assertTrue(results.get(0).success);
        assertEquals("合并成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Both screens are torn down before the database is read again.
        prompt.pause().stop().destroy();
        signInScreen.pause().stop().destroy();
        // the charge now stands in the user's everyday book, on the user's cash account
        String merged = chargesOf(userId);
        // The merged charge gets a new 36-character id, so the old id must not appear.
        assertTrue(merged, merged.matches("charge [-0-9a-f]{36} 交通 25\\.0 打车"));
        assertTrue(merged, !merged.contains(taxi.getChargeId()));
        // A 25 charge on the user's account userId-1 leaves its balance at -25.
        assertEquals(-25, DaoProvider.getInstance().getConfigStore().getFundBalance(context(), userId, userId + "-1").blockingGet(), 0.001);
    }

    /**
     * Joins only the charge rows, with no separator, so the result is "" when there are none and a
     * single row when there is one charge.
     */
    private String chargesOf(String userId) {
        StringBuilder rows = new StringBuilder();
        for (String row : shown(userId).split("\n")) {
            if (row.startsWith("charge ")) {
                rows.append(row);
            }
        }
        return rows.toString();
    }

    @Test
    public void rePullReplacesTheLocalDataWithTheServersCopy() throws Exception {
        String userId = UUID.randomUUID().toString();
        signInAndStart(userId);
        UserCharge lunch = saveCharge(userId, "1001", userId + "-1", 30, "午饭");
        syncAfterChange();
        String synced = shown(userId);
        // This charge is saved after the last sync, so the server never receives it.
        UserCharge notSent = saveCharge(userId, "1002", userId + "-1", 25, "打车");
        assertTrue(shown(userId).contains(notSent.getChargeId()));

        SyncService.repullAllData(context(), userId);
        runStartedServices();

        List<RePullResultEvent> results = posted(RePullResultEvent.class);
        assertEquals(1, results.size());
        assertEquals(1, results.get(0).code);
        // The re-pull makes the local data equal what was shown at the last sync, so the unsent
        // charge is gone.
        assertEquals(synced, shown(userId));
        assertTrue(synced, synced.contains("charge " + lunch.getChargeId() + " 餐饮 30.0 午饭"));
    }

    @Test
    public void cleanDeletesTheUsersDataHereAndOnTheServer() throws Exception {
        String userId = UUID.randomUUID().toString();
        signInAndStart(userId);
        // Captures what a new user has right after the start sync.
        String defaults = shown(userId);
        saveCharge(userId, "1001", userId + "-1", 30, "午饭");
        syncAfterChange();
        // A sync version above zero shows that the charge reached the server before the clean.
        assertTrue(DaoProvider.getInstance().getDatabase().getSyncVersion(context(), userId) > 0);

        SyncService.cleanAllData(context(), userId);
        runStartedServices();

        List<CleanResultEvent> results = posted(CleanResultEvent.class);
        assertEquals(1, results.size());
        assertEquals(1, results.get(0).code);
        // After the clean, only the defaults that the start sync made are left.
        assertEquals(defaults, shown(userId));
        // a new device of the user gets nothing of it from the server
        switchDevice(context(), "A", "B");
        signInAndStart(userId);
        // A fresh device that signs in gets only the defaults, so the server kept none of the
        // cleaned data.
        assertEquals(defaults, shown(userId));
    }
}
