/*
 * Draws a 270-degree arc whose start angle comes from an endless ValueAnimator, so the ring spins
 * while started. The update listener stores the angle and invalidates, and draw reads it on the
 * next frame. The ring is sized to the current bounds on every draw.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.view.animation.LinearInterpolator;

/**
 * A spinner: a three-quarter ring in the given colour that turns while started.
 */
public class LoadingDrawable extends PaintedDrawable implements Animatable {

    private final RectF oval = new RectF();
    /**
     * Linear and repeating forever, 0 to 360 over 1000ms gives one full turn per second at an even
     * speed.
     */
    private final ValueAnimator animator = ValueAnimator.ofFloat(0, 360);
    private float angle;

    public LoadingDrawable(int color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // The ring fits the smaller side, with a stroke a tenth of it; the stroke is centred on
        // the oval's edge, so shrinking the oval by one stroke keeps it inside. For 100x60 bounds:
        // size 60, stroke 6, a 54x54 oval centred in the bounds.
        float size = Math.min(getBounds().width(), getBounds().height());
        float stroke = size / 10;
        paint.setStrokeWidth(stroke);
        oval.set(0, 0, size - stroke, size - stroke);
        oval.offset(getBounds().exactCenterX() - oval.centerX(), getBounds().exactCenterY() - oval.centerY());
        canvas.drawArc(oval, angle, 270, false, paint);
    }

    @Override
    public void start() {
        // The isStarted guard keeps a second start from calling animator.start again while the
        // spin is on.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    public void stop() {
        // Cancel leaves angle at its last value, so the arc stays where it stopped until the next
        // start, which begins again at 0.
        animator.cancel();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }
}
