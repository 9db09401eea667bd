/*
 * Binds each period of a curve summary to a list row drawn as a vertical timeline, with a dot,
 * line segments above and below, the period name, its percent and its amount. setDataWithPeriod
 * stores the rows through the base adapter together with the period type used to name each row.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FormCurveItem;
import com.lormevio.accounting.ui.DotDrawable;
import com.lormevio.accounting.util.FormDateUtils;
import com.lormevio.accounting.util.MoneyUtils;

import java.util.List;
import java.util.Locale;

public class CurveItemAdapter extends BaseFormAdapter<FormCurveItem> {

    private int lineColor;
    private int periodType;

    public CurveItemAdapter(Context context) {
        super(context);
    }

    /**
     * The color is applied only when a row view is first inflated, so it must be set before the
     * list creates its views; recycled rows keep the color they were created with.
     */
    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setDataWithPeriod(List<FormCurveItem> data, boolean clear, int periodType) {
        super.setData(data, clear);
        this.periodType = periodType;
    }

    public int getLineColor() {
        return lineColor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.list_form_curve_item, parent, false);
            ImageView dot = ViewUtils.findView(convertView, R.id.line_dot);
            View lineAbove = ViewUtils.findView(convertView, R.id.line_above);
            View lineBelow = ViewUtils.findView(convertView, R.id.line_below);
            dot.setImageDrawable(new DotDrawable(lineColor));
            lineAbove.setBackgroundColor(lineColor);
            lineBelow.setBackgroundColor(lineColor);
        }
        View lineAbove = ViewUtils.findView(convertView, R.id.line_above);
        View lineBelow = ViewUtils.findView(convertView, R.id.line_below);
        View lineBottom = ViewUtils.findView(convertView, R.id.line_bottom);
        TextView nameView = ViewUtils.findView(convertView, R.id.item_name);
        TextView moneyView = ViewUtils.findView(convertView, R.id.item_money);
        TextView percentView = ViewUtils.findView(convertView, R.id.item_percent);
        // The first row hides the line above and the last row hides the lines below, so the
        // timeline starts and ends at a dot.
        lineAbove.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        boolean last = position == getCount() - 1;
        lineBelow.setVisibility(last ? View.GONE : View.VISIBLE);
        lineBottom.setVisibility(last ? View.GONE : View.VISIBLE);
        FormCurveItem item = getDataList().get(position);
        String[] time_names = FormDateUtils.getPeriodNames(periodType, item.getPeriodStart(), item.getPeriodEnd());
        String name = time_names[0];
        if (periodType == 0) {
            // For day periods the numeric name becomes a day label: "05" parses to 5 and shows
            // "5日".
            name = Integer.valueOf(name) + "日";
        }
        nameView.setText(name);
        // The percent is stored as a fraction, so 0.1234 shows as "12.34%".
        percentView.setText(String.format(Locale.getDefault(), "%.2f%%", item.getPercent() * 100));
        moneyView.setText(MoneyUtils.formatAmount(item.getMoney()));
        return convertView;
    }
}
