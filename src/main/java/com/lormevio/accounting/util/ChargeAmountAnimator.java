package com.lormevio.accounting.util;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Fades the background of the amount header from the colour of the last category to that of the
 * one just picked.
 */
public class ChargeAmountAnimator {

    private final ValueAnimator animator;

    public ChargeAmountAnimator(final View view, int fromColor, int toColor) {
        animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
    }

    public ChargeAmountAnimator start() {
        animator.start();
        return this;
    }

    public void cancel() {
        animator.cancel();
    }
}
