/*
 * Draws a multi-line chart from three lists the caller sets separately: line types, per-period
 * data with a period count, and axis labels, plus a visibility map. Each setter copies its list
 * and requests a redraw. onDraw lays out the legend first, which records each entry's hit
 * rectangle in legendRects, then scales every visible line between a shared minimum and maximum
 * and places the axis labels. On finger-up, onTouchEvent uses those recorded rectangles to toggle
 * a LineType's selected flag, so taps work only after a draw. The list is copied, but its LineType
 * objects are the caller's, so selection changes reach them.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lormevio.accounting.util.MoneyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The report curve: a legend row, one line per visible LineType through its LineData values
 * (count periods spread over the width), and the x-axis labels at their fractions of the axis.
 * Tapping a legend entry selects or unselects its line; a selected line shows its values.
 */
public class FormCurveView2 extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    private List<LineType> lineTypes = new ArrayList<>();
    private List<LineData> lineDatas = new ArrayList<>();
    private List<XAxisLabel> xAxisLabels = new ArrayList<>();
    private Map<String, Boolean> visibleTypes = new HashMap<>();
    /**
     * Hit areas of the legend entries, in lineTypes order, rebuilt on every draw.
     */
    private final List<RectF> legendRects = new ArrayList<>();
    /**
     * Number of periods used for horizontal spacing; the width is divided by count - 1,
     * independent of how many LineData are given.
     */
    private int count;

    public FormCurveView2(Context context) {
        this(context, null);
    }

    public FormCurveView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = context.getResources().getDisplayMetrics().density;
        textPaint.setTextSize(11 * dp);
        textPaint.setColor(0xFF888888);
    }

    public void setLineTypes(List<LineType> lineTypes) {
        this.lineTypes = new ArrayList<>(lineTypes);
        invalidate();
    }

    public void setLineDatas(List<LineData> lineDatas, int count) {
        this.lineDatas = new ArrayList<>(lineDatas);
        this.count = count;
        invalidate();
    }

    public void setXAxis(List<XAxisLabel> labels) {
        this.xAxisLabels = new ArrayList<>(labels);
        invalidate();
    }

    /**
     * Lines whose key maps to false are hidden; keys not in the map stay visible.
     */
    public void setLineTypeVisible(Map<String, Boolean> visibleTypes) {
        this.visibleTypes = new HashMap<>(visibleTypes);
        invalidate();
    }

    /**
     * Null when no line has this key.
     */
    public Boolean isLineSelected(String key) {
        // Linear search; the first match wins when keys repeat.
        for (LineType type : lineTypes) {
            if (type.key.equals(key)) {
                return type.selected;
            }
        }
        return null;
    }

    private boolean isVisible(LineType type) {
        Boolean visible = visibleTypes.get(type.key);
        return visible == null || visible;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float pad = 12 * dp;
        float legendHeight = 24 * dp;
        float axisHeight = 30 * dp;
        drawLegend(canvas, pad, legendHeight);
        float left = pad, right = getWidth() - pad;
        float top = legendHeight + pad, bottom = getHeight() - axisHeight;
        // When the view is too small, the legend is still drawn but the plot is skipped.
        if (bottom <= top || right <= left) {
            return;
        }
        // Starting both at 0 keeps zero inside the range, so values 20 and 50 give min 0 and max
        // 50 with the baseline at the bottom.
        double max = 0, min = 0;
        for (LineData data : lineDatas) {
            for (LineType type : lineTypes) {
                Double v = data.values.get(type.key);
                if (v != null && isVisible(type)) {
                    max = Math.max(max, v);
                    min = Math.min(min, v);
                }
            }
        }
        // When every visible value is zero, or there are none, the range becomes min to min + 1,
        // which avoids dividing by zero.
        if (max == min) {
            max = min + 1;
        }
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp);
        paint.setColor(0xFFE5E5E5);
        // Height of the zero line: with min -10 and max 30 it sits a quarter of the plot height
        // above the bottom.
        float zeroY = (float) (bottom - (0 - min) / (max - min) * (bottom - top));
        canvas.drawLine(left, zeroY, right, zeroY, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // Only the top value is labelled, just above the plot area.
        canvas.drawText(MoneyUtils.formatMoney(max), left, top - 2 * dp, textPaint);

        // With count 1 or less the step is 0, and every point is placed at the horizontal centre.
        float step = count > 1 ? (right - left) / (count - 1) : 0;
        for (LineType type : lineTypes) {
            if (!isVisible(type)) {
                continue;
            }
            Path path = new Path();
            List<float[]> points = new ArrayList<>(lineDatas.size());
            for (int i = 0; i < lineDatas.size(); i++) {
                Double v = lineDatas.get(i).values.get(type.key);
                float x = count > 1 ? left + i * step : (left + right) / 2;
                // A missing value is plotted as 0, so a gap shows as a drop to the zero line
                // rather than a break.
                float y = (float) (bottom - ((v == null ? 0 : v) - min) / (max - min) * (bottom - top));
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
                // Keeps x, y and the value (0 when missing) so the dots and labels can be drawn
                // after the path.
                points.add(new float[]{x, y, v == null ? 0 : v.floatValue()});
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(type.color);
            paint.setStrokeWidth(type.selected ? 2.5f * dp : 1.5f * dp);
            // Dashed lines use dashes of 6 dp on and 4 dp off. The effect is cleared right after,
            // so the dots and later lines are solid.
            paint.setPathEffect(type.dashed ? new DashPathEffect(new float[]{6 * dp, 4 * dp}, 0) : null);
            canvas.drawPath(path, paint);
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            textPaint.setTextAlign(Paint.Align.CENTER);
            for (float[] p : points) {
                canvas.drawCircle(p[0], p[1], (type.selected ? 3 : 2) * dp, paint);
                if (type.selected) {
                    // Each value is written centred 5 dp above its dot, and only for selected
                    // lines.
                    canvas.drawText(MoneyUtils.formatMoney(p[2]), p[0], p[1] - 5 * dp, textPaint);
                }
            }
        }

        for (XAxisLabel label : xAxisLabels) {
            // Points span from left to right, so position 0.5 falls midway between the first and
            // last period.
            float x = left + label.position * (right - left);
            // Labels at or beyond either end are aligned inward so their text stays inside the
            // view.
            textPaint.setTextAlign(label.position <= 0 ? Paint.Align.LEFT : label.position >= 1 ? Paint.Align.RIGHT : Paint.Align.CENTER);
            if (label.line1 != null) {
                canvas.drawText(label.line1, x, bottom + 13 * dp, textPaint);
            }
            if (label.line2 != null) {
                canvas.drawText(label.line2, x, bottom + 26 * dp, textPaint);
            }
        }
    }

    private void drawLegend(Canvas canvas, float pad, float height) {
        legendRects.clear();
        float x = pad;
        // The entries' centre line sits 4 dp below the middle of the legend band.
        float cy = height / 2 + 4 * dp;
        textPaint.setTextAlign(Paint.Align.LEFT);
        for (LineType type : lineTypes) {
            float textWidth = textPaint.measureText(type.key);
            // The hit area covers the full legend height, the dot (16 dp) and the label; entries
            // advance left to right without wrapping.
            RectF rect = new RectF(x, cy - height / 2, x + 16 * dp + textWidth, cy + height / 2);
            legendRects.add(rect);
            paint.setPathEffect(null);
            // A selected line gets a filled dot and an unselected one an outline; hidden lines get
            // a grey dot but keep their hit rectangle.
            paint.setStyle(type.selected ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(dp);
            paint.setColor(isVisible(type) ? type.color : Color.LTGRAY);
            canvas.drawCircle(x + 5 * dp, cy, 4 * dp, paint);
            canvas.drawText(type.key, x + 12 * dp, cy + 4 * dp, textPaint);
            x = rect.right + 8 * dp;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claiming ACTION_DOWN is what lets this view receive the matching ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Both sizes bound the loop because lineTypes may have been replaced since the last
            // draw recorded the rectangles.
            for (int i = 0; i < legendRects.size() && i < lineTypes.size(); i++) {
                if (legendRects.get(i).contains(event.getX(), event.getY())) {
                    LineType type = lineTypes.get(i);
                    // Toggles the caller's LineType, so isLineSelected and the caller's object
                    // both see the change.
                    type.setSelected(!type.selected);
                    invalidate();
                    performClick();
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * One line: key is its name in the legend and in LineData.values; dashed lines are drawn with
     * dashes (the balance); a selected line is drawn bold with its values.
     */
    public static class LineType {
        public final boolean dashed;
        public final String key;
        public final int color;
        private boolean selected;

        public LineType(boolean dashed, String key, int color, boolean selected) {
            this.dashed = dashed;
            this.key = key;
            this.color = color;
            this.selected = selected;
        }

        /**
         * color is a hex string, as "ffffa223".
         */
        public LineType(boolean dashed, String key, String color, boolean selected) {
            this(dashed, key, MoneyUtils.parseColor(color), selected);
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * One period: its label and the value of each line by key.
     */
    public static class LineData {
        public final String label;
        /**
         * The map is kept, not copied, so later changes to it show at the next draw.
         */
        public final Map<String, Double> values;

        public LineData(String label, Map<String, Double> values) {
            this.label = label;
            this.values = values;
        }
    }

    /**
     * A label at position (0 the first period, 1 the last) with one or two lines of text.
     */
    public static class XAxisLabel {
        /**
         * A fraction of the axis width; values below 0 or above 1 land outside the plot.
         */
        public final float position;
        public final String line1;
        public final String line2;

        public XAxisLabel(float position, String line1, String line2) {
            this.position = position;
            this.line1 = line1;
            this.line2 = line2;
        }
    }
}
