/*
 * Draws a ring with a plus inside, whose rotation comes from one ValueAnimator. start and stop
 * both rerun the animator from the current angle, to 90 or back to 0, so reversing halfway carries
 * on without a jump.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;

/**
 * The pull-to-add mark: a plus in a ring, which turns a quarter while a pull runs and turns back
 * when it ends.
 */
public class PullDrawable extends PaintedDrawable implements Animatable {

    private final ValueAnimator animator = ValueAnimator.ofFloat(0, 90);
    private float angle;

    public PullDrawable() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xff666666);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        // The stroke is an eighth of the radius but at least 1px, and the ring's radius is reduced
        // by one stroke so the stroke stays inside the bounds. For 48x48 bounds: radius 24, stroke
        // 3, ring radius 21, and plus arms of 12 each way.
        float stroke = Math.max(1, radius / 8);
        paint.setStrokeWidth(stroke);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius - stroke, paint);
        canvas.save();
        canvas.rotate(angle, bounds.exactCenterX(), bounds.exactCenterY());
        float arm = radius / 2;
        canvas.drawLine(bounds.exactCenterX() - arm, bounds.exactCenterY(), bounds.exactCenterX() + arm, bounds.exactCenterY(), paint);
        canvas.drawLine(bounds.exactCenterX(), bounds.exactCenterY() - arm, bounds.exactCenterX(), bounds.exactCenterY() + arm, paint);
        canvas.restore();
    }

    @Override
    public void start() {
        animator.setFloatValues(angle, 90);
        animator.start();
    }

    @Override
    public void stop() {
        animator.setFloatValues(angle, 0);
        animator.start();
    }

    @Override
    public boolean isRunning() {
        // True while the plus is turned at all, even after the animation has settled at 90; false
        // only at exactly 0.
        return angle != 0;
    }
}
