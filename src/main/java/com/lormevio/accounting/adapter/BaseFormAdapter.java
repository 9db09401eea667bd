/*
 * Keeps an android BaseAdapter's rows in one list that the adapter owns and fills through setData,
 * and that getCount and getItem read. Subclasses supply getView and build rows with getInflater,
 * which is made from the same Context that getContext returns.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over a list of T; subclasses build the row views.
 */
public abstract class BaseFormAdapter<T> extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * This is final and never reassigned, so getDataList hands out the live list the adapter draws
     * from. A change made to it from outside is not shown until something calls
     * notifyDataSetChanged.
     */
    private final List<T> dataList = new ArrayList<>();

    public BaseFormAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the rows when clear is true, else appends to them.
     */
    public void setData(List<T> data, boolean clear) {
        if (clear) {
            dataList.clear();
        }
        if (data != null) {
            dataList.addAll(data);
        }
        // This runs even when data is null, so setData(null, true) empties the list and redraws
        // it.
        notifyDataSetChanged();
    }

    public List<T> getDataList() {
        return dataList;
    }

    public Context getContext() {
        return context;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public T getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's position, so after a replace an id follows the row, not the item.
        return position;
    }
}
