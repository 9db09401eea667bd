/*
 * Every screen of the app extends this. onCreate registers the screen with ActivityHelper, sets
 * full screen and the status bar, joins skin listening and plays the enter animation; onDestroy
 * undoes these in reverse. onStart and onStop keep a count of started screens on JZApp, and a
 * return from background may open the lock screen. Subscriptions added through addDisposable end
 * in onDestroy. Skin changes flow through onSkinChanged to onAccountChanged, which reapplies the
 * status bar.
 */
package com.lormevio.accounting.jz;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.util.ActivityHelper;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.ToastUtils;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;
import com.skin.core.listener.SkinChangeListener;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * Base of the app's screens: toasts, one loading dialog, subscriptions that end with the screen,
 * the stack of open screens, and the status bar and action bar set up from the hooks below.
 * A screen that uses the skin follows skin changes through onSkinChanged.
 */
public class BaseActivity extends AppCompatActivity implements SkinChangeListener {

    /**
     * Named after the runtime subclass, so log lines show which screen wrote them.
     */
    protected final Logger logger = new Logger(getClass().getSimpleName());
    protected final Logger log = logger;

    /**
     * Cleared in onDestroy, so late results do not reach a destroyed screen.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private ProgressDialog loadingDialog;
    /**
     * Remembered so a dialog created later gets the cancel setting chosen before it existed.
     */
    private boolean loadingCancelable = true;
    /**
     * Lets onResume skip the first resume, which follows onCreate.
     */
    private boolean resumedBefore;

    public static Activity getTopActivity() {
        return ActivityHelper.getTopActivity();
    }

    public static void finishAll() {
        ActivityHelper.finishAll();
    }

    public void clearActivityStack() {
        finishAll();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the screen on the shared stack; onDestroy removes it.
        ActivityHelper.init(this);
        if (isFullScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        applyStatusBar();
        if (useSkin()) {
            // Only screens that use the skin listen; removal in onDestroy runs for every screen.
            SkinManager.getInstance().addSkinChangeListener(this);
        }
        applyEnterAnimation();
    }

    /**
     * Coming back from the background with the lock on, a screen that checks the lock opens
     * LockPwdActivity, which brings this screen back once unlocked.
     */
    @Override
    protected void onStart() {
        super.onStart();
        JZApp app = (JZApp) getApplication();
        // startedScreens counts started screens app-wide, so a value of 0 before the increment
        // means the app is coming back from having none started.
        if (app.startedScreens++ == 0 && app.inBackground) {
            app.inBackground = false;
            UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
            if (useLockCheck() && (userExtra.hasGesturePwd() || userExtra.hasFingerPwd(this))) {
                // REORDER_TO_FRONT brings the existing instance of this screen forward after
                // unlocking instead of opening a new one.
                startActivity(LockPwdActivity.getStartIntent(this,
                        new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)));
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        JZApp app = (JZApp) getApplication();
        // Background only when the last started screen stops for real. A rotation makes the count
        // 0 but isChangingConfigurations is true, so the lock screen does not open when it
        // restarts.
        app.inBackground = --app.startedScreens == 0 && !isChangingConfigurations();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume after the first counts as a return.
        if (resumedBefore) {
            refreshOnReturn(true);
        }
        resumedBefore = true;
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed first, because Android reports a leaked window when a dialog is
        // still showing as its activity is destroyed.
        dismissLoadingDialog();
        disposables.clear();
        SkinManager.getInstance().removeSkinChangeListener(this);
        ActivityHelper.remove(this);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // The transition must be overridden after finish for it to apply to the close.
        applyExitAnimation();
    }

    /**
     * Called each time the screen is shown again after the first time.
     */
    public void refreshOnReturn(boolean isResume) {
    }

    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    public Context getContext() {
        return this;
    }

    public Context getActivityContext() {
        return this;
    }

    public Activity getActivity() {
        return this;
    }

    public void showToast(String msg) {
        ToastUtils.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    public void showToastRes(int resId) {
        showToast(resId);
    }

    public boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The force-update prompt was closed: this version may not be used any more.
     */
    protected void onForceUpdateDismissed() {
        finishAll();
    }

    // One loading dialog per screen, under each name the screens use.

    public void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.base_loading));
        }
        loadingDialog.setCancelable(loadingCancelable);
        // Does not show a second time while already showing, or on a screen that is closing.
        if (!loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.show();
        }
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void setLoadingCancelable(boolean cancelable) {
        loadingCancelable = cancelable;
        if (loadingDialog != null) {
            loadingDialog.setCancelable(cancelable);
        }
    }

    public void showLoading() {
        showLoadingDialog();
    }

    public void hideLoading() {
        dismissLoadingDialog();
    }

    /**
     * Ends a server call that failed: the loading dialog goes and a toast says the network failed.
     */
    public Consumer<Throwable> onNetworkError() {
        // Each call returns a new consumer bound to this screen.
        return new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                hideLoading();
                showToast(R.string.user_network_error);
            }
        };
    }

    public void dismissLoading() {
        dismissLoadingDialog();
    }

    public void showProgress() {
        showLoadingDialog();
    }

    public void dismissProgress() {
        dismissLoadingDialog();
    }

    public void setProgressCancelable(boolean cancelable) {
        setLoadingCancelable(cancelable);
    }

    public void showDialog() {
        showLoadingDialog();
    }

    public void dismissDialog() {
        dismissLoadingDialog();
    }

    // Skin

    protected boolean useSkin() {
        return true;
    }

    @Override
    public void onSkinChanged(SkinResources resources) {
        // Every skin change arrives as onSkinChanged(true) and then onAccountChanged(true), so
        // subclasses override one of these two.
        onSkinChanged(true);
    }

    public void onSkinChanged(boolean changed) {
        onAccountChanged(changed);
    }

    /**
     * Redraws what depends on the skin; the status bar here, the rest in each screen.
     */
    public void onAccountChanged(boolean success) {
        applyStatusBar();
    }

    // Status bar: translucent when the screen asks for it or a skin is loaded (its background
    // then runs under the bar), else tinted with the skin's colour unless the screen opts out.

    protected boolean useTranslucentStatusBar() {
        return false;
    }

    protected boolean isTranslucentStatus() {
        // The translucent flag needs KitKat; below it the bar is always the opaque kind.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (useTranslucentStatusBar() || SkinManager.getInstance().isSkinLoaded());
    }

    public boolean isStatusBarTranslucent() {
        return isTranslucentStatus();
    }

    public boolean isTranslucentStatusBar() {
        return isTranslucentStatus();
    }

    protected boolean isStatusBarTinted() {
        return isStatusBarTintEnabled();
    }

    protected boolean isStatusBarTintEnabled() {
        return true;
    }

    /**
     * Whether the screen's toolbar is padded down by the status bar height.
     */
    public boolean needsToolbarPadding() {
        return isTranslucentStatus();
    }

    public boolean useStatusBarPadding() {
        return needsToolbarPadding();
    }

    private void applyStatusBar() {
        Window window = getWindow();
        if (isTranslucentStatus()) {
            // Translucent bars get no colour; the screen's background shows under them.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            return;
        }
        // Cleared in case a skin was unloaded since the last call.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Status bar colour can only be set from Lollipop on; on KitKat the bar keeps its default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(isStatusBarTinted()
                    ? MoneyUtils.getSkinColor(this, R.color.colorPrimaryDark) : Color.BLACK);
        }
    }

    protected boolean isFullScreen() {
        return false;
    }

    // Action bar: set up when the screen hands its toolbar to setSupportActionBar.

    protected boolean isToolbarVisible() {
        return true;
    }

    protected boolean isShowTitle() {
        return !isTitleHidden();
    }

    protected boolean isTitleHidden() {
        return false;
    }

    protected boolean isShowBackButton() {
        return true;
    }

    /**
     * Whether a tap on the toolbar's navigation icon goes back; a screen that handles it itself
     * says false.
     */
    protected boolean isNavigationEnabled() {
        return true;
    }

    @Override
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // With a null toolbar there is no action bar, and none of the settings below apply.
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayShowTitleEnabled(isShowTitle());
        actionBar.setDisplayHomeAsUpEnabled(isShowBackButton());
        if (!isToolbarVisible()) {
            actionBar.hide();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the navigation icon; when navigation is disabled the tap falls
        // through to the superclass.
        if (item.getItemId() == android.R.id.home && isNavigationEnabled()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Screen transitions

    protected void applyEnterAnimation() {
        // The same fade is used for entering and leaving.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    protected void applyExitAnimation() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    // Hooks that screens turn off; the app has no swipe-back, app-lock-on-return or floating
    // mode for them to change.

    protected boolean isSwipeBackEnabled() {
        return false;
    }

    protected boolean useSwipeBack() {
        return false;
    }

    protected boolean useLockCheck() {
        return true;
    }

    protected boolean needsLoginCheck() {
        return false;
    }

    public boolean isFloatingModeEnabled() {
        return false;
    }

    /**
     * While the soft keyboard covers part of the root view, scrolls the scroll view so that the
     * given view stays in sight above the keyboard.
     */
    public void adjustScrollForKeyboard(int rootId, final ScrollView scrollView, final View view) {
        final View root = findViewById(rootId);
        // The listener is never removed and runs on every layout of the root, including each time
        // the keyboard opens or closes.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                int[] location = new int[2];
                view.getLocationInWindow(location);
                // How far the view's bottom lies below the visible area. For example, a view at y
                // 900 with height 100 and a visible bottom at 700 gives 300, so the scroll view
                // moves up by 300.
                int hidden = location[1] + view.getHeight() - visible.bottom;
                if (hidden > 0) {
                    scrollView.smoothScrollBy(0, hidden);
                }
            }
        });
    }
}
