/*
 * Draws in two passes with one shared paint, changing its colour between the circle and the
 * letter.
 */
package com.lormevio.accounting.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

/**
 * A circle in the given colour with the first character of a name in white, as a member's icon.
 */
public class ColorCircleDrawable extends PaintedDrawable {

    private final String text;
    private final int color;

    public ColorCircleDrawable(String name, int color) {
        // Takes only the first UTF-16 char; a null or empty name draws just the circle.
        this.text = TextUtils.isEmpty(name) ? "" : name.substring(0, 1);
        this.color = color;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        float radius = Math.min(getBounds().width(), getBounds().height()) / 2f;
        float cx = getBounds().exactCenterX();
        float cy = getBounds().exactCenterY();
        paint.setColor(color);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(Color.WHITE);
        // The text size equals the radius, so the letter scales with the drawable.
        paint.setTextSize(radius);
        // The baseline shift centres the glyph box; with ascent -30 and descent 8, the baseline
        // lies 11px below the centre.
        canvas.drawText(text, cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
