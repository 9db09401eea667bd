/*
 * Runs the app's home screen: a four-page ViewPager with a hand-drawn tab bar, a start-side drawer
 * that lists personal and shared account books, a drawer banner, and an overlay for picking a
 * custom background. Work is driven by lifecycle callbacks and by events from the app-wide bus,
 * which subscribeEvents routes to book reloads, drawer changes, permission requests and sync
 * handling. Database and network calls run as Rx chains on worker schedulers and end in UI
 * updates, many of them registered through addDisposable. Shared preferences hold the throttling
 * state for the login hint, rating prompt, invitation popup and message dot.
 */
package com.lormevio.accounting.jz;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Predicate;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;
import io.reactivex.subscribers.DisposableSubscriber;
import io.reactivex.Observable;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BookItemAnimator;
import com.lormevio.accounting.adapter.BookListAdapter;
import com.lormevio.accounting.adapter.CustomBgAdapter;
import com.lormevio.accounting.adapter.StatefulFragmentPagerAdapter;
import com.lormevio.accounting.adapter.ViewUtils;
import com.lormevio.accounting.ad.ServiceAdLoader;
import com.lormevio.accounting.event.AccountBookChangeEvent;
import com.lormevio.accounting.event.AccountBooksEvent;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.event.AccountTabEvent;
import com.lormevio.accounting.event.BannerRefreshEvent;
import com.lormevio.accounting.event.BookRefreshEvent;
import com.lormevio.accounting.event.BookSwitchEvent;
import com.lormevio.accounting.event.ShareEvent;
import com.lormevio.accounting.event.SyncDoneEvent;
import com.lormevio.accounting.event.SyncFailEvent;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.dialog.ConfirmDialog2;
import com.lormevio.accounting.dialog.SyncDialog;
import com.lormevio.accounting.data.BookTotal;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.HomeData;
import com.lormevio.accounting.net.data.MessageList;
import com.lormevio.accounting.util.AnalyticsUtils;
import com.lormevio.accounting.util.CameraUtils;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.MessageManager;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.Result;
import com.lormevio.accounting.util.SpUtils;
import com.lormevio.accounting.util.ToastUtils;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.ui.JZImageView;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;
import com.jsoniter.JsonIterator;
import com.jsoniter.output.JsonStream;
import com.jsoniter.spi.TypeLiteral;
import com.squareup.picasso.Picasso;
import com.youyu.yystat.Stat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key under which the add/edit book screen returns the resulting AccountBook;
     * onActivityResult reads it for ADD_BOOK_REQUEST_CODE results.
     */
    private static final String EXTRA_BOOK_TYPE = "PARAM_BOOK_TYPE";
    private static final int ADD_BOOK_REQUEST_CODE = 16;
    /**
     * Request code for the sync-loading screen started after login; an OK result shows the sync
     * hint and posts SyncDoneEvent.
     */
    private static final int SYNC_REQUEST_CODE = 18;
    private static final int PERMISSION_REQUEST_CODE = 0;
    /**
     * Milliseconds within which a second back press exits; see onBackPressed for the timing rule.
     */
    private static final int BACK_PRESS_INTERVAL = 1500;
    /**
     * File name under getFilesDir() that holds the last successful home-data response as JSON, so
     * the banner can be shown from disk before the network answers.
     */
    private static final String BANNER_CACHE_FILE = "jz_banner.json";
    /**
     * Last home data delivered by loadBanner, from the cache or the network; stays null until a
     * response with a non-null result arrives.
     */
    private HomeData homeData;
    private DrawerLayout drawerLayout;
    private RecyclerView bookList;
    private RecyclerView shareBookList;
    private TextView manageButton;
    private BookListAdapter bookAdapter;
    private BookListAdapter shareBookAdapter;
    private PopupWindow invitationPopup;
    /**
     * True when the background picker overlay should be shown even without the intent flag;
     * restored from saved state in onCreate and read by showImageSelector.
     */
    private boolean showingBgPicker;
    private ViewPager viewPager;
    private View tabBar;
    /**
     * Time of the last back press that showed the exit toast; compared against
     * BACK_PRESS_INTERVAL.
     */
    private long lastBackPressTime;
    private StatefulFragmentPagerAdapter pagerAdapter;
    /**
     * Kept so updateTabSelection can remove the previous listener before adding a new one; without
     * this every call would stack another listener on the pager.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Created once so repeated showImageSelector calls do not add the same item margins to the
     * picker list again.
     */
    private RecyclerView.ItemDecoration itemDecoration;
    private CustomBgAdapter bgAdapter;
    private BgManager customBgManager;
    /**
     * Sync hint dialog from showSyncHint; a successful AccountBookChangeEvent dismisses it and
     * clears the field.
     */
    private ConfirmDialog2 tipDialog;
    /**
     * Banner taken from the latest home data; onClick uses its link and refreshBooksMode only
     * restores the banner area when it is non-null.
     */
    private HomeData.BannerInfo banner;
    /**
     * Set when the user closes the banner or when there is nothing to show; keeps manage-mode
     * toggles from making the banner area visible again.
     */
    private boolean bannerClosed = false;
    /**
     * Set after the anniversary screen is launched in this instance; also stops showInvitation
     * from showing the popup.
     */
    private boolean anniversaryShown;

    /**
     * Set when an intent carried a "fragment" extra; onResume then skips the anniversary check.
     */
    private boolean openedFromIntent;

    /**
     * Returns the cached home data, which stays null until loadBanner delivers a response with a
     * result.
     */
    public HomeData getHomeData() {
        return homeData;
    }

    /**
     * Builds the screen in a fixed order: views first, because every later step looks them up;
     * then the login hint, services, book lists and totals, banner, location, message dot, rating
     * prompt, ads and the event subscription. The picker flag is restored before handleIntent,
     * which reads it through showImageSelector.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        checkLoginHint();
        DownloadService.init(this);
        SignatureService.init(this);
        // On a restore the tab colours are re-applied through the UI handler, so the work runs
        // after onCreate has returned rather than inside it.
        if (savedInstanceState != null) {
            //如果需要恢复，更新tabBar的样式
            JZApp.getDefaultUIHandler().post(new Runnable() {
                @Override
                public void run() {
                    updateTabColors();
                }
            });
        }
        loadBooks();
        refreshBookTotals();

        loadBanner();

        setupLocation();

        //消息中心红点
        checkNewMessageDot();
        checkGoodPraise();
        initAds();

        subscribeEvents();
        showingBgPicker = savedInstanceState != null && savedInstanceState.getBoolean("showingBgPicker");

        // Only a fresh start, with no saved state, may show the invitation popup.
        final boolean isFirstLaunch = savedInstanceState == null;
        // Two seconds after start, on a worker thread, runs the signature check and file
        // preparation, then hops to the UI thread for the invitation because the popup must be
        // built there.
        addDisposable(Observable.timer(2l, TimeUnit.SECONDS, JZApp.workerScheduler())
                .forEach(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        SignatureService.check();

                        AppFiles.prepare();

                        if (isFirstLaunch) {
                            //显示邀请
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showInvitation();
                                }
                            });
                        }
                    }
                }));

        handleIntent(getIntent());
    }

    /**
     * Launches the anniversary screen at most once per activity instance, and only for registered
     * users, only before a fixed cutoff day and only while the SP_SUMMARY_2018 preference is
     * unset.
     */
    private void showAnniversaryIfNeeded() {
        if (!JZApp.getCurrentUser().isUserRegistered()) {
            return;
        }
        // Calendar.set changes only the date fields, so the cutoff keeps the current time of day
        // on the fixed day.
        Calendar date = Calendar.getInstance();
        date.set(2018, Calendar.FEBRUARY, 10);
        if (Calendar.getInstance().after(date)) {
            return;
        }
        if (SpUtils.getBoolean(this, "SP_SUMMARY_2018", false)) {
            return;
        }
        if (!anniversaryShown) {
            startActivity(new Intent(this, AnniversaryActivity.class));
            anniversaryShown = true;
        }
    }

    /**
     * Saves whether the picker overlay is visible; onCreate restores it into showingBgPicker.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("showingBgPicker", findViewById(R.id.image_container).getVisibility() == View.VISIBLE);
        super.onSaveInstanceState(outState);
    }

    /**
     * Intents delivered to the running instance go through the same routing as the launch intent.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Routes an incoming intent: a "fragment" extra selects the first or second page, and on the
     * first page it either starts sync after a login or shows the background picker. Without the
     * extra only the picker check runs.
     */
    private void handleIntent(final Intent intent) {
        String extra;
        if (!TextUtils.isEmpty(extra = intent.getStringExtra("fragment"))) {
            openedFromIntent = true;
            if (extra.equals(MainFragment.class.getName())) {
                viewPager.setCurrentItem(0, false);
                updateTabSelection();
                // After a login, a stored sync user id sends the user to the loading screen, whose
                // OK result shows the sync hint; without one a data sync starts directly for the
                // current user.
                boolean fromLogin = intent.getBooleanExtra(LoginsActivity.class.getName(), false);
                if (fromLogin) {
                    if (!TextUtils.isEmpty(SyncService.getSyncUserId())) {
                        startActivityForResult(new Intent(this, SyncLoadingActivity.class), SYNC_REQUEST_CODE);
                    } else {
                        String userId = JZApp.getCurrentUser().getUserId();
                        DaoProvider.getInstance().getDataSync().startSync(this, userId).subscribe();
                    }
                } else {
                    showImageSelector(intent);
                }
            } else if (extra.equals(FundFragment.class.getName())) {
                viewPager.setCurrentItem(1, false);
                updateTabSelection();
            }
            // Removing the extra means a later pass over the same Intent object, such as one from
            // getIntent(), does not switch pages or start sync again.
            intent.removeExtra("fragment");
        } else {
            showImageSelector(intent);
        }
    }

    /**
     * Shows the background picker overlay when the intent asks for it or restored state says it
     * was open, and hides it otherwise. The list decoration, BgManager and adapter are created on
     * first use and reused afterwards; on reuse the selection is recomputed from the current skin.
     */
    private void showImageSelector(Intent intent) {
        // A null intent counts as no request, leaving only the restored flag to decide.
        boolean show = intent != null && intent.getBooleanExtra("show_image_selector", false);
        final View root = findViewById(R.id.image_container);
        if (!show && !showingBgPicker) {
            root.setVisibility(View.GONE);
        } else {
            root.setVisibility(View.VISIBLE);
            RecyclerView recycleView = (RecyclerView) ViewUtils.findView(root, R.id.image_selector);
            recycleView.setHasFixedSize(true);
            recycleView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            recycleView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
            // Six dp on each horizontal side of every item, so neighbouring thumbnails sit twelve
            // dp apart.
            final int margin = MoneyUtils.dip2px(this, 6f);
            if (itemDecoration == null) {
                itemDecoration = new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        outRect.left = margin;
                        outRect.top = 0;
                        outRect.right = margin;
                        outRect.bottom = 0;
                    }
                };
                recycleView.addItemDecoration(itemDecoration);
            }
            if (customBgManager == null) {
                customBgManager = new BgManager(this);
            }
            if (bgAdapter == null) {
                bgAdapter = new CustomBgAdapter(this, customBgManager);
            } else {
                // A skin that is not a custom background has no matching thumbnail, so the
                // selection is cleared with -1.
                int curSkinIndex = BgManager.isCustomSkin(SkinManager.getInstance().getCurrentSkin())
                        ? bgAdapter.findSavedIndex(this) : -1;
                bgAdapter.setSelectedIndex(curSkinIndex);
            }

            recycleView.setAdapter(bgAdapter);

            updateSkinDots();

            ImageView lightImage = (ImageView) findViewById(R.id.text_color_light);
            ImageView darkImage = (ImageView) findViewById(R.id.text_color_dark);
            // Light-text dot, which passes mode 0 to applyBackground. With a custom image URI
            // stored, only the text mode changes (null URI) and, if the list then has no
            // selection, the stored image is selected again; without one, a bundled default image
            // is applied in mode 0 and selected.
            lightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri;
                    String oriUri = SpUtils.getString(getContext(), "SP_CUSTOM_BG_URI");
                    if (!TextUtils.isEmpty(oriUri)) {
                        customBgManager.applyBackground(null, 0);
                        if (bgAdapter.getSelectedIndex() != -1) {
                            return;
                        }
                        // Read again after applyBackground; an empty value ends the click without
                        // selecting anything.
                        oriUri = SpUtils.getString(getContext(), "SP_CUSTOM_BG_URI");
                        if (TextUtils.isEmpty(oriUri)) {
                            return;
                        }
                        uri = Uri.parse(oriUri);
                        bgAdapter.selectUri(uri);
                    } else {
                        uri = BgManager.getResourceUri(getContext(), R.drawable.custombg_morenbig_three);
                        customBgManager.applyBackground(uri, 0);
                        bgAdapter.selectUri(uri);
                    }
                }
            });
            // Same flow as the light dot, with mode 1 and a different bundled default image.
            darkImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri;
                    String oriUri = SpUtils.getString(getContext(), "SP_CUSTOM_BG_URI");
                    if (!TextUtils.isEmpty(oriUri)) {
                        customBgManager.applyBackground(null, 1);
                        if (bgAdapter.getSelectedIndex() != -1) {
                            return;
                        }
                        oriUri = SpUtils.getString(getContext(), "SP_CUSTOM_BG_URI");
                        if (TextUtils.isEmpty(oriUri)) {
                            return;
                        }
                        uri = Uri.parse(oriUri);
                        bgAdapter.selectUri(uri);
                    } else {
                        uri = BgManager.getResourceUri(getContext(), R.drawable.custombg_morenbig_one);
                        customBgManager.applyBackground(uri, 1);
                        bgAdapter.selectUri(uri);
                    }
                }
            });
        }
    }

    /**
     * Marks the active text-colour dot from the current skin's package name: the dark skin selects
     * the light-text dot, the light skin selects the dark-text dot, and any other skin leaves both
     * unselected.
     */
    public void updateSkinDots() {
        ImageView lightImage = (ImageView) findViewById(R.id.text_color_light);
        ImageView darkImage = (ImageView) findViewById(R.id.text_color_dark);

        String curSkin = SkinManager.getInstance().getCurrentSkin();

        if ("com.lormevio.jz.skinDark".equals(curSkin)) {
            lightImage.setImageResource(R.drawable.bg_dot_text_light_sel);
            darkImage.setImageResource(R.drawable.bg_dot_text_dark_nor);
        } else if ("com.lormevio.jz.skinLight".equals(curSkin)) {
            lightImage.setImageResource(R.drawable.bg_dot_text_light_nor);
            darkImage.setImageResource(R.drawable.bg_dot_text_dark_sel);
        } else {
            lightImage.setImageResource(R.drawable.bg_dot_text_light_nor);
            darkImage.setImageResource(R.drawable.bg_dot_text_dark_nor);
        }

    }

    /**
     * Emits the cached response first and then the network one; both sources end in success, since
     * the network path turns errors into an empty response, so the consumer normally runs twice.
     * An empty response has no result and is skipped; a result replaces homeData, posts
     * BannerRefreshEvent and updates banner.
     */
    private void loadBanner() {
        Single.concat(readCachedBanner(), fetchBannerFromNet())
                .compose(JZApp.workerFIOThreadChange())
                .subscribe(new Consumer<ApiResponse<HomeData>>() {
                    @Override
                    public void accept(ApiResponse<HomeData> response) throws Exception {
                        if (response == null) {
                            return;
                        }
                        if (response.getResult() == null) {
                            return;
                        }

                        homeData = response.getResult();

                        if (homeData != null) {
                            JZApp.getEBus().post(new BannerRefreshEvent());
                            banner = homeData.getBanner();
                        }

                        // A missing banner, an empty image URL or state "0" hides the banner area
                        // and marks it closed, so later manage-mode toggles keep it hidden.
                        if (banner == null || TextUtils.isEmpty(banner.getImageUrl()) || "0".equals(banner.getState())) {
                            ViewUtils.findView(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                            bannerClosed = true;
                            return;
                        }

                        showBannerImage(banner);
                    }
                });
    }

    /**
     * Downloads the banner bitmap synchronously through Picasso inside a Single, then shows the
     * banner area and sizes the image once its width is known. A failed download is logged and
     * hides the banner area.
     */
    private void showBannerImage(final HomeData.BannerInfo banner) {
        addDisposable(Single.create(new SingleOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(SingleEmitter<Bitmap> emitter) throws Exception {
                try {
                    emitter.onSuccess(Picasso.with(getApplicationContext()).load(banner.getImageUrl()).get());
                } catch (IOException e) {
                    emitter.onError(e);
                }
            }
        }).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) throws Exception {
                        ViewUtils.findView(drawerLayout, R.id.main_fl_banner).setVisibility(View.VISIBLE);
                        final ImageView imageView = (ImageView) findViewById(R.id.main_iv_banner);
                        if (imageView == null) {
                            return;
                        }
                        // The view's width is known only after layout, so sizing waits for the
                        // next global layout and removes the listener at once so it runs a single
                        // time.
                        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                //adjust the banner height
                                ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                                // Height keeps the bitmap's aspect ratio at the measured width: a
                                // 750×150 bitmap in a 1080 px wide view gives 150 × 1080 / 750 =
                                // 216 px.
                                lp.height = (int) (((float) bitmap.getHeight()) * imageView.getMeasuredWidth() / bitmap.getWidth());
                                // A banner taller than 60 dp gives the book list bottom padding
                                // equal to its height; the top padding is taken from the layout
                                // manager.
                                if (lp.height > MoneyUtils.dip2px(MainActivity.this, 60f)) {
                                    RecyclerView.LayoutManager lm = bookList.getLayoutManager();
                                    bookList.setPadding(0, lm.getPaddingTop(), 0, lp.height);
                                }
                                imageView.setLayoutParams(lp);
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("show main banner image failed!", throwable);
                        ViewUtils.findView(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                    }
                }));
    }

    /**
     * Reads the cached response from BANNER_CACHE_FILE. A missing file or any read or parse error
     * yields an empty ApiResponse instead of an error, so the concat in loadBanner always moves on
     * to the network source.
     */
    private Single<ApiResponse<HomeData>> readCachedBanner() {
        return Single.create(new SingleOnSubscribe<ApiResponse<HomeData>>() {
            @Override
            public void subscribe(SingleEmitter<ApiResponse<HomeData>> emitter) throws Exception {
                FileInputStream fis = null;
                try {
                    File cacheFile = new File(getFilesDir(), BANNER_CACHE_FILE);
                    if (!cacheFile.exists() || !cacheFile.isFile()) {
                        emitter.onSuccess(new ApiResponse<HomeData>());
                        return;
                    }
                    fis = new FileInputStream(cacheFile);
                    // The anonymous subclass captures the full generic type ApiResponse<HomeData>
                    // for the JSON decoder.
                    TypeLiteral<ApiResponse<HomeData>> tl = new TypeLiteral<ApiResponse<HomeData>>() {
                    };
                    ApiResponse<HomeData> homeData = JsonIterator.deserialize(JZApp.getJsoniterConfig(), MoneyUtils.readStream(fis), tl);
                    emitter.onSuccess(homeData);
                } catch (Exception e) {
                    log.d("read cached banner failed!", e);
                    emitter.onSuccess(new ApiResponse<HomeData>());
                } finally {
                    // Runs on every path, including the early return for a missing file, where fis
                    // is still null.
                    MoneyUtils.closeQuietly(fis);
                }
            }
        });
    }

    /**
     * Overwrites the cache file with the given response; failures are only logged, and a partly
     * written file later fails to parse in readCachedBanner and is read as empty.
     */
    private void cacheBanner(ApiResponse<HomeData> homeData) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(getFilesDir(), BANNER_CACHE_FILE));
            JsonStream.serialize(new TypeLiteral<ApiResponse<HomeData>>() {
            }, homeData, fos);
        } catch (Exception e) {
            log.d("cacheBanner failed !", e);
        } finally {
            MoneyUtils.closeQuietly(fos);
        }
    }

    /**
     * Fetches home data. Only a successful response is cached and has its banner, banner-item and
     * sub-item images prefetched into Picasso's cache. Errors, including any thrown while caching
     * or prefetching, are logged and replaced by an empty response.
     */
    private Single<ApiResponse<HomeData>> fetchBannerFromNet() {
        return JZApp.getJzNetApi().fetchHomeData()
                .doOnSuccess(new Consumer<ApiResponse<HomeData>>() {
                    @Override
                    public void accept(ApiResponse<HomeData> homeDataApiResponse) throws Exception {
                        if (homeDataApiResponse == null) {
                            return;
                        }
                        if (!homeDataApiResponse.isSuccess()) {
                            return;
                        }
                        cacheBanner(homeDataApiResponse);
                        HomeData homeData = homeDataApiResponse.getResult();
                        //预加载图片
                        if (homeData.getBanner() != null) {
                            // fetch() downloads with no target and only warms the cache; each URL
                            // is normalised by formatUrl and URI-decoded first.
                            Picasso.with(JZApp.getAppContext())
                                    .load(Uri.decode(MoneyUtils.formatUrl(homeData.getBanner().getImageUrl())))
                                    .fetch();
                        }
                        if (homeData.getBannerItems().size() > 0) {
                            for (HomeData.BannerItem item : homeData.getBannerItems()) {
                                // Items without an image URL are skipped rather than handed to
                                // Picasso.
                                if (TextUtils.isEmpty(item.getImageUrl())) {
                                    continue;
                                }
                                Picasso.with(JZApp.getAppContext()).load(Uri.decode(MoneyUtils.formatUrl(item.getImageUrl()))).fetch();
                            }
                        }
                        if (homeData.getSubItems().size() > 0) {
                            for (HomeData.BannerSubItem item : homeData.getSubItems()) {
                                if (TextUtils.isEmpty(item.getImageUrl())) {
                                    continue;
                                }
                                Picasso.with(JZApp.getAppContext()).load(Uri.decode(MoneyUtils.formatUrl(item.getImageUrl()))).fetch();
                            }
                        }
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("readBannerFromNet failed" + throwable.getMessage());
                    }
                })
                .onErrorResumeNext(Single.<ApiResponse<HomeData>>create(new SingleOnSubscribe<ApiResponse<HomeData>>() {
                    @Override
                    public void subscribe(SingleEmitter<ApiResponse<HomeData>> emitter) throws Exception {
                        emitter.onSuccess(new ApiResponse<HomeData>());
                    }
                }));
    }

    /**
     * With location services off, MessageManager is asked to request permission and no location is
     * attempted; otherwise it locates directly.
     */
    private void setupLocation() {
        MessageManager messageManager = MessageManager.getInstance();
        if (!MoneyUtils.isLocationEnabled(this)) {
            messageManager.requestPermission(this);
            return;
        }
        messageManager.locate(this);
    }

    private void initAds() {
        ServiceAdLoader.getInstance().loadServiceAds();
    }

    /**
     * 消息中心添加红点
     */
    private void checkNewMessageDot() {

        // Compares the newest message id with the one last seen. A different id shows the dot and
        // parks the new id under a temporary key, which markMessagesRead promotes when the Me tab
        // is opened. A successful but empty list leaves the dot as it is; an unsuccessful response
        // or an unchanged id hides it; a network error is only logged.
        JZApp.getJzNetApi().fetchMessages("com.jyjzb")
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<MessageList>>() {
                    @Override
                    public void accept(ApiResponse<MessageList> messageApiResponse) throws Exception {
                        if (messageApiResponse.isSuccess()) {
                            MessageList messageList = messageApiResponse.getResult();
                            if (messageList == null || messageList.getMessages().size() <= 0) {
                                return;
                            }
                            String newId = messageList.getMessages().get(0).getId();
                            //与原先保存的ID不一致时再显示红点
                            boolean showDot = !TextUtils.equals(newId, SpUtils.getString(getContext(), "SP_LAST_HEAD_ID"));
                            if (showDot) {
                                findViewById(R.id.new_msg_dot).setVisibility(View.VISIBLE);
                                //存到本地单独的字段
                                SpUtils.putString(getContext(), "SP_TEMP_LAST_HEAD_ID", newId);
                                return;
                            }
                        }
                        findViewById(R.id.new_msg_dot).setVisibility(View.GONE);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("checkNewMessageDot failed" + throwable.getMessage());
                    }
                });
    }

    /**
     * A single subscriber on the app event bus that dispatches by event class: book switches,
     * drawer-open requests, successful book changes, sync failures, account changes, share events
     * and book refreshes. Events of other classes are ignored.
     */
    private void subscribeEvents() {
        addDisposable(JZApp.getEBus().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        if (o instanceof BookSwitchEvent) {
                            handleBookChange((BookSwitchEvent) o);
                        } else if (o instanceof AccountBooksEvent) {
                            drawerLayout.openDrawer(Gravity.START);
                        } else if (o instanceof AccountBookChangeEvent) {
                            // Only a successful change closes the sync hint and reloads both book
                            // lists and the drawer totals.
                            if (((AccountBookChangeEvent) o).success) {
                                if (tipDialog != null && tipDialog.isShowing()) {
                                    tipDialog.dismiss();
                                }
                                tipDialog = null;
                                loadBooks();
                                refreshBookTotals();
                            }
                        } else if (o instanceof SyncFailEvent) {
                            SyncFailEvent event = (SyncFailEvent) o;
                            if (event.isError) {
                                // With this code sync is stopped before login is reopened with the
                                // user's mobile number prefilled; other failure codes are ignored
                                // here.
                                if (event.code == -5555) {//token过期
                                    SyncService.stop(getContext());
                                    ToastUtils.makeText(JZApp.getAppContext(), "账户信息已过期，请重新登录", Toast.LENGTH_LONG).show();
                                    startActivity(LoginsActivity.getStartIntent(getContext(), JZApp.getCurrentUser().getMobileNo(), 0));
                                }
                            }
                        } else if (o instanceof AccountChangeEvent) {
                            loadBooks();
                            refreshBookTotals();
                        } else if (o instanceof ShareEvent) {
                            // Type 0 starts the image pick flow through the storage permission
                            // check; any other type only refreshes the text-colour dots.
                            if (((ShareEvent) o).type == 0) {
                                //需要获取权限
                                requestStoragePermission();
                            } else {
                                updateSkinDots();
                            }
                        } else if (o instanceof BookRefreshEvent) {
                            handleBookEvent((BookRefreshEvent) o);
                        }
                    }
                }));
    }

    /**
     * Type 1 refreshes after a book change: when the changed book is the current one and the
     * personal list lost its selection, the first book is selected; manage mode is left and an
     * AccountBookChangeEvent is posted either way. Type 0 joins the shared book with that id;
     * other types are ignored.
     */
    private void handleBookEvent(BookRefreshEvent event) {
        String bookId = event.booksId;
        User curUser = JZApp.getCurrentUser();
        if (event.type == 1) {
            if (!TextUtils.isEmpty(bookId)) {
                if (bookId.equals(curUser.getUserExtra().getAccountBook().getBooksId()) && !bookAdapter.hasSelectedBook(curUser.getUserId())) {
                    bookAdapter.selectPosition(0);
                }
                refreshBooksMode();
            }
            JZApp.getEBus().post(new AccountBookChangeEvent(JZApp.getCurrentUser()));
        } else if (event.type == 0) {
            joinShareBook(bookId, curUser);
        }
    }

    /**
     * Loads the user's shared books and makes the one matching bookId current, selected in the
     * shared list and persisted. About one second later a type-2 switch event is posted and the
     * success dialog appears; both also happen when no id matches. An empty bookId does nothing.
     */
    private void joinShareBook(final String bookId, final User curUser) {
        if (TextUtils.isEmpty(bookId)) {
            return;
        }
        //增加共享账本
        addDisposable(DaoProvider.getInstance()
                .getAnalytics()
                .getShareBooks(this, curUser.getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<ShareBooks>>() {
                    @Override
                    public void accept(List<ShareBooks> shareBooks) throws Exception {
                        for (ShareBooks shareBook : shareBooks) {
                            if (bookId.equals(shareBook.getBooksId())) {
                                UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                                userExtra.setAccountBook(shareBook);
                                // Both lists are cleared first so only the joined book ends up
                                // selected.
                                shareBookAdapter.clearSelection();
                                bookAdapter.clearSelection();
                                shareBookAdapter.selectBook(shareBook);
                                saveUserExtra(userExtra);
                                break;
                            }
                        }
                        JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                JZApp.getEBus().post(new BookSwitchEvent(null, 2, true, true));
                            }
                        }, 1000);
                        showJoinSuccess();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("increase sharebooks failed ", throwable);
                    }
                }));
    }

    /**
     * Paints the tab bar for the pager's current page and installs a fresh page listener. Each tab
     * icon carries the normal drawable as background and the selected drawable as image; selection
     * is shown by alpha, image 255 and background 0 on the active tab and the reverse elsewhere.
     * The listener blends text colours and alphas between a page and the next while scrolling and
     * forwards selection and scroll to the pager adapter.
     */
    private void updateTabSelection() {
        final int curTab = viewPager.getCurrentItem();
        //处理backgroud
        JZImageView accountingImage = (JZImageView) ViewUtils.findView(tabBar, R.id.accounting_img);
        accountingImage.setBackgroundDrawable(MoneyUtils.getSkinDrawable(this, R.drawable.skin_tab_account_nor));
        accountingImage.setImageDrawable(MoneyUtils.getSkinDrawable(this, R.drawable.skin_tab_account_sel));
        JZImageView fundImage = (JZImageView) ViewUtils.findView(tabBar, R.id.fund_img);
        fundImage.setBackgroundDrawable(MoneyUtils.getSkinDrawable(this, R.drawable.skin_tab_funds_nor));
        fundImage.setImageDrawable(MoneyUtils.getSkinDrawable(this, R.drawable.skin_tab_funds_sel));
        JZImageView serviceImage = (JZImageView) ViewUtils.findView(tabBar, R.id.service_img);
        serviceImage.setBackgroundDrawable(MoneyUtils.getSkinDrawable(this, R.drawable.skin_tab_form_nor));
        serviceImage.setImageDrawable(MoneyUtils.getSkinDrawable(this, R.drawable.skin_tab_form_sel));
        JZImageView meImage = (JZImageView) ViewUtils.findView(tabBar, R.id.me_img);
        meImage.setBackgroundDrawable(MoneyUtils.getSkinDrawable(this, R.drawable.skin_tab_mine_nor));
        meImage.setImageDrawable(MoneyUtils.getSkinDrawable(this, R.drawable.skin_tab_mine_sel));
        // Index order of both arrays matches the pager page order, which the alpha and colour
        // loops rely on.
        TextView[] textViews = new TextView[]{
                (TextView) ViewUtils.findView(tabBar, R.id.accounting_text),
                (TextView) ViewUtils.findView(tabBar, R.id.fund_text),
                (TextView) ViewUtils.findView(tabBar, R.id.service_text),
                (TextView) ViewUtils.findView(tabBar, R.id.me_text)
        };
        JZImageView[] imageViews = new JZImageView[]{
                accountingImage,
                fundImage,
                serviceImage,
                meImage
        };

        final int normalColor = MoneyUtils.getSkinColor(this, R.color.skin_color_home_tab_normal);
        final int activeColor = MoneyUtils.getSkinColor(this, R.color.skin_color_home_tab_active);

        for (int i = 0; i < textViews.length; ++i) {
            //处理文字颜色
            TextView textView = textViews[i];
            textView.setTextColor(i == curTab ? activeColor : normalColor);
            //处理透明度
            imageViews[i].getDrawable().setAlpha(i == curTab ? 255 : 0);
            imageViews[i].getBackground().setAlpha(i == curTab ? 0 : 255);
        }

        //添加滚动监听，让tab中的文字改变颜色
        if (pageChangeListener != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pagerAdapter.onPageSelected(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Only scrolling between two real tabs is blended; the last position has no next
                // tab, so position + 1 would run past the arrays.
                if (position < textViews.length - 1) {
                    int curColor = MoneyUtils.blendColor(activeColor, normalColor, positionOffset);
                    int nextColor = MoneyUtils.blendColor(normalColor, activeColor, positionOffset);
                    textViews[position].setTextColor(curColor);
                    textViews[position + 1].setTextColor(nextColor);
                    //处理透明度
                    int curAlpha = (int) ((1f - positionOffset) * 255);
                    imageViews[position].getDrawable().setAlpha(curAlpha);
                    imageViews[position].getBackground().setAlpha(255 - curAlpha);
                    imageViews[position + 1].getDrawable().setAlpha(255 - curAlpha);
                    imageViews[position + 1].getBackground().setAlpha(curAlpha);
                }
                pagerAdapter.onPageScrolled(position, positionOffset);
            }
        };

        viewPager.addOnPageChangeListener(pageChangeListener);

        // Posted to the pager's queue so the adapter is told about the current page after the
        // present call chain finishes.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                pagerAdapter.onPageSelected(curTab);
            }
        });
    }

    /**
     * Wires the pager to four fragment pages, the tab click targets, the drawer with its toggle
     * and listeners, both book lists and the banner controls. The banner starts hidden until
     * loadBanner finds something to show, and closing the drawer always leaves manage mode.
     */
    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.pager);
        tabBar = findViewById(R.id.pager_titles);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        String[] fragments = new String[]{
                MainFragment.class.getName(),
                FundFragment.class.getName(),
                ServiceFragment.class.getName(),
                MineFragment.class.getName()
        };
        pagerAdapter = new StatefulFragmentPagerAdapter(this, getSupportFragmentManager(), fragments);


        updateCardColor();

        findViewById(R.id.image_container).setOnClickListener(this);
        findViewById(R.id.accounting_layout).setOnClickListener(this);
        findViewById(R.id.service_layout).setOnClickListener(this);
        findViewById(R.id.fund_layout).setOnClickListener(this);
        findViewById(R.id.me_layout).setOnClickListener(this);
        manageButton = (TextView) findViewById(R.id.books_manager);
        manageButton.setOnClickListener(this);


        viewPager.setAdapter(pagerAdapter);
        // A limit of 3 keeps all four pages alive, so switching tabs does not recreate a fragment.
        viewPager.setOffscreenPageLimit(3);
        updateTabSelection();


        // Built with no toolbar and zero description resources; it is used only as a drawer
        // listener here.
        ActionBarDrawerToggle toggle =
                new ActionBarDrawerToggle(
                        this, drawerLayout, null,
                        0, 0);
        toggle.syncState();
        drawerLayout.addDrawerListener(toggle);

        updateDrawerBackground();
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                AnalyticsUtils.onEvent(getApplicationContext(), "main_account_book", "账本首页");
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                refreshBooksMode();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }


        });

        bookList = (RecyclerView) findViewById(R.id.account_books);
        setupBookList(bookList, false);

        shareBookList = (RecyclerView) findViewById(R.id.account_books_share);
        setupBookList(shareBookList, true);

        ViewUtils.findView(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
        findViewById(R.id.main_banner_close).setOnClickListener(this);
        findViewById(R.id.main_iv_banner).setOnClickListener(this);
        updateDrawerTitlePadding();

    }

    /**
     * With a skin loaded, uses the skin's colour for the totals card and falls back to card_1 when
     * the skin lookup returns -1; with no skin loaded it uses the white skin colour.
     */
    private void updateCardColor() {
        SkinResources skinResources = SkinManager.getInstance().getSkinResources();
        CardView header = (CardView) findViewById(R.id.card_total);
        if (SkinManager.getInstance().isSkinLoaded()) {
            int headerColor = skinResources.getColor("skin_color_bg_fund_account_detail");
            header.setCardBackgroundColor(headerColor == -1 ? ContextCompat.getColor(this, R.color.card_1) : headerColor);
        } else {
            header.setCardBackgroundColor(ContextCompat.getColor(this, R.color.skin_color_bg_white));
        }
    }

    /**
     * Configures one of the two drawer book grids, two columns with nested scrolling off, and
     * creates its adapter; shareBooks decides which field receives the adapter and which analytics
     * ids edit and delete log. Edit and migrate also leave manage mode.
     */
    private void setupBookList(RecyclerView bookList, final boolean shareBooks) {
        bookList.setNestedScrollingEnabled(false);
        bookList.setLayoutManager(new GridLayoutManager(this, 2));
        bookList.setItemAnimator(new BookItemAnimator());
        // 25 dp on each side horizontally and half of that above and below every cell.
        final int margin = MoneyUtils.dip2px(this, 25);
        bookList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = margin;
                outRect.top = margin / 2;
                outRect.right = margin;
                outRect.bottom = margin / 2;
            }
        });
        BookListAdapter adapter = new BookListAdapter(bookList,this, shareBooks);
        adapter.setOnBookActionListener(new BookListAdapter.OnBookActionListener() {
            @Override
            public void onEditBook(AccountBook book) {
                startActivityForResult(AddBookTypeActivity.getEditIntent(getContext(), book, shareBooks), ADD_BOOK_REQUEST_CODE);
                refreshBooksMode();
                AnalyticsUtils.onEvent(JZApp.getAppContext(),
                        !shareBooks ? "accountbook_edit" : "sb_edit_share_books",
                        !shareBooks ? "账本-编辑" : "共享记账-账本页-点击编辑账本");
            }

            @Override
            public void onDeleteBook(AccountBook book) {
                confirmDeleteBook(book, shareBooks);
                AnalyticsUtils.onEvent(JZApp.getAppContext(),
                        !shareBooks ? "accountbook_delete" : "sb_delete_share_books",
                        !shareBooks ? "账本-删除" : "共享记账-账本页-删除共享账本");
            }

            @Override
            public void onMigrateBook(AccountBook book) {
                startActivity(MigrateBookActivity.getStartIntent(getContext(), book));
                refreshBooksMode();
            }
        });
        // The adapter must be stored before setAdapter, which reads it back from the chosen field.
        if (shareBooks) {
            shareBookAdapter = adapter;
        } else {
            bookAdapter = adapter;
        }
        bookList.setAdapter(shareBooks ? shareBookAdapter : bookAdapter);
    }

    /**
     * With a translucent status bar the drawer title is padded down by the status bar height;
     * otherwise its padding is cleared.
     */
    private void updateDrawerTitlePadding() {
        View title = ViewUtils.findView(drawerLayout, R.id.drawer_title);
        if (isTranslucentStatus()) {
            title.setPadding(0, MoneyUtils.getStatusBarHeight(getContext()), 0, 0);
        } else {
            title.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Acts on BookSwitchEvent.type: 1 re-selects the first personal book when none is selected; 2
     * closes the drawer unless asked to keep it open and announces the book change; 3 starts
     * adding a book and leaves manage mode; 4 applies manage mode to one list, only when a list is
     * already in it; anything else only closes the drawer unless kept open.
     */
    private void handleBookChange(BookSwitchEvent event) {
        switch (event.type) {
            case 1:
                if (!bookAdapter.hasSelectedBook(JZApp.getCurrentUser().getUserId())) {
                    bookAdapter.selectPosition(0);
                }
                break;
            case 2:
                if (!event.keepDrawerOpen) {
                    if (drawerLayout.isDrawerOpen(Gravity.START)) {
                        drawerLayout.closeDrawer(Gravity.START);
                    }
                }
                JZApp.getEBus().post(new AccountBookChangeEvent(JZApp.getCurrentUser()));
                break;
            case 3:
                if (event.isShare) {
                    //查找或加入共享账户
                    showAddBookOptions();
                } else {
                    //添加个人账户
                    startActivityForResult(
                            AddBookTypeActivity.getAddIntent(this, event.isShare),
                            ADD_BOOK_REQUEST_CODE);
                    if (bookAdapter.getMode() == 1 ||
                            shareBookAdapter.getMode() == 1) {
                        refreshBooksMode();
                    }
                }
                break;
            case 4:
                if (bookAdapter.getMode() != 1 &&
                        shareBookAdapter.getMode() != 1) {
                    return;
                }

                BookListAdapter adapter = event.isShare ? bookAdapter : shareBookAdapter;

                adapter.setMode(1);

                if (!bannerClosed) {
                    ViewUtils.findView(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                }

                manageButton.setText("完成");
                break;
            default:
                if (!event.keepDrawerOpen) {
                    if (drawerLayout.isDrawerOpen(Gravity.START)) {
                        drawerLayout.closeDrawer(Gravity.START);
                    }
                }
                break;
        }
    }

    /**
     * Unregistered users are sent to login instead. Otherwise a dialog offers either creating a
     * new shared book through the add screen or opening the join screen.
     */
    private void showAddBookOptions() {
        if (!JZApp.getCurrentUser().isUserRegistered()) {
            startActivity(LoginsActivity.getStartIntent(this, null, 0));
            return;
        }

        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.dialog_enter_or_add_share_book);

        dialog.findViewById(R.id.ll_new_sharebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = AddBookTypeActivity.getAddIntent(MainActivity.this, true);
                startActivityForResult(intent, ADD_BOOK_REQUEST_CODE);
                if (bookAdapter.getMode() == 1 ||
                        shareBookAdapter.getMode() == 1) {
                    refreshBooksMode();
                }
                dialog.dismiss();
                AnalyticsUtils.onEvent(
                        JZApp.getAppContext(),
                        "sb_create_share_book",
                        " 共享记账-选择新建账本");
            }
        });

        dialog.findViewById(R.id.ll_secret_sharebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(JoinShareBooksActivity.getStartIntent(getContext()));
                dialog.dismiss();
                AnalyticsUtils.onEvent(
                        JZApp.getAppContext(),
                        "sb_anhao_join_share_book",
                        " 共享记账-选择暗号加入");
            }
        });

        dialog.show();
    }

    /**
     * Uses the skin's activity background when the skin supplies one; otherwise loads the custom
     * image whose URI is stored, falling back to the bundled drawable if it cannot be loaded. With
     * neither a skin drawable nor a stored URI the current image is left untouched.
     */
    private void updateDrawerBackground() {
        ImageView drawerBg = (ImageView) ViewUtils.findView(drawerLayout, R.id.drawer_bg);
        SkinResources resources = SkinManager.getInstance().getSkinResources();
        Drawable drawable = resources.getDrawable("skin_bg_activity");
        if (drawable == null) {
            String oriUri = SpUtils.getString(this, "SP_CUSTOM_BG_URI");
            if (TextUtils.isEmpty(oriUri)) {
                log.d("set up customBg, but sp not found uri!");
                return;
            }
            drawable = BgManager.loadDrawable(this, Uri.parse(oriUri));
            if (drawable == null) {
                drawable = ContextCompat.getDrawable(this, R.drawable.skin_bg_activity);
            }
        }
        drawerBg.setImageDrawable(drawable);
    }

    /**
     * Handles four results: a finished add/edit book, a finished sync-loading screen, an image
     * picked from the gallery (529) and a finished crop (530). outFile is the crop destination
     * shared by the last two.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        File outFile = new File(Environment.getExternalStorageDirectory(), "custombg_croped.jpg");

        if (requestCode == ADD_BOOK_REQUEST_CODE && resultCode == RESULT_OK) {

            final AccountBook book = data.getParcelableExtra(EXTRA_BOOK_TYPE);
            if (book == null) {
                return;
            }
            final boolean isShare = book instanceof ShareBooks;
            //添加或更新当前账户类型
            if (book.getOperationType() == 0) {
                User user = JZApp.getCurrentUser();
                UserExtra userExtra = user.getUserExtra();
                userExtra.setAccountBook(book);
                shareBookAdapter.clearSelection();
                bookAdapter.clearSelection();
                (isShare ? shareBookAdapter : bookAdapter).selectBook(book);
                saveUserExtra(userExtra);
            } else {
                (isShare ? shareBookAdapter : bookAdapter).updateBook(book);
            }

            // When the returned book is the current one, about a second later it is set on the
            // user again and a type-2 switch event is posted with the drawer kept open.
            if (book.getBooksId().equals(JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId())) {

                JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //更新当前账户类型
                        JZApp.getCurrentUser().getUserExtra().setAccountBook(book);
                        JZApp.getEBus().post(new BookSwitchEvent(null, 2, isShare, true));
                    }
                }, 1000);

            }
        } else if (requestCode == SYNC_REQUEST_CODE && resultCode == RESULT_OK) {
            showSyncHint();
            JZApp.getEBus().post(new SyncDoneEvent());
        } else if (requestCode == 529 && resultCode == RESULT_OK) {
            // The pick result is processed off the UI thread and yields a file path, or an empty
            // one on failure, which ends the handler.
            CameraUtils.handlePickResult(this, requestCode, resultCode, data)
                    .compose(JZApp.workerThreadChange())
                    .forEach(new Consumer<Result<String>>() {
                        @Override
                        public void accept(Result<String> result) throws Exception {
                            String thumbPath;
                            if (result.isSuccess()) {
                                thumbPath = result.getData();
                            } else {
                                thumbPath = "";
                            }
                            if (TextUtils.isEmpty(thumbPath)) {
                                return;
                            }
                            File tempFile = new File(thumbPath);
                            String fileName = tempFile.getName().toLowerCase();
                            // GIF files are rejected before any copy is made.
                            if (fileName.endsWith("gif")) {
                                showToast("背景不能选择gif图片哦");
                                return;
                            }

                            // The pick is copied to a fixed name in the camera cache directory,
                            // and the crop reads it from there, sized to the current window.
                            String camDirPath = getExternalCacheDir() + File.separator + "camera";

                            String newPath = camDirPath + "/copyalbumimg.jpg";

                            MoneyUtils.copyFile(thumbPath, newPath);

                            View decorView = getWindow().getDecorView();
                            int screenX = decorView.getWidth();
                            int screenY = decorView.getHeight();

                            Uri oriUri = CameraUtils.getFileUri(getContext(), new File(newPath));
                            Uri dstUri = CameraUtils.getFileUri(getContext(), outFile);
                            if (!CameraUtils.startCrop(MainActivity.this, oriUri, dstUri, screenX, screenY)) {
                                //裁剪失败时直接使用原图
                                File newFile = new File(getFilesDir(), "custombg.jpg");
                                MoneyUtils.copyFile(thumbPath, newFile.getAbsolutePath());
                                bgAdapter.loadCustomBackground();
                                bgAdapter.setSelectedIndex(1);
                                customBgManager.applyBackground(Uri.fromFile(newFile), -1);
                            }
                        }
                    });
        } else if (requestCode == 530 && resultCode == RESULT_OK) {
            // No data, or no adapter because the picker was never set up in this instance, aborts
            // with a retry toast.
            if (data == null || bgAdapter == null) {
                showToast("裁剪出错,请重试");
                return;
            }
            // The crop output in external storage is copied into internal files under the name the
            // fallback path also uses, then reloaded into the list and applied.
            File newFile = new File(getFilesDir(), "custombg.jpg");
            MoneyUtils.copyFile(outFile.getAbsolutePath(), newFile.getAbsolutePath());
            //更新背景
            bgAdapter.loadCustomBackground();
            bgAdapter.setSelectedIndex(1);
            customBgManager.applyBackground(Uri.fromFile(newFile), -1);
        }
    }

    /**
     * Persists the user extra on a worker thread with no result or error handler.
     */
    private void saveUserExtra(UserExtra userExtra) {
        addDisposable(DaoProvider.getInstance()
                .getUserExtraDao()
                .saveUserExtra(this, userExtra)
                .compose(JZApp.workerSThreadChange())
                .subscribe());
    }

    /**
     * From Android 6 on, an ungranted read permission is requested together with write, behind an
     * explanation dialog when the system says one should be shown; the pick then continues in
     * onRequestPermissionsResult. On older versions or with the permission granted the picker
     * opens at once.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permit = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permit != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    new ConfirmDialog2(this)
                            .setMessage("请授予读取存储卡权限，不然无法读取相册图片")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, PERMISSION_REQUEST_CODE);
                                }
                            })
                            .show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, PERMISSION_REQUEST_CODE);
                }
                return;
            }
        }
        CameraUtils.pickImage(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result, the read permission, is checked. A denial that still allows
        // asking loops back through the explanation dialog; a denial that does not ends without
        // feedback.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CameraUtils.pickImage(this);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                requestStoragePermission();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Kept in tipDialog so a later successful AccountBookChangeEvent can dismiss it.
     */
    private void showSyncHint() {
        tipDialog = new ConfirmDialog2(this)
                .setMessage("数据加载还需等待，您可开始记账让APP自动同步数据即可...")
                .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        tipDialog.show();
    }

    /**
     * Returns to the first page and re-applies every skin-dependent part: tab colours and
     * selection, drawer background, totals card, each BaseFragment's skin, drawer title padding
     * and the text-colour dots.
     */
    @Override
    public void onAccountChanged(boolean success) {
        super.onAccountChanged(success);
        viewPager.setCurrentItem(0, false);
        updateTabColors();
        updateDrawerBackground();
        updateCardColor();
        updateTabSelection();
        //更新皮肤
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).refreshSkin();
            }
        }
        updateDrawerTitlePadding();
        updateSkinDots();
    }

    /**
     * Re-applies text colours and icon alphas for the current page without replacing the page
     * listener; used after tab taps, where there is no scroll to blend.
     */
    private void updateTabColors() {
        int curTab = viewPager.getCurrentItem();
        //处理backgroud
        TextView[] textViews = new TextView[]{
                (TextView) ViewUtils.findView(tabBar, R.id.accounting_text),
                (TextView) ViewUtils.findView(tabBar, R.id.fund_text),
                (TextView) ViewUtils.findView(tabBar, R.id.service_text),
                (TextView) ViewUtils.findView(tabBar, R.id.me_text)
        };
        JZImageView[] imageViews = new JZImageView[]{
                (JZImageView) ViewUtils.findView(tabBar, R.id.accounting_img),
                (JZImageView) ViewUtils.findView(tabBar, R.id.fund_img),
                (JZImageView) ViewUtils.findView(tabBar, R.id.service_img),
                (JZImageView) ViewUtils.findView(tabBar, R.id.me_img)
        };
        SkinResources resources = SkinManager.getInstance().getSkinResources();
        final int normalColor = MoneyUtils.getSkinColor(this, R.color.skin_color_home_tab_normal);
        final int activeColor = MoneyUtils.getSkinColor(this, R.color.skin_color_home_tab_active);
        for (int i = 0; i < textViews.length; ++i) {
            textViews[i].setTextColor(i == curTab ? activeColor : normalColor);
            //处理透明度
            imageViews[i].getDrawable().setAlpha(i == curTab ? 255 : 0);
            imageViews[i].getBackground().setAlpha(i == curTab ? 0 : 255);
        }
    }

    /**
     * Hides the dot and, when a new id is pending, records it as last seen and clears the pending
     * key; with nothing pending the last-seen id stays.
     */
    private void markMessagesRead() {
        findViewById(R.id.new_msg_dot).setVisibility(View.GONE);
        //更新本地保存的head id
        String tempId = SpUtils.getString(this, "SP_TEMP_LAST_HEAD_ID");
        if (!TextUtils.isEmpty(tempId)) {
            SpUtils.putString(this, "SP_LAST_HEAD_ID", tempId);
            SpUtils.putString(this, "SP_TEMP_LAST_HEAD_ID", "");
        }
    }

    /**
     * Cancels Picasso requests tagged by the background adapter and dismisses the invitation popup
     * so it is not left attached to a destroyed window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Picasso.with(this).cancelTag((Object) "CustomBgAdapter");
        if (invitationPopup != null && invitationPopup.isShowing()) {
            invitationPopup.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.books_manager:
                // Manage mode toggles on both lists together, and the personal list's mode decides
                // the direction. The banner hides in manage mode unless it was already closed.
                if (bookAdapter.getMode() == 0) {
                    manageButton.setText("完成");
                    bookAdapter.setMode(1);
                    shareBookAdapter.setMode(1);
                    if (!bannerClosed) {
                        ViewUtils.findView(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                    }
                    AnalyticsUtils.onEvent(JZApp.getAppContext(),
                            "accountbook_manage",
                            "账本-管理");
                } else {
                    refreshBooksMode();
                }
                break;
            case R.id.main_iv_banner:
                // With no banner loaded the tap does nothing; otherwise the link is logged and
                // opened in the in-app web screen.
                if (banner != null) {
                    AnalyticsUtils.onEventValue(JZApp.getAppContext(),
                            "main_banner_value",
                            "账本广告",
                            "url",
                            banner.getLinkUrl());
                    Intent intent = new Intent(this, WebActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("WEBPAGE_URL", MoneyUtils.formatUrl(banner.getLinkUrl()));
                    intent.putExtra("WEBPAGE_TITLE", "");
                    startActivity(intent);
                }
                break;
            case R.id.main_banner_close:
                bannerClosed = true;
                ViewUtils.findView(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                AnalyticsUtils.onEvent(JZApp.getAppContext(),
                        "main_banner_close",
                        "关闭广告");
                break;
            // Tab taps jump without animation and repaint colours directly; the accounting tab
            // also posts AccountTabEvent and the Me tab clears the message dot.
            case R.id.accounting_layout:
                AnalyticsUtils.onEvent(this, "tab_account", "首页-记账");
                viewPager.setCurrentItem(0, false);
                updateTabColors();
                JZApp.getEBus().post(new AccountTabEvent());
                break;
            case R.id.fund_layout:
                AnalyticsUtils.onEvent(this, "tab_fund", "首页-资金");
                viewPager.setCurrentItem(1, false);
                updateTabColors();
                break;
            case R.id.service_layout:
                AnalyticsUtils.onEvent(this, "tab_service", "首页-服务");
                viewPager.setCurrentItem(2, false);
                updateTabColors();
                break;
            case R.id.me_layout:
                AnalyticsUtils.onEvent(this, "tab_more", "首页-更多");
                viewPager.setCurrentItem(3, false);
                updateTabColors();
                markMessagesRead();
                break;
            // Tapping the overlay container closes the picker.
            case R.id.image_container:
                LinearLayout root = (LinearLayout) findViewById(R.id.image_container);
                if (root.getVisibility() == View.VISIBLE) {
                    root.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Leaves manage mode on both lists and shows the banner area again only when a banner exists
     * and the user has not closed it.
     */
    private void refreshBooksMode() {
        manageButton.setText("管理");
        if (!bannerClosed && banner != null) {
            ViewUtils.findView(drawerLayout, R.id.main_fl_banner).setVisibility(View.VISIBLE);
        }
        bookAdapter.setMode(0);
        shareBookAdapter.setMode(0);
    }

    /**
     * Confirms with a message and button text that differ for shared and personal books before
     * deleteBook runs.
     */
    private void confirmDeleteBook(final AccountBook book, final boolean shareBook) {
        new ConfirmDialog(this)
                .setMessage(shareBook ? R.string.dialog_delete_share_book : R.string.dialog_delete_personal_book)
                .setConfirmButton(shareBook ? "确认" : "删除", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteBook(book, shareBook);
                    }
                })
                .show();
    }

    /**
     * A book whose id equals the user's id cannot be deleted. Shared books are not deleted here;
     * the member list screen for the book opens instead. Personal books are deleted through the
     * DAO, and a result of 0 means the deletion was refused because it was the last book.
     */
    private void deleteBook(final AccountBook book, final boolean shareBook) {
        final User user = JZApp.getCurrentUser();
        if (book.getBooksId().equals(user.getUserId())) {
            showToast("日常账本不可删除");
            return;
        }
        if (shareBook) {
            AnalyticsUtils.onEvent(
                    JZApp.getAppContext(),
                    "delete_share_books",
                    "删除共享账本");
            ShareBooksMbListActivity.start(this, book.getBooksId());
        } else {
            addDisposable(DaoProvider.getInstance()
                    .getBooksTypeDao()
                    .deleteBooksType(this, user.getUserId(), (BooksType) book)
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            // On success the book leaves the list, the first book is selected if
                            // the removed one was current, a delayed sync is scheduled, the change
                            // is announced and manage mode ends.
                            if (integer == 0) {
                                showToast("必须至少保留一个账本！");
                            } else {
                                bookAdapter.removeBook(book);
                                if (user.getUserExtra().getAccountBook().getBooksId().equals(book.getBooksId()) && !bookAdapter.hasSelectedBook(user.getUserId())) {
                                    bookAdapter.selectPosition(0);
                                }
                                showToast("删除成功！");
                                JZApp.doDelaySync();
                                JZApp.getEBus().post(new AccountBookChangeEvent(JZApp.getCurrentUser()));
                                refreshBooksMode();
                            }
                            // The sync dialog follows both a refused and a successful deletion.
                            if (!shareBook) {
                                new SyncDialog(getContext(), 1).show();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            showToast("删除账本失败！");
                            log.d("deleteBooks failed ->", throwable);
                        }
                    }));
        }
    }

    /**
     * When checkUser reports false, the login dialog is throttled by SP_KEY_LOGIN_HINT_TIME: the
     * first time only the timestamp is stored, later it shows once today is at least two calendar
     * days past the stored day. When true but the user is unregistered, a pending logout flag
     * shows the login-required dialog once and clears the flag.
     */
    private void checkLoginHint() {
        addDisposable(DaoProvider.getInstance()
                .getUserDao()
                .checkUser(getApplicationContext())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean b) {
                        if (!b) {
                            //读取本地登录过期时间，如果不存在，那就是第一次设置，因为第一次不打扰
                            String time = SpUtils.getString(getApplicationContext(), "SP_KEY_LOGIN_HINT_TIME");
                            if (TextUtils.isEmpty(time)) {
                                SpUtils.putString(getApplicationContext(), "SP_KEY_LOGIN_HINT_TIME", String.valueOf(System.currentTimeMillis()));
                            } else {
                                //存在，那就是二次使用了
                                //每次过期，隔两天再出现
                                long lastHintTime = Long.valueOf(time);
                                // Both times are cut to midnight before comparing: a hint stored
                                // Monday at 23:00 becomes Monday 00:00 plus two days, so the
                                // dialog can appear from Wednesday 00:00 whatever the hour.
                                Calendar curCal = Calendar.getInstance();
                                DateUtil.truncateToDay(curCal);
                                long now = curCal.getTimeInMillis();
                                curCal.setTimeInMillis(lastHintTime);
                                DateUtil.truncateToDay(curCal);
                                curCal.add(Calendar.DATE, 2);
                                if (now >= curCal.getTimeInMillis()) {
                                    //超过两天，那么就显示提示窗口
                                    showLoginDialog();
                                }
                            }
                        } else if (!JZApp.getCurrentUser().isUserRegistered()) {
                            if (SpUtils.getBoolean(getApplicationContext(), "SP_LAST_LOGOUT", false)) {
                                SpUtils.putBoolean(getApplicationContext(), "SP_LAST_LOGOUT", Boolean.valueOf(false));
                                showLoginRequired(null);
                            }
                        }
                    }
                }));
    }

    /**
     * All three buttons store the current time as the new hint time, restarting the two-day wait;
     * cancelling by touching outside stores nothing, so the hint can return on the next start.
     */
    private void showLoginDialog() {

        //用户未登录，弹出登录窗口
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_login_hint);
        final Activity activity = this;
        dialog.findViewById(R.id.btn_reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(LoginsActivity.getStartIntent(activity, null, 0));
                dialog.dismiss();
                saveLoginHintTime();
            }
        });
        dialog.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(LoginsActivity.getStartIntent(activity, null, 0));
                dialog.dismiss();
                saveLoginHintTime();
            }
        });
        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                saveLoginHintTime();
            }
        });
        TextView hintMsg = (TextView) dialog.findViewById(R.id.hint_msg);
        hintMsg.setText("亲爱的用户，为更好保存您的数据，请您登录后再使用吧！");
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * A null or empty msg falls back to the default login prompt; only the positive button opens
     * login.
     */
    public void showLoginRequired(String msg) {
        if (TextUtils.isEmpty(msg)) {
            msg = "亲爱的用户，为更好保存您的数据，请您登录后再使用吧！";
        }
        ConfirmDialog2 dialog = new ConfirmDialog2(this);
        dialog.setMessage(msg);
        final Activity activity = this;
        dialog.setPositiveButton("登录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(LoginsActivity.getStartIntent(activity, null, 0));
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("知道了", null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void saveLoginHintTime() {
        SpUtils.putString(getApplicationContext(), "SP_KEY_LOGIN_HINT_TIME", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Queries income and expense totals for the current user and writes them, formatted, into the
     * drawer header.
     */
    private void refreshBookTotals() {
        addDisposable(DaoProvider.getInstance().getConfigStore().queryTotals(this, null, 3, JZApp.getCurrentUser().getUserId(), null, null, false)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<BookTotal>() {
                    @Override
                    public void accept(BookTotal bookTotal) throws Exception {
                        TextView in = (TextView) ViewUtils.findView(drawerLayout, R.id.all_books_total_in);
                        TextView out = (TextView) ViewUtils.findView(drawerLayout, R.id.all_books_total_out);
                        in.setText(MoneyUtils.formatMoney(bookTotal.totalIn));
                        out.setText(MoneyUtils.formatMoney(bookTotal.totalOut));
                    }
                }));
    }

    /**
     * Loads personal and shared books and fills both drawer adapters in one pass. The first
     * flatMap flattens personal then shared books, fetching shared ones with a blocking call; the
     * filter records each book's totals as a side effect and keeps only shared books; the second
     * flatMap queries each shared book's member count. Adapters are filled only in onComplete, and
     * an error only logs and leaves them unchanged.
     */
    private void loadBooks() {
        final List<BooksType> books = new ArrayList<>();
        final List<ShareBooks> shareBooks = new ArrayList<>();
        final Map<ShareBooks, Integer> mbCounts = new HashMap<>();
        final AtomicInteger index = new AtomicInteger(0);
        final String userId = JZApp.getCurrentUserId();
        final Map<String, Double> inTotal = new HashMap<>();
        final Map<String, Double> outTotal = new HashMap<>();
        final Context context = getApplicationContext();
        final DaoProvider dao = DaoProvider.getInstance();
        addDisposable(dao.getBooksTypeDao()
                .getBooksTypes(context, userId)
                .toFlowable()
                .flatMap(new Function<List<BooksType>, Flowable<AccountBook>>() {
                    @Override
                    public Flowable<AccountBook> apply(List<BooksType> booksList) throws Exception {
                        books.addAll(booksList);
                        shareBooks.addAll(dao.getAnalytics().getShareBooks(context, userId).blockingGet());
                        List<AccountBook> result = new ArrayList<>();
                        result.addAll(books);
                        result.addAll(shareBooks);
                        return Flowable.fromIterable(result);
                    }
                })
                .filter(new Predicate<AccountBook>() {
                    @Override
                    public boolean test(AccountBook book) throws Exception {
                        String bookId = book.getBooksId();
                        // total[0] goes to the income map and total[1] to the expense map, both
                        // keyed by book id and shared by the two adapters.
                        double[] total = dao.getConfigStore().getBookTotals(context, userId, bookId).blockingGet();
                        inTotal.put(bookId, total[0]);
                        outTotal.put(bookId, total[1]);
                        return book.isShareBook();
                    }
                })
                .flatMap(new Function<AccountBook, Flowable<Integer>>() {
                    @Override
                    public Flowable<Integer> apply(AccountBook book) throws Exception {
                        return dao.getExport().getMemberCount(context, book.getBooksId())
                                .toFlowable();
                    }
                })
                .subscribeOn(JZApp.workerScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(JZApp.workerScheduler())
                .subscribeWith(new DisposableSubscriber<Integer>() {
                    @Override
                    public void onNext(Integer integer) {
                        // Pairs the n-th count with the n-th shared book, so the counts must
                        // arrive in the same order as shareBooks.
                        mbCounts.put(shareBooks.get(index.getAndAdd(1)), integer);
                    }

                    @Override
                    public void onError(Throwable e) {
                        log.d("load accountbook failed! ", e);
                    }

                    @Override
                    public void onComplete() {
                        bookAdapter.setBookTotals(inTotal, outTotal);
                        shareBookAdapter.setBookTotals(inTotal, outTotal);
                        bookAdapter.setBooks(books, false);
                        shareBookAdapter.setShareBooks(shareBooks, mbCounts, false);
                    }
                }));
    }

    /**
     * About one second later shows a dialog naming the user's current shared book, with one button
     * that closes it.
     */
    private void showJoinSuccess() {
        JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(MainActivity.this, R.style.dialog2);
                dialog.setContentView(R.layout.dialog_event_success);

                //dialog的宽度设为手机屏幕宽度的80%
                Display d = getWindowManager().getDefaultDisplay();
                Window dialogWindow = dialog.getWindow();
                if (dialogWindow != null) {
                    WindowManager.LayoutParams p = dialogWindow.getAttributes();
                    // Example: a 1080 px wide display gives a dialog (int) (1080 × 0.8) = 864 px
                    // wide.
                    p.width = (int) (d.getWidth() * 0.8);
                    dialogWindow.setAttributes(p);
                }

                ((TextView) dialog.findViewById(R.id.text))
                        .setText(String.format("你已成功加入共享账本【%s】，今后，将和ta一起，共同记账，祝你们记账愉快～", JZApp.getCurrentUser().getUserExtra().getCurShareBooks().getName()));
                dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }, 1000);
    }

    /**
     * Shows an update dialog when the forceUpdate flag is stored and the stored target version is
     * greater than the built-in version string. Returns whether the dialog was shown; closing it
     * in any way calls onForceUpdateDismissed, and touches outside it are ignored.
     */
    private boolean checkForceUpdate() {
        if (!SpUtils.getBoolean(this, "forceUpdate", false)) {
            return false;
        }
        // Plain String.compareTo, character by character: a stored "3.3.0" exceeds "3.2.1" at the
        // third character, so the method goes on and shows the dialog.
        if ("3.2.1".compareTo(SpUtils.getString(getApplicationContext(), "forceUpdateVer")) >= 0) {
            return false;
        }

        final String forceUpdateUrl = SpUtils.getString(getApplicationContext(), "forceUpdateUrl");
        String forceUpdateMsg = SpUtils.getString(getApplicationContext(), "forceUpdateMsg");
        ConfirmDialog2 dialog = new ConfirmDialog2(this)
                .setMessage(forceUpdateMsg)
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Uri.decode(forceUpdateUrl)));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onForceUpdateDismissed();
            }
        });
        dialog.show();
        return true;
    }

    /**
     * Checks the forced update on every resume, then handles a pending deep-link URI held by
     * JZApp. With no URI, the anniversary check runs unless this launch came from a fragment
     * intent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkForceUpdate();

        Uri uri = JZApp.getPendingUri();

        if (uri != null) {
            //对于邀请码加入等事件，如果发现用户未登录，则跳转到登录界面
            if (!JZApp.getCurrentUser().isUserRegistered()) {
                // An unregistered user opening the join-shared-book path is sent to login carrying
                // the URI, and the pending URI is cleared.
                if (("/" + JoinShareBooksActivity.class.getCanonicalName()).equals(JZApp.getPendingUri().getPath())) {
                    startActivity(LoginsActivity.getStartIntentWithUri(this, uri));
                    JZApp.setPendingUri(null);
                    return;
                }
            }
            // A URI that maps to no intent stays pending for a later resume.
            Intent pendingIntent = MoneyUtils.getIntentFromUri(this, JZApp.getPendingUri());
            if (pendingIntent != null) {
                try {
                    // The account tree screen needs a registered user: the login prompt is shown
                    // and the URI is kept, so it is tried again on the next resume.
                    if (pendingIntent.getComponent().getClassName().equals(AccountTreeActivity.class.getName())) {
                        if (!JZApp.getCurrentUser().isUserRegistered()) {
                            //未登录时弹出登录提示
                            showLoginRequired(null);
                            JZApp.setPendingUri(uri);
                            return;
                        }
                    }
                    // The pending URI is cleared both after a start and when starting throws, so a
                    // bad link is not retried.
                    startActivity(pendingIntent);
                    JZApp.setPendingUri(null);
                } catch (Exception e) {
                    log.d("can't find activity for Uri->%s", JZApp.getPendingUri());
                    JZApp.setPendingUri(null);
                }
            }
        } else if (!openedFromIntent) {
            showAnniversaryIfNeeded();
        }
    }

    /**
     * Starting from the default 9, launches one to nine store 8 down to 0 and return; the tenth
     * launch reads 0 and shows the dialog. At 0 the value changes only through the dialog, so it
     * reappears each launch until one of its actions or a cancel stores a new value. A value above
     * 9 is a due time in milliseconds compared with now.
     */
    private void checkGoodPraise() {
        //-1表示不再提示；0到9为剩余的启动次数；大于9为下次提示的时间
        long cnt = SpUtils.getLong(this, "SP_GOOD_PRISE_LEFT", 9);
        if (cnt < 0) {
            return;
        }
        if (cnt <= 9) {
            if (cnt > 0) {
                SpUtils.putLong(this, "SP_GOOD_PRISE_LEFT", cnt - 1);
                return;
            } else if (cnt == 0) {
                showGoodPraiseDialog();
            }
        } else {
            long lastTime = new Date().getTime();
            if (lastTime >= cnt) {
                showGoodPraiseDialog();
            }
        }
    }

    /**
     * Every exit path stores a new state: the complaint button and a successful store launch stop
     * prompting with -1, while a missing store app and cancelling postpone the prompt by 30 days.
     */
    private void showGoodPraiseDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.dialog_good_prise);
        TextView orgCom = (TextView) dialog.findViewById(R.id.complain);
        TextView orgNext = (TextView) dialog.findViewById(R.id.next);
        GradientDrawable drawable = MoneyUtils.createBorderDrawable(this, R.color.skin_color_divider, 8, 0.5f);
        orgCom.setBackgroundDrawable(drawable);
        orgNext.setBackgroundDrawable(drawable);
        orgCom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), SuggestActivity.class));
                dialog.dismiss();
                SpUtils.putLong(getContext(), "SP_GOOD_PRISE_LEFT", -1L);
            }
        });
        orgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // 30 days is 2,592,000,000 ms; the trailing 1000L makes the final multiplication
                // long, since that product exceeds Integer.MAX_VALUE, and the result is far above
                // 9, so checkGoodPraise reads it as a due time.
                long lastTime = new Date().getTime() + 30 * 24 * 60 * 60 * 1000L;
                SpUtils.putLong(getContext(), "SP_GOOD_PRISE_LEFT", lastTime);
            }
        });
        dialog.findViewById(R.id.good_prise).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.jyjzb"));
                    startActivity(intent);
                    SpUtils.putLong(getContext(), "SP_GOOD_PRISE_LEFT", -1L);
                } catch (Exception e) {
                    ToastUtils.makeText(getContext(), "未安装应用市场!", Toast.LENGTH_SHORT).show();
                    //防止再次提示，仍然给一个月中的间隔
                    long lastTime = new Date().getTime() + 30 * 24 * 60 * 60 * 1000L;
                    SpUtils.putLong(getContext(), "SP_GOOD_PRISE_LEFT", lastTime);
                }
                dialog.dismiss();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                long lastTime = new Date().getTime() + 30 * 24 * 60 * 60 * 1000L;
                SpUtils.putLong(getContext(), "SP_GOOD_PRISE_LEFT", lastTime);
            }
        });
        dialog.show();
    }

    /**
     * Back first closes the drawer, then the picker overlay; only after that does the two-press
     * exit apply. Example: a press at 0 ms shows the toast, a press at 1200 ms exits and reports
     * the exit to Stat, while a press at 1600 ms would show the toast again and restart the
     * window.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            return;
        }
        LinearLayout root = (LinearLayout) findViewById(R.id.image_container);
        if (root.getVisibility() == View.VISIBLE) {
            root.setVisibility(View.GONE);
            return;
        }
        long curTime = System.currentTimeMillis();
        if (curTime - lastBackPressTime < BACK_PRESS_INTERVAL) {
            super.onBackPressed();
            Stat.onExit(this);
        } else {
            showToast("再按一次退出");
            lastBackPressTime = curTime;
        }
    }

    /**
     * Skipped once the anniversary screen was launched. Shown at most once a day to users with a
     * mobile number, only when the stored invitation state is "1" and a URL is stored; the show
     * time is recorded before the popup is built.
     */
    private void showInvitation() {
        if (anniversaryShown) {
            return;
        }
        // Any popup still showing is dismissed before a new one may replace it.
        if (invitationPopup != null && invitationPopup.isShowing()) {
            invitationPopup.dismiss();
        }
        User curUser = JZApp.getCurrentUser();
        String isState = SpUtils.getString(getContext(), "SP_INVITATION_STATE");
        String lastShow = SpUtils.getString(getContext(), "SP_INVITATION_SHOW_TIME");
        final String url = SpUtils.getString(getApplicationContext(), "SP_INVITATION_URL");
        //未登录、非可用状态、无跳转网址，Return
        if (TextUtils.isEmpty(curUser.getMobileNo()) || !TextUtils.equals(isState, "1")) {
            return;
        } else if (TextUtils.isEmpty(url)) {
            return;
        }

        if (!TextUtils.isEmpty(lastShow)) {
            Date date = new Date(Long.valueOf(lastShow));
            //相差天数小于1天，Return
            if (DateUtil.daysBetween(new Date(), date) < 1) {
                return;
            }
        }
        //显示它，并更新时间
        SpUtils.putString(getApplicationContext(), "SP_INVITATION_SHOW_TIME", String.valueOf(new Date().getTime()));

        //下面是显示邀请内容过程
        View invitationView = getLayoutInflater().inflate(R.layout.view_update_later, null);
        // Full-screen, focusable popup with a transparent background, so the layout's own envelope
        // artwork is all that is drawn.
        invitationPopup = new PopupWindow(invitationView,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, true);
        invitationPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final ImageView letter = (ImageView) invitationView.findViewById(R.id.letter_content);             //信封内容
        final View closeBtn = invitationView.findViewById(R.id.latter_state_close_btn);   // 关闭
        final View openBtn = invitationView.findViewById(R.id.latter_state_open_btn);     // 打开
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //切换到打开的信封模式
                letter.setImageResource(R.drawable.bg_letter_open);
                closeBtn.setVisibility(View.GONE);
                openBtn.setVisibility(View.VISIBLE);
            }
        });
        openBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts a notified download of the stored URL into the cache "apk" folder; the
                // callback hands the finished file to installApk, and the popup closes
                // immediately.
                DownloadService.DownloadRequest request
                        = new DownloadService.DownloadRequest(url)
                        .setNotify(true)
                        .setSaveDir(new File(getExternalCacheDir(), "apk"))
                        .setCallback(new DownloadService.DownloadCallback() {
                            @Override
                            public void onDownloaded(File file) {
                                MoneyUtils.installApk(getContext(), file);
                            }
                        });
                DownloadService.download(getApplicationContext(), request);
                showToast("已开始下载，稍后请点击安装！");
                invitationPopup.dismiss();
            }
        });
        // Anchored to the decor view and centred on both axes with no offset.
        invitationPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
    }
}
