package com.lormevio.accounting.ad.adview;

import android.content.Context;

import com.lormevio.accounting.ad.template.TextLinkAdItem;

/**
 * The items of a text link template.
 */
public class AdTextLinkView extends AdTitleListView<TextLinkAdItem> {

    public AdTextLinkView(Context context) {
        super(context);
    }
}
