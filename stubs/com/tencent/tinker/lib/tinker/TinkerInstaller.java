// Stand-in for Tinker's installer (Tinker hot patching is not served by any registry). This
// build applies no hot patches: a received patch is logged and left alone.
package com.tencent.tinker.lib.tinker;

import android.content.Context;

import com.tencent.tinker.lib.util.TinkerLog;

public class TinkerInstaller {

    private static final String TAG = "Tinker.TinkerInstaller";

    public static void onReceiveUpgradePatch(Context context, String patchLocation) {
        TinkerLog.i(TAG, "hot patching is not available, patch not applied: %s", patchLocation);
    }
}
