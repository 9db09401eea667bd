/*
 * draw recomputes the inset rectangle from the bounds on every call and paints the card. When
 * selected, it then fills one half inside a rounded clip with selectedPaint. setSelection is the
 * only state change, and it requests the redraw itself.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.MoneyUtils;

/**
 * A card with rounded corners, split into a left half (side 0) and a right half (side 1); the
 * selected half is drawn in the selection colour. With a shadow the card is inset to leave room
 * for it (the view needs a software layer).
 */
public class CardBackgroundDrawable extends PaintedDrawable {

    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path clip = new Path();
    private final float radius;
    private final int shadowRadius;
    private boolean selected;
    private int side;

    public CardBackgroundDrawable(Context context, int color, int radius, boolean shadow) {
        // The radius is used as given, in pixels; unlike the shadow, it is not converted from dp.
        this.radius = radius;
        this.shadowRadius = shadow ? MoneyUtils.dip2px(context, 4) : 0;
        paint.setColor(color);
        if (shadow) {
            paint.setShadowLayer(shadowRadius, 0, shadowRadius / 2f, ContextCompat.getColor(context, R.color.card_shadow));
        }
        selectedPaint.setColor(ContextCompat.getColor(context, R.color.card_selected_bg));
    }

    /**
     * side 0 selects the left half; any other value selects the right half.
     */
    public void setSelection(boolean selected, int side) {
        this.selected = selected;
        this.side = side;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        rect.inset(shadowRadius, shadowRadius);
        canvas.drawRoundRect(rect, radius, radius, paint);
        if (selected) {
            clip.reset();
            // Clipping to the card's own rounded shape keeps the outer corners of the selected
            // half rounded.
            clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
            // Save and restore confine the clip to this fill, so later drawing on the canvas is
            // not clipped.
            canvas.save();
            canvas.clipPath(clip);
            float middle = rect.centerX();
            // Example: bounds 200 wide with an 8px shadow give a card from 8 to 192 with its
            // middle at 100; side 0 fills 8..100 and side 1 fills 100..192.
            canvas.drawRect(side == 0 ? rect.left : middle, rect.top, side == 0 ? middle : rect.right, rect.bottom, selectedPaint);
            canvas.restore();
        }
    }
}
