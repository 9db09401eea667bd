package com.lormevio.accounting.util;

import android.webkit.JavascriptInterface;

import com.lormevio.accounting.jz.WebActivity;

/**
 * What a page in WebActivity may call, as window.android: captureScreen() takes a picture of
 * the whole page and shares it.
 */
public class JsBridge {

    private final WebActivity activity;

    public JsBridge(WebActivity activity) {
        this.activity = activity;
    }

    /**
     * Called on the WebView's own thread; the capture runs on the main thread.
     */
    @JavascriptInterface
    public void captureScreen() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.captureScreen();
            }
        });
    }
}
