package com.lormevio.accounting.ad.adview;

import android.content.Context;

import com.lormevio.accounting.ad.template.ScratchAdItem;

/**
 * The items of a scratch template.
 */
public class AdScratchView extends AdTitleListView<ScratchAdItem> {

    public AdScratchView(Context context) {
        super(context);
    }
}
