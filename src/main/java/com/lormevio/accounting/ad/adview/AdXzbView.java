/*
 * Sets AdTitleListView to the row layout with one column, giving the same look as the check and
 * list templates.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.template.XzbAdItem;

/**
 * The items of an XZB template: rows with a picture beside the title and description.
 */
public class AdXzbView extends AdTitleListView<XzbAdItem> {

    public AdXzbView(Context context) {
        super(context, R.layout.ad_item_row, 1);
    }
}
