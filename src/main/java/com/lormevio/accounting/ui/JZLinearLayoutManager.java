/*
 * A LinearLayoutManager that adds nothing of its own: its one constructor passes context,
 * orientation and the reverse flag straight to the parent.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The app's linear layout manager for its lists.
 */
public class JZLinearLayoutManager extends LinearLayoutManager {

    public JZLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
