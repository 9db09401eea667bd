/*
 * Hosts a WebView that loads the URL passed in the intent, keeps the toolbar title in step with
 * page titles or fixed titles for some hosts, and hands non-http links, downloads and pop-up
 * windows to other apps. When page script calls captureScreen, the whole rendered page is drawn
 * into a scaled bitmap and written as a JPEG in the external cache on a worker. The file is then
 * offered through a share dialog or a send intent. The awaitingShareResult flag links that share
 * step to onResume, which reports the share to the server and tells the page to close its share
 * view. readArguments must run before the WebView exists, because drawWholePage decides whether
 * whole-document drawing is enabled.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lormevio.accounting.BuildConfig;
import com.lormevio.accounting.BuildFlags;
import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.ShareDialog;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.util.ToastUtils;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.JsBridge;
import com.lormevio.accounting.ui.ContentLoadingSmoothProgressBar;
import com.youyu.yysharelib.ShareManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WebActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "WebActivity";
    /**
     * Mirrors the build's debug flag; the "& true" leaves it unchanged.
     */
    private static final boolean DEBUG = BuildConfig.DEBUG & true;
    private static final int MAX_PROGRESS = 100;

    public static final String EXTRA_TITLE = "WEBPAGE_TITLE";
    public static final String EXTRA_DRAW = "WEBPAGE_DRAW";
    public static final String EXTRA_URL = "WEBPAGE_URL";
    public static final String EXTRA_SHARE = "WEBPAGE_SHARE";
    public static final String EXTRA_CONTENT = "WEBPAGE_CONTENT";

    private WebView webView;
    private String title;
    private String url;
    private ContentLoadingSmoothProgressBar progressBar;
    private boolean shareMode = false;
    //是否绘制整个页面(用于截图分享)
    private boolean drawWholePage;
    private String shareImagePath = null;
    private float drawScale = 1;
    //分享后返回页面时需要上报分享结果
    private boolean awaitingShareResult;
    private boolean useWebTitle = true;
    private boolean isPartnerPage = false;


    /**
     * Time in milliseconds of the last accepted share tap; shareContent ignores taps that come
     * within two seconds of it.
     */
    private long lastShareTime = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read first because enableSlowWholeDocumentDraw only takes effect if it is
        // called before any WebView is created.
        readArguments(getIntent());
        if (drawWholePage && Build.VERSION.SDK_INT >= 21) {
            WebView.enableSlowWholeDocumentDraw();
        }
        setContentView(R.layout.activity_web);
        initToolbar();
        webView = (WebView) findViewById(R.id.alipay_web_view);
        progressBar = (ContentLoadingSmoothProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webView.requestFocus();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new UrlOverrideClient());
        // With JavaScript enabled above, page scripts can reach JsBridge through the global name
        // "android"; this is how a page can trigger captureScreen.
        webView.addJavascriptInterface(new JsBridge(this),"android");

        // The progress bar is shown once in onCreate and hidden as soon as any load reports 100.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(final WebView view, final int newProgress) {
                if (newProgress == MAX_PROGRESS) {
                    progressBar.hide();
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // useWebTitle is cleared by updateTitleForUrl for hosts with a fixed title, so
                // page titles cannot overwrite it. In share mode the page title is still stored,
                // but the toolbar keeps the app name.
                if(useWebTitle){
                    WebActivity.this.title = title;
                    setTitle(shareMode ?
                            getResources().getString(R.string.app_name) : WebActivity.this.title);
                }
            }

            @Override
            public boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture, final Message resultMsg) {
                // The child WebView is attached to the requesting view and handed back through the
                // transport message; sendToTarget completes the window creation, and returning
                // true reports that a window was made.
                final WebView newWebView = new WebView(WebActivity.this);
                view.addView(newWebView);

                final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                // 新窗口中的链接交给外部应用打开
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Every URL the pop-up tries to load goes to ACTION_VIEW instead; a
                        // failure is ignored, and returning true keeps the child WebView from
                        // loading it.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } catch (Exception e) {
                        }
                        return true;
                    }
                });
                return true;
            }
        });


        // URLs containing this marker get user query parameters. isPartnerPage then makes every
        // later http navigation show the fixed partner title.
        if(url != null && url.contains("qiuchengPage.go")){
            isPartnerPage = true;
            url = buildUrlWithUser(url);
        }

        webView.loadUrl(url);
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Downloads are not handled in-app; the URL is opened with ACTION_VIEW so another
                // app receives it.
                Uri uri = Uri.parse(url);
                final Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });
    }

    private String buildUrlWithUser(String url){
        Uri uri = Uri.parse(url);
        Uri.Builder builder  = uri.buildUpon();
        builder.appendQueryParameter("cuserId", JZApp.getCurrentUser().getUserId())
                .appendQueryParameter("client_type","Android")
                .appendQueryParameter("client_code", MoneyUtils.getClientCode(this))
                .appendQueryParameter("mobile",JZApp.getCurrentUser().getMobileNo());
        uri = builder.build();
        logger.d("partner url->" + uri);
        return uri.toString();
    }


    /**
     * 截取屏幕
     */

    public void captureScreen() {
        // The dialog shown here is dismissed in saveBitmap's subscriber once the file step
        // finishes.
        showLoadingDialog();
        // Posting to the UI handler runs the draw on the main thread after the current message has
        // been handled.
        JZApp.getDefaultUIHandler().post(new Runnable() {
            @Override
            public void run() {
                // getContentHeight is in CSS pixels; multiplying by the scale gives view pixels,
                // so the bitmap covers the whole document rather than only the visible part.
                int webViewHeight = (int) (webView.getScale() * webView.getContentHeight());
                int webViewWidth = webView.getWidth();
                //计算bitmap占用内存, 缩放内存不足的情况
                long totalMemory = Runtime.getRuntime().maxMemory();
                // RGB_565 uses two bytes per pixel.
                long bitmapSize = webViewHeight * webViewWidth * 2;
                // Example: 1080 x 10000 gives 21,600,000 bytes. With a 64 MiB max heap the budget
                // is about 20,132,659 bytes, a ratio of about 1.073, so drawScale is about 1.036
                // and each side shrinks by roughly 3.5%, bringing the area back under budget.
                // drawScale keeps its last value between captures and only changes here.
                if (bitmapSize > totalMemory * 0.3) {
                    //计算缩放比例
                    drawScale = (float) Math.sqrt((double) bitmapSize / (totalMemory * 0.3));
                }
                Bitmap bitmap = Bitmap.createBitmap((int) (webViewWidth / drawScale), (int) (webViewHeight / drawScale), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                Matrix transform = new Matrix();
                // The canvas is scaled by the same factor, so drawing the full-size WebView fills
                // the smaller bitmap exactly.
                transform.postScale(1 / drawScale, 1 / drawScale);
                canvas.setMatrix(transform);
                webView.draw(canvas);
                saveBitmap(bitmap);
            }
        });
    }

    private void saveBitmap(final Bitmap bitmap) {
        addDisposable(Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
                // The file name is fixed, so each capture overwrites the previous image.
                shareImagePath = getContext().getExternalCacheDir() + "/yearendsummary.jpg";
                File mFile = new File(shareImagePath);
                FileOutputStream fileOutputStream = null;
                boolean success = false;
                try {
                    fileOutputStream = new FileOutputStream(mFile);
                    success = bitmap.compress(Bitmap.CompressFormat.JPEG, 90,
                            fileOutputStream);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, e.toString());
                } finally {
                    // Recycling in finally frees the bitmap whether or not compression succeeded.
                    // The media scanner is then told about the file path.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(new File(shareImagePath))));

                    try {
                        if (fileOutputStream != null) {
                            fileOutputStream.flush();
                            fileOutputStream.close();
                        }
                        // The result is the compress outcome; if flush or close fails, false is
                        // emitted instead.
                        emitter.onSuccess(success);
                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                        emitter.onSuccess(false);
                    }
                }
            }
        }).compose(JZApp.workerSIOThreadChange()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean success) throws Exception {
                // The success flag is not consulted; both branches below share whatever file sits
                // at shareImagePath.
                dismissLoadingDialog();
                // The flag selects the in-app ShareDialog; otherwise shareImage sends the file
                // straight out with an intent.
                if(BuildFlags.debugLoggingEnabled){
                    new ShareDialog(WebActivity.this, shareImagePath, new ShareDialog.DismissListener() {
                        @Override
                        public void onDismiss() {
                            //只有整页绘制的页面需要在返回时上报分享结果
                            if(drawWholePage){
                                // Setting the flag on dismiss makes the next onResume report the
                                // share and close the page's share view.
                                awaitingShareResult = true;
                            }
                        }
                    }).show(WebActivity.this);
                }else{
                    shareImage(shareImagePath);
                }
            }
        }));
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared right after the request starts, not when it answers, so a second
        // resume does not report again. closeSharePage runs on both success and error.
        if(awaitingShareResult){
            JZApp.getJzNetApi()
                    .reportShare(JZApp.getCurrentUser().getUserId(),1)
                    .compose(JZApp.workerSIOThreadChange())
                    .subscribe(new Consumer<ApiResponse>() {
                        @Override
                        public void accept(ApiResponse response) throws Exception {
                            if(webView != null){
                                webView.loadUrl("javascript:indexPage.closeSharePage()");
                            }
                            if(response.isSuccess()){
                                showToast("分享成功, 已派发2金豆");
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            if(webView != null){
                                webView.loadUrl("javascript:indexPage.closeSharePage()");
                            }
                        }
                    });
            awaitingShareResult = false;
        }else{
            // Whole-page capture pages are told to close their share view on every other resume
            // too.
            if (drawWholePage) {
                webView.loadUrl("javascript:indexPage.closeSharePage()");
            }
        }
    }

    /**
     * Builds an ACTION_SEND aimed at a fixed component of another app and wraps it in a chooser.
     * The flag is set at once, so returning from the chooser triggers the report in onResume.
     */
    private void shareImage(String path) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        intent.setComponent(comp);

        // The absolute path already starts with a slash, so this yields a file URI with one extra
        // slash.
        String url = "file:///" + path;

        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_TITLE, "分享到微博");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));


        startActivity(Intent.createChooser(intent, "分享方式"));
        awaitingShareResult = true;
    }


    /**
     * With a null intent every field keeps its default. EXTRA_DRAW must be the exact string
     * "true", while EXTRA_SHARE is read as a boolean extra.
     */
    private void readArguments(Intent intent) {
        if (intent == null) return;
        title = intent.getStringExtra(EXTRA_TITLE);
        url = intent.getStringExtra(EXTRA_URL);
        shareMode = intent.getBooleanExtra(EXTRA_SHARE, false);
        drawWholePage = "true".equals(intent.getStringExtra(EXTRA_DRAW));
    }

    private boolean updateTitleForUrl(String url){
        boolean handleTitle = true;
        if(url.startsWith("http://cms.example")){
            title = "";
            handleTitle = false;
        }else if(isPartnerPage || url.startsWith("http://forum.example")){
            title = "生财有道";
            handleTitle = false;
        }
        if(!handleTitle){
            setTitle(title);
        }
        return handleTitle;
    }


    private class UrlOverrideClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // Schemes other than http and https are sent to other apps. If that throws, a
                // toast appears and false lets the WebView try the URL itself.
                if (!url.startsWith("http")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        //防止crash (如果手机上没有安装处理某个scheme开头的url的APP, 会导致crash)
                        showToast("未安装客户端");
                        return false;
                    }
                } else {
                    //内容h5需要h5内容决定title
                    useWebTitle = updateTitleForUrl(url);
                    webView.loadUrl(url);
                }
            } catch (Exception e) {
                // Any other exception is only logged, and the method still returns true, so the
                // navigation is dropped.
                Log.e(TAG, e.toString());
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            if (DEBUG) Log.d(TAG, "page finish");
        }
    }

    @Override
    public boolean useStatusBarPadding() {
        return false;
    }

    @Override
    public boolean isImmersive() {
        return false;
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (useStatusBarPadding()) {
            //add padding to top
            toolbar.setPadding(0, MoneyUtils.getStatusBarHeight(this), 0, 0);
        }

        setSupportActionBar(toolbar);
        // Shows the intent title, or the app name when none was given, until the page reports its
        // own.
        setTitle(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title);
        // Share mode shows an up arrow with an empty action bar title, and the share button
        // instead of close.
        if (shareMode) {
            setupActionBar(toolbar);
            findViewById(R.id.close).setVisibility(View.GONE);
            findViewById(R.id.share).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.close).setVisibility(View.VISIBLE);
            findViewById(R.id.share).setVisibility(View.GONE);
        }
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
    }


    private void setupActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("");
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and only leaves the activity when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        }  else {
            super.onBackPressed();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share:
                shareContent();
                break;
            case R.id.close:
                finish();
                break;

        }
    }


    private void shareContent() {
        if (System.currentTimeMillis() - lastShareTime > 2 * 1000) {
            lastShareTime = System.currentTimeMillis();
            // The share dialog always uses the launching intent's title, content and URL, not the
            // page currently shown.
            String title = getIntent().getStringExtra(EXTRA_TITLE);
            String content = getIntent().getStringExtra(EXTRA_CONTENT);
            String url = getIntent().getStringExtra(EXTRA_URL);
            new ShareDialog(this, title, content, url).show(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // ShareManager decodes the result into the callback's code.
        ShareManager.onActivityResult(requestCode, resultCode, data, new ShareManager.ShareCallback() {
            @Override
            public void onShareResult(int requestCode_, int resultCode_) {

                // While a report is pending, onResume handles the outcome, so no toast is shown
                // here.
                if (awaitingShareResult) {
                    return;
                }

                // 0: 成功, 2: 出错, 1: 取消
                if (resultCode_ == 0) {

                    ToastUtils.makeText(getContext(), "分享成功", 0).show();


                } else if (resultCode_ == 2) {
                    ToastUtils.makeText(getContext(), "分享出错", 0).show();
                } else if (resultCode_ == 1) {
                    ToastUtils.makeText(getContext(), "分享取消", 0).show();
                } else {
                    Log.e("share", "???????");
                }
            }
        });
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onDestroy() {

        ((ViewGroup) webView.getParent()).removeAllViews();
        // The WebView is detached from its parent on the line above before being destroyed, so
        // destroy runs on a view that is no longer attached.
        webView.removeAllViews();
        webView.destroy();

        super.onDestroy();
    }

    @Override
    public void finish() {
        ((ViewGroup) getWindow().getDecorView()).removeAllViews();
        // The decor view's children are removed on the line above before finishing, so the WebView
        // is already out of the window when onDestroy runs.
        super.finish();
    }


}
