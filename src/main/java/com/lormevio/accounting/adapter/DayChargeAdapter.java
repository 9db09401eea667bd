/*
 * Lists one day's charge records in a RecyclerView, with a summary header always at position 0 and
 * record i at adapter position i + 1. update copies in the new records and stores the date and
 * totals, which only the header reads, then redraws every row. onCreateViewHolder picks the layout
 * from the type that getItemViewType gives, and onBindViewHolder sends each row to bindDateHeader
 * or bindChargeItem. Tapping a record row opens ChargeDetailActivity with that record's charge id.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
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
import com.lormevio.accounting.util.MoneyUtils;
import com.skin.core.SkinManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DayChargeAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Holds the adapter's own copy of the records; update refills it instead of keeping the
     * caller's list.
     */
    private List<ChargeItemData> items = new ArrayList<>();
    /**
     * Defaults to the time of construction, so before the first update the header reads as today
     * with zero totals.
     */
    private Date date = new Date();
    private double incomeTotal, expenseTotal;

    public DayChargeAdapter(Context mContext) {
        context = mContext;
    }

    /**
     * A null list returns at once and leaves the old records, date and totals in place; an empty
     * list leaves only the header row.
     */
    public void update(List<ChargeItemData> datas, Date date, double incomeTotal, double expenseTotal) {
        if (datas == null)
            return;

        items.clear();
        items.addAll(datas);
        this.date = date;
        this.incomeTotal = incomeTotal;
        this.expenseTotal = expenseTotal;
        notifyDataSetChanged();
    }

    public Date getDate() {
        return date;
    }

    /**
     * Returns the value last passed to update, or 0 before the first update; getExpense works the
     * same way.
     */
    public double getIncome() {
        return incomeTotal;
    }

    public double getExpense() {
        return expenseTotal;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_fund_account_date_money, parent, false);
            return new DateHeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.list_day_charge_record, parent, false);
            final ChargeViewHolder holder = new ChargeViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A negative position means the row is no longer placed in the adapter, so the
                    // click is dropped rather than used to read a wrong index.
                    if (holder.getAdapterPosition() < 0) {
                        return;
                    }
                    // position 0 is the date header, so items are offset by one
                    context.startActivity(ChargeDetailActivity.newIntent(context, items.get(holder.getAdapterPosition() - 1).getChargeId()));
                }
            });
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == 0) {
            bindDateHeader((DateHeaderViewHolder) holder, position);
        } else {
            bindChargeItem((ChargeViewHolder) holder, position);
        }
    }

    private void bindDateHeader(DateHeaderViewHolder holder, int position) {
        holder.dayInText.setText("收入: " + MoneyUtils.formatMoney(incomeTotal));
        holder.dayOutText.setText("支出: " + MoneyUtils.formatMoney(expenseTotal));

        // Only day, month and year are compared with the device clock at bind time, so a header
        // bound on a later day shows the dated label instead.
        Calendar calendar = Calendar.getInstance();
        Calendar calendarToday = Calendar.getInstance();
        calendar.setTime(date);
        // 是否是今天
        if (calendar.get(Calendar.DAY_OF_MONTH) == calendarToday.get(Calendar.DAY_OF_MONTH) &&
                calendar.get(Calendar.YEAR) == calendarToday.get(Calendar.YEAR) &&
                calendar.get(Calendar.MONTH) == calendarToday.get(Calendar.MONTH)) {
            holder.dateText.setText("今日账单");
        } else {
            // Any other day is shown in the yyyy.MM.dd pattern, followed by the bill suffix.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);
            holder.dateText.setText(simpleDateFormat.format(date) + "账单");
        }
        // Net for the day, and zero counts as the income side; for example, income 200 and expense
        // 350 give -150, which picks the out colour.
        double total = incomeTotal - expenseTotal;
        int color = SkinManager.getInstance().getSkinResources().getColor(total >= 0 ? "skin_color_form_curve_view_in_color"
                : "skin_color_form_curve_view_out_color");
        // A skin lookup result of -1 is treated as no skin colour, so the app's own colour
        // resource of the same name is used instead.
        if (color == -1) {
            if (total >= 0) {
                color = ContextCompat.getColor(context, R.color.skin_color_form_curve_view_in_color);
            } else {
                color = ContextCompat.getColor(context, R.color.skin_color_form_curve_view_out_color);
            }
        }
        holder.dayTotalText.setTextColor(color);
        holder.dayTotalText.setText(MoneyUtils.formatMoney(total, true, false));
    }

    private void bindChargeItem(ChargeViewHolder holder, int position) {
        // The full-width divider shows only when the count is 2, that is, the header plus exactly
        // one record.
        holder.divider.setVisibility(getItemCount() == 2 ? View.VISIBLE : View.GONE);
        // The last row hides its bottom line and the first record (position 1) hides its top line;
        // INVISIBLE keeps their space, so row height does not change.
        holder.dividerBottom.setVisibility(position + 1 == getItemCount() ? View.INVISIBLE : View.VISIBLE);
        holder.dividerTop.setVisibility(position == 1 ? View.INVISIBLE : View.VISIBLE);

        // Records sit one place later than their index because of the header.
        ChargeItemData item = items.get(position - 1);
        holder.timeText.setText(item.getRecordTime());
        holder.typeName.setText(item.getTypeName());
        // Type 0 keeps the amount positive and any other type negates it, so a type 1 record of 30
        // is shown as -30.
        double money = item.getType() == 0 ? item.getMoney() : -item.getMoney();
        holder.moneyText.setText(MoneyUtils.formatMoney(money, true, false));

        holder.typeIcon.setImageState(new JZImageView.ImageStateBuilder().setImageName(item.getTypeIcon()).setImageColor(item.getTypeColor()).setStrokeColor(item.getTypeColor()));

        // Builds the memo line from the extra text and the memo, and puts " | " between them only
        // when both are present.
        StringBuilder stringBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(item.getExtraText()))
            stringBuilder.append(item.getExtraText());
        if (!TextUtils.isEmpty(item.getMemo())) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(" | ");
            }
            stringBuilder.append(item.getMemo());
        }
        // The extra block appears when there is text or an image URL; with only an image, the memo
        // text is set empty and the picture marker shows.
        if (stringBuilder.length() > 0 || !TextUtils.isEmpty(item.getImageUrl())) {
            holder.extraLayout.setVisibility(View.VISIBLE);
            holder.memoText.setText(stringBuilder);
            holder.markPicture.setVisibility(TextUtils.isEmpty(item.getImageUrl()) ? View.GONE : View.VISIBLE);
            // The memo divider needs both a visible picture marker and a non-empty memo; extra
            // text alone does not bring it in.
            if (holder.markPicture.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(item.getMemo())) {
                holder.dividerMemo.setVisibility(View.VISIBLE);
            } else {
                holder.dividerMemo.setVisibility(View.GONE);
            }
        } else {
            holder.extraLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot is counted for the header, so the count is at least 1 even with no
        // records.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header type; every other position is a record.
        return position == 0 ? 0 : 1;
    }

    /**
     * Holds the header's date label, its net total and its income and expense lines.
     */
    private static class DateHeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView dateText;
        private TextView dayTotalText;
        private TextView dayInText;
        private TextView dayOutText;

        DateHeaderViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.date);
            dayTotalText = (TextView) itemView.findViewById(R.id.day_total);
            dayInText = (TextView) itemView.findViewById(R.id.day_in);
            dayOutText = (TextView) itemView.findViewById(R.id.day_out);
        }
    }

    /**
     * Holds the views of one record row; bindChargeItem sets the visibility of the three dividers
     * and the memo divider on every bind.
     */
    private static class ChargeViewHolder extends RecyclerView.ViewHolder {

        TextView typeName;
        JZImageView typeIcon;
        TextView timeText;
        TextView moneyText;
        TextView memoText;
        View markPicture;
        View extraLayout;
        View divider;
        View dividerTop;
        View dividerBottom;
        View dividerMemo;

        ChargeViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.divider);
            dividerTop = itemView.findViewById(R.id.divider_top);
            dividerBottom = itemView.findViewById(R.id.divider_bottom);
            typeIcon = (JZImageView) itemView.findViewById(R.id.type_icon);
            typeName = (TextView) itemView.findViewById(R.id.type_name);
            moneyText = (TextView) itemView.findViewById(R.id.money);
            timeText = (TextView) itemView.findViewById(R.id.time_to_minutes);
            markPicture = itemView.findViewById(R.id.mark_picture);
            memoText = (TextView) itemView.findViewById(R.id.account_memo);
            extraLayout = itemView.findViewById(R.id.ll_extra);
            dividerMemo = itemView.findViewById(R.id.divider_memo);
        }
    }
}
