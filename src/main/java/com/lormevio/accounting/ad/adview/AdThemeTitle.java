/*
 * Fills a heading from an AdItem's theme: it is hidden when the theme is empty and shown
 * otherwise.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.template.AdItem;

/**
 * The heading above an ad item: the item's theme, or nothing when it has none.
 */
public class AdThemeTitle extends TextView {

    public AdThemeTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindAd(AdItem item, String pos) {
        if (TextUtils.isEmpty(item.getTheme())) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        setText(item.getTheme());
        // Only the "service" position changes the color; other positions keep whatever color the
        // view already has, because nothing in this class resets it.
        if (TextUtils.equals(pos, "service")) {
            setTextColor(ContextCompat.getColor(getContext(), R.color.text_primary));
        }
    }
}
