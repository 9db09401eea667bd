/*
 * Sets AdTitleListView to the tile layout with four columns; six items give one full row and then
 * a row of two quarter-width tiles.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.template.GridAdItem;

/**
 * The items of a grid template: picture tiles in four columns.
 */
public class AdGridView extends AdTitleListView<GridAdItem> {

    public AdGridView(Context context) {
        super(context, R.layout.ad_item_tile, 4);
    }
}
