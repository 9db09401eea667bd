// Stand-in for the com.youyu.yystat analytics SDK (not served by any registry): events are only
// written to android.util.Log.
package com.youyu.yystat;

import android.content.Context;
import android.util.Log;

public class Stat {

    private static final String TAG = "Stat";

    public static void init(Context context) {
        Log.d(TAG, "init " + context.getPackageName());
    }

    public static void onEvent(Context context, String event, String value) {
        Log.d(TAG, "event " + event + ": " + value);
    }

    public static void onExit(Context context) {
        Log.d(TAG, "exit");
    }
}
