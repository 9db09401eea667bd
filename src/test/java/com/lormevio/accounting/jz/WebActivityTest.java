package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static com.lormevio.accounting.jz.MainActivityTest.waitForMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.util.JsBridge;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class WebActivityTest extends AppTestCase {

    @Test
    public void loadsTheBannersLinkAndThePagesBridgeCallReachesTheScreen() throws Exception {
        userWithDefaults(context());
        HttpServer server = standIn();
        try {
            ActivityController<MainActivity> main = openMain(context());
            waitForMain(() -> main.get().findViewById(R.id.main_fl_banner).getVisibility() == View.VISIBLE);
            // the drawer's banner opens its link
            main.get().findViewById(R.id.main_iv_banner).performClick();
            Intent intent = shadowOf(main.get()).getNextStartedActivity();
            String link = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/banner.png";
            assertEquals(link, intent.getStringExtra(WebActivity.EXTRA_URL));
            main.destroy();

            // WebActivity is built from the captured intent alone, after the main screen is gone.
            WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
            WebView webView = web.findViewById(R.id.alipay_web_view);
            assertEquals(link, shadowOf(webView).getLastLoadedUrl());
            assertTrue(webView.getSettings().getJavaScriptEnabled());

            // the page calls window.android.captureScreen(): the screen shows its loading dialog
            // while it captures (under Robolectric the page has no size, so the capture itself,
            // posted next, is left unrun)
            JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("android");
            bridge.captureScreen();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof ProgressDialog);
            assertTrue(dialog.isShowing());
        } finally {
            // Stopped even when an assertion fails, so the port does not stay bound for later
            // tests.
            server.stop(0);
        }
    }
}
