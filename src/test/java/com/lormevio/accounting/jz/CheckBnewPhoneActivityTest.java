/*
 * Walks the phone rebinding flow screen by screen under Robolectric: the bound screen from the
 * mine tab entry, the password step, the new number step and the code step, each opened from the
 * intent the previous screen started. The HTTP server from standIn() answers the flow's network
 * calls and is stopped after each test. The current user in JZApp and the user row in the database
 * are the shared state the assertions read. A later sign-in on a switched device checks that the
 * new number leads to the same user.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.waitFor;
import static com.lormevio.accounting.jz.LoginsActivityTest.openSignIn;
import static com.lormevio.accounting.jz.LoginsActivityTest.signIn;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static com.lormevio.accounting.jz.MainActivityTest.text;
import static com.lormevio.accounting.jz.UserCenterActivityTest.tapMineEntry;
import static com.lormevio.accounting.sync.SyncServiceTest.switchDevice;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Rebinding the phone from the "mine" tab: the bound number, the password, the new number, and
 * the SMS code of the stand-in (stubs/server/data/user/bindPhone/code=1234.json).
 */
public class CheckBnewPhoneActivityTest extends AppTestCase {

    /**
     * Assigned by the test itself and stopped in stopStandIn; stop(0) closes it without waiting
     * for exchanges still in progress.
     */
    private HttpServer server;

    @After
    public void stopStandIn() {
        server.stop(0);
    }

    /**
     * The intent that the screen starts next, once its work on the IO threads is done.
     */
    private static Intent nextStarted(Activity screen) throws Exception {
        // A one-element array lets the lambda keep the intent it finds. The null check in front
        // short-circuits, so an intent that getNextStartedActivity has already handed out is not
        // fetched again on a later evaluation.
        Intent[] next = new Intent[1];
        waitFor(() -> next[0] != null || (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void bindsTheNewNumberWithTheIssuedCodeAndRefusesAWrongOne() throws Exception {
        server = standIn();
        // Set before the bound screen opens, so that screen shows 13800000001 with its middle four
        // digits masked.
        JZApp.getCurrentUser().setMobileNo("13800000001");
        ChangeBindActivity bound = open(ChangeBindActivity.class, tapMineEntry(context(), R.id.mine_bind_phone)).get();
        assertEquals("已绑定手机号：138****0001", text(bound.getWindow().getDecorView(), R.id.tv_bind_phone));

        bound.findViewById(R.id.btn_change_bind).performClick();
        // The password step and the later code step are both CheckBnewPhoneActivity; only the
        // toolbar title tells them apart.
        CheckBnewPhoneActivity password = open(CheckBnewPhoneActivity.class, nextStarted(bound)).get();
        assertEquals("更换手机号", ((Toolbar) password.findViewById(R.id.toolbar)).getTitle());
        ((EditText) password.findViewById(R.id.et_pwd)).setText("abc123");
        password.findViewById(R.id.btn_next_step).performClick();
        CheckNewPhoneActivity newPhone = open(CheckNewPhoneActivity.class, nextStarted(password)).get();
        ((EditText) newPhone.findViewById(R.id.et_phone)).setText("13900000002");
        newPhone.findViewById(R.id.btn_next_step).performClick();

        // the code step sends the SMS code as it opens
        CheckBnewPhoneActivity code = open(CheckBnewPhoneActivity.class, nextStarted(newPhone)).get();
        waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("绑定新手机号", ((Toolbar) code.findViewById(R.id.toolbar)).getTitle());
        EditText codeInput = code.findViewById(R.id.et_code);
        codeInput.setText("0000");
        code.findViewById(R.id.btn_next_step).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code leaves the current user's number at the old one.
        assertEquals("13800000001", JZApp.getCurrentUser().getMobileNo());

        codeInput.setText("1234");
        code.findViewById(R.id.btn_next_step).performClick();
        waitFor(code::isFinishing);
        // Read from the user row in the database, so the new number must be stored and not only
        // set on the in-memory user.
        assertEquals("13900000002", DBHelper.getInstance(context()).getUserDao()
                .queryForId(JZApp.getCurrentUserId()).getMobileNo());
        ChangeBindActivity again = open(ChangeBindActivity.class, nextStarted(code)).get();
        assertEquals("已绑定手机号：139****0002", text(again.getWindow().getDecorView(), R.id.tv_bind_phone));

        // a second device signs in with the new number as the same user
        String userId = JZApp.getCurrentUserId();
        switchDevice(context(), "A", "B");
        signIn(openSignIn(), "13900000002");
        assertEquals(userId, JZApp.getCurrentUserId());
    }
}
