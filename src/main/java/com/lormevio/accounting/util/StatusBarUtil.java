/*
 * Turns the light status bar flag on or off for a window, and gets the status bar height from
 * MoneyUtils.
 */
package com.lormevio.accounting.util;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;

public class StatusBarUtil {

    /**
     * A light status bar draws dark icons (API 23 and up); otherwise the icons are light.
     */
    public static void setLightStatusBar(Window window, boolean light) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = window.getDecorView();
        // Starts from the decor's current flags and changes only the light-status-bar bit, so
        // other system UI flags, such as fullscreen, keep their values.
        int flags = decor.getSystemUiVisibility();
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    public static int getStatusBarHeight(Context context) {
        return MoneyUtils.getStatusBarHeight(context);
    }
}
