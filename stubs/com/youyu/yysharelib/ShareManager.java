// Stand-in for the com.youyu.yysharelib sharing SDK (not served by any registry). No share SDK
// runs in this build, so no activity result is its own and no share result is reported.
package com.youyu.yysharelib;

import android.content.Intent;

public class ShareManager {

    public interface ShareCallback {

        /**
         * resultCode: 0 done, 1 cancelled, 2 failed.
         */
        void onShareResult(int requestCode, int resultCode);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data, ShareCallback callback) {
    }
}
