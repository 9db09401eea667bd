/*
 * Shows a named drawable, looked up first in the skin resources and then in the app's own
 * drawables, and colours it with a SRC_IN filter. The setters store the name and colours in fields
 * and call refresh, which reloads the drawable and reapplies the filter. onDraw paints the fill
 * circle and the ring beneath the image before the ImageView draws it. ImageStateBuilder gathers
 * the same values, from ints or colour strings, so setImageState can apply them at once.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.lormevio.accounting.util.MoneyUtils;
import com.skin.core.SkinManager;

/**
 * An icon shown by drawable name (the current skin's drawable of that name, else the app's own),
 * tinted in an image colour, on an optional filled circle and inside an optional ring.
 */
public class JZImageView extends AppCompatImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One dp in pixels, computed once at construction.
     */
    private final float strokeWidth;
    private String imageName;
    /**
     * Null means none for each of these: no tint, no ring, no fill.
     */
    private Integer imageColor;
    private Integer strokeColor;
    private Integer fillColor;
    /**
     * Makes refresh tint the icon white, but only while fillColor is set.
     */
    private boolean whiteImage;

    public JZImageView(Context context) {
        this(context, null);
    }

    public JZImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = MoneyUtils.dip2px(context, 1);
    }

    public void setImageState(ImageStateBuilder builder) {
        imageName = builder.imageName;
        imageColor = builder.imageColor;
        strokeColor = builder.strokeColor;
        fillColor = builder.fillColor;
        // Any fill from the builder also turns the icon white, so the builder cannot combine a
        // fill with the icon's own tint.
        whiteImage = builder.fillColor != null;
        refresh();
    }

    public void setImageName(String name) {
        imageName = name;
        // Drops the earlier tint so the new icon shows its own colours, unless a fill with
        // whiteImage is set.
        imageColor = null;
        refresh();
    }

    public void setImageName(String name, int color) {
        imageName = name;
        imageColor = color;
        refresh();
    }

    /**
     * Forgets the name and its colour, keeping the drawable shown now.
     */
    public void clearImageName() {
        imageName = null;
        imageColor = null;
        refresh();
    }

    public void setImageColor(int color) {
        imageColor = color;
        refresh();
    }

    public void setStroke(int color) {
        strokeColor = color;
        // The ring is painted only in onDraw, so a redraw is enough and no reload is needed.
        invalidate();
    }

    /**
     * Fills the circle behind the icon; whiteImage draws the icon white over it.
     */
    public void setFill(int color, boolean whiteImage) {
        fillColor = color;
        this.whiteImage = whiteImage;
        refresh();
    }

    /**
     * The drawable is not removed: the current picture stays, untinted, while the circle and ring
     * go.
     */
    public void reset() {
        imageName = null;
        imageColor = null;
        strokeColor = null;
        fillColor = null;
        whiteImage = false;
        refresh();
    }

    /**
     * Reloads the named drawable (after a skin change) and applies the colours.
     */
    public void refresh() {
        // An empty or null name leaves the current drawable as it is, which is why clearImageName
        // and reset keep the picture.
        if (!TextUtils.isEmpty(imageName)) {
            Drawable drawable = SkinManager.getInstance().getSkinResources().getDrawable(imageName);
            if (drawable == null) {
                // Falls back to the app's drawables by name. An id of 0 means there is none, so a
                // name found nowhere clears the image.
                int id = getResources().getIdentifier(imageName, "drawable", getContext().getPackageName());
                drawable = id == 0 ? null : ContextCompat.getDrawable(getContext(), id);
            }
            setImageDrawable(drawable);
        }
        // While a fill is set with whiteImage, white wins over imageColor; setFill(color, false)
        // lets imageColor show again over the fill.
        if (fillColor != null && whiteImage) {
            setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        } else if (imageColor != null) {
            setColorFilter(imageColor, PorterDuff.Mode.SRC_IN);
        } else {
            clearColorFilter();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both circles use the smaller side and are centred, so in a non-square view they do not
        // reach the longer sides.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        if (fillColor != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        }
        if (strokeColor != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            // The ring's radius is pulled in by half the stroke width so the whole stroke fits
            // inside the view.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - strokeWidth / 2, paint);
        }
        // The icon is drawn last so it lies over the fill and the ring.
        super.onDraw(canvas);
    }

    /**
     * The icon state that setImageState applies. Colours are ints or colour strings ("#fe5859" or
     * "fe5859"); a string that is no colour sets none.
     */
    public static class ImageStateBuilder {

        private String imageName;
        private Integer imageColor;
        private Integer strokeColor;
        private Integer fillColor;

        private static Integer parse(String color) {
            try {
                // A null or empty string gives null, meaning no colour. A string that parseColor
                // rejects with IllegalArgumentException also gives null instead of throwing.
                return TextUtils.isEmpty(color) ? null : MoneyUtils.parseColor(color);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        public ImageStateBuilder imageName(String name) {
            imageName = name;
            return this;
        }

        public ImageStateBuilder name(String name) {
            return imageName(name);
        }

        public ImageStateBuilder setImageName(String name) {
            return imageName(name);
        }

        public ImageStateBuilder setImage(String name) {
            return imageName(name);
        }

        public ImageStateBuilder icon(String name) {
            return imageName(name);
        }

        public ImageStateBuilder setIcon(String name) {
            return imageName(name);
        }

        public ImageStateBuilder imageColor(int color) {
            imageColor = color;
            return this;
        }

        /**
         * A string that is no colour stores null, which also clears any earlier imageColor.
         */
        public ImageStateBuilder imageColor(String color) {
            imageColor = parse(color);
            return this;
        }

        public ImageStateBuilder setImageColor(String color) {
            return imageColor(color);
        }

        public ImageStateBuilder setIconColor(String color) {
            return imageColor(color);
        }

        public ImageStateBuilder color(int color) {
            return imageColor(color);
        }

        public ImageStateBuilder color(String color) {
            return imageColor(color);
        }

        public ImageStateBuilder setColor(int color) {
            return imageColor(color);
        }

        public ImageStateBuilder setColor(String color) {
            return imageColor(color);
        }

        public ImageStateBuilder tintColor(int color) {
            return imageColor(color);
        }

        public ImageStateBuilder setTintColor(int color) {
            return imageColor(color);
        }

        public ImageStateBuilder strokeColor(String color) {
            strokeColor = parse(color);
            return this;
        }

        public ImageStateBuilder setStrokeColor(String color) {
            return strokeColor(color);
        }

        public ImageStateBuilder setBorderColor(String color) {
            return strokeColor(color);
        }

        /**
         * A filled circle behind the icon, which is then drawn white.
         */
        public ImageStateBuilder fillColor(String color) {
            fillColor = parse(color);
            return this;
        }

        public ImageStateBuilder backgroundColor(String color) {
            return fillColor(color);
        }
    }
}
