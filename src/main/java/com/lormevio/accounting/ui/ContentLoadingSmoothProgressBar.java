/*
 * Adds no behaviour of its own. The two constructors let it be built in code and inflated from
 * XML, and show and hide come from ContentLoadingProgressBar.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.AttributeSet;

/**
 * A page-loading progress bar: show() and hide() keep it from flashing for very short loads.
 */
public class ContentLoadingSmoothProgressBar extends ContentLoadingProgressBar {

    public ContentLoadingSmoothProgressBar(Context context) {
        super(context);
    }

    public ContentLoadingSmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
