/*
 * Checks that the main screen's service tab builds its tabs, pages and ad templates from the ads
 * served by the local HTTP server that standIn() starts. openServiceTab clears ServiceAdLoader's
 * cached bytes and creates a user before it opens the main screen and taps the tab, so every test
 * loads the ads afresh. The helpers page, templates and loadedTemplates reach into the fragments
 * that the pager's adapter holds. tap and collectImages walk the view tree. Each test assigns the
 * inherited server field before it opens the tab, because tapping the tab starts the load.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordActivityTest.userWithDefaults;
import static com.lormevio.accounting.jz.MainActivityTest.fragment;
import static com.lormevio.accounting.jz.MainActivityTest.openMain;
import static com.lormevio.accounting.jz.MainActivityTest.settleMain;
import static com.lormevio.accounting.jz.MainActivityTest.standIn;
import static com.lormevio.accounting.jz.MainActivityTest.waitForMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.StartApp;
import com.lormevio.accounting.ad.ServiceAdLoader;
import com.lormevio.accounting.ad.adview.AdBlockView;
import com.lormevio.accounting.ad.adview.AdCheckView;
import com.lormevio.accounting.ad.adview.AdGridView;
import com.lormevio.accounting.ad.adview.AdHScrollView;
import com.lormevio.accounting.ad.adview.AdPublicityView;
import com.lormevio.accounting.ad.adview.AdScratchView;
import com.lormevio.accounting.ad.adview.AdTextLinkView;
import com.lormevio.accounting.ad.adview.AdXzbView;
import com.lormevio.accounting.ad.nativead.CardStrategyActivity;
import com.lormevio.accounting.adapter.ServicePagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The service tab, from the ads that the stand-in serves (stubs/server/data/ad/service.json).
 */
@Config(qualifiers = "h1200dp")
public class ServiceFragmentTest extends MainScreenTestCase {

    /**
     * Opens the main screen and taps its service tab, which loads the service ads.
     */
    private View openServiceTab() throws Exception {
        // Clearing the cached bytes makes the tab's ads come from the server that this test runs,
        // not from bytes kept by an earlier test.
        ServiceAdLoader.getInstance().setCachedBytes(null);
        userWithDefaults(context());
        // main is assigned to the inherited field rather than a local, so the tests can later read
        // started intents through shadowOf(main.get()).
        main = openMain(context());
        main.get().findViewById(R.id.service_layout).performClick();
        // Settling after the click lets the fragment attach, so its view exists when the next line
        // reads it.
        settleMain();
        return fragment(main.get(), ServiceFragment.class).getView();
    }

    /**
     * The texts come back in view-tree order, and several assertions compare whole lists, so that
     * order is part of what they check.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        StartApp.collectTexts(view, texts);
        return texts;
    }

    private static View page(ViewPager pager, int position) {
        // Goes through the adapter's fragment for the position rather than the pager's current
        // child, so a page that is not selected can still be inspected; its view is null until the
        // fragment has created it.
        return ((ServicePagerAdapter) pager.getAdapter()).getFragment(position).getView();
    }

    /**
     * The templates that the page at the position shows, in their order.
     */
    private static ViewGroup templates(ViewPager pager, int position) {
        // The ad_view holds a single container, and that container's children are the templates in
        // their order.
        return (ViewGroup) ((ViewGroup) page(pager, position).findViewById(R.id.ad_view)).getChildAt(0);
    }

    /**
     * Waits until the page at the position, loaded off the main thread, shows its templates.
     */
    private static ViewGroup loadedTemplates(ViewPager pager, int position) throws Exception {
        // The && short-circuits, so templates is only called once the page's view exists and
        // cannot fail on a null page.
        waitForMain(() -> page(pager, position) != null && templates(pager, position).getChildCount() > 0);
        return templates(pager, position);
    }

    @Test
    public void tabsComeFromTheServiceAdsAndEachPageShowsItsTemplates() throws Exception {
        server = standIn();
        View service = openServiceTab();
        TabLayout tabs = service.findViewById(R.id.service_title);
        ViewPager pager = service.findViewById(R.id.service_pager);
        // The tabs arrive asynchronously, so both must exist before their texts are read.
        waitForMain(() -> tabs.getTabCount() == 2);
        assertEquals("服务", tabs.getTabAt(0).getText());
        assertEquals("工具", tabs.getTabAt(1).getText());
        assertEquals(View.GONE, service.findViewById(R.id.service_empty).getVisibility());

        // the templates of the type 1 positions by order, then the type 2 positions as a pager
        ViewGroup first = loadedTemplates(pager, 0);
        // The first page has three templates. Child 0 shows "本月账单" among other texts, so only
        // containment is checked; children 1 and 2 are compared as exact lists.
        assertEquals(3, first.getChildCount());
        assertTrue(texts(first.getChildAt(0)).contains("本月账单"));
        assertEquals(Arrays.asList("新版本上线，记账更方便"), texts(first.getChildAt(1)));
        assertEquals(Arrays.asList("记账帮助", "办卡攻略"), texts(first.getChildAt(2)));
        // The pager content of the type 2 positions fills in after the templates, so the test
        // waits for one of its texts before it checks the others anywhere in the page.
        waitForMain(() -> texts(page(pager, 0)).contains("信用卡攻略"));
        assertTrue(texts(page(pager, 0)).containsAll(Arrays.asList("信用卡", "办卡攻略", "理财", "稳健收益")));

        // The second tab is selected before the test waits on page 1, whose templates are then
        // read.
        tabs.getTabAt(1).select();
        ViewGroup second = loadedTemplates(pager, 1);
        // The second page has nine templates; the test further down checks eight of them by index.
        assertEquals(9, second.getChildCount());
        assertEquals(Arrays.asList("房贷计算", "汇率换算"), texts(second.getChildAt(0)));
    }

    @Test
    public void emptyViewWithRetryWhenTheStandInIsDown() throws Exception {
        server = standIn();
        // HttpServer.stop(0) closes the server without waiting for open exchanges, so the tab's
        // first load has nothing to reach.
        server.stop(0);
        View service = openServiceTab();
        // the tab's load has failed once its loading dialog is gone
        waitForMain(() -> service.findViewById(R.id.service_empty).isShown() && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("网络超时，请稍后重试", ShadowToast.getTextOfLatestToast());
        // With no tabs built, the whole tab shows only its title, the empty message and the retry
        // button, in that tree order.
        assertEquals(Arrays.asList("服务", "暂时没有服务内容", "重新加载"), texts(service));

        // back up, a tap on retry builds the tabs
        server = standIn();
        // The load_data button repeats the load, this time against the server just restarted.
        service.findViewById(R.id.load_data).performClick();
        TabLayout tabs = service.findViewById(R.id.service_title);
        waitForMain(() -> tabs.getTabCount() == 2);
        assertTrue(service.findViewById(R.id.service_pager).isShown());
        assertFalse(service.findViewById(R.id.service_empty).isShown());
        // The toast after a successful reload replaces the timeout toast checked above.
        assertEquals("页面已刷新", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCardGuideAdOpensTheGuideWhoseItemsOpenTheirPages() throws Exception {
        server = standIn();
        View service = openServiceTab();
        waitForMain(() -> ((TabLayout) service.findViewById(R.id.service_title)).getTabCount() == 2);
        ViewGroup first = loadedTemplates(service.findViewById(R.id.service_pager), 0);
        // tap clicks the first view showing the text, or its nearest ancestor that has a click
        // listener.
        tap(first, "办卡攻略");
        // The ad's click only records the started intent; the test builds CardStrategyActivity
        // from that intent itself.
        Intent guide = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CardStrategyActivity.class.getName(), guide.getComponent().getClassName());

        // setup() takes the activity through create, start and resume; its items still load
        // asynchronously.
        CardStrategyActivity activity = Robolectric.buildActivity(CardStrategyActivity.class, guide).setup().get();
        ViewGroup items = activity.findViewById(R.id.ad_view);
        // Waiting on the second item's text lets the exact list of both items be compared next.
        waitForMain(() -> texts(items).contains("信用卡提额技巧"));
        assertEquals(Arrays.asList("新手办卡指南", "信用卡提额技巧"), texts(items));
        tap(items, "新手办卡指南");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        // The web page's intent carries the tapped item's own text under WEBPAGE_TITLE.
        assertEquals("新手办卡指南", page.getStringExtra("WEBPAGE_TITLE"));
    }

    @Test
    public void eachTemplateTypeShowsItsItemsPicturesAndTextsAndATapOpensOne() throws Exception {
        server = standIn();
        View service = openServiceTab();
        TabLayout tabs = service.findViewById(R.id.service_title);
        waitForMain(() -> tabs.getTabCount() == 2);
        tabs.getTabAt(1).select();
        ViewGroup templates = loadedTemplates(service.findViewById(R.id.service_pager), 1);
        // Each row holds a template's index on the second page, the exact view class expected
        // there, then its texts in tree order. For example, {0, AdGridView.class, "房贷计算", "汇率换算"}
        // requires child 0 to be an AdGridView whose texts are exactly those two. Index 1 is not
        // in the table.
        Object[][] expected = {
                {0, AdGridView.class, "房贷计算", "汇率换算"},
                {2, AdHScrollView.class, "记账本", "随手记", "存钱计划", "每周存"},
                {3, AdScratchView.class, "刮一刮领红包", "每日一次"},
                {4, AdCheckView.class, "每日签到", "连续签到有奖励"},
                {5, AdBlockView.class, "车贷计算", "月供多少", "个税计算", "到手多少"},
                {6, AdTextLinkView.class, "常见问题", "联系我们"},
                {7, AdPublicityView.class, "年度账单", "回顾这一年"},
                {8, AdXzbView.class, "小额借款", "最快当天到账"}};
        for (Object[] template : expected) {
            View view = templates.getChildAt((Integer) template[0]);
            // getClass() is compared for equality, so a subclass of the expected view would not
            // match.
            assertEquals(template[1], view.getClass());
            // subList(2, length) drops the index and the class, leaving the expected texts; the
            // List<Object> equals the List<String> element by element.
            assertEquals(Arrays.asList(template).subList(2, template.length), texts(view));
        }
        // each item's picture from the stand-in
        List<View> images = new ArrayList<>();
        // Only ad_image views that are shown are counted, so hidden image views do not change the
        // expected ten.
        collectImages(templates, images);
        assertEquals(10, images.size());
        // Pictures are fetched asynchronously from the server, so the test waits until every
        // counted image has a drawable.
        waitForMain(() -> images.stream().allMatch(image -> ((ImageView) image).getDrawable() != null));

        tap(templates, "房贷计算");
        Intent page = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("房贷计算", page.getStringExtra("WEBPAGE_TITLE"));
    }

    /** Taps the item that shows the text. */
    private static void tap(ViewGroup view, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case;
        // found.get(0) throws when nothing matches.
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View item = found.get(0);
        // The text usually sits inside an item layout that holds the click listener, so the loop
        // climbs parents until it reaches one.
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
    }

    private static void collectImages(View view, List<View> images) {
        // A view is checked before its children, so images are collected depth-first in tree
        // order.
        if (view.getId() == R.id.ad_image && view.isShown()) {
            images.add(view);
        }
        // The instanceof test in the loop condition means leaf views skip the loop without being
        // cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectImages(((ViewGroup) view).getChildAt(i), images);
        }
    }
}
