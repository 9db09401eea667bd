/*
 * Splash screen that picks a start background, prepares app state and then sends the user on to
 * MainActivity. onCreate seeds default keywords, stores any incoming deep link as the pending URI
 * and starts sync. When no user exists yet, it also picks a background in showStartBackground. The
 * order of preference is text card, Lottie animation, stored image, then the bundled image; a
 * source that fails has its preference key cleared and the choice runs again. Navigation is
 * started either by delayNavigate, a Runnable on the shared main-thread handler, or at once by
 * onUserReady. navigateToMain clears that handler first, so only one path ends up starting
 * MainActivity.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.Cancellable;
import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieImageAsset;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.lormevio.accounting.BuildFlags;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.LoginEvent;
import com.lormevio.accounting.net.data.StartTextData;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.AnalyticsUtils;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.SpUtils;
import com.jsoniter.JsonIterator;
import com.youyu.yystat.Stat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class StartActivity extends BaseActivity {

    /**
     * An empty stored value under this key makes the delayed navigation show the intro guide
     * instead of going straight to the main screen.
     */
    public static final String INTRO_VERSION_KEY = "INTRO_VERSION_08";

    /**
     * When the launch intent sets this extra to true, navigateToMain skips the lock screen even if
     * a gesture or fingerprint password is set.
     */
    public static final String NO_LOCK_PARAM = "PARAM_NO_LOCK";

    /**
     * Shortest time the splash stays up; the Lottie path uses the longer of this and the animation
     * length.
     */
    private static final long SPLASH_DELAY_MS = 2200L;

    /**
     * Shared by every delayed navigation and the 10ms user poll; navigateToMain and onDestroy
     * clear all of its callbacks.
     */
    private Handler handler;

    /**
     * Set only on the Lottie path, so that onDestroy can cancel a composition that is still
     * loading.
     */
    private Cancellable animationTask;

    private boolean noLock;

    private LottieAnimationView backgroundView;

    public Handler getHandler() {
        return handler;
    }

    /**
     * The handler is bound to the main looper at construction, so every posted Runnable touches
     * views on the UI thread.
     */
    public StartActivity() {
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected boolean useTranslucentStatusBar() {
        return true;
    }

    @Override
    protected boolean useSwipeBack() {
        return false;
    }

    @Override
    protected boolean useLockCheck() {
        return false;
    }

    @Override
    protected void applyEnterAnimation() {
    }

    @Override
    protected void applyExitAnimation() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        backgroundView = (LottieAnimationView) findViewById(R.id.bg_start);
        Intent firstIntent = getIntent();
        noLock = firstIntent.getBooleanExtra(NO_LOCK_PARAM, false);
        // The user state is read once here; it decides both whether a background is picked and how
        // navigation is triggered further down.
        boolean hasUser = JZApp.getCurrentUserNoGenerate() != null;
        if (!hasUser) {
            // Under strict mode, a recent install always gets the bundled image, whatever custom
            // start backgrounds are stored.
            if (BuildFlags.strictModeEnabled && MoneyUtils.getTimeSinceInstall(getContext()) < 259200000L) {
                // 不足三天时使用默认启动图
                backgroundView.setImageResource(R.drawable.bg_start);
                delayNavigate(SPLASH_DELAY_MS);
            } else if (TextUtils.isEmpty(SpUtils.getString(getContext(), INTRO_VERSION_KEY))) {
                delayNavigate(SPLASH_DELAY_MS);
            } else {
                // Only returning installs with no user yet reach the custom background logic.
                showStartBackground();
            }
        }
        // Seeds a fixed set of nine keywords only when the set has never been stored; an empty
        // stored set is kept as it is.
        if (SpUtils.getStringSet(this, "SP_AUTOCONFIG_KEY") == null) {
            Set<String> keys = new HashSet<>();
            keys.add("居住");
            keys.add("房租");
            keys.add("租房");
            keys.add("住房");
            keys.add("房贷");
            keys.add("车贷");
            keys.add("工资");
            keys.add("公积金");
            keys.add("社保金");
            SpUtils.putStringSet(this, "SP_AUTOCONFIG_KEY", keys);
        }
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            String path = uri.getPath();
            // A share-book join link is rewritten into an in-app URI for JoinShareBooksActivity,
            // carrying the code query parameter as PARAM_CODE; any other URI is stored unchanged.
            if ("/joinShareBook".equals(path)) {
                String code = uri.getQueryParameter("code");
                Map<String, String> params = new HashMap<>(1);
                params.put("PARAM_CODE", code);
                uri = MoneyUtils.getActivityUri(JoinShareBooksActivity.class, params);
            }
            JZApp.setPendingUri(uri);
        }
        // Sync and file setup start on every launch, before the user check below decides how
        // navigation happens.
        SyncService.startSync(getApplicationContext(), true, null);
        AppFiles.init();
        // An existing user means navigation happens at once; otherwise the first LoginEvent calls
        // onUserReady, which navigates only if a deep link is pending.
        if (hasUser) {
            onUserReady(true);
        } else {
            addDisposable(JZApp.getEBus().ofType(LoginEvent.class).subscribe(new Consumer<LoginEvent>() {
                @Override
                public void accept(LoginEvent loginEvent) throws Exception {
                    onUserReady(false);
                }
            }));
        }
    }

    /**
     * The composition and image delegate are set before playback, so image layers can resolve
     * their bitmaps. A 3000ms animation delays navigation 3000ms, while a 1500ms one still waits
     * 2200ms.
     */
    private void showLottie(LottieComposition composition, ImageAssetDelegate assetDelegate) {
        backgroundView.setComposition(composition);
        backgroundView.setImageAssetDelegate(assetDelegate);
        backgroundView.playAnimation();
        delayNavigate(Math.max((long) composition.getDuration(), SPLASH_DELAY_MS));
    }

    /**
     * Returns null when the stream can't be decoded. The stream is always closed, even if decoding
     * throws.
     */
    private Bitmap decodeBitmap(InputStream inputStream) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = true;
            options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
            return BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            MoneyUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Each fallback clears the key that failed and calls itself again, so the recursion ends once
     * every path key is empty and the bundled image is shown.
     */
    private void showStartBackground() {
        int version = SpUtils.getInt(this, "SP_START_VERSION", 0);
        // A stored version below 828, or 0 when none is stored, wipes all three cached background
        // keys and records 828. The -1 written by showTextImage on failure forces this wipe.
        if (828 > version) {
            SpUtils.putString(this, "SP_START_BG1", "");
            SpUtils.putString(this, "SP_START_LOTTIE", "");
            SpUtils.putString(this, "SP_START_TEXTIMG", "");
            SpUtils.putInt(this, "SP_START_VERSION", 828);
        }
        final String filePath = SpUtils.getString(this, "SP_START_BG1");
        final String lottieFilePath = SpUtils.getString(this, "SP_START_LOTTIE");
        // Only the flag value is checked here; the card content is always read from textimg.json
        // in the app's files directory.
        if (!TextUtils.isEmpty(SpUtils.getString(this, "SP_START_TEXTIMG"))) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(new File(getFilesDir(), "textimg.json"));
                StartTextData.Result.TextImage data = JsonIterator.deserialize(JZApp.getJsoniterConfig(),
                        MoneyUtils.readString(inputStream), StartTextData.Result.TextImage.class);
                // The image path is passed along so it is drawn behind the text card rather than
                // on its own.
                showTextImage(filePath, data);
            } catch (Exception e) {
                SpUtils.putString(this, "SP_START_TEXTIMG", "");
                logger.d("loadBgDrawable textimg failed ", e);
                // A missing file or bad JSON turns the card off, and the retry falls through to
                // the Lottie or image path.
                showStartBackground();
            } finally {
                MoneyUtils.closeQuietly(inputStream);
            }
        } else if (!TextUtils.isEmpty(lottieFilePath)) {
            FileInputStream inputStream = null;
            final File lottieDir;
            try {
                // The image assets are expected in the first subdirectory next to the animation
                // file; if there is none, lottieDir stays null.
                File file = new File(lottieFilePath);
                if (file.exists()) {
                    inputStream = new FileInputStream(file);
                    // listFiles can return null, which makes the loop throw; that lands in the
                    // same catch as a missing file.
                    File[] files = file.getParentFile().listFiles();
                    File dir = null;
                    for (File f : files) {
                        if (f.isDirectory()) {
                            dir = f;
                            break;
                        }
                    }
                    lottieDir = dir;
                } else {
                    // Thrown only to reach the shared catch, which clears the Lottie key and
                    // retries.
                    throw new NullPointerException();
                }
            } catch (Exception e) {
                SpUtils.putString(this, "SP_START_LOTTIE", "");
                showStartBackground();
                return;
            }
            // Loading finishes through the listener; the returned Cancellable is kept for
            // onDestroy.
            animationTask = LottieComposition.Factory.fromInputStream(inputStream,
                    new OnCompositionLoadedListener() {
                @Override
                public void onCompositionLoaded(@Nullable LottieComposition composition) {
                    // A composition that failed to parse is handled like a missing file: the key
                    // is cleared and the next source is tried.
                    if (composition == null) {
                        SpUtils.putString(StartActivity.this, "SP_START_LOTTIE", "");
                        showStartBackground();
                        return;
                    }
                    showLottie(composition, new ImageAssetDelegate() {
                        @Override
                        public Bitmap fetchBitmap(LottieImageAsset asset) {
                            // Each image asset is looked up by file name in the directory found
                            // above.
                            File srcFile = new File(lottieDir, asset.getFileName());
                            try {
                                InputStream is = new FileInputStream(srcFile);
                                return decodeBitmap(is);
                            } catch (FileNotFoundException e) {
                                // The missing image is only logged; returning null leaves that
                                // asset without a bitmap while the animation still plays.
                                logger.d("Unable read lottie image->" + srcFile.getAbsolutePath());
                            }
                            return null;
                        }
                    });
                }
            });
        } else if (!TextUtils.isEmpty(filePath)) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(filePath);
                Bitmap bitmap = decodeBitmap(inputStream);
                if (bitmap == null) {
                    // A file that exists but doesn't decode is treated like a missing one.
                    throw new NullPointerException();
                }
                backgroundView.setImageBitmap(bitmap);
                delayNavigate(SPLASH_DELAY_MS);
            } catch (Exception pex) {
                SpUtils.putString(this, "SP_START_BG1", "");
                showStartBackground();
            }
        } else {
            // Final fallback, reached when no custom background key holds a value.
            backgroundView.setImageResource(R.drawable.bg_start);
            delayNavigate(SPLASH_DELAY_MS);
        }

    }

    /**
     * Fills the text card and its background, then schedules navigation. Where the error is caught
     * decides how much stored state is reset.
     */
    private void showTextImage(String bgFilePath, final StartTextData.Result.TextImage data) {
        try {
            findViewById(R.id.rl_texts).setVisibility(View.VISIBLE);
            // The button skips the rest of the splash and opens the main screen at once.
            findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                    boolean needPwd = userExtra.hasGesturePwd() || userExtra.hasFingerPwd(getContext());
                    navigateToMain(needPwd, false);
                }
            });
            List<StartTextData.Result.TextImage.Article> artList = data.getArticles();
            Random random = new Random();
            // nextInt throws IllegalArgumentException for an empty article list; the general catch
            // below turns the card off.
            int artIndex = random.nextInt(artList.size());
            TextView txtView = (TextView) findViewById(R.id.text);
            TextView txtAutor = (TextView) findViewById(R.id.editor);
            TextView txtAppName = (TextView) findViewById(R.id.name);
            TextView txtDays = (TextView) findViewById(R.id.account_days);
            // With a translucent status bar, the day counter is moved down by 30dp plus the status
            // bar height, so it stays clear of the bar.
            if (isStatusBarTranslucent()) {
                int margin = MoneyUtils.dpToPx(this, 30.0f) + MoneyUtils.getStatusBarHeight(this);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) txtDays.getLayoutParams();
                params.topMargin = margin;
                txtDays.setLayoutParams(params);
            }
            txtView.setText(artList.get(artIndex).getText());
            txtAutor.setText(artList.get(artIndex).getEditor());
            String appName = getResources().getString(R.string.app_name);
            Date now = new Date();
            long beginTime = SpUtils.getLong(this,
                    "SP_START_DATE" + JZApp.getCurrentUser().getUserId(), -1);
            // The start date is stored per user, with -1 meaning unset. The elapsed time is cut
            // down to whole days: 2.5 days after the start shows 2, and zero or negative time
            // hides the counter and its caption.
            if (beginTime != -1) {
                long days = now.getTime() - beginTime;
                if (days > 0) {
                    txtDays.setText((int) (days / (24 * 60 * 60 * 1000)) + "天");
                } else {
                    txtDays.setVisibility(View.GONE);
                    findViewById(R.id.sub_msg).setVisibility(View.GONE);
                }
            } else {
                txtDays.setVisibility(View.GONE);
                findViewById(R.id.sub_msg).setVisibility(View.GONE);
            }
            txtAppName.setText(appName);
            // The stream opened here is closed by decodeBitmap.
            if (!TextUtils.isEmpty(bgFilePath)) {
                Bitmap bitmap = decodeBitmap(new FileInputStream(bgFilePath));
                if (bitmap == null) {
                    throw new NullPointerException();
                }
                backgroundView.setImageBitmap(bitmap);
            } else {
                backgroundView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            }
            delayNavigate(SPLASH_DELAY_MS);
        } catch (NullPointerException e) {
            logger.d("load txtimg failed..", e);
            SpUtils.putString(this, "SP_START_BG1", "");
            backgroundView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            delayNavigate(SPLASH_DELAY_MS);
        } catch (Exception e) {
            findViewById(R.id.rl_texts).setVisibility(View.GONE);
            SpUtils.putString(this, "SP_START_TEXTIMG", "");
            SpUtils.putString(this, "SP_START_BG1", "");
            SpUtils.putInt(this, "SP_START_VERSION", -1);
            showStartBackground();
        }
    }

    /**
     * fresh is true when a user existed at launch. Otherwise this runs on login and navigates only
     * when a deep link is pending, leaving the delayed navigation to finish the splash.
     */
    private void onUserReady(boolean fresh) {
        User user = JZApp.getCurrentUser();
        if (user == null) {
            // Reaching this without a user means a LoginEvent came before any user existed.
            throw new RuntimeException("onUserInit but user still null!");
        }
        Stat.init((Context) this);
        if (fresh || JZApp.getPendingUri() != null) {
            UserExtra userExtra = user.getUserExtra();
            boolean needPwd = userExtra.hasGesturePwd() || userExtra.hasFingerPwd(this);
            navigateToMain(needPwd, false);
        }
    }

    /**
     * The Runnable polls every 10ms until a user exists, so the splash never moves on without one.
     * For example, a user created 50ms after the delay ends causes about five reposts.
     */
    private void delayNavigate(long delayMills) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                User user = JZApp.getCurrentUserNoGenerate();
                if (user == null) {
                    handler.postDelayed(this, 10);
                    return;
                }
                UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                boolean needPwd = userExtra.hasGesturePwd() || userExtra.hasFingerPwd(getContext());
                // The intro flag is read again here rather than taken from onCreate, so the value
                // at the moment of navigation decides.
                if (TextUtils.isEmpty(SpUtils.getString(getContext(), INTRO_VERSION_KEY))) {
                    showIntroGuide(needPwd);
                } else {
                    navigateToMain(needPwd, false);
                }
            }
        }, delayMills);
    }

    private void showIntroGuide(final boolean needLock) {
        AnalyticsUtils.onEvent(getContext(), "start_new_guide", "新手引导");
        IntroFragment fragment = new IntroFragment();
        // The fragment is laid over the root view, and navigation waits until its listener reports
        // the user's choice about importing data.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.rootView, fragment)
                .commit();
        fragment.setOnIntroFinishListener(new IntroFragment.OnIntroFinishListener() {
            @Override
            public void onIntroFinish(boolean importData) {
                navigateToMain(needLock, importData);
            }
        });
        LottieAnimationView splashBg = (LottieAnimationView) findViewById(R.id.bg_start);
        // The animation is stopped and the splash image replaced with plain white, so nothing
        // moves behind the guide.
        splashBg.cancelAnimation();
        splashBg.setImageDrawable(new ColorDrawable(android.graphics.Color.WHITE));
    }

    private void navigateToMain(boolean needLock, boolean importData) {
        // Clears any pending delayed navigation or user poll, so MainActivity isn't started a
        // second time by another path.
        handler.removeCallbacksAndMessages(null);
        Intent intent;
        // The lock screen comes before the data import: if both apply, only the lock screen intent
        // wraps MainActivity.
        if (!noLock && needLock) {
            intent = new Intent(this, MainActivity.class);
            intent = LockPwdActivity.getStartIntent(this, intent);
        } else if (importData) {
            intent = new Intent(this, MainActivity.class);
            intent = DataInportActivity.getStartIntent(getContext(), intent);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
        // Finishing the activity keeps Back from returning to the splash.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Pending posts are cleared before teardown, so no navigation runs after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
        // Null on every path except Lottie, which is why the check is needed.
        if (animationTask != null) {
            animationTask.cancel();
        }
        super.onDestroy();
        ((ViewGroup) getWindow().getDecorView()).removeAllViews();
    }
}
