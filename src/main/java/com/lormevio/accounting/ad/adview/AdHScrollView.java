package com.lormevio.accounting.ad.adview;

import android.content.Context;

import com.lormevio.accounting.ad.template.HScrollAdItem;

/**
 * The items of a horizontal scroll template.
 */
public class AdHScrollView extends AdTitleListView<HScrollAdItem> {

    public AdHScrollView(Context context) {
        super(context);
    }
}
