/*
 * Fills each list row from a form line item: name and percent in one text, the amount, and a
 * colored bar whose length comes from the item's column percent.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FormLineItem;
import com.lormevio.accounting.ui.FormColorPercentColumn;
import com.lormevio.accounting.util.MoneyUtils;

import java.util.Locale;

public class LineItemAdapter extends BaseFormAdapter<FormLineItem> {

    public LineItemAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.list_form_line, parent, false);
        }
        TextView type_name_percent = ViewUtils.findView(convertView, R.id.name_and_percent);
        TextView type_money = ViewUtils.findView(convertView, R.id.total_money);
        FormColorPercentColumn colorPercentColumn = ViewUtils.findView(convertView, R.id.color_percent);
        FormLineItem bookType = getDataList().get(position);
        // Two spaces separate the name from the percent, a fraction shown with one decimal, so
        // 0.256 gives "  25.6%" after the name.
        type_name_percent.setText(String.format(Locale.getDefault(), "%s  %.1f%%", bookType.getName(), bookType.getPercent() * 100));
        type_money.setText(MoneyUtils.formatAmount(bookType.getMoney()));
        colorPercentColumn.setColor(bookType.getColor());
        // The bar uses getColumnPercent, which is separate from the percent shown in the text.
        colorPercentColumn.setPercent(bookType.getColumnPercent());
        return convertView;
    }
}
