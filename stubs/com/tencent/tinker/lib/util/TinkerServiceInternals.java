// Stand-in for Tinker's service internals (Tinker hot patching is not served by any registry).
// This build starts no patch process, so there is none to kill.
package com.tencent.tinker.lib.util;

import android.content.Context;

public class TinkerServiceInternals {

    public static void killTinkerPatchServiceProcess(Context context) {
    }
}
