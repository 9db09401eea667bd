package com.lormevio.accounting.ad.adview;

import android.content.Context;

import com.lormevio.accounting.ad.template.GridAdItem;

/**
 * The items of a grid template.
 */
public class AdGridView extends AdTitleListView<GridAdItem> {

    public AdGridView(Context context) {
        super(context);
    }
}
