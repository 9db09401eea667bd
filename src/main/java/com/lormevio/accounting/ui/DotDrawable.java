/*
 * Fills the largest circle that fits: the radius is half the shorter side, so 20x10 bounds give a
 * 5px dot at the centre.
 */
package com.lormevio.accounting.ui;

import android.graphics.Canvas;

/**
 * A filled dot in the given colour, centred in its bounds.
 */
public class DotDrawable extends PaintedDrawable {

    public DotDrawable(int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        float radius = Math.min(getBounds().width(), getBounds().height()) / 2f;
        canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), radius, paint);
    }
}
