/*
 * Keeps the card rectangle in a field. onBoundsChange insets it and rebuilds the gradient shader,
 * while draw only paints the rounded rect, so nothing is allocated per frame. paint is inherited
 * from PaintedDrawable.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.MoneyUtils;

/**
 * An account's card: a rounded rectangle filled with a gradient from the start colour (top left)
 * to the end colour (bottom right), with a shadow when asked (the view needs a software layer).
 */
public class AccountCardDrawable extends PaintedDrawable {

    private final RectF rect = new RectF();
    private final int startColor;
    private final int endColor;
    private final float radius;
    private final int shadowRadius;

    public AccountCardDrawable(Context context, int startColor, int endColor, boolean shadow) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.radius = MoneyUtils.dip2px(context, 6);
        // Zero when there is no shadow, so the card then fills its whole bounds.
        this.shadowRadius = shadow ? MoneyUtils.dip2px(context, 4) : 0;
        if (shadow) {
            // The shadow blurs by the same radius and falls down by half of it; at 4dp on a 2x
            // screen that is an 8px blur, 4px down.
            paint.setShadowLayer(shadowRadius, 0, shadowRadius / 2f, ContextCompat.getColor(context, R.color.card_shadow));
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        rect.set(bounds);
        // Insetting every side by the blur radius leaves room for the shadow inside the bounds;
        // for example, 100x60 bounds with an 8px shadow give an 84x44 card.
        rect.inset(shadowRadius, shadowRadius);
        // LinearGradient takes absolute coordinates, so it has to be rebuilt whenever the bounds
        // move or change size. It runs corner to corner and clamps beyond the ends.
        paint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom, startColor, endColor, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
