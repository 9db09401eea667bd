/*
 * getItemOffsets reserves the divider's height under each item, and onDraw paints the divider into
 * that space. Both must agree on which item is last, so both ask isLast.
 */
package com.lormevio.accounting.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the divider (its intrinsic height) below every item but the last, indented by inset on
 * the left.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int inset;

    public DividerDecoration(Drawable divider, int inset) {
        this.divider = divider;
        this.inset = inset;
    }

    private boolean isLast(View view, RecyclerView parent) {
        // Compares adapter positions, so an adapter must be set. With 5 items, positions 0 to 3
        // get a divider and position 4 gets none.
        return parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, isLast(view, parent) ? 0 : divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The left edge sits inset pixels past the left padding, and the right edge stops at the
        // right padding.
        int left = parent.getPaddingLeft() + inset;
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!isLast(child, parent)) {
                // Starts below the child's bottom margin, at the top of the space getItemOffsets
                // added.
                int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
                divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
                divider.draw(c);
            }
        }
    }
}
