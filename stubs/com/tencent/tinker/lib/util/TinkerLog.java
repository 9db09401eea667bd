// Stand-in for Tinker's log (Tinker hot patching is not served by any registry): writes to
// android.util.Log.
package com.tencent.tinker.lib.util;

import android.util.Log;

public class TinkerLog {

    public static void i(String tag, String format, Object... args) {
        Log.i(tag, args.length == 0 ? format : String.format(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, args.length == 0 ? format : String.format(format, args));
    }
}
