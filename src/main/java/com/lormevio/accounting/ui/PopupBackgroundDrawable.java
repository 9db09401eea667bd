/*
 * Builds the body and the arrow into one path and fills it once with the shared paint, so a shadow
 * layer, when set, outlines both as one shape. getPadding reports the same insets draw uses, which
 * keeps content inside the body.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.lormevio.accounting.util.MoneyUtils;

/**
 * A popup's background: a rounded rectangle with an arrow on its top edge pointing up at the
 * anchor. The arrow's centre is arrowX px from the left edge (kept clear of the corners), and the
 * content is padded below the arrow.
 */
public class PopupBackgroundDrawable extends PaintedDrawable {

    private final Path path = new Path();
    private final RectF rect = new RectF();
    private final float radius;
    private final int arrowX;
    private final int arrowSize;
    private final int shadowRadius;

    public PopupBackgroundDrawable(int radius, int color, int arrowX, int arrowSize, int shadowColor, int shadowRadius) {
        this.radius = radius;
        this.arrowX = arrowX;
        this.arrowSize = arrowSize;
        this.shadowRadius = shadowRadius;
        paint.setColor(color);
        // A shadow radius of 0 leaves the paint without a shadow layer, and draw and getPadding
        // then inset nothing for it.
        if (shadowRadius > 0) {
            paint.setShadowLayer(shadowRadius, 0, 0, shadowColor);
        }
    }

    /**
     * A white popup with an arrow of 6dp.
     */
    public PopupBackgroundDrawable(Context context, int radius, int arrowX) {
        this(radius, Color.WHITE, arrowX, MoneyUtils.dip2px(context, 6), 0, 0);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The body is inset by shadowRadius on every side, plus arrowSize at the top to leave room
        // for the arrow. The corner radius is then capped at half the shorter side.
        rect.set(bounds.left + shadowRadius, bounds.top + arrowSize + shadowRadius,
                bounds.right - shadowRadius, bounds.bottom - shadowRadius);
        float r = Math.min(radius, Math.min(rect.width(), rect.height()) / 2);
        // The arrow centre is clamped clear of the rounded corners. With bounds 0 to 200, radius
        // 8, arrowSize 12, no shadow and arrowX 5: max(20, min(180, 5)) = 20.
        float x = Math.max(rect.left + r + arrowSize, Math.min(rect.right - r - arrowSize, bounds.left + arrowX));
        path.reset();
        path.addRoundRect(rect, r, r, Path.Direction.CW);
        path.moveTo(x - arrowSize, rect.top);
        path.lineTo(x, rect.top - arrowSize);
        path.lineTo(x + arrowSize, rect.top);
        path.close();
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean getPadding(Rect padding) {
        padding.set(shadowRadius, arrowSize + shadowRadius, shadowRadius, shadowRadius);
        return true;
    }
}
