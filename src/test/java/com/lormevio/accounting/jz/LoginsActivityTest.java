/*
 * Checks the sign-in screen against the local server and the screens that use the signed-in
 * account. signIn and openSignIn drive the sign-in for these tests and for others. After a
 * sign-in, runStartedServices runs the sync it started, which the device switch, loading screen
 * and data merge tests rely on. Other tests cover a refused wrong or empty input, the feedback
 * form, the import screen's sign-in link and the year summary's totals.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.StartApp.runStartedServices;
import static com.lormevio.accounting.jz.AddRecordActivityTest.balance;
import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.pickDay;
import static com.lormevio.accounting.jz.AddRecordActivityTest.saveCharge;
import static com.lormevio.accounting.jz.AddRecordActivityTest.storedCharge;
import static com.lormevio.accounting.jz.AddRecordActivityTest.text;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.AddRecordActivityTest.waitFor;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static com.lormevio.accounting.sync.SyncServiceTest.switchDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.SpUtils;
import com.sun.net.httpserver.HttpServer;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-in with the stand-in's SMS code (stubs/server/data/user/login/code=1234.json) and the
 * screens of the signed-in user's data: sync loading, data merge, suggestions, the year summary.
 */
public class LoginsActivityTest extends AppTestCase {

    private HttpServer server;

    @After
    public void stopStandIn() {
        // Not every test starts the server, so it may still be null.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Signs in on the screen with the phone and the stand-in's code; gives the intent of the main
     * screen that it opens. The sync that it starts runs on runStartedServices.
     */
    public static Intent signIn(LoginsActivity screen, String phone) throws Exception {
        ((EditText) screen.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) screen.findViewById(R.id.et_code)).setText("1234");
        // A correct sign-in ends with the screen finishing, which waitFor waits on before the
        // started intent is read.
        screen.findViewById(R.id.btn_login).performClick();
        waitFor(screen::isFinishing);
        return shadowOf(screen).getNextStartedActivity();
    }

    public static LoginsActivity openSignIn() {
        return open(LoginsActivity.class, LoginsActivity.getStartIntent(JZApp.getAppContext(), null, 0)).get();
    }

    @Test
    public void signsInWithTheIssuedCodeAndRefusesAWrongOne() throws Exception {
        server = standIn();
        LoginsActivity screen = openSignIn();
        ((EditText) screen.findViewById(R.id.et_phone)).setText("13800000001");
        // The code request goes to the server, and its toast arrives only once the reply is
        // handled, hence the wait.
        screen.findViewById(R.id.btn_get_code).performClick();
        waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) screen.findViewById(R.id.et_code)).setText("0000");
        screen.findViewById(R.id.btn_login).performClick();
        // A wrong code is refused with a toast, and the current user stays unregistered.
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(JZApp.getCurrentUser().isUserRegistered());

        Intent main = signIn(screen, "13800000001");
        User user = JZApp.getCurrentUser();
        assertTrue(user.isUserRegistered());
        assertEquals("13800000001", user.getMobileNo());
        // A sign-in stores the user's id, and the phone as the last login name, in shared
        // preferences.
        assertEquals(user.getUserId(), SpUtils.getString(context(), "userId"));
        assertEquals("13800000001", SpUtils.getString(context(), "SP_LAST_LOGIN_NAME"));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The main screen's intent carries a true flag keyed by LoginsActivity's class name.
        assertTrue(main.getBooleanExtra(LoginsActivity.class.getName(), false));
    }

    @Test
    public void anEmptyPhoneGetsNoCodeAndSignsInNobody() throws Exception {
        server = standIn();
        LoginsActivity screen = openSignIn();
        // With the phone empty, asking for a code shows the error toast at once and keeps the
        // button enabled.
        screen.findViewById(R.id.btn_get_code).performClick();
        assertEquals("获取手机号失败!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.btn_get_code).isEnabled());

        ((EditText) screen.findViewById(R.id.et_code)).setText("1234");
        screen.findViewById(R.id.btn_login).performClick();
        // The sign-in tap shows the same toast again, the second toast in all, and finishes
        // nothing.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("获取手机号失败!", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertFalse(JZApp.getCurrentUser().isUserRegistered());
    }

    @Test
    public void aSecondDeviceSigningInWithTheSamePhoneGetsTheSameCharges() throws Exception {
        server = standIn();
        // The first device signs in and its sync runs before the charge is saved, so the charge
        // belongs to the signed-in user.
        signIn(openSignIn(), "13800000002");
        runStartedServices();
        String userId = JZApp.getCurrentUserId();
        UserCharge lunch = saveCharge(context(), userId, "1001", userId + "-1", 30, "2024-05-31", "午饭", null);
        // This sync sends the charge to the server before the device changes.
        SyncService.startSync(context(), true, null);
        runStartedServices();

        // After the switch from device A to B, the charge must come back through the second
        // sign-in and its sync.
        switchDevice(context(), "A", "B");
        signIn(openSignIn(), "13800000002");
        runStartedServices();
        assertEquals(userId, JZApp.getCurrentUserId());
        assertEquals("午饭", storedCharge(context(), lunch.getChargeId()).getMemo());
        // The 30 of the charge leaves this user's cash at -30.
        assertEquals(-30, balance(context(), userId, userId + "-1"), 0.001);
    }

    @Test
    public void syncLoadingClosesWhenTheSyncAfterTheSignInEnds() throws Exception {
        server = standIn();
        Intent toMain = signIn(openSignIn(), "13800000003");
        // the sync that the sign-in started runs while the main screen opens
        SyncService.setSyncUserId(JZApp.getCurrentUserId());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        Intent loading;
        // Reads the main screen's started intents in order until the loading screen's, skipping
        // those before it.
        do {
            loading = shadowOf(main.get()).getNextStartedActivity();
        } while (!SyncLoadingActivity.class.getName().equals(loading.getComponent().getClassName()));
        SyncLoadingActivity screen = open(SyncLoadingActivity.class, loading).get();
        assertFalse(screen.isFinishing());
        // Running the sync is what lets the loading screen finish; before it, the screen stays
        // open.
        runStartedServices();
        assertTrue(screen.isFinishing());
        main.destroy();
    }

    @Test
    public void dataMergeMovesTheLoggedOutChargesOfTheDaysPicked() throws Exception {
        server = standIn();
        // A sync for the not-yet-signed-in user runs first. Then two charges are saved under its
        // local id: 25 on 2024-05-10 and 30 on 2024-06-10.
        SyncService.startSync(context(), true, null);
        runStartedServices();
        String localId = JZApp.getCurrentUserId();
        saveCharge(context(), localId, "1002", localId + "-1", 25, "2024-05-10", "打车", null);
        saveCharge(context(), localId, "1001", localId + "-1", 30, "2024-06-10", "午饭", null);
        // not signed in yet: the screen offers the sign-in
        DataMergeActivity unsigned = open(DataMergeActivity.class, new Intent(context(), DataMergeActivity.class)).get();
        // Before a sign-in the merge options are hidden, and the sign-in button starts the sign-in
        // screen.
        assertEquals(View.GONE, unsigned.findViewById(R.id.merge_group).getVisibility());
        unsigned.findViewById(R.id.merge_login).performClick();
        signIn(open(LoginsActivity.class, shadowOf(unsigned).getNextStartedActivity()).get(), "13800000004");
        runStartedServices();
        String userId = JZApp.getCurrentUserId();

        DataMergeActivity merge = open(DataMergeActivity.class, new Intent(context(), DataMergeActivity.class)).get();
        ((RadioButton) merge.findViewById(R.id.merge_by_record)).setChecked(true);
        pickDay(merge.findViewById(R.id.merge_start), 2024, Calendar.MAY, 1);
        pickDay(merge.findViewById(R.id.merge_end), 2024, Calendar.MAY, 31);
        assertEquals("2024-05-31", text(merge, R.id.merge_end));
        merge.findViewById(R.id.merge_do).performClick();
        runStartedServices();
        // The merge's success toast comes after its background work, hence the wait after running
        // services.
        waitFor(() -> "合并成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(-25, balance(context(), userId, userId + "-1"), 0.001);
    }

    @Test
    public void theIntrosDataImportOffersTheSignIn() {
        DataInportActivity screen = open(DataInportActivity.class,
                DataInportActivity.getStartIntent(context(), new Intent(context(), MainActivity.class))).get();
        // The sign-in link starts the sign-in screen and closes the import screen.
        screen.findViewById(R.id.inport_login).performClick();
        assertEquals(LoginsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aSuggestionIsSentAndAnEmptyOneRefused() throws Exception {
        server = standIn();
        SuggestActivity screen = open(SuggestActivity.class, new Intent(context(), SuggestActivity.class)).get();
        // Sending with no content is refused with a toast.
        screen.findViewById(R.id.suggest_send).performClick();
        assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.suggest_content)).setText("希望能按周看报表");
        ((EditText) screen.findViewById(R.id.suggest_contact)).setText("13800000005");
        screen.findViewById(R.id.suggest_send).performClick();
        // With content and contact filled in, the send goes to the server, and the screen finishes
        // before the thanks toast is checked.
        waitFor(screen::isFinishing);
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theYearSummaryShowsLastYearsTotals() throws Exception {
        server = standIn();
        String userId = userWithDefaults(context());
        // Charges on last year's 03-05 and 12-31 count and the one on this year's 01-01 does not,
        // so the summary begins at 03-05 and shows 100 in and 30 out.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 1;
        saveCharge(context(), userId, "1001", userId + "-1", 30, year + "-03-05", "午饭", null);
        saveCharge(context(), userId, "2001", userId + "-1", 100, year + "-12-31", "工资", null);
        saveCharge(context(), userId, "1001", userId + "-1", 8, (year + 1) + "-01-01", "早饭", null);
        AnniversaryActivity screen = open(AnniversaryActivity.class, new Intent(context(), AnniversaryActivity.class)).get();
        assertTrue(text(screen, R.id.anniversary_first).startsWith(year + "-03-05 开始记账"));
        assertEquals(year + "年收入 100.00", text(screen, R.id.anniversary_in));
        assertEquals(year + "年支出 30.00", text(screen, R.id.anniversary_out));
        assertTrue(SpUtils.getBoolean(context(), "SP_SUMMARY_2018", false));
    }
}
