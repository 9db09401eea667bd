/*
 * Sets AdTitleListView to the tile layout with a column count of 2, so five items make rows of 2,
 * 2 and 1.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.template.BlockAdItem;

/**
 * The items of a block template: picture tiles, two a row.
 */
public class AdBlockView extends AdTitleListView<BlockAdItem> {

    public AdBlockView(Context context) {
        super(context, R.layout.ad_item_tile, 2);
    }
}
