/*
 * setAds rebuilds the whole view on each call. It stores the position, removes the old children,
 * and then either builds one scrolling row or starts a new weighted row every `columns` items.
 * Each item is inflated and bound into the current row. bind fills the title, the optional
 * description and the image, and attaches a click handler that logs the tap under the stored
 * position and opens the item. Subclasses only choose the item layout and the column count.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdManager;
import com.lormevio.accounting.ad.AdView2;
import com.lormevio.accounting.ad.template.AdItem2;
import com.lormevio.accounting.util.AnalyticsUtils;
import com.lormevio.accounting.util.MoneyUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Lays out the items of a template in the item layout of its type, with each item's image, title
 * and description: in rows of the given number of columns, or all in one row that scrolls
 * sideways when columns is 0. A tap opens the item through AdManager.
 */
public class AdTitleListView<T extends AdItem2> extends LinearLayout implements AdView2<T> {

    private final int itemLayout;
    private final int columns;
    /**
     * Click listeners read this field at tap time, so a later setAdPos changes what the items
     * already shown report.
     */
    private String adPos;

    public AdTitleListView(Context context) {
        this(context, R.layout.ad_title_item, 1);
    }

    protected AdTitleListView(Context context, int itemLayout, int columns) {
        super(context);
        setOrientation(VERTICAL);
        this.itemLayout = itemLayout;
        this.columns = columns;
    }

    @Override
    public void setAds(List<T> items, String pos) {
        setAdPos(pos);
        // Old children are dropped first, so a second setAds call replaces the items instead of
        // adding to them.
        removeAllViews();
        if (items == null || items.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        LinearLayout row = null;
        // With columns at 0, the single row is created before the loop and every item is added to
        // it.
        if (columns == 0) {
            HorizontalScrollView scroll = new HorizontalScrollView(getContext());
            row = new LinearLayout(getContext());
            scroll.addView(row);
            addView(scroll);
        }
        for (int i = 0; i < items.size(); i++) {
            // Example: with columns at 2 and five items, new rows start at i equal to 0, 2 and 4,
            // giving rows of 2, 2 and 1. weightSum of 2 keeps the last tile at half width.
            if (columns > 0 && i % columns == 0) {
                row = new LinearLayout(getContext());
                row.setWeightSum(columns);
                addView(row);
            }
            // Inflating against row gives the item its parent's kind of layout params without
            // attaching it; those params are then replaced when the view is added.
            View view = bind(LayoutInflater.from(getContext()).inflate(itemLayout, row, false), items.get(i));
            // When scrolling, each tile has a fixed width of 88dp. Otherwise the width is 0 with
            // weight 1, so each of the columns gets an equal share.
            row.addView(view, columns == 0 ? new LayoutParams(MoneyUtils.dip2px(getContext(), 88), LayoutParams.WRAP_CONTENT)
                    : new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private View bind(View view, final T item) {
        ((TextView) view.findViewById(R.id.ad_title)).setText(item.getTitle());
        TextView desc = (TextView) view.findViewById(R.id.ad_desc);
        if (desc != null) {
            desc.setText(item.getDesc());
            desc.setVisibility(TextUtils.isEmpty(item.getDesc()) ? GONE : VISIBLE);
        }
        ImageView image = (ImageView) view.findViewById(R.id.ad_image);
        if (image != null) {
            // An empty URL hides the image view, so no space is left for it.
            image.setVisibility(TextUtils.isEmpty(item.getImageUrl()) ? GONE : VISIBLE);
            if (!TextUtils.isEmpty(item.getImageUrl())) {
                // Requests are tagged with this view, so Picasso can pause or cancel them as a
                // group by that tag.
                Picasso.with(getContext()).load(MoneyUtils.formatImageUrl(item.getImageUrl())).tag(this).into(image);
            }
        }
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.trackEvent(getContext(), adPos, item.getTitle(), "url", item.getUrl());
                AdManager.openAd(getContext(), item);
            }
        });
        return view;
    }

    @Override
    public void setAdPos(String pos) {
        adPos = pos;
    }
}
