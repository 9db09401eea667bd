/*
 * A patch restart takes two calls: canRestartNow first, then restartProcess, which finishes every
 * activity the helper knows of before killing the process.
 */
package com.lormevio.accounting.tinker;

import android.content.Context;
import android.os.Process;

import com.lormevio.accounting.util.ActivityHelper;

/**
 * Restarts the app's process so that a patch just applied is loaded.
 */
public class RestartHelper {

    /**
     * True while no screen of the app is open, so a restart goes unseen.
     */
    public static boolean canRestartNow() {
        return ActivityHelper.getTopActivity() == null;
    }

    /**
     * Ends this process; the system starts the app anew when it is next used.
     */
    public static void restartProcess(Context context) {
        ActivityHelper.finishAll();
        // Killing this process's own pid ends it at once; nothing after this line runs.
        Process.killProcess(Process.myPid());
    }
}
