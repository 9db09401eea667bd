package com.lormevio.accounting.ad.adview;

import android.content.Context;

import com.lormevio.accounting.ad.template.CheckAdItem;

/**
 * The items of a check template.
 */
public class AdCheckView extends AdTitleListView<CheckAdItem> {

    public AdCheckView(Context context) {
        super(context);
    }
}
