/*
 * Returns the toast without showing it, so the caller must call show. Any Context works, since
 * only its application context is used.
 */
package com.lormevio.accounting.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Builds toasts on the application context, so a toast may outlive the screen that shows it.
 */
public class ToastUtils {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context.getApplicationContext(), text, duration);
    }
}
