/*
 * Drives a launch end to end against a local HTTP server that serves files under
 * stubs/server/data. It builds the launcher Activity from the package's launch intent. It then
 * runs queued services, advances the main looper and taps the intro button, round by round, until
 * that Activity starts another one. It builds the next Activity, lets background work settle, and
 * records its visible texts and a screenshot. Finally it asserts the user's default book and the
 * month label.
 */
package com.lormevio.accounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.util.AppConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import io.reactivex.Single;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a phone would and shows where it lands: the launcher Activity of the
 * manifest, the services it starts, the Activity it goes on to. Plays the host's part only: the
 * app's server (the stand-in, on this machine), running the started services, and a first-run
 * tap on the intro's start button. Prints the texts on screen and writes target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void startsIntoMainActivityWithTheDefaultBook() throws Exception {
        HttpServer server = stubsServer();
        try {
            // Port 0 lets the system pick a free port. The domain is set before any Activity is
            // built, so every request the app makes goes to the local server.
            AppConfig.setDomain("http://127.0.0.1:" + server.getAddress().getPort());
            Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
            Activity start = Robolectric.buildActivity(launchedClass(launch), launch).setup().get();
            Intent next = null;
            // At most 100 rounds of 100 ms of looper time each. If no Activity has started by
            // then, next stays null and launchedClass throws.
            for (int i = 0; i < 100 && next == null; i++) {
                runStartedServices();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                View intro = start.findViewById(R.id.intro_start);
                if (intro != null && intro.isShown()) {
                    intro.performClick();
                }
                next = shadowOf(start).getNextStartedActivity();
            }
            Activity main = Robolectric.buildActivity(launchedClass(next), next).setup().get();
            // Twenty rounds give services started by the new Activity, and the work they trigger,
            // time to finish before the screen is read.
            for (int i = 0; i < 20; i++) {
                runStartedServices();
                settle();
            }
            List<String> texts = new ArrayList<>();
            collectTexts(main.getWindow().getDecorView(), texts);
            System.out.println(main.getClass().getSimpleName() + " shows: " + texts);
            writePng(main, new File("target/start.png"));

            assertTrue(main instanceof MainActivity);
            // The default book of the new user is the current one, and its month is on screen.
            String userId = JZApp.getCurrentUserId();
            assertEquals(userId, JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId());
            // Calendar.MONTH counts from 0, so in May it is 4 and the expected label starts with
            // 5.
            String month = (Calendar.getInstance().get(Calendar.MONTH) + 1) + "月支出";
            // Passing texts as the message prints what was on screen when the label is missing.
            assertTrue(texts.toString(), texts.contains(month));
        } finally {
            server.stop(0);
        }
    }

    public static HttpServer stubsServer() throws Exception {
        return server.StandInServer.start(0, new File("stubs/server/data"));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launchedClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /**
     * What Android does with a started IntentService: runs its intent off the main thread.
     */
    public static void runStartedServices() throws Exception {
        Intent intent;
        // Drains the queue until it is empty, so services started while an intent is handled also
        // run within this call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Intents for services that are not IntentServices are dequeued and dropped without
            // running.
            if (!IntentService.class.isAssignableFrom(type)) {
                continue;
            }
            IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
            // getDeclaredMethod finds only a method the class itself declares, so an IntentService
            // that inherits onHandleIntent throws NoSuchMethodException here. The call runs on the
            // test thread and returns only when the intent has been handled.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        }
        settle();
    }

    public static void settle() {
        // Blocks until a task on the worker scheduler has run. If that scheduler runs tasks in
        // order, work queued before the task has finished. The main looper is then idled so that
        // results posted back to the main thread are delivered.
        Single.just(0).subscribeOn(JZApp.workerScheduler()).blockingGet();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static void collectTexts(View view, List<String> texts) {
        // A hidden view hides its whole subtree, so the method returns before recursing. Texts are
        // collected depth first, in child order.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void writePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Fixed at 720 by 1280 pixels, so the picture does not depend on the simulated screen. The
        // target directory must already exist, or FileOutputStream throws.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
