/*
 * Groups charge records into one flat list of month headers, day headers and item rows for a
 * RecyclerView. setData buckets records by formatted day and by that day's first seven characters
 * (the month key). It sums income for type 0 and expense for every other type, then rebuildRows
 * flattens the maps into rows and lets DiffUtil push the changes to the adapter. Tapping a month
 * header toggles its key in expandedMonths and rebuilds the rows, and tapping an item opens its
 * detail screen. The maps, the expanded set and the rows list are shared by binding and click
 * handlers, so rows must be rebuilt after any change to them.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.MoneyUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BillFlowAdapter extends RecyclerView.Adapter {
    /**
     * These view types double as the tag stored in each ListRow, so getItemViewType returns them
     * unchanged and onCreateViewHolder branches on them.
     */
    private static final int TYPE_MONTH = 0;
    private static final int TYPE_DAY = 1;
    private static final int TYPE_ITEM = 2;

    private Context context;
    private boolean editable;
    /**
     * LinkedHashMap keeps keys in the order they are first seen in the input, and that order
     * becomes the display order of headers and days.
     */
    private LinkedHashMap<String, FlowTotal> monthTotals = new LinkedHashMap<>();
    private LinkedHashMap<String, FlowTotal> dayTotals = new LinkedHashMap<>();
    private LinkedHashMap<String, List<ChargeItemData>> dayItems = new LinkedHashMap<>();
    /**
     * Holds month keys the user has expanded; setData does not clear it, so an expanded month
     * stays expanded across reloads while its key still appears.
     */
    private Set<String> expandedMonths = new HashSet<>();
    private List<ListRow> rows = new ArrayList<>();
    /**
     * Day header label: two-digit month and day, followed by the short weekday name in the Chinese
     * locale.
     */
    private SimpleDateFormat dayLabelFormat = new SimpleDateFormat("MM月dd日 E", Locale.CHINA);

    public BillFlowAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces all totals and groupings from items, and days appear in the order their first item
     * occurs in the list. The editable flag is kept for the detail screen opened when an item is
     * tapped.
     */
    public void setData(List<ChargeItemData> items, boolean editable) {
        DateFormat format = DateUtil.getDateFormat();
        this.editable = editable;
        monthTotals.clear();
        dayTotals.clear();
        dayItems.clear();

        for (ChargeItemData item : items) {
            String dateStr = format.format(item.getDate());
            // The month key is the first seven characters of the formatted day; bindMonthHeader
            // reads substring(0, 4) as the year and substring(5, 7) as the month, so the day
            // format must begin with a prefix of that shape.
            String monthDateStr = dateStr.substring(0, 7);
            FlowTotal monthTotal = monthTotals.get(monthDateStr);
            if (null == monthTotal) {
                // The first item seen for a key fixes the Date stored in its total, and
                // bindDayHeader formats that date.
                monthTotal = new FlowTotal(monthDateStr, item.getDate());
                monthTotals.put(monthDateStr, monthTotal);
            }

            FlowTotal dayTotal = dayTotals.get(dateStr);
            if (null == dayTotal) {
                dayTotal = new FlowTotal(dateStr, item.getDate());
                dayTotals.put(dateStr, dayTotal);
            }

            List<ChargeItemData> dayItemList = dayItems.get(dateStr);
            if (null == dayItemList) {
                dayItemList = new ArrayList<>();
                dayItems.put(dateStr, dayItemList);
            }

            // Example: a day holding a type-0 item of 30 and a type-1 item of 12 ends with income
            // 30 and expense 12, so its header shows a net of 18.
            if (item.getType() == 0) {
                monthTotal.income += item.getMoney();
                dayTotal.income += item.getMoney();
            } else {
                monthTotal.expense += item.getMoney();
                dayTotal.expense += item.getMoney();
            }
            dayItemList.add(item);
        }
        rebuildRows();
    }

    // Month headers appear only when the data spans several months; days of a collapsed month are hidden.
    private void rebuildRows() {
        // With one month, or no data at all, every day is listed with no month rows, whatever
        // expandedMonths holds.
        boolean showMonth = monthTotals.size() > 1;
        // The previous rows are copied before clearing, because the diff callback compares this
        // copy against the rebuilt list.
        final List<ListRow> oldRows = new ArrayList<>(rows);
        rows.clear();
        // Tracks which months already got a header, so each month gets exactly one header, placed
        // before its first day in dayItems order.
        Set<String> handledMonths = new HashSet<>(showMonth ? monthTotals.size() : 0);
        for (Map.Entry<String, List<ChargeItemData>> entry : dayItems.entrySet()) {
            String key = entry.getKey();
            List<ChargeItemData> items = entry.getValue();
            String monthDate = key.substring(0, 7);
            if (showMonth && handledMonths.add(monthDate)) {
                rows.add(new ListRow(TYPE_MONTH, monthTotals.get(monthDate)));
            }

            if (!showMonth || expandedMonths.contains(monthDate)) {
                rows.add(new ListRow(TYPE_DAY, dayTotals.get(key)));
                for (ChargeItemData item : items) {
                    rows.add(new ListRow(TYPE_ITEM, item));
                }
            }
        }

        // DiffUtil compares old and new rows, and dispatchUpdatesTo sends the matching insert,
        // remove, move and change notifications to this adapter.
        DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldRows.size();
            }

            @Override
            public int getNewListSize() {
                return rows.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                ListRow oldData = oldRows.get(oldItemPosition);
                ListRow newData = rows.get(newItemPosition);
                if (oldData.type != newData.type) {
                    return false;
                }
                // Any two item rows count as the same item, so only header rows are matched by
                // identity, through their key.
                if (oldData.type == TYPE_ITEM) {
                    return true;
                } else {
                    FlowTotal oldTotal = (FlowTotal) oldData.payload;
                    FlowTotal newTotal = (FlowTotal) newData.payload;
                    return oldTotal.key.equals(newTotal.key);
                }
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                ListRow oldData = oldRows.get(oldItemPosition);
                ListRow newData = rows.get(newItemPosition);
                if (oldData.type != newData.type) {
                    return false;
                }
                if (oldData.type == TYPE_ITEM) {
                    // Item rows always report changed contents, so every matched item row is
                    // rebound.
                    return false;
                } else {
                    FlowTotal oldTotal = (FlowTotal) oldData.payload;
                    FlowTotal newTotal = (FlowTotal) newData.payload;
                    // A header row counts as unchanged only when both double sums are exactly
                    // equal.
                    return oldTotal.income == newTotal.income && oldTotal.expense == newTotal.expense;
                }
            }
        }).dispatchUpdatesTo(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View itemView;
        View.OnClickListener listener;
        if (viewType == TYPE_MONTH) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_form2_bill_flow_month, parent, false);
            MonthViewHolder monthHolder = new MonthViewHolder(view);
            holder = monthHolder;
            itemView = monthHolder.itemView;
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is negative while the holder has no settled position, and
                    // the size check rejects a position past the current rows; in both cases the
                    // tap is ignored.
                    int position = monthHolder.getAdapterPosition();
                    if (position >= 0) {
                        if (position >= rows.size()) {
                            return;
                        }
                        ListRow row = rows.get(position);
                        FlowTotal total = (FlowTotal) row.payload;
                        boolean isExpanded;
                        // A successful remove means the month was expanded, so this tap collapses
                        // it; otherwise the key is added and the month expands.
                        if (expandedMonths.remove(total.key)) {
                            isExpanded = false;
                        } else {
                            expandedMonths.add(total.key);
                            isExpanded = true;
                        }
                        // The arrow is rotated at once for feedback, and rebuildRows then inserts
                        // or removes the month's day and item rows below it.
                        monthHolder.toggle.animate().rotation(isExpanded ? 180 : 0).start();
                        rebuildRows();
                    }
                }
            };
        } else if (viewType == TYPE_DAY) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_form2_bill_flow_day, parent, false);
            // Day headers return here directly and get no click listener.
            return new DayViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.list_form2_bill_flow_item, parent, false);
            ItemViewHolder itemHolder = new ItemViewHolder(view);
            holder = itemHolder;
            itemView = itemHolder.itemView;
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = itemHolder.getAdapterPosition();
                    if (position >= 0) {
                        if (position >= rows.size()) {
                            return;
                        }
                        ListRow row = rows.get(position);
                        ChargeItemData data = (ChargeItemData) row.payload;
                        // Opens the detail screen for this charge id, passing the editable flag
                        // from the last setData call.
                        context.startActivity(ChargeDetailActivity.newIntentWithSample(context, data.getChargeId(), editable));
                    }
                }
            };
        }
        // The listener is set once per created holder, and it reads the position at click time
        // because the holder is reused for other rows.
        itemView.setOnClickListener(listener);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        ListRow row = rows.get(position);
        if (type == TYPE_MONTH) {
            bindMonthHeader((MonthViewHolder) holder, (FlowTotal) row.payload);
        } else if (type == TYPE_DAY) {
            bindDayHeader((DayViewHolder) holder, (FlowTotal) row.payload);
        } else {
            bindItem((ItemViewHolder) holder, (ChargeItemData) row.payload);
        }
    }

    private void bindMonthHeader(MonthViewHolder holder, FlowTotal total) {
        holder.month.setText(total.key.substring(5, 7) + "月");
        holder.year.setText(total.key.substring(0, 4) + "年");
        holder.totalIn.setText("流入：" + MoneyUtils.formatMoney(total.income));
        holder.totalOut.setText("流出：" + MoneyUtils.formatMoney(total.expense));
        // Net is income minus expense, so a month with more expense than income shows a negative
        // value.
        holder.totalMoney.setText(MoneyUtils.formatMoney(total.income - total.expense));
        boolean expanded = expandedMonths.contains(total.key);
        // Rotation is applied again on every bind, because a recycled holder may still show
        // another month's arrow state.
        holder.toggle.animate().rotation(expanded ? 180 : 0).start();
    }

    private void bindDayHeader(DayViewHolder holder, FlowTotal total) {
        holder.dateLabel.setText(dayLabelFormat.format(total.date));
        holder.amount.setText(MoneyUtils.formatMoney(total.income - total.expense));
    }

    private void bindItem(ItemViewHolder holder, ChargeItemData data) {
        holder.icon.setImageState(new JZImageView.ImageStateBuilder().setImageName(data.getTypeIcon()).setColor(data.getTypeColor()).setStrokeColor(data.getTypeColor()));
        holder.typeName.setText(data.getTypeName());

        // Expenses are shown negated and income as is; for example, a type-1 item of 12 displays
        // as -12.
        double amount = data.getType() == 0 ? data.getMoney() : -data.getMoney();
        holder.amount.setText(MoneyUtils.formatMoney(amount));

        boolean hasImage = !TextUtils.isEmpty(data.getImageUrl());
        boolean hasMemo = !TextUtils.isEmpty(data.getMemo());

        // The divider line between the picture mark and the memo shows only when both an image and
        // a memo exist.
        if (hasImage) {
            holder.markPicture.setVisibility(View.VISIBLE);
            holder.markPictureLine.setVisibility(hasMemo ? View.VISIBLE : View.GONE);
        } else {
            holder.markPicture.setVisibility(View.GONE);
            holder.markPictureLine.setVisibility(View.GONE);
        }

        if (!hasMemo) {
            // With no memo, a present image keeps the memo view INVISIBLE so it still takes layout
            // space; with no image the view is removed with GONE.
            holder.memo.setVisibility(hasImage ? View.INVISIBLE : View.GONE);
        } else {
            holder.memo.setVisibility(View.VISIBLE);
            holder.memo.setText(data.getMemo());

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.memo.getLayoutParams();
            // The memo is indented 8dp after a picture mark and flush otherwise; the margin is set
            // on each bind with a memo because holders are reused.
            params.leftMargin = hasImage ? MoneyUtils.dip2px(context, 8.f) : 0;
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        ListRow row = rows.get(position);
        return row.type;
    }

    /**
     * Running sums for one day or one month; key is the formatted day or the month prefix and also
     * serves as the DiffUtil identity for header rows.
     */
    private static class FlowTotal {
        private double income;
        private double expense;
        private String key;
        private Date date;

        FlowTotal(String key, Date date) {
            this.key = key;
            this.date = date;
        }
    }

    private static class MonthViewHolder extends RecyclerView.ViewHolder {
        TextView month;
        TextView year;
        View toggle;
        TextView totalMoney;
        TextView totalIn;
        TextView totalOut;

        MonthViewHolder(View itemView) {
            super(itemView);
            month = (TextView) itemView.findViewById(R.id.month);
            year = (TextView) itemView.findViewById(R.id.year);
            toggle = itemView.findViewById(R.id.toggle);
            totalMoney = (TextView) itemView.findViewById(R.id.total_money);
            totalIn = (TextView) itemView.findViewById(R.id.total_in);
            totalOut = (TextView) itemView.findViewById(R.id.total_out);
        }
    }

    private static class DayViewHolder extends RecyclerView.ViewHolder {
        TextView dateLabel;
        TextView amount;

        DayViewHolder(View itemView) {
            super(itemView);
            dateLabel = (TextView) itemView.findViewById(R.id.date);
            amount = (TextView) itemView.findViewById(R.id.money);
        }
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        JZImageView icon;
        TextView typeName;
        TextView amount;
        View markPicture;
        View markPictureLine;
        TextView memo;

        ItemViewHolder(View itemView) {
            super(itemView);
            icon = (JZImageView) itemView.findViewById(R.id.type_icon);
            typeName = (TextView) itemView.findViewById(R.id.type_name);
            amount = (TextView) itemView.findViewById(R.id.money);
            markPicture = itemView.findViewById(R.id.mark_picture);
            markPictureLine = itemView.findViewById(R.id.mark_picture_line);
            memo = (TextView) itemView.findViewById(R.id.account_memo);
        }
    }

    /**
     * One display row: payload is a FlowTotal for month and day rows and a ChargeItemData for item
     * rows, and readers cast it according to type.
     */
    private static class ListRow {
        private final int type;
        private final Object payload;

        ListRow(int type, Object payload) {
            this.type = type;
            this.payload = payload;
        }
    }
}
