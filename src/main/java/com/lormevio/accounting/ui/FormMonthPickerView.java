/*
 * Builds a horizontally scrolling row of text items: one for all time, one per year, and one per
 * month from the caller's first month up to the current month. Every change to the first month or
 * to the pick rebuilds the whole row in rebuild, which marks the picked item and scrolls it toward
 * the centre on the next layout. Taps and resetSelection both go through pick, which stores the
 * year and month and reports them to the listener.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;

import java.util.Calendar;

/**
 * A row of ranges to pick: "全部" (year and month -1), each year from the first month to now
 * (month -1) and each month of it (month 0 to 11). The current month is picked until another is.
 */
public class FormMonthPickerView extends HorizontalScrollView {

    public interface OnRangePickListener {
        void onRangePicked(int year, int month);
    }

    private final LinearLayout container;
    private OnRangePickListener listener;
    private int minYear;
    private int minMonth;
    /**
     * False until the first pick. Without a pick no item is highlighted, and selectMonth always
     * reports the current month.
     */
    private boolean hasSelection;
    private int selectedYear;
    private int selectedMonth;
    private View selectedView;
    private boolean scrollPending;

    public FormMonthPickerView(Context context) {
        this(context, null);
    }

    public FormMonthPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container);
        // Until the caller sets a first month, the range holds only the current month.
        Calendar now = Calendar.getInstance();
        minYear = now.get(Calendar.YEAR);
        minMonth = now.get(Calendar.MONTH);
        rebuild();
    }

    public void setListener(OnRangePickListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the first month; picks and reports the current month when nothing picked is left in
     * range. Returns true when it reported a pick.
     */
    public boolean selectMonth(int year, int month) {
        minYear = year;
        minMonth = month;
        // If the new first month is later than the picked month, the pick falls out of range, so
        // the current month is picked and reported instead.
        if (hasSelection && inRange(selectedYear, selectedMonth)) {
            rebuild();
            return false;
        }
        resetSelection();
        return true;
    }

    /**
     * Sets the first month, keeping the pick and reporting none.
     */
    public void setMinMonth(int year, int month) {
        minYear = year;
        minMonth = month;
        rebuild();
    }

    /**
     * Picks the current month and reports it.
     */
    public void resetSelection() {
        Calendar now = Calendar.getInstance();
        pick(now.get(Calendar.YEAR), now.get(Calendar.MONTH));
    }

    private boolean inRange(int year, int month) {
        // Year -1 is the all-time item, which is in range whatever the first month is.
        if (year == -1) {
            return true;
        }
        Calendar now = Calendar.getInstance();
        // A whole-year item counts when its year lies between the first year and now, even if the
        // first month is late in that year.
        if (month == -1) {
            return year >= minYear && year <= now.get(Calendar.YEAR);
        }
        // year * 12 + month gives one month index that compares across years; for example, month
        // 11 of year Y is one less than month 0 of year Y + 1.
        int value = year * 12 + month;
        return value >= minYear * 12 + minMonth && value <= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH);
    }

    private void pick(int year, int month) {
        hasSelection = true;
        selectedYear = year;
        selectedMonth = month;
        // The row is rebuilt before the listener runs, so the highlight already shows the new
        // pick.
        rebuild();
        if (listener != null) {
            listener.onRangePicked(year, month);
        }
    }

    private void rebuild() {
        container.removeAllViews();
        selectedView = null;
        addItem("全部", -1, -1);
        Calendar now = Calendar.getInstance();
        int nowYear = now.get(Calendar.YEAR);
        // A first year later than now is ignored; the row then starts at the current year and
        // lists all its months up to now.
        for (int year = Math.min(minYear, nowYear); year <= nowYear; year++) {
            addItem(year + "年", year, -1);
            // Only the first year is cut at minMonth and only the current year at the current
            // month; the years between list all twelve.
            int first = year == minYear ? minMonth : 0;
            int last = year == nowYear ? now.get(Calendar.MONTH) : 11;
            for (int month = first; month <= last; month++) {
                addItem((month + 1) + "月", year, month);
            }
        }
        // The scroll waits for layout because the new items have no positions until then.
        scrollPending = true;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (scrollPending && selectedView != null) {
            scrollPending = false;
            // Puts the picked item's left edge at the middle of the view.
            scrollTo(selectedView.getLeft() - getWidth() / 2, 0);
        }
    }

    private void addItem(String text, final int year, final int month) {
        TextView item = new TextView(getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        item.setPadding(padding, padding, padding, padding);
        item.setGravity(Gravity.CENTER);
        item.setText(text);
        // Year and month must both match, so a year item (month -1) and a month item of the same
        // year are never highlighted together.
        boolean selected = hasSelection && year == selectedYear && month == selectedMonth;
        if (selected) {
            selectedView = item;
        }
        item.setTextColor(ContextCompat.getColor(getContext(), selected ? R.color.skin_color_text_third : R.color.skin_color_text_primary));
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps go through pick, so they are reported even when the item is already picked.
                pick(year, month);
            }
        });
        container.addView(item);
    }
}
