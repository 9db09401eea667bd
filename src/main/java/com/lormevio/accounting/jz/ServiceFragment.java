/*
 * Shows a tabbed pager of service pages built from JSON bytes cached by ServiceAdLoader, or an
 * empty state with one fixed tab when no usable data exists. loadData reads the cache directly,
 * while requestData asks the loader to fetch. A StatusEvent on the app bus with status 0 re-runs
 * loadData, and status 1 shows the empty state with a timeout or no-network message. parseResponse
 * decodes the bytes off the main thread into the results array and page titles, then rebuilds the
 * tabs, adapter and page-change listener, handing the data only to the current
 * ServicePagerFragment. Both load paths post a 10-second check that falls back to the empty state
 * while the cache is still empty.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ServicePagerAdapter;
import com.lormevio.accounting.adapter.ViewUtils;
import com.lormevio.accounting.ad.ServiceAdLoader;
import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.event.StatusEvent;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.ToastUtils;
import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;

public class ServiceFragment extends BaseStateFragment implements View.OnClickListener {
    /**
     * Set in initView; while null the views do not exist yet, and showEmptyState, showPager, the
     * RefreshEvent handler and onPageShow return early.
     */
    private View rootView;

    private TabLayout tabLayout;

    private ViewPager viewPager;

    private ServicePagerAdapter pagerAdapter;

    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Set in initView from getActivity; loadData, the timers and the parse callbacks use it
     * without null checks, so they rely on initView having found an attached activity.
     */
    private MainActivity activity;

    /**
     * Shared loader; getCachedBytes returning null means no response is cached yet.
     */
    private ServiceAdLoader dataLoader = ServiceAdLoader.getInstance();

    /**
     * parseResponse reads this field on the worker thread instead of taking a parameter, so it
     * must be assigned before each parseResponse call.
     */
    private byte[] responseData;

    /**
     * This index is kept across rebuilds, so after a reload the first data goes to the page
     * selected last, or to the first page when the reload has fewer pages.
     */
    private int currentPage = 0;

    /**
     * Time of the last accepted click, used with clickIntervalMs to debounce onClick.
     */
    long lastClickTime;

    /**
     * Debounce window of 5000 ms between accepted taps on the reload views.
     */
    long clickIntervalMs = 5 * 1000;

    /**
     * Set by a user tap and cleared in showRefreshedToast, so the "refreshed" toast appears only
     * after a refresh the user asked for.
     */
    boolean refreshRequested = false;

    /**
     * Set in onPageShow so that loadData parses the cache once even when isPageVisible is false.
     */
    boolean resumeRefresh = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Listens to every bus event and filters by type. RefreshEvent, which parse errors here
        // and in ServicePagerFragment post, switches to the empty state.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof RefreshEvent) {
                    if (rootView == null) return;
                    showEmptyState();
                } else if (o instanceof StatusEvent) {
                    StatusEvent statusEvent = (StatusEvent) o;
                    // Status 0 re-enters loadData to pick up the cache, status 1 reports failure,
                    // and any other status is ignored.
                    if (statusEvent.status == 0) {
                        loadData();
                    } else if (statusEvent.status == 1) {
                        activity.dismissLoadingDialog();
                        showEmptyState();
                        activity.showToastRes(MoneyUtils.isNetworkConnected(activity) ? R.string.timeout_hint : R.string.network_not_connected);
                    }
                }
            }
        }));

        return v;
    }

    @Override
    int getLayoutResId() {
        return R.layout.fragment_service;
    }

    @Override
    void initView(View root, @Nullable Bundle savedInstanceState) {
        rootView = root;

        tabLayout = (TabLayout) rootView.findViewById(R.id.service_title);
        viewPager = (ViewPager) rootView.findViewById(R.id.service_pager);

        adjustTopPadding();

        // Without an activity nothing is loaded and the reload views get no click listeners.
        activity = (MainActivity) getActivity();
        if (activity == null) {
            return;
        }

        loadData();

        root.findViewById(R.id.service_empty).setOnClickListener(this);
        root.findViewById(R.id.load_data).setOnClickListener(this);
    }

    /**
     * When visible and bytes are cached, they are parsed at once. With no cache, a 10000 ms timer
     * shows the empty state and a message if no bytes are cached by then. A StatusEvent with status
     * 0 calls this method again.
     */
    private void loadData() {
        if (isPageVisible()) {
            // The loading dialog is shown only on this visible branch, and both outcomes below
            // dismiss it.
            activity.showLoadingDialog();
            responseData = dataLoader.getCachedBytes();
            if (responseData != null) {
                activity.dismissLoadingDialog();
                parseResponse();
            } else {
                // The timer checks the loader's cache rather than responseData. If bytes arrived
                // within the 10 s it does nothing and parses nothing; otherwise it shows the empty
                // state and a timeout or no-network message.
                JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dataLoader.getCachedBytes() != null) return;
                        activity.dismissLoadingDialog();
                        showEmptyState();
                        activity.showToastRes(MoneyUtils.isNetworkConnected(activity) ? R.string.timeout_hint :
                                R.string.network_not_connected);
                    }
                }, 10 * 1000);
            }
        } else {
            // 页面重新显示后，解析缓存的数据
            if (resumeRefresh) {
                // Cleared before reading, so a page that is not visible parses the cache at most
                // once per onPageShow.
                resumeRefresh = false;
                responseData = dataLoader.getCachedBytes();
                if (responseData != null) {
                    parseResponse();
                }
            }
        }
    }

    /**
     * Sets the container's top padding through post. The padding equals the status bar height when
     * the activity reports a translucent status bar, and is zero otherwise. Assumes the host
     * activity is a BaseActivity.
     */
    private void adjustTopPadding() {
        View container = ViewUtils.findView(rootView, R.id.container);
        container.post(((BaseActivity) getActivity()).isStatusBarTranslucent() ? new Runnable() {
            @Override
            public void run() {
                container.setPadding(0, MoneyUtils.getStatusBarHeight(getContext()), 0, 0);
            }
        } : new Runnable() {
            @Override
            public void run() {
                container.setPadding(0, 0, 0, 0);
            }
        });
    }

    /**
     * Replaces the tabs with one fixed, styled tab, hides the pager and shows the empty view,
     * whose click leads to requestData.
     */
    private void showEmptyState() {
        if (rootView == null) return;
        tabLayout.removeAllTabs();
        tabLayout.addTab(tabLayout.newTab().setText("服务"));
        styleTabs(tabLayout);
        rootView.findViewById(R.id.service_pager).setVisibility(View.GONE);
        rootView.findViewById(R.id.service_empty).setVisibility(View.VISIBLE);
    }

    private void showPager() {
        if (rootView == null) return;
        rootView.findViewById(R.id.service_pager).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.service_empty).setVisibility(View.GONE);
    }

    /**
     * Decodes responseData on the worker thread. It emits only when "code" is 1 and "desc" matches
     * the expected text; any other response emits nothing, leaving the screen as it was with no
     * toast. Each title is taken from the "pname" field of one element of "results".
     */
    private void parseResponse() {
        Observable.create(new ObservableOnSubscribe<Pair<Any, String[]>>() {
            @Override
            public void subscribe(ObservableEmitter<Pair<Any, String[]>> e) throws Exception {
                Any top = JsonIterator.deserialize(responseData);
                if (top.get("code").toInt() == 1 && top.get("desc").toString().equals("查询成功")) {
                    Any results = top.get("results");
                    String[] titles;
                    // The titles array has exactly results.size() entries; zero entries send the
                    // handler to the empty state.
                    if (results.size() > 0) {
                        titles = new String[results.size()];
                        for (int i = 0; i < results.size(); i++) {
                            titles[i] = results.get(i).get("pname").toString();
                        }
                    } else {
                        titles = new String[0];
                    }

                    e.onNext(Pair.create(results, titles));
                }
            }
        }).compose(JZApp.workerIOThreadChange())
                .subscribe(new Consumer<Pair<Any, String[]>>() {
                    @Override
                    public void accept(Pair<Any, String[]> results) throws Exception {
                        handleResults(results);
                    }

                    public void handleResults(Pair<Any, String[]> results) throws Exception {
                        Any fixedServices = results.first;
                        String[] titles = results.second;

                        // Old tabs are removed before either branch adds new ones.
                        tabLayout.removeAllTabs();
                        if (titles.length == 0) {
                            showEmptyState();
                        } else {
                            showPager();

                            String[] handlerNames = new String[titles.length];
                            // With a single title, a fixed tab is used instead of binding the tab
                            // layout to the pager, so the header does not show that page's title.
                            // For example, one title produces handlerNames of length 1, filled at
                            // index 0.
                            if (titles.length < 2) {
                                tabLayout.addTab(tabLayout.newTab().setText("服务"));
                                styleTabs(tabLayout);
                                handlerNames[0] = ServicePagerFragment.class.getName();
                            } else {
                                tabLayout.setupWithViewPager(viewPager);
                                for (int i = 0; i < titles.length; i++) {
                                    handlerNames[i] = ServicePagerFragment.class.getName();
                                }
                            }

                            // The adapter is built on the activity's fragment manager with one
                            // ServicePagerFragment class name per title.
                            FragmentManager m = activity.getSupportFragmentManager();
                            pagerAdapter = new ServicePagerAdapter(m, activity, handlerNames, titles);
                            viewPager.setAdapter(pagerAdapter);
                            // Only the current page gets its data now, and the others get it on
                            // selection. A currentPage past the last title falls back to 0, and the
                            // fragment at that index is cast to ServicePagerFragment.
                            if (currentPage >= titles.length) currentPage = 0;
                            ServicePagerFragment fragment = (ServicePagerFragment) pagerAdapter.getFragment(currentPage);
                            fragment.setPageData(fixedServices, currentPage);
                            // The listener captures this parse's fixedServices, records the new
                            // index in currentPage, and hands the data to the selected page.
                            // Unlike the cast above, it checks the fragment's type first.
                            ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
                                @Override
                                public void onPageSelected(int position) {
                                    currentPage = position;

                                    Fragment f = pagerAdapter.getFragment(position);
                                    if (f instanceof ServicePagerFragment) {
                                        ServicePagerFragment sf = (ServicePagerFragment) f;
                                        sf.setPageData(fixedServices, position);
                                    }
                                }
                            };

                            // The previous listener, which holds older data, is removed so that
                            // only one listener reacts to page changes.
                            if (pageChangeListener != null) {
                                viewPager.removeOnPageChangeListener(pageChangeListener);
                            }
                            pageChangeListener = listener;
                            viewPager.addOnPageChangeListener(listener);
                        }
                        // Runs after both the empty and the pager branch.
                        showRefreshedToast();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handlerError(throwable);
                    }

                    // Logs the error, shows a parse-failure toast, and posts RefreshEvent, which
                    // this fragment's own subscription turns into the empty state.
                    public void handlerError(Throwable throwable) throws Exception {
                        new Logger().d("resolveData failed->", throwable);
                        ToastUtils.makeText(activity, "数据解析失败", Toast.LENGTH_SHORT).show();
                        JZApp.getEBus().post(new RefreshEvent());
                    }
                });
    }

    /**
     * Gives the indicator zero height and a transparent color, and uses the same color for normal
     * and selected text, so selected and unselected tabs look alike.
     */
    private void styleTabs(TabLayout tabLayout) {
        Context context = JZApp.getAppContext();
        tabLayout.setSelectedTabIndicatorHeight(0);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(context, R.color.transparent));
        int textColor = ContextCompat.getColor(context, R.color.text_primary);
        tabLayout.setTabTextColors(textColor, textColor);
    }

    @Override
    public void onClick(View v) {
        // Taps inside the window are dropped. For example, taps at 0 ms and 6000 ms are accepted,
        // while one at 3000 ms is ignored; lastClickTime starts at 0, so the first tap always
        // passes.
        if (System.currentTimeMillis() - lastClickTime < clickIntervalMs) return;
        lastClickTime = System.currentTimeMillis();

        switch (v.getId()) {
            case R.id.load_data:
            case R.id.service_empty:
                refreshRequested = true;
                requestData();
                break;
        }
    }

    /**
     * The loading dialog is shown only while the page is visible. It asks the loader to fetch, and
     * 10 s later shows the empty state with a message if the cache is still empty. Parsing fetched
     * bytes is left to loadData.
     */
    private void requestData() {
        if (isPageVisible()) {
            activity.showLoadingDialog();
        }
        dataLoader.loadServiceAds();
        JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = dataLoader.getCachedBytes();
                if (bytes == null) {
                    activity.dismissLoadingDialog();
                    showEmptyState();
                    activity.showToastRes(MoneyUtils.isNetworkConnected(activity) ? R.string.timeout_hint :
                            R.string.network_not_connected);
                }
            }
        }, 10 * 1000);
    }

    private void showRefreshedToast() {
        if (refreshRequested) {
            ToastUtils.makeText(activity, "页面已刷新", Toast.LENGTH_SHORT).show();
            refreshRequested = false;
        }
    }

    @Override
    protected void onPageShow() {
        super.onPageShow();
        // Before initView there are no views, so nothing is refreshed.
        if (rootView == null) return;
        resumeRefresh = true;
        adjustTopPadding();
        requestData();
    }
}
