package com.lormevio.accounting.ad.adview;

import android.content.Context;

import com.lormevio.accounting.ad.template.BlockAdItem;

/**
 * The items of a block template.
 */
public class AdBlockView extends AdTitleListView<BlockAdItem> {

    public AdBlockView(Context context) {
        super(context);
    }
}
