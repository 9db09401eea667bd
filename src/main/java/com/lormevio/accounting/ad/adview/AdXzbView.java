package com.lormevio.accounting.ad.adview;

import android.content.Context;

import com.lormevio.accounting.ad.template.XzbAdItem;

/**
 * The items of an XZB template.
 */
public class AdXzbView extends AdTitleListView<XzbAdItem> {

    public AdXzbView(Context context) {
        super(context);
    }
}
