/*
 * Shows ad positions as tabs over a ViewPager and sizes itself to fit the page on screen.
 * loadPages keeps the positions of type 2, builds an adapter with one ready-made page view per
 * kept position, builds the tab titles through an Rx pipeline and loads page 0. Each later page
 * selection recolours the tabs and loads that page again: its templates are filtered, sorted and
 * turned by the adapter into ad views stacked with dividers. The page's layout changes call
 * resizePager, which sets this view's height to page plus tabs plus a margin. setAdPos should come
 * before loadPages, because the tab colours and backgrounds are read from adPos when the tabs are
 * built.
 */
package com.lormevio.accounting.ad.adview;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdManager;
import com.lormevio.accounting.ad.AdTemplateType;
import com.lormevio.accounting.ad.AdView2;
import com.lormevio.accounting.ad.template.AdItem;
import com.lormevio.accounting.ad.template.AdItem2;
import com.lormevio.accounting.ad.template.AdPosition;
import com.lormevio.accounting.ad.template.AdTemplate;
import com.lormevio.accounting.ad.template.BcmsAdItem;
import com.lormevio.accounting.ad.template.BlockAdItem;
import com.lormevio.accounting.ad.template.CheckAdItem;
import com.lormevio.accounting.ad.template.GridAdItem;
import com.lormevio.accounting.ad.template.HScrollAdItem;
import com.lormevio.accounting.ad.template.ListAdItem;
import com.lormevio.accounting.ad.template.NoticeAdItem;
import com.lormevio.accounting.ad.template.PublicityAdItem;
import com.lormevio.accounting.ad.template.ScratchAdItem;
import com.lormevio.accounting.ad.template.TextLinkAdItem;
import com.lormevio.accounting.ad.template.XzbAdItem;
import com.lormevio.accounting.ad.view.AdView;
import com.lormevio.accounting.event.LoadErrorEvent;
import com.lormevio.accounting.util.ToastUtils;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.jz.JZApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.reactivestreams.Subscription;

public class AdPagerView extends LinearLayout {
    private Context context;
    /**
     * Filtered copy holding only the type 2 positions; its index is both the pager position and
     * the tab index.
     */
    private List<AdPosition> pages;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private AdPagerAdapter adapter;
    private String adPos;
    private AdView parentView;

    public AdPagerView(Context context) {
        super(context);
        init(context);
    }

    public AdPagerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdPagerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setParent(AdView parent){
        parentView = parent;
    }

    private void init(final Context cxt) {
        this.context = cxt;
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.ad_pager_view, this, true);
        tabLayout = findViewById(R.id.ad_page_title);
        viewPager = findViewById(R.id.ad_pager);
        // Links selection in both directions; updateTabs later removes all tabs and replaces them
        // with custom tab views.
        tabLayout.setupWithViewPager(viewPager);

        // Every selection, including a return to a page seen before, recolours the tabs and loads
        // that page's templates again.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabColors();
                loadPageData(position);
            }
        });
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int[] location = new int[2];
                v.getLocationInWindow(location);
                int y = location[1];
            }
        });
    }


    /**
     * Null or empty input hides the view and leaves any existing adapter and tabs as they are. If
     * no position has type 2, pages ends up empty and loadPageData(0) fails inside its observable,
     * which reaches the error consumer.
     */
    public void loadPages(List<AdPosition> pages) {
        if (pages == null || pages.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        // A new list is built, so the caller's list is not changed by the filtering.
        this.pages = new ArrayList<>();
        for (AdPosition tab : pages) {
            if (tab.getType() == 2) this.pages.add(tab);
        }
        createAdapter();
        loadTitles();
        // Page 0 is loaded here because the selection listener only reacts to a change of page.
        loadPageData(0);

    }

    /**
     * Read when tabs are built and recoloured, so a change has effect only on the next updateTabs
     * or updateTabColors.
     */
    public void setAdPos(String adPos) {
        this.adPos = adPos;
    }

    private void createAdapter() {
        int pageCount = 0;
        for (AdPosition tab : pages) {
            // Only tabs of type 2 become pages, e.g. types [2, 1, 2] give a pager of 2. Titles are
            // built from the same kept tabs.
            if (tab.getType() == 2) pageCount++;
        }
        // Each call builds a new adapter with fresh page views and per-page hasMore flags,
        // replacing the previous one.
        adapter = new AdPagerAdapter(context, this, pageCount);
        viewPager.setAdapter(adapter);
    }

    private void loadTitles() {
        // Gathers titles and subtitles into two lists in the same order as pages, so index i of
        // each describes tab i.
        Observable.create(new ObservableOnSubscribe<Pair<List<String>, List<String>>>() {
            @Override
            public void subscribe(ObservableEmitter<Pair<List<String>, List<String>>> emitter) throws Exception {
                List<String> titles = new ArrayList<>();
                List<String> subTitles = new ArrayList<>();
                for (AdPosition tab : pages) {
                    titles.add(tab.getTitle());
                    subTitles.add(tab.getSubTitle());
                }
                emitter.onNext(Pair.create(titles, subTitles));
                emitter.onComplete();
            }
        }).compose(JZApp.workerIOThreadChange())
                .subscribe(new Consumer<Pair<List<String>, List<String>>>() {
                    @Override
                    public void accept(Pair<List<String>, List<String>> listListPair) throws Exception {
                        updateTabs(listListPair.first, listListPair.second);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        new Logger().d("updatePageTitle failed->", throwable);
                        ToastUtils.makeText(context, "读取数据失败", 0).show();
                        JZApp.getEBus().post(new LoadErrorEvent());
                    }
                });
    }


    /**
     * Filters the page's templates for the "service" position and sorts them, then hands them to
     * the adapter. When the filtered list is null or empty nothing is emitted, so the page keeps
     * its previous content.
     */
    public void loadPageData(final int position) {
        Observable.create(new ObservableOnSubscribe<List<AdTemplate>>() {
            @Override
            public void subscribe(ObservableEmitter<List<AdTemplate>> emitter) throws Exception {
                List<AdTemplate> alist = pages.get(position).getTemplates();
                AdManager.filterAds(alist, "service");
                if (alist == null || alist.isEmpty()) return;
                Collections.sort(alist, new Comparator<AdTemplate>() {
                    @Override
                    public int compare(AdTemplate lTemp, AdTemplate rTemp) {
                        // Ascending by template order, e.g. orders 3, 1, 2 come out as 1, 2, 3.
                        return lTemp.getTemplateOrder() - rTemp.getTemplateOrder();
                    }
                });
                emitter.onNext(alist);
                emitter.onComplete();
            }
        }).compose(JZApp.workerIOThreadChange())
                .subscribe(new Consumer<List<AdTemplate>>() {
                    @Override
                    public void accept(List<AdTemplate> items) throws Exception {
                        // The items are stored first so that the "more" footer can later redraw
                        // from pageItems.
                        adapter.setPageItems(position, items);
                        adapter.showPage(position, items);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ToastUtils.makeText(context, "读取数据失败", 0).show();
                        new Logger().d("updatePageData faled->", throwable);
                        JZApp.getEBus().post(new LoadErrorEvent());
                    }
                });
    }

    /**
     * Rebuilds every tab from paired title and subtitle, e.g. three pairs give three fixed tabs
     * and five give a scrollable strip.
     */
    private void updateTabs(List<String> titles, List<String> subTitles) {
        String[][] tabsData = new String[titles.size()][2];
        for (int i = 0; i < titles.size(); i++) {
            tabsData[i][0] = titles.get(i);
            tabsData[i][1] = subTitles.get(i);
        }
        tabLayout.removeAllTabs();
        for (String[] tabTxt : tabsData) {
            View tabView = createTabView(tabTxt[0], tabTxt[1]);
            tabLayout.addTab(tabLayout.newTab().setCustomView(tabView));
        }
        //如果tab多于4则可滚动，否则标题栏均匀分配
        if (tabLayout.getTabCount() > 4) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            //如果只有一个tab则不显示下划线
            if (tabLayout.getTabCount() == 1) {
                tabLayout.setSelectedTabIndicatorHeight(0);
                tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(context, R.color.transparent));
            }
        }
        // The "service" position uses plain white; other positions take the colour from the
        // current skin.
        if (TextUtils.equals(adPos, "service")) {
            tabLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        } else {
            tabLayout.setBackgroundColor(MoneyUtils.getSkinColor(context, R.color.skin_color_bg_white));
        }
        // Run after the rebuild so the selected tab's colour matches the new tabs.
        updateTabColors();
    }

    private View createTabView(String main, String sub) {
        // Inflated with this as parent but not attached, so the root gets LinearLayout params,
        // which the cast below relies on.
        View tabRoot = LayoutInflater.from(context).inflate(R.layout.service_pager_title, this, false);
        // Uses the number of tabs already in the TabLayout at the time of the call; above four,
        // the tab is set to a quarter of the display width in pixels.
        if (tabLayout.getTabCount() > 4) {
            LayoutParams params = (LayoutParams) tabRoot.getLayoutParams();
            int width = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
            params.width = width / 4; //每个tab占屏幕宽度的四分之一
            tabRoot.setLayoutParams(params);
        }
        TextView mainView = tabRoot.findViewById(R.id.tab_main);
        TextView subView = tabRoot.findViewById(R.id.tab_sub);
        mainView.setText(main);
        subView.setText(sub);
        if (TextUtils.equals(adPos, "service")) {
            int color1 = ContextCompat.getColor(context, R.color.text_primary);
            int color2 = ContextCompat.getColor(context, R.color.text_second);
            mainView.setTextColor(color1);
            subView.setTextColor(color2);
            tabRoot.setBackgroundResource(R.drawable.skin_bg_view_selector);
        }
        return tabRoot;
    }


    /**
     * The selected tab's main text gets the third text colour and the others the primary colour,
     * from resources for "service" and from the skin otherwise. Subtitles keep the colour set in
     * createTabView.
     */
    private void updateTabColors() {
        int color1, color2;
        if (TextUtils.equals(adPos, "service")) {
            color1 = ContextCompat.getColor(context, R.color.text_primary);
            color2 = ContextCompat.getColor(context, R.color.text_third);
        } else {
            color1 = MoneyUtils.getSkinColor(context, R.color.skin_color_text_primary);
            color2 = MoneyUtils.getSkinColor(context, R.color.skin_color_text_third);
        }
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // Tabs without a custom view, or null slots, are skipped.
            if (tab == null) continue;
            View view = tab.getCustomView();
            if (view == null) continue;
            TextView textView = view.findViewById(R.id.tab_main);
            textView.setTextColor(tab.isSelected() ? color2 : color1);
        }
    }


    /**
     * Creates every page view up front and caches it by position, so instantiateItem and
     * destroyItem only attach and detach the same instances. One shared pageItems list holds the
     * most recently loaded page's templates. hasMore keeps a per-page flag that starts true and
     * tells whether capped templates may still be cut short.
     */
    static class AdPagerAdapter extends PagerAdapter {
        /**
         * Pixel height used for a page that is not visible when the pager is resized.
         */
        private final int defaultHeight = 300;
        private SparseArray<LinearLayout> pageViews;
        private Context context;
        private int currentPage;
        private List<AdTemplate> pageItems;
        private AdPagerView pager;
        private SparseBooleanArray hasMore;
        private int pageCount;
        /**
         * Pixels added on top of page and tab heights when the pager is resized.
         */
        private int extraHeight = 50;

        public AdPagerAdapter(Context ctx, AdPagerView pager, int count) {
            this.context = ctx;
            this.pager = pager;
            this.pageViews = new SparseArray<>();
            this.pageItems = new ArrayList<>();
            this.hasMore = new SparseBooleanArray();
            pageCount = count;
            initPages();
        }

        private void initPages() {
            for (int i = 0; i < pageCount; i++) {
                pageViews.put(i, createPageView(i));
                hasMore.put(i, true);
            }
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            LinearLayout pageView = pageViews.get(position);
            container.addView(pageView);
            return pageView;
        }

        private LinearLayout createPageView(final int position) {
            final LinearLayout pageView = new LinearLayout(context);
            pageView.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pageView.setLayoutParams(params);
            // Only the page currently shown in the ViewPager resizes the pager, so layout passes
            // of neighbouring pages don't change its height.
            pageView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (pager.viewPager.getCurrentItem() == position) {
                        resizePager(pageView);
                    }
                }
            });
            return pageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        /**
         * Copies the items into the shared list and remembers the page, overwriting whatever page
         * was loaded before.
         */
        private void setPageItems(int position, List<AdTemplate> items) {
            currentPage = position;
            pageItems.clear();
            pageItems.addAll(items);
        }

        /**
         * Empty input hides the page, so a later resize falls back to defaultHeight. Otherwise the
         * page is cleared and each usable template becomes an ad view followed by a divider, in
         * list order.
         */
        public void showPage(final int position, List<AdTemplate> items) {
            final LinearLayout pageView = pageViews.get(position);
            if (items == null || items.isEmpty()) {
                pageView.setVisibility(GONE);
                return;
            }
            pageView.removeAllViews();
            pageView.setVisibility(VISIBLE);
            // One-element array so the anonymous subscriber can record that at least one template
            // was cut short.
            final boolean[] truncated = {false};
            Flowable.fromIterable(items)
                    .filter(new Predicate<AdTemplate>() {
                        @Override
                        public boolean test(AdTemplate structTemp) throws Exception {
                            // Drops templates with no type or no ads, so no view is made for them.
                            return structTemp.getTemplateType() != null && structTemp.getAlist() != null && structTemp.getAlist().size() > 0;
                        }
                    })
                    .map(new Function<AdTemplate, PageContent>() {
                        @Override
                        public PageContent apply(AdTemplate o) throws Exception {
                            PageContent content = createItemView(o);
                            content.type = o.getTemplateType();
                            content.maxCount = o.getTemplateSize();
                            return content;
                        }
                    })
                    .compose(JZApp.workerFThreadChange())
                    .subscribe(new FlowableSubscriber<PageContent>() {
                        @Override
                        public void onSubscribe(Subscription s) {
                            // Requests every item at once, as the template list is finite.
                            s.request(Long.MAX_VALUE);
                        }

                        @Override
                        public void onNext(PageContent content) {
                            AdView2 view;
                            List items;
                            //BCMS和XZB模板在未展开时最多显示maxCount项
                            if (content.type == AdTemplateType.BCMS || content.type == AdTemplateType.XZB) {
                                // E.g. maxCount 3 with 5 items shows 3 and marks truncated; 2
                                // items, or maxCount -1, clears the page's flag and shows them
                                // all. Once cleared the flag stays false for this adapter, so
                                // later loads of the page show everything.
                                int maxCount = content.maxCount, itemCount = content.items.size();
                                if (itemCount <= maxCount || maxCount == -1) {
                                    hasMore.put(position, false);
                                }
                                if (hasMore.get(position) && maxCount < itemCount) {
                                    itemCount = maxCount;
                                    truncated[0] = true;
                                }
                                view = content.viewFactory;
                                items = content.items.subList(0, itemCount);
                            } else {
                                view = content.viewFactory;
                                items = content.items;
                            }
                            // The "service" position is passed to every ad view, whatever adPos
                            // holds.
                            view.setAds(items, "service");
                            pageView.addView((View) content.viewFactory);
                            View divider = createDivider();
                            pageView.addView(divider);
                        }

                        @Override
                        public void onComplete() {
                            // The footer is added once, after all templates have been emitted, and
                            // only when a template was cut to its maxCount. Clicking it clears the
                            // flag for this page and redraws currentPage from pageItems.
                            if (hasMore.get(position) && truncated[0]) {
                                View moreView = LayoutInflater.from(context).inflate(R.layout.list_foot_more, pageView, false);
                                pageView.addView(moreView);
                                moreView.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        hasMore.put(position, false);
                                        showPage(currentPage, pageItems);
                                    }
                                });
                            }
                        }

                        // Errors end the stream without any message, and the views already added
                        // stay on the page.
                        @Override
                        public void onError(Throwable t) {
                        }
                    });

        }

        /**
         * A 1 pixel line in the divider colour, inset on both sides by the side margin dimension.
         */
        private View createDivider() {
            View view = new View(context);
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.divider));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            params.leftMargin = (int) context.getResources().getDimension(R.dimen.margin_side_size);
            params.rightMargin = (int) context.getResources().getDimension(R.dimen.margin_side_size);
            view.setLayoutParams(params);
            return view;
        }


        /**
         * Posted so it runs after the current layout pass. A visible page is measured with no
         * limit to get its full content height. That height is added to the tab strip's measured
         * height and extraHeight and set as this AdPagerView's height, e.g. 420 + 96 + 50 = 566
         * px.
         */
        private void resizePager(final ViewGroup pageView) {
            pageView.post(new Runnable() {
                @Override
                public void run() {
                    int pageHeight = defaultHeight;
                    if (pageView.getVisibility() == VISIBLE) {
                        pageView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                        pageHeight = pageView.getMeasuredHeight();
                    }
                    pager.tabLayout.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                    int tabHeight = pager.tabLayout.getMeasuredHeight();
                    int sum = pageHeight + tabHeight + extraHeight;
                    ViewGroup.LayoutParams params = pager.getLayoutParams();
                    params.height = sum;
                    pager.setLayoutParams(params);
                    pager.requestLayout();
                }
            });
        }

        /**
         * Pairs each template type with a new ad view and the template's ads cast to that view's
         * item class. Any type not listed here gives null.
         */
        public PageContent createItemView(AdTemplate template) {
            PageContent content = null;
            switch (template.getTemplateType()) {
                case H_SCROLL:
                    content = new PageContent<>(new AdHScrollView(context), template.getAlistAs(HScrollAdItem.class));
                    break;
                case SCRATCH:
                    content = new PageContent<>(new AdScratchView(context), template.getAlistAs(ScratchAdItem.class));
                    break;
                case NOTICE:
                    content = new PageContent<>(new AdNoticeView(context), template.getAlistAs(NoticeAdItem.class));
                    break;
                case BANNER:
                    content = new PageContent<>(new AdBannerView(context), template.getAlistAs(AdItem.class));
                    break;
                case CHECK:
                    content = new PageContent<>(new AdCheckView(context), template.getAlistAs(CheckAdItem.class));
                    break;
                case LIST:
                    content = new PageContent<>(new AdListItemView(context), template.getAlistAs(ListAdItem.class));
                    break;
                case BLOCK:
                    content = new PageContent<>(new AdBlockView(context), template.getAlistAs(BlockAdItem.class));
                    break;
                case LINK:
                    content = new PageContent<>(new AdTextLinkView(context), template.getAlistAs(TextLinkAdItem.class));
                    break;
                case GRID:
                    content = new PageContent<>(new AdGridView(context), template.getAlistAs(GridAdItem.class));
                    break;
                case PUBLICITY:
                    content = new PageContent<>(new AdPublicityView(context), template.getAlistAs(PublicityAdItem.class));
                    break;
                case BCMS:
                    content = new PageContent<>(new AdBcmsView(context), template.getAlistAs(BcmsAdItem.class));
                    break;
                case XZB:
                    content = new PageContent<>(new AdXzbView(context), template.getAlistAs(XzbAdItem.class));
                    break;
            }
            return content;
        }
    }

    /**
     * Holds an ad view together with items of the matching type, so setAds gets the right element
     * class; type and maxCount are filled in after construction by the map step in showPage.
     */
    private static class PageContent<T extends AdItem2> {
        PageContent(AdView2<T> viewFactory, List<T> items) {
            this.viewFactory = viewFactory;
            this.items = items;
        }

        final AdView2<T> viewFactory;
        final List<T> items;
        public AdTemplateType type;
        public int maxCount;
    }
}
