/*
 * Keeps a static list of Activity references in registration order. The last entry counts as the
 * top screen, and finishAll walks all of them. Every method is static and shares the one list.
 */
package com.lormevio.accounting.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The stack of open screens, oldest first. BaseActivity registers each screen when it is created
 * and removes it when it is destroyed.
 */
public class ActivityHelper {

    private static final List<Activity> activities = new ArrayList<>();

    /**
     * Registers the screen once; registering it again changes nothing.
     */
    public static void init(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public static void remove(Activity activity) {
        activities.remove(activity);
    }

    /**
     * The screen opened last that is still open, or null when none is.
     */
    public static Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public static void finishAll() {
        // Iterates over a copy, so a remove made while screens finish cannot disturb the loop;
        // screens already finishing are skipped.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
