/*
 * Shows fund accounts with a check icon and keeps a running count of checked items so that
 * isAllChecked needs no walk over the list. The checked state lives on each ChartItem as its
 * editable flag. The count is right only after initCheckState has counted the current data, and
 * only while every change goes through checkItem, uncheckItem, checkAll or uncheckAll. Each of
 * those changes the item in place, adjusts the count and redraws.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.chart.ChartItem;
import com.lormevio.accounting.ui.JZImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The fund accounts of the fund tab's "统计资金" popup, each with a check mark. An item's
 * isEditable is its checked flag, so the items handed in carry the choice back to their owner.
 */
public class FundSelectAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Holds the items that were passed in, so flags changed here show on the caller's objects;
     * getData returns this same list.
     */
    private List<ChartItem> data = new ArrayList<>();
    private int checkedCount;

    public FundSelectAdapter(Context context) {
        this.context = context;
    }

    /**
     * With append true the items are added after the current ones, otherwise they replace them.
     */
    public void setData(List<ChartItem> items, boolean append) {
        if (!append) {
            data.clear();
        }
        data.addAll(items);
        // checkedCount is not updated here; call initCheckState next.
        notifyDataSetChanged();
    }

    public List<ChartItem> getData() {
        return data;
    }

    /**
     * Counts the items that are checked now; run after setData.
     */
    public void initCheckState() {
        // Example: three items of which two are editable give a count of 2, so isAllChecked is
        // false.
        checkedCount = 0;
        for (ChartItem item : data) {
            if (item.isEditable()) {
                checkedCount++;
            }
        }
        notifyDataSetChanged();
    }

    public boolean isAllChecked() {
        // Relies on checkedCount matching the flags; see initCheckState.
        return checkedCount == data.size();
    }

    public void checkItem(ChartItem item) {
        // The guard keeps an item that is already checked from being counted twice.
        if (!item.isEditable()) {
            item.setEditable(true);
            checkedCount++;
            notifyDataSetChanged();
        }
    }

    public void uncheckItem(ChartItem item) {
        // The same guard keeps the count from dropping for an item that is already unchecked.
        if (item.isEditable()) {
            item.setEditable(false);
            checkedCount--;
            notifyDataSetChanged();
        }
    }

    public void checkAll() {
        for (ChartItem item : data) {
            item.setEditable(true);
        }
        // Set directly, because every item is checked now whatever it was before.
        checkedCount = data.size();
        notifyDataSetChanged();
    }

    public void uncheckAll() {
        for (ChartItem item : data) {
            item.setEditable(false);
        }
        checkedCount = 0;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // convertView is reused when given, and each child view is found again with
            // findViewById on every bind.
            convertView = LayoutInflater.from(context).inflate(R.layout.list_fund_select_item, parent, false);
        }
        ChartItem item = data.get(position);
        ((JZImageView) convertView.findViewById(R.id.fund_icon)).setImageName(item.getIcon());
        ((TextView) convertView.findViewById(R.id.fund_name)).setText(item.getName());
        ((ImageView) convertView.findViewById(R.id.fund_check)).setImageResource(
                item.isEditable() ? R.drawable.ic_book_edit_sel : R.drawable.ic_book_edit_nol);
        return convertView;
    }
}
