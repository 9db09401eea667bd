/*
 * Draws a ring split into arcs; each arc's sweep is the item's absolute money over the sum of all
 * absolute amounts, scaled by animProgress. setData either runs a 600 ms animator that drives
 * animProgress from 0 to 1 and redraws on every frame, or sets it to 1 at once after cancelling
 * any running animator. An unfinished animation starts again from 0 when the view is attached
 * again.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lormevio.accounting.data.PieItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A ring of arcs, one per PieItem, each sweeping its share of the items' total money. The sweep
 * grows with the animation progress, from 0 to 1.
 */
public class FormPieView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private List<PieItem> items = new ArrayList<>();
    /**
     * Starts at 1 so data set without animation is shown in full.
     */
    private float animProgress = 1;
    private ValueAnimator animator;

    public FormPieView(Context context) {
        this(context, null);
    }

    public FormPieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setData(List<PieItem> items, boolean animate) {
        this.items = new ArrayList<>(items);
        if (animate) {
            startAnimation();
        } else {
            setAnimProgress(1);
        }
    }

    public void setAnimProgress(float progress) {
        if (animator != null) {
            animator.cancel();
        }
        animProgress = progress;
        invalidate();
    }

    private void startAnimation() {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(600);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The animation restarts from 0 rather than resuming where it stopped.
        if (animProgress < 1) {
            startAnimation();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // The stroke is an eighth of the smaller side, and the radius is pulled in by half of it
        // so the stroke stays inside the view.
        float ring = size / 8;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = size / 2 - ring / 2;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setStrokeWidth(ring);
        double total = 0;
        for (PieItem item : items) {
            // Absolute values let negative amounts take a share of the ring instead of shrinking
            // it.
            total += Math.abs(item.getMoney());
        }
        // An empty list or all-zero amounts draw a full grey ring, which also avoids dividing by
        // zero.
        if (total == 0) {
            paint.setColor(0xFFE5E5E5);
            canvas.drawArc(oval, 0, 360, false, paint);
            return;
        }
        // The first arc starts at the top of the ring and the arcs run clockwise.
        float start = -90;
        for (PieItem item : items) {
            // Example: items of 30 and 10 sweep 270 and 90 degrees at progress 1, and 135 and 45
            // at progress 0.5, leaving the rest of the ring empty.
            float sweep = (float) (Math.abs(item.getMoney()) / total * 360 * animProgress);
            paint.setColor(item.getColor());
            canvas.drawArc(oval, start, sweep, false, paint);
            start += sweep;
        }
    }
}
