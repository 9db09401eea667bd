/*
 * Draws a vertically scrolling calendar on a canvas, one block per month from startDate's month to
 * endDate's month. It marks the bill and repayment days, greys dates outside minDate to maxDate or
 * after today, circles selectedDate, and reports taps on enabled days to OnDatePickerListener.
 * onDraw stacks the months through the drawTop cursor, which starts at -scrollY, and records each
 * enabled day's rectangle in dayRects for onSingleTapUp to hit-test. setDateMsg must run before
 * the first draw, because onDraw and the bill and repayment checks dereference those dates. Drags
 * and flings drive the scroller, and computeScroll clamps scrollY to 0..getMaxScrollY().
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.ScrollerCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CreditPayDatePicker extends View {
    // === 公共部分 ===
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int titleColor;// 年月文字颜色
    private int dayColor;//日文字颜色
    private int weekdayColor;//星期颜色
    private int dayTextSize;//日期文字大小
    private int markerTextSize;//标记的字体大小
    private int markerColor;//标记颜色

    private float cellHeight;//行高
    private float cellHeightTitle;//标题行高：年月
    private float cellHeightWeek;//星期一到日的高度
    private int titleTextSize;//标题字体大小
    private int styledTitleTextSize;//用户指定的标题字体大小,可能没有
    private float monthGap;//每个月的间距


    /**
     * 弹出选择的日期，根据此日期计算需要展示的月数
     */
    Date startDate;//开始日期
    Date endDate;//结束日期
    Date billDate;//账单日
    Date repaymentDate;//还款日

    Date minDate;
    Date maxDate;
    /**
     * 选中的日期
     */
    Date selectedDate;

    // === 公共部分 ===

    // === 绘制 ===
    private float drawTop;
    /**
     * Vertical offset in pixels; larger values move the months upward, and 0 shows the first title
     * at the top.
     */
    private float scrollY;
    // === 绘制 ===

    final int columnCount = 7;
    final String[] weekdayLabels = new String[]{"日", "一", "二", "三", "四", "五", "六"};
    /**
     * Working calendar shared by onDraw, getMaxScrollY and getWeekRowCount, each of which resets
     * it with setTime before reading it.
     */
    private Calendar calendar;
    private int spacing;


    private GestureDetectorCompat gestureDetector;

    private ScrollerCompat scroller;

    RectF titleRect = new RectF();
    RectF weekRect = new RectF();
    RectF dayRect = new RectF();

    /**
     * Rectangles of the enabled days from the last onDraw, keyed by Date. The map is cleared every
     * draw, so positions from an older scroll offset are never hit.
     */
    Map<Date, RectF> dayRects = new HashMap<>();

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Linear search over the recorded rectangles. Disabled days, titles and gaps aren't
            // recorded, so taps on them report nothing, though the tap is still consumed.
            float xDown = e.getX();
            float yDown = e.getY();
            Date date = null;
            for (Map.Entry<Date, RectF> entry : dayRects.entrySet()) {
                RectF rect = entry.getValue();
                if (xDown >= rect.left && xDown <= rect.right && yDown >= rect.top && yDown <= rect.bottom) {
                    date = entry.getKey();
                    break;
                }
            }
            if (date != null && listener != null) {
                listener.onDateSelected(date);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A zero-duration scroll shifts scrollY by distanceY on the next computeScroll.
            // Dragging up gives a positive distanceY, which moves the months up.
            scroller.startScroll(0, (int) scrollY, 0, (int) distanceY, 0);
            CreditPayDatePicker.this.postInvalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // velocityY is negated because an upward fling is negative but must raise scrollY. The
            // scroller bounds the result to 0..getMaxScrollY().
            scroller.fling(0, (int) scrollY, 0, -(int) velocityY, 0, 0, 0, (int) getMaxScrollY());
            CreditPayDatePicker.this.postInvalidate();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets the detector receive the rest of the gesture.
            return true;
        }
    };

    public CreditPayDatePicker(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public CreditPayDatePicker(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public CreditPayDatePicker(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    OnDatePickerListener listener;

    public void setOnDatePickerListener(OnDatePickerListener listener) {
        this.listener = listener;
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Centre alignment lets every drawText below pass a cell's centre x.
        textPaint.setTextAlign(Paint.Align.CENTER);
        scroller = ScrollerCompat.create(context);
        gestureDetector = new GestureDetectorCompat(context, gestureListener);
        // Load attributes.
        final TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.CalendarPicker);
        Resources r = context.getResources();
        float scale = r.getDisplayMetrics().density;

        titleColor = array.getColor(1,
                ContextCompat.getColor(context, R.color.skin_color_text_primary));
        styledTitleTextSize = array.getDimensionPixelSize(0,
                r.getDimensionPixelSize(R.dimen.CalendarPickerTitleTextSize));
        dayTextSize = array.getDimensionPixelSize(2,
                r.getDimensionPixelSize(R.dimen.CalendarPickerDayTextSize));
        dayColor = array.getColor(3,
                ContextCompat.getColor(context, R.color.skin_color_text_primary));
        weekdayColor = array.getColor(4,
                ContextCompat.getColor(context, R.color.skin_color_text_second));
                markerColor = array.getColor(6,
                        ContextCompat.getColor(context, R.color.skin_color_text_third));
        // Row heights are 40dp truncated to pixels. At density 2.5 each row is 100px, the title
        // text 45px, the marker text 25px and the month gap 150px.
        cellHeight = cellHeightWeek = cellHeightTitle = (int) (40 * scale);
        titleTextSize = (int) (18 * scale);
        markerTextSize = (int) (10 * scale);
        monthGap = 60 * scale;

        this.calendar = Calendar.getInstance();
        DateUtil.truncateToDay(calendar);
        array.recycle();
    }

    public void setDateMsg(Date start, Date end, Date billDay, Date repaymentDay, Date minDate, Date maxDate) {
        this.startDate = start;
        this.endDate = end;
        this.billDate = billDay;
        this.repaymentDate = repaymentDay;
        this.minDate = minDate;
        this.maxDate = maxDate;
        invalidate();

    }

    public void setSelDate(Date date){
        this.selectedDate = date;
        invalidate();
    }



    /**
     * Counts months inclusively using zero-based Calendar.MONTH. A November (10) start and a
     * February (1) end in the next year give 1 + (12 + 1 - 10) = 4. A null endDate yields one
     * month.
     */
    private int getMonthCount() {
        if (endDate == null) {
            return 1;
        }
        Calendar sCal = Calendar.getInstance();
        sCal.setTime(startDate);

        Calendar eCal = Calendar.getInstance();
        eCal.setTime(endDate);
        return 1 + ((eCal.get(Calendar.YEAR) - sCal.get(Calendar.YEAR)) * 12 + eCal.get(Calendar.MONTH) - sCal.get(Calendar.MONTH));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each month drawer advances drawTop past what it drew. The first month uses startDate,
        // the last uses endDate, and middle month i is the first of the month i months after
        // startDate's month. monthGap precedes every month but the first.
        drawTop = -scrollY;
        dayRects.clear();
        int monthCount = getMonthCount();
        for (int i = 0; i < monthCount; i++) {
            Calendar cal;
            if (i == 0) {
                calendar.setTime(startDate);
                cal = calendar;
            } else if (i == monthCount - 1) {
                drawTop += monthGap;
                calendar.setTime(endDate);
                cal = calendar;
            } else {
                drawTop += monthGap;
                calendar.setTime(startDate);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MONTH, i);
                cal = calendar;
            }
            drawMonth(canvas, cal);
        }
    }

    private void drawMonth(Canvas canvas, Calendar calendar) {
        //绘制Title
        drawMonthTitle(canvas, calendar);
        //绘制周行
        drawWeekdayRow(canvas);
        //绘制日期
        drawDays(canvas, calendar);
    }

    private void drawMonthTitle(Canvas canvas, Calendar cal) {
        titleRect.set(0, drawTop, getWidth(), drawTop + cellHeightTitle);
        textPaint.setTextSize(titleTextSize);
        textPaint.setColor(dayColor);
        CreditPayDatePicker.this.drawCenteredText(DateUtil.formatDate(cal.getTime(),  "yyyy年MM月"), canvas, titleRect, textPaint);
        drawTop += cellHeightTitle;
    }

    private void drawWeekdayRow(Canvas canvas) {
        // Integer division by 7 leaves up to 6 px unused at the right edge.
        float cellWidth = getWidth() / columnCount;
        float cellHeight = this.cellHeight;
        textPaint.setTextSize(dayTextSize);
        textPaint.setColor(weekdayColor);
        for (int i = 0; i < weekdayLabels.length; i++) {
            weekRect.set(i * cellWidth, drawTop, (i + 1) * cellWidth, drawTop + cellHeight);
            CreditPayDatePicker.this.drawCenteredText(weekdayLabels[i], canvas, weekRect, textPaint);
        }
        drawTop += cellHeightWeek;
    }

    private void drawDays(Canvas canvas, Calendar cal) {
        float cellWidth = getWidth() / columnCount;
        float cellHeight = this.cellHeight;
        int daysOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The offset call moves cal to day 1 and the loop then sets each day, so the day carried
        // by startDate or endDate doesn't matter. The time of day is kept, and the Date
        // comparisons below depend on it.
        int column = getFirstWeekdayOffset(cal);
        String markText;
        for (int day = 1; day <= daysOfMonth; day++) {
            dayRect.set(column * cellWidth, drawTop, (column + 1) * cellWidth, drawTop + cellHeight);
            cal.set(Calendar.DAY_OF_MONTH, day);
            Date date = cal.getTime();
            // Disabled days aren't recorded for taps and never get the selection circle. A
            // disabled bill or repayment day draws its number in markerColor too.
            if (isDisabled(date)) {
                textPaint.setColor(weekdayColor);
                if (isBillDate(date)) {
                    textPaint.setColor(markerColor);
                    markText = "账单日";
                   drawMarkerText(markText, canvas, dayRect, textPaint);
                } else if (isRepaymentDate(date)) {
                    textPaint.setColor(markerColor);
                    markText = "还款日";
                    drawMarkerText(markText, canvas, dayRect, textPaint);
                }
            } else {
                if (isBillDate(date)) {
                    textPaint.setColor(markerColor);
                    markText = "账单日";
                } else if (isRepaymentDate(date)) {
                    textPaint.setColor(markerColor);
                    markText = "还款日";
                } else {
                    textPaint.setColor(dayColor);
                    markText = null;
                }

                if(markText != null){
                    drawMarkerText(markText, canvas, dayRect, textPaint);
                }
                if (selectedDate != null && selectedDate.equals(date)) {
                    Paint paint = new Paint(textPaint);
                    paint.setColor(markerColor);
                    paint.setStyle(Paint.Style.FILL);
                    // The radius is a third of the cell's shorter side, so a 120 by 120 px cell
                    // gets a 40px circle, with the number then drawn in white.
                    canvas.drawCircle(dayRect.centerX(), dayRect.centerY(), Math.min(dayRect.width(), dayRect.height()) / 3, paint);
                    textPaint.setColor(Color.WHITE);
                }

                if(!dayRects.containsKey(date)){
                    RectF newRectF = new RectF(dayRect);
                    dayRects.put(date, newRectF);
                }else{
                    RectF rect = dayRects.get(date);
                    rect.set(dayRect);
                }

            }

            CreditPayDatePicker.this.drawCenteredText(String.valueOf(day), canvas, dayRect, textPaint);
            column++;
            // Rows wrap after column 6 except after the last day, so drawTop ends at the final
            // row's top and the next monthGap is measured from there.
            if (column > 6 && day != daysOfMonth) {
                column = 0;
                drawTop += cellHeight;
            }
        }
    }

    private boolean isDisabled(Date date) {
        Calendar cal = Calendar.getInstance();
        DateUtil.truncateToDay(cal);
        // After today's midnight means a cell dated today with a later time of day counts as
        // disabled, as do all future days.
        return date.before(minDate) || date.after(maxDate) || date.after(cal.getTime());
    }

    private boolean isBillDate(Date date) {
        // Exact millisecond equality, so billDate must be set and carry the same time of day as
        // the cell dates.
        return billDate.equals(date);
    }

    private boolean isRepaymentDate(Date date) {
        return repaymentDate.equals(date);
    }

    /**
     * 本月1日相对周日的偏移列数
     */
    private int getFirstWeekdayOffset(Calendar calendar) {
        // DAY_OF_WEEK has Sunday = 1, so a month starting on Wednesday (4) begins in column 3,
        // matching the Sunday-first weekdayLabels.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    private float getMaxScrollY() {
        int monthCount = getMonthCount();
        float height = 0;
        // Sums the title row, weekday row, day rows and gaps for each month, plus two spare rows
        // under the last month. It returns the excess over the measured height, or 0 when
        // everything fits.
        for (int i = 0; i < monthCount; i++) {//每个月的高度
            //标题
            height += cellHeightTitle;
            //周行
            height += cellHeightWeek;
            //日期
            if (i == 0) {
                height += cellHeight * getWeekRowCount(startDate);
            } else if (i == monthCount - 1) {
                height += monthGap;
                height += cellHeight * getWeekRowCount(endDate);
                //末月底部额外留出两行
                height += cellHeight * 2;
            } else {
                height += monthGap;
                calendar.setTime(startDate);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MONTH, i);
                height += cellHeight * getWeekRowCount(calendar.getTime());
            }
        }
        float finalHeight = getMeasuredHeight();
        if (height > finalHeight) {
            return height - finalHeight;
        } else {
            return 0;
        }
    }

    private int getWeekRowCount(Date date) {
        // Counts rows by walking the days from the first-day offset and adding one whenever the
        // column passes 6 before the last day. It overwrites the shared calendar.
        calendar.setTime(date);
        int column = getFirstWeekdayOffset(calendar);
        int totalLine = 1;
        int daysOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= daysOfMonth; day++) {
            if (column > 6) {
                column = 0;
                if (day != daysOfMonth) {
                    totalLine++;
                }

            } else {
                column++;
            }
        }
        return totalLine;
    }

    protected void drawCenteredText(String text, Canvas canvas, RectF rect, Paint paint) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        Paint.FontMetrics fm = paint.getFontMetrics();

        float centerX = rect.centerX();
        float top = rect.top;
        // The baseline centres the font's top-to-bottom box. For a 40px rect with fm.top -20 and
        // fm.bottom 5, y = (40 - 25) / 2 + top + 20 = top + 27.5.
        canvas.drawText(text, centerX, (rect.bottom - rect.top - fm.bottom + fm.top) / 2 + top - fm.top, paint);
    }

    /**
     * 绘制标记文字大小，即账单日，还款日的字体
     */
    protected void drawMarkerText(String text, Canvas canvas, RectF rect, Paint paint) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // A copy keeps markerTextSize out of textPaint. The label's baseline sits on the cell's
        // bottom edge.
        Paint paint1 = new Paint(paint);
        paint1.setTextSize(markerTextSize);
        canvas.drawText(text, rect.centerX(), rect.bottom, paint1);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollY = scroller.getCurrY();

            float max = CreditPayDatePicker.this.getMaxScrollY();
            // Values above the maximum snap to it and negatives to 0. Both cases return without
            // posting another invalidate.
            if (scrollY > 0) {
                if (Math.abs(scrollY) > max) {
                    scrollY = max;
                    return;
                }
            } else if (scrollY < 0) {
                scrollY = 0;
                return;
            }

            CreditPayDatePicker.this.postInvalidate();
        }
    }

    public interface OnDatePickerListener {

        public void onDateSelected(Date date);

    }
}
