/*
 * Crops and clips bitmaps for Picasso. Both transforms paint their input through clip into a new
 * ARGB_8888 bitmap and then recycle the input, which Picasso expects when a transform returns a
 * new bitmap. The key must change whenever the output would, because Picasso caches transformed
 * images by it.
 */
package com.lormevio.accounting.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformations that clip images to a circle or to rounded corners.
 */
public class PicassoTransforms {

    /**
     * The shader maps source pixels one to one from the top-left corner, so source should be width
     * by height. A radius of half the side turns a square into a circle: for a 100 pixel square,
     * 50f.
     */
    private static Bitmap clip(Bitmap source, int width, int height, float radius) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        new Canvas(result).drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        return result;
    }

    /**
     * The centre square of the image, clipped to a circle.
     */
    public static class CircleTransform implements Transformation {

        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                    (source.getHeight() - size) / 2, size, size);
            Bitmap result = clip(square, size, size, size / 2f);
            // createBitmap can return source itself when the crop covers the whole image, as with
            // a 100 by 100 source. Square is therefore recycled only when it is a separate copy,
            // so source is not recycled twice.
            if (square != source) {
                square.recycle();
            }
            source.recycle();
            return result;
        }

        @Override
        public String key() {
            return "circle";
        }
    }

    public static class RoundedTransform implements Transformation {

        private final int radius;

        public RoundedTransform(int radius) {
            this.radius = radius;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            Bitmap result = clip(source, source.getWidth(), source.getHeight(), radius);
            source.recycle();
            return result;
        }

        @Override
        public String key() {
            return "rounded(" + radius + ")";
        }
    }
}
