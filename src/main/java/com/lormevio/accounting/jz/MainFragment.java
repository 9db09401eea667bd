/*
 * Builds a two-page tab screen: it inflates the layout, binds a MainTabPagerAdapter over
 * AccountFragment and FormsFragment2 to the ViewPager and TabLayout, spaces the tabs apart and
 * tints their text from skin colors. It listens on the app event bus and jumps back to the first
 * page on an AccountTabEvent. A click on the account_books view posts an AccountBooksEvent.
 * onSkinChanged reruns the title padding and text-color steps so they follow the current skin. The
 * helpers read fields that onCreateView sets, so they return early while rootView is still null.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MainTabPagerAdapter;
import com.lormevio.accounting.adapter.ViewUtils;
import com.lormevio.accounting.event.AccountBooksEvent;
import com.lormevio.accounting.event.AccountTabEvent;
import com.lormevio.accounting.util.AnalyticsUtils;
import com.lormevio.accounting.util.MoneyUtils;

public class MainFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // Runs right after inflation because it needs rootView; it checks getActivity itself, so
        // it runs even when the check below then returns null.
        applyTitleTopPadding();
        // Without an activity there is no fragment manager for the adapter, so no view is
        // returned.
        if (getActivity() == null) {
            return null;
        }
        viewPager = rootView.findViewById(R.id.fragment_pager);
        tabLayout = rootView.findViewById(R.id.pager_title);
        View dividerLine = rootView.findViewById(R.id.divider_line);
        // Pages are given as fragment class names, and the adapter gets the activity's support
        // fragment manager.
        final MainTabPagerAdapter adapter = new MainTabPagerAdapter(getActivity().getSupportFragmentManager(), getActivity(),
                new String[]{AccountFragment.class.getName(), FormsFragment2.class.getName()});
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // Tints the tabs once here; onSkinChanged calls it again when the skin changes.
        updateTabTextColors();
        // Space out every tab after the first one
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (i != 0) {
                // Tab views are reached as children of the TabLayout's first child, in tab order;
                // the casts here and below depend on that layout.
                View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
                // A 78dp left margin is converted to pixels for the device density; the first tab
                // (i == 0) keeps its own margin.
                layoutParams.setMargins(MoneyUtils.dip2px(getActivity(), 78.0F), 0, 0, 0);
                tab.requestLayout();
            }
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The adapter is asked for the fragment at the new position, and a
                // BaseStateFragment is marked selected; nothing is reset on the page that was
                // left.
                Fragment fragment = adapter.getItem(position);
                if (fragment instanceof BaseStateFragment) {
                    ((BaseStateFragment) fragment).setPageSelected(true);
                }
            }
        });
        // Registered through addDisposable, so the base class controls the subscription's
        // lifetime; events other than AccountTabEvent are ignored.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof AccountTabEvent) {
                    if (viewPager.getCurrentItem() != 0) {
                        viewPager.setCurrentItem(0);
                    }
                }
            }
        }));
        return rootView;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    private void applyTitleTopPadding() {
        if (rootView == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        final View titleView = ViewUtils.findById(rootView, R.id.pager_title);
        // The cast needs a BaseActivity host. With a translucent status bar the top padding equals
        // the status bar height, so the tabs sit below it; otherwise the padding is reset to zero,
        // which clears padding set under an earlier skin.
        if (((BaseActivity) getActivity()).isStatusBarTranslucent()) {
            // Padding is applied through post, so it runs later on the view's UI thread.
            titleView.post(new Runnable() {
                @Override
                public void run() {
                    titleView.setPadding(0, MoneyUtils.getStatusBarHeight(getContext()), 0, 0);
                }
            });
        } else {
            titleView.post(new Runnable() {
                @Override
                public void run() {
                    titleView.setPadding(0, 0, 0, 0);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_books:
                // The analytics event is logged before the bus event is posted.
                AnalyticsUtils.onEvent(getContext(), "open_account_books", "首页-打开账本");
                JZApp.getEBus().post(new AccountBooksEvent());
                break;
        }
    }


    @Override
    protected void onSkinChanged() {
        // The base handler runs first, then padding and tab colors are reapplied for the new skin.
        super.onSkinChanged();
        applyTitleTopPadding();
        updateTabTextColors();
    }

    private void updateTabTextColors() {
        if (rootView == null) {
            return;
        }
        // setTabTextColors takes the normal color first and the selected color second, so
        // unselected tabs use the primary text color and the selected tab uses the third.
        int colorPrimary = MoneyUtils.getColor(getContext(), R.color.skin_color_text_primary);
        int colorThird = MoneyUtils.getColor(getContext(), R.color.skin_color_text_third);
        tabLayout.setTabTextColors(colorPrimary, colorThird);
    }
}
