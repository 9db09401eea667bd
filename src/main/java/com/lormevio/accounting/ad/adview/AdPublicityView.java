/*
 * Sets AdTitleListView to the picture layout with one column, the same setup AdScratchView uses,
 * so each item takes a full-width row.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.template.PublicityAdItem;

/**
 * The items of a publicity template: a large picture with its title each.
 */
public class AdPublicityView extends AdTitleListView<PublicityAdItem> {

    public AdPublicityView(Context context) {
        super(context, R.layout.ad_item_picture, 1);
    }
}
