/*
 * getItemOffsets gives every cell left, right and bottom offsets. onDraw then fills each cell's
 * decorated area with the drawable, before the children draw on top.
 */
package com.lormevio.accounting.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even gaps between the cells of a grid (or the rows of a list): the drawable's intrinsic width
 * between columns and its intrinsic height below each row, painted with the drawable.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable space;
    private final Rect bounds = new Rect();

    public SpaceItemDecoration(Drawable space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        int spans = manager instanceof GridLayoutManager ? ((GridLayoutManager) manager).getSpanCount() : 1;
        // The column is the adapter position modulo the span count; a position of -1
        // (RecyclerView.NO_POSITION) is treated as 0.
        int column = Math.max(parent.getChildAdapterPosition(view), 0) % spans;
        int width = space.getIntrinsicWidth();
        // Each cell loses width*(spans-1)/spans in total, so cells stay equal, inner gaps equal
        // the width and outer edges get none. With width 30 and 3 spans, left/right are (0,20),
        // (10,10) and (20,0).
        outRect.set(column * width / spans, 0, width - (column + 1) * width / spans, space.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Children draw over their own area, so only the gaps keep the drawable.
        for (int i = 0; i < parent.getChildCount(); i++) {
            parent.getDecoratedBoundsWithMargins(parent.getChildAt(i), bounds);
            space.setBounds(bounds);
            space.draw(c);
        }
    }
}
