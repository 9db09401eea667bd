/*
 * Passes a column count of 0, which makes AdTitleListView put every item into a single
 * sideways-scrolling row, each tile 88dp wide.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.template.HScrollAdItem;

/**
 * The items of a horizontal scroll template: picture tiles in one row that scrolls sideways.
 */
public class AdHScrollView extends AdTitleListView<HScrollAdItem> {

    public AdHScrollView(Context context) {
        super(context, R.layout.ad_item_tile, 0);
    }
}
