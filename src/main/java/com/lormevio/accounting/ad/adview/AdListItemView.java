/*
 * Sets AdTitleListView to the row layout with one column; this matches AdCheckView and AdXzbView,
 * and only the item class differs.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.template.ListAdItem;

/**
 * The items of a list template: rows with a picture beside the title and description.
 */
public class AdListItemView extends AdTitleListView<ListAdItem> {

    public AdListItemView(Context context) {
        super(context, R.layout.ad_item_row, 1);
    }
}
