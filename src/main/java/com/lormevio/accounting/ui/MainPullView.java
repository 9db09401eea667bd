/*
 * Decides when a drag inside the frame becomes a pull, and reports it to one PullListener as
 * onPullStart, then onPull with each offset, then onPullEnd. onInterceptTouchEvent watches moves
 * that children are handling and takes over the gesture once it is a pull. onTouchEvent carries
 * the pull on, and also handles gestures that no child took. downY, offset and pulling hold the
 * state of the current gesture.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lormevio.accounting.util.MoneyUtils;

/**
 * Holds the main list and reports a downward pull made while nothing inside can scroll further
 * up. The offset follows the finger at half speed; a pull released past 80dp asks for the action.
 */
public class MainPullView extends FrameLayout {

    public interface PullListener {
        void onPullStart();

        void onPull(float offset);

        void onPullEnd(boolean doAction);
    }

    private final int touchSlop;
    private final int actionDistance;
    private PullListener pullListener;
    private float downY;
    private float offset;
    private boolean pulling;

    public MainPullView(Context context) {
        this(context, null);
    }

    public MainPullView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        actionDistance = MoneyUtils.dip2px(context, 80);
    }

    public void setPullListener(PullListener pullListener) {
        this.pullListener = pullListener;
    }

    /**
     * True when any visible view in the subtree, this one included, can still scroll up; hidden or
     * gone branches are skipped, and one such view is enough to block a pull.
     */
    private static boolean canScrollUp(View view) {
        if (view.getVisibility() != VISIBLE) {
            return false;
        }
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScrollUp(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move past the touch slop starts a pull. downY is reset here so
                // the offset grows from 0 rather than jumping by the slop. Returning true takes
                // the rest of the gesture away from the children.
                if (!pulling && ev.getY() - downY > touchSlop && !canScrollUp(this)) {
                    pulling = true;
                    downY = ev.getY();
                    offset = 0;
                    if (pullListener != null) {
                        pullListener.onPullStart();
                    }
                }
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Taking the down lets this view keep receiving the gesture when the touch landed
                // where no child took it.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pulling) {
                    // The offset is half the finger travel, never below 0: 200px below downY gives
                    // 100. On a screen where 80dp is 240px, the finger must travel 480px for the
                    // action.
                    offset = Math.max(0, (event.getY() - downY) / 2);
                    if (pullListener != null) {
                        pullListener.onPull(offset);
                    }
                } else {
                    // Once this view handles the gesture itself, onInterceptTouchEvent is no
                    // longer called for it, so the pull test is run from here.
                    onInterceptTouchEvent(event);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    if (pullListener != null) {
                        // A cancel never asks for the action; pulling is cleared first, so
                        // onPullEnd comes once per pull.
                        pullListener.onPullEnd(event.getActionMasked() == MotionEvent.ACTION_UP && offset >= actionDistance);
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
