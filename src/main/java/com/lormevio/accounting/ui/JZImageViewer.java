/*
 * Displays the drawable through one matrix built from two: baseMatrix fits the picture into the
 * view, and zoomMatrix holds the user's zoom and pan on top of that. fit recomputes baseMatrix and
 * clears the zoom whenever the size or the drawable changes. The gesture callbacks change
 * zoomMatrix and then call apply, which combines the two, corrects the pan and sets the image
 * matrix.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Shows a picture fitted to the view. Pinch or double-tap zooms it (up to 4x), a drag pans a
 * zoomed picture, and a single tap is a click.
 */
public class JZImageViewer extends AppCompatImageView {

    /**
     * Limits zoomMatrix's scale on top of the fitted size, not the scale of the picture's own
     * pixels.
     */
    private static final float MAX_SCALE = 4f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF rect = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public JZImageViewer(Context context) {
        this(context, null);
    }

    public JZImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // On a zoomed picture, a double-tap scales by the inverse of the current scale,
                // back to 1; otherwise it doubles the scale around the tap point.
                zoom(getScale() > 1f ? 1f / getScale() : 2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scroll distances are the finger's movement reversed, hence the negation; apply
                // then pulls the picture back within bounds.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                apply();
                return true;
            }
        });
    }

    /**
     * Only the x scale is read. zoom scales both axes equally and adds no rotation, so this value
     * is the zoom level.
     */
    private float getScale() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void zoom(float factor, float x, float y) {
        float scale = getScale();
        // Clamps the factor so the total scale stays between 1 and MAX_SCALE; at scale 3, a factor
        // of 2 becomes 4/3, giving 4.
        factor = Math.max(1f / scale, Math.min(MAX_SCALE / scale, factor));
        zoomMatrix.postScale(factor, factor, x, y);
        apply();
    }

    /**
     * Sets the fitted picture's matrix, keeping a zoomed picture over the view's edges and a
     * smaller one centred.
     */
    private void apply() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        // Mapping the intrinsic size through the combined matrix gives the picture's current
        // rectangle in view coordinates.
        rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.mapRect(rect);
        // The correction is folded into zoomMatrix so later gestures start from the corrected
        // position; drawMatrix is then rebuilt from it.
        zoomMatrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        setImageMatrix(drawMatrix);
    }

    /**
     * Offset for one axis. A picture no larger than the view is centred: start 10 and end 90 in a
     * size of 200 give (200 - 90 - 10) / 2 = 50. For a larger picture, a gap at either edge is
     * closed: start 20 returns -20.
     */
    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            return (size - end - start) / 2;
        }
        return start > 0 ? -start : end < size ? size - end : 0;
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        // Every new frame refits the picture and drops any zoom.
        fit();
        return changed;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    private void fit() {
        Drawable drawable = getDrawable();
        // The ImageView constructor may set a picture before this class's fields exist.
        if (zoomMatrix == null) {
            return;
        }
        zoomMatrix.reset();
        // Without a size or a sized drawable there is nothing to fit, but the zoom has already
        // been cleared.
        if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0) {
            return;
        }
        rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // CENTER keeps the aspect ratio and centres the whole picture inside the view.
        baseMatrix.setRectToRect(rect, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        apply();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Taps, double-taps and drags are skipped during a pinch, so a two-finger move does not
        // also pan.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // While zoomed the picture keeps the gesture from the pager around it.
        getParent().requestDisallowInterceptTouchEvent(getScale() > 1f);
        // Returning true keeps every later event of the gesture for this view.
        return true;
    }
}
