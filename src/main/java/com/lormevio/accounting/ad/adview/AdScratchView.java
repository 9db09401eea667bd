/*
 * Sets AdTitleListView to the picture layout with one column; it looks the same as AdPublicityView
 * and differs only in its item class.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.template.ScratchAdItem;

/**
 * The items of a scratch template: one card with a large picture each.
 */
public class AdScratchView extends AdTitleListView<ScratchAdItem> {

    public AdScratchView(Context context) {
        super(context, R.layout.ad_item_picture, 1);
    }
}
