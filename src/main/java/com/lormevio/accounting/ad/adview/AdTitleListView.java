package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdManager;
import com.lormevio.accounting.ad.AdView2;
import com.lormevio.accounting.ad.template.AdItem2;
import com.lormevio.accounting.util.AnalyticsUtils;

import java.util.List;

/**
 * Shows each item of a template as a row with its title; a tap opens the item's link. The
 * template types without a layout of their own are shown this way.
 */
public class AdTitleListView<T extends AdItem2> extends LinearLayout implements AdView2<T> {

    private String adPos;

    public AdTitleListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    @Override
    public void setAds(List<T> items, String pos) {
        setAdPos(pos);
        removeAllViews();
        if (items == null || items.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        for (final T item : items) {
            TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.ad_title_item, this, false);
            row.setText(item.getTitle());
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtils.trackEvent(getContext(), adPos, item.getTitle(), "url", item.getUrl());
                    AdManager.openAd(getContext(), item);
                }
            });
            addView(row);
        }
    }

    @Override
    public void setAdPos(String pos) {
        adPos = pos;
    }
}
