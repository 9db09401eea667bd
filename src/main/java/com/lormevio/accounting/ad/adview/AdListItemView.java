package com.lormevio.accounting.ad.adview;

import android.content.Context;

import com.lormevio.accounting.ad.template.ListAdItem;

/**
 * The items of a list template.
 */
public class AdListItemView extends AdTitleListView<ListAdItem> {

    public AdListItemView(Context context) {
        super(context);
    }
}
