/*
 * With change animations off, notifyItemChanged and notifyItemRangeChanged rebind a row in place,
 * while insertions and removals still animate.
 */
package com.lormevio.accounting.adapter;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Animates books added to or removed from the drawer's lists; a book that only changed is redrawn
 * in place, without the cross-fade.
 */
public class BookItemAnimator extends DefaultItemAnimator {

    public BookItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
