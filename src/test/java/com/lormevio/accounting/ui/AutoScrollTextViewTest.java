/*
 * Checks that AutoScrollTextView shows its texts in turn, wraps back to the first, and stays put
 * once stopped. Time is advanced by idling the main looper rather than by waiting.
 */
package com.lormevio.accounting.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.lormevio.accounting.AppTestCase;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Installs RealViewAnimator in place of Robolectric's ViewAnimator shadow for every test in this
 * class.
 */
@Config(shadows = AutoScrollTextViewTest.RealViewAnimator.class)
public class AutoScrollTextViewTest extends AppTestCase {

    /**
     * Robolectric's own ViewAnimator shadow keeps the shown child apart from the field that
     * ViewSwitcher.getNextView reads; this one lets the framework's code run.
     */
    @Implements(ViewAnimator.class)
    public static class RealViewAnimator extends ShadowViewGroup {
    }

    /**
     * Reads the text of the child the switcher currently shows.
     */
    private static String shown(AutoScrollTextView view) {
        return ((TextView) view.getCurrentView()).getText().toString();
    }

    @Test
    public void switchesThroughItsTextsUntilStopped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoScrollTextView view = new AutoScrollTextView(activity);
        activity.setContentView(view);
        view.setTextList(Arrays.asList("one", "【tag】two", "three"));
        view.startScroll();
        // Running the queued work shows the first text.
        shadowOf(getMainLooper()).idle();
        assertEquals("one", shown(view));
        // Each 4000 ms of looper time advances one text; after the third text it wraps back to the
        // first.
        shadowOf(getMainLooper()).idleFor(4000, TimeUnit.MILLISECONDS);
        assertEquals("【tag】two", shown(view));
        shadowOf(getMainLooper()).idleFor(4000, TimeUnit.MILLISECONDS);
        assertEquals("three", shown(view));
        shadowOf(getMainLooper()).idleFor(4000, TimeUnit.MILLISECONDS);
        assertEquals("one", shown(view));

        view.stopScroll();
        // After stopScroll, five such periods pass without any change.
        shadowOf(getMainLooper()).idleFor(20000, TimeUnit.MILLISECONDS);
        assertEquals("one", shown(view));
    }
}
