package com.lormevio.accounting.ad.adview;

import android.content.Context;

import com.lormevio.accounting.ad.template.PublicityAdItem;

/**
 * The items of a publicity template.
 */
public class AdPublicityView extends AdTitleListView<PublicityAdItem> {

    public AdPublicityView(Context context) {
        super(context);
    }
}
