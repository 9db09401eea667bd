/*
 * Sets AdTitleListView to the row layout with one column, so each item fills its own full-width
 * row.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.template.CheckAdItem;

/**
 * The items of a check template: rows with a picture beside the title and description.
 */
public class AdCheckView extends AdTitleListView<CheckAdItem> {

    public AdCheckView(Context context) {
        super(context, R.layout.ad_item_row, 1);
    }
}
