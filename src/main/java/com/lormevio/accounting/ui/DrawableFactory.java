/*
 * Only picks arguments for AccountCardDrawable. The group form passes two colours and never a
 * shadow. The item form passes one colour twice, so its gradient is flat.
 */
package com.lormevio.accounting.ui;

import android.content.Context;

/**
 * Backgrounds of the fund account list: a group's card in a gradient from its colour to its
 * highlight colour, or an item's card in one colour, lifted by a shadow when checked.
 */
public class DrawableFactory extends AccountCardDrawable {

    public DrawableFactory(Context context, int color, int highlightColor) {
        super(context, color, highlightColor, false);
    }

    public DrawableFactory(Context context, int color, boolean shadow) {
        super(context, color, color, shadow);
    }
}
