/*
 * Uses the same title item layout as AdTitleListView's default constructor, but with two columns
 * instead of one.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.template.TextLinkAdItem;

/**
 * The items of a text link template: their titles as links, two a row.
 */
public class AdTextLinkView extends AdTitleListView<TextLinkAdItem> {

    public AdTextLinkView(Context context) {
        super(context, R.layout.ad_title_item, 2);
    }
}
