/*
 * Draws one rounded bar that starts at the left edge and is as long as the clamped fraction of the
 * view's width. setColor and setPercent only update the paint or the field and request a redraw.
 * onDraw rebuilds the rectangle from the current size each time.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar in one colour, as long as percent (0 to 1) of the view's width.
 */
public class FormColorPercentColumn extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float percent;

    public FormColorPercentColumn(Context context) {
        this(context, null);
    }

    public FormColorPercentColumn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setPercent(float percent) {
        // Clamped into 0 to 1, so 1.5 draws a full-width bar and -0.2 draws nothing.
        this.percent = Math.max(0, Math.min(1, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A corner radius of half the height turns both ends into semicircles.
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth() * percent, getHeight());
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
