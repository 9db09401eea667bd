/*
 * Sits between loaded ad templates and the view for each template type. showAds walks the
 * templates, createView builds the view class that matches each template's type, and bind gives
 * that view the template's items converted to its item class. The templates live in an inner
 * vertical layout that is the first child. That lets them be cleared and rebuilt without touching
 * views added later. Each rebuild ends with an AdReadyEvent on the app's event bus.
 */
package com.lormevio.accounting.ad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lormevio.accounting.ad.AdView2;
import com.lormevio.accounting.ad.adview.AdBannerView;
import com.lormevio.accounting.ad.adview.AdBcmsView;
import com.lormevio.accounting.ad.adview.AdBlockView;
import com.lormevio.accounting.ad.adview.AdCheckView;
import com.lormevio.accounting.ad.adview.AdGridView;
import com.lormevio.accounting.ad.adview.AdHScrollView;
import com.lormevio.accounting.ad.adview.AdListItemView;
import com.lormevio.accounting.ad.adview.AdNoticeView;
import com.lormevio.accounting.ad.adview.AdPublicityView;
import com.lormevio.accounting.ad.adview.AdScratchView;
import com.lormevio.accounting.ad.adview.AdTextLinkView;
import com.lormevio.accounting.ad.adview.AdXzbView;
import com.lormevio.accounting.ad.template.AdItem;
import com.lormevio.accounting.ad.template.AdItem2;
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
import com.lormevio.accounting.event.AdReadyEvent;
import com.lormevio.accounting.jz.JZApp;

import java.util.List;

/**
 * A column of ads: showAds lays out each template in the view of its type, in list order, and
 * then posts AdReadyEvent; views added with addAdView stay below the templates.
 */
public class AdView extends LinearLayout {

    /**
     * Added first in the constructor and never removed; addAdView appends after it, so extra views
     * stay below the templates however often showAds runs.
     */
    private final LinearLayout templateLayout;

    public AdView(Context context) {
        // Passes null attributes on, so both constructors share one setup.
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        templateLayout = new LinearLayout(context);
        templateLayout.setOrientation(VERTICAL);
        addView(templateLayout);
    }

    /**
     * Replaces the templates shown; null or an empty list clears them. AdReadyEvent is posted to
     * the main thread, so it arrives after the caller has finished.
     */
    public void showAds(List<AdTemplate> templates, String pos) {
        // Cleared before the null check, so showAds(null, pos) empties the column.
        templateLayout.removeAllViews();
        if (templates != null) {
            for (AdTemplate template : templates) {
                // A template with no known type or no item list is skipped with no placeholder, so
                // later templates move up.
                if (template.getTemplateType() != null && template.getAlist() != null) {
                    templateLayout.addView(createView(template, pos));
                }
            }
        }
        // Posted even when nothing was shown, so listeners hear about every call, including one
        // that only clears the column.
        JZApp.getDefaultUIHandler().post(new Runnable() {
            @Override
            public void run() {
                JZApp.getEBus().post(new AdReadyEvent());
            }
        });
    }

    public void setAdData(List<AdTemplate> templates, String pos) {
        // Does exactly what showAds does.
        showAds(templates, pos);
    }

    public void addAdView(View view) {
        addView(view);
    }

    public void setShowAd(boolean show) {
        // GONE also gives up the layout space, unlike INVISIBLE.
        setVisibility(show ? VISIBLE : GONE);
    }

    private View createView(AdTemplate template, String pos) {
        Context context = getContext();
        // The type is never null here, because showAds only calls this after checking it.
        switch (template.getTemplateType()) {
            case H_SCROLL:
                return bind(new AdHScrollView(context), template, HScrollAdItem.class, pos);
            case SCRATCH:
                return bind(new AdScratchView(context), template, ScratchAdItem.class, pos);
            case NOTICE:
                return bind(new AdNoticeView(context), template, NoticeAdItem.class, pos);
            case BANNER:
                return bind(new AdBannerView(context), template, AdItem.class, pos);
            case CHECK:
                return bind(new AdCheckView(context), template, CheckAdItem.class, pos);
            case LIST:
                return bind(new AdListItemView(context), template, ListAdItem.class, pos);
            case BLOCK:
                return bind(new AdBlockView(context), template, BlockAdItem.class, pos);
            case LINK:
                return bind(new AdTextLinkView(context), template, TextLinkAdItem.class, pos);
            case GRID:
                return bind(new AdGridView(context), template, GridAdItem.class, pos);
            case PUBLICITY:
                return bind(new AdPublicityView(context), template, PublicityAdItem.class, pos);
            case BCMS:
                return bind(new AdBcmsView(context), template, BcmsAdItem.class, pos);
            // Covers XZB, the only constant without its own case. Any constant added later would
            // also end up here and be shown as an XZB list.
            default:
                return bind(new AdXzbView(context), template, XzbAdItem.class, pos);
        }
    }

    /**
     * The Class argument fixes T, so getAlistAs returns items of the type the view expects; the
     * cast assumes every AdView2 passed in is also a View.
     */
    private static <T extends AdItem2> View bind(AdView2<T> view, AdTemplate template, Class<T> itemClass, String pos) {
        view.setAds(template.getAlistAs(itemClass), pos);
        return (View) view;
    }
}
