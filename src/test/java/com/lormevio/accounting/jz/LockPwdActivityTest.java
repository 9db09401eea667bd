/*
 * Checks the fingerprint lock in two places: when the app starts cold, and when the main screen
 * comes back from the background. lockWithOneFinger starts the local server, sets up the
 * fingerprint shadow and turns the lock on for a fresh user. The tests then reach LockPwdActivity
 * and feed it a failing or a matching finger through the shadow. Only a match may finish the lock
 * and start the main screen.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.open;
import static com.lormevio.accounting.jz.AddRecordActivityTest.settle;
import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.StartApp;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * The fingerprint lock as StartActivity puts it before the main screen; Robolectric's
 * fingerprint shadow plays the device's sensor with one finger enrolled.
 */
public class LockPwdActivityTest extends AppTestCase {

    private HttpServer server;

    @After
    public void stopStandIn() {
        // Each test calls lockWithOneFinger first, so server is set when this runs.
        server.stop(0);
    }

    /**
     * Starts the app from StartActivity, taps through the intro, and gives the intent it goes on with.
     */
    private Intent startApp() throws Exception {
        Activity start = Robolectric.buildActivity(StartActivity.class,
                new Intent(context(), StartActivity.class)).setup().get();
        Intent next = null;
        // Each round runs the services the app started, moves the main looper on 100 ms and taps
        // the intro's start button if it shows. There are at most 100 rounds, about 10 s of looper
        // time, and null comes back if nothing was started by then.
        for (int i = 0; i < 100 && next == null; i++) {
            StartApp.runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View intro = start.findViewById(R.id.intro_start);
            if (intro != null && intro.isShown()) {
                intro.performClick();
            }
            next = shadowOf(start).getNextStartedActivity();
        }
        return next;
    }

    /**
     * Starts the server stand-in and gives a user with the fingerprint lock on; the sensor has one
     * finger enrolled.
     */
    private ShadowFingerprintManager lockWithOneFinger() throws Exception {
        server = standIn();
        ShadowFingerprintManager sensor = Shadow.extract(context().getSystemService(FingerprintManager.class));
        // Hardware and the enrolled finger are set before the user turns the lock on.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        userWithDefaults(context());
        // The user must exist before the flag is set, since it goes through the current user's
        // extra.
        JZApp.getCurrentUser().getUserExtra().setHasFingerPwd(context(), true);
        return sensor;
    }

    private static void assertAMatchingFingerOpensTheMainScreen(ShadowFingerprintManager sensor, LockPwdActivity lock) {
        // authenticationSucceeds calls the lock's callback; settle runs what that posts before the
        // finish and the started intent are checked.
        sensor.authenticationSucceeds();
        settle();
        assertTrue(lock.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMatchingFingerOpensTheMainScreenAndAFailedOneStays() throws Exception {
        ShadowFingerprintManager sensor = lockWithOneFinger();

        Intent next = startApp();
        assertEquals(LockPwdActivity.class.getName(), next.getComponent().getClassName());
        LockPwdActivity lock = open(LockPwdActivity.class, next).get();

        // A failed attempt must leave the lock open and start nothing.
        sensor.authenticationFails();
        settle();
        assertFalse(lock.isFinishing());
        assertNull(shadowOf(lock).getNextStartedActivity());

        assertAMatchingFingerOpensTheMainScreen(sensor, lock);
    }

    @Test
    public void theMainScreenComingBackFromTheBackgroundIsLockedUntilAMatchingFinger() throws Exception {
        ShadowFingerprintManager sensor = lockWithOneFinger();
        ActivityController<MainActivity> main = MainActivityTest.openMain(context());
        // Drains the intents the main screen started while opening, so the next one read is what
        // the return from the background started.
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
            // what the main screen started as it opened
        }

        // Stopping and then restarting and resuming plays the app going to the background and
        // back.
        main.pause().stop();
        main.restart().resume();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LockPwdActivity.class.getName(), next.getComponent().getClassName());
        LockPwdActivity lock = open(LockPwdActivity.class, next).get();
        assertAMatchingFingerOpensTheMainScreen(sensor, lock);
        // This test built the main screen itself, so it destroys it here.
        main.destroy();
    }
}
