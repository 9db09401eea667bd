package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.AddRecordActivityTest.waitFor;
import static com.lormevio.accounting.jz.MainActivityTest.fragment;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.settleMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.EditText;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.LoginEvent;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The user centre, opened from the "mine" tab; the helper here serves the tests of the tab's
 * other screens too.
 */
public class UserCenterActivityTest extends AppTestCase {

    /**
     * Set by each test from standIn() and stopped by stopStandIn after it.
     */
    private HttpServer server;

    /**
     * Opens the main screen with the server stand-in, taps the entry of its "mine" tab and gives
     * the intent that the tap starts.
     */
    static Intent tapMineEntry(Context context, int entryId) throws Exception {
        userWithDefaults(context);
        ActivityController<MainActivity> main = openMain(context);
        main.get().findViewById(R.id.me_layout).performClick();
        settleMain();
        fragment(main.get(), MineFragment.class).getView().findViewById(entryId).performClick();
        // Drains every intent the main screen started; the last one with an explicit component
        // wins, and null is returned if the tap started none.
        Intent started = null;
        Intent next;
        while ((next = shadowOf(main.get()).getNextStartedActivity()) != null) {
            // MainActivity may also ask for a permission; the entry's screen is the app's own.
            if (next.getComponent() != null) {
                started = next;
            }
        }
        // The main screen is destroyed before returning, so the caller works only from the
        // returned intent.
        main.destroy();
        return started;
    }

    @After
    public void stopStandIn() {
        server.stop(0);
    }

    @Test
    public void savesNicknameAndSignatureAndRefusesToUploadAnEmptyNickname() throws Exception {
        server = standIn();
        List<Object> events = new ArrayList<>();
        // Collects every bus event posted while the screen runs, so the LoginEvent can be looked
        // for after saving.
        Disposable subscription = JZApp.getEBus().toObservable().subscribe(events::add);
        UserCenterActivity screen = open(UserCenterActivity.class, tapMineEntry(context(), R.id.mine_user_center)).get();
        EditText nickname = screen.findViewById(R.id.real_name);
        ((EditText) screen.findViewById(R.id.self_signature)).setText("天天记账");

        // an empty nickname: the upload stops at the check, before the server
        nickname.setText("");
        screen.findViewById(R.id.self_signature_upload).performClick();
        assertEquals("请填写昵称", ShadowToast.getTextOfLatestToast());

        nickname.setText("小明");
        screen.findViewById(R.id.self_signature_upload).performClick();
        waitFor(() -> "上传成功！".equals(ShadowToast.getTextOfLatestToast()));

        screen.findViewById(R.id.save_user_info).performClick();
        // Saving finishes the screen; the stored user is read only after that, so the write is
        // complete.
        waitFor(screen::isFinishing);
        User stored = DBHelper.getInstance(context()).getUserDao().queryForId(JZApp.getCurrentUserId());
        assertEquals("小明", stored.getRealName());
        assertEquals("天天记账", stored.getUserSignature());
        // Saving also posts a LoginEvent on the app's bus.
        assertTrue(events.stream().anyMatch(e -> e instanceof LoginEvent));
        subscription.dispose();
    }

    @Test
    public void aFailedAvatarDownloadKeepsTheDefaultAndAnUploadedPickedPhotoIsKept() throws Exception {
        server = standIn();
        List<Throwable> unhandled = new ArrayList<>();
        // Errors that RxJava cannot deliver are gathered here, so the failed avatar download shows
        // up in the final check instead of being thrown; the finally block restores the default
        // handler for later tests.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        try {
            Intent intent = tapMineEntry(context(), R.id.mine_user_center);
            JZApp.getCurrentUser().setIcon("files/missing.png");
            UserCenterActivity screen = open(UserCenterActivity.class, intent).get();
            // A three-byte file stands in as the picked photo on external storage.
            File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");
            photo.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(photo)) {
                out.write(new byte[]{1, 2, 3});
            }
            // FileProvider keeps the folders of the first test that asked it for a uri
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            // Without this grant the album entry would not start the picker.
            shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            screen.findViewById(R.id.user_image).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.from_album).performClick();
            // The picker's result hands back the photo's path in the "selector_results" list, as
            // the screen expects.
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putStringArrayListExtra("selector_results", new ArrayList<>(Arrays.asList(photo.getPath()))));
            // no crop app here, so the picked photo is uploaded as it is
            waitFor(screen::isFinishing);
            // The picked file must still exist after the upload.
            assertTrue(photo.isFile());
        } finally {
            RxJavaPlugins.reset();
        }
        // An empty list prints as "[]", so this holds only if nothing reached RxJava's error
        // handler.
        assertEquals("[]", unhandled.toString());
    }
}
