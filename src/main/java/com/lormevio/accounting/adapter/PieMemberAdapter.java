/*
 * Lists pie chart entries under a fixed header at position 0, so list position p shows items[p -
 * 1]. setData sorts the entries by percent, stores the filter context (books, members, date range,
 * form name, form type) and issues range notifications shifted past the header. Each row is either
 * a plain pie row for a category or member or a member total row with income, expense and net
 * money, chosen by formType and isSingleMember. Clicking a row builds a bill-flow intent from the
 * stored context for that member or category.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.data.FormPieItem;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.jz.Form2BillFlowActivity;
import com.lormevio.accounting.ui.ColorCircleDrawable;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.MoneyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PieMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Header type; TYPE_PIE and TYPE_MEMBER_TOTAL are declared at the end of the class.
     */
    private static final int TYPE_TOTAL = 0;
    private Context context;
    /**
     * Sorted entries; list position p maps to index p - 1 here.
     */
    private List<FormPieItem> items = new ArrayList<>();
    private Date startDate;
    private Date endDate;
    private String formName;
    private ArrayList<AccountBook> accountBooks;
    private ArrayList<FormMember> members;
    private View headerView;
    /**
     * Form type 2 enables member total rows and signed amounts; other values show plain rows with
     * absolute amounts.
     */
    private int formType;
    private boolean isIncome;
    /**
     * When true, plain pie rows are shown even with form type 2.
     */
    private boolean isSingleMember;

    public PieMemberAdapter(Context context, View headerView) {
        this.context = context;
        this.headerView = headerView;
    }

    /**
     * Also sorts the caller's items list in place, since Collections.sort reorders the list it is
     * given.
     */
    public void setData(boolean isIncome, String formName, ArrayList<AccountBook> accountBooks, ArrayList<FormMember> members,
                        Date start, @android.support.annotation.Nullable Date end, int formType, boolean isSingleMember, List<? extends FormPieItem> items) {
        // The old count is read before items is replaced, so the notifications can describe the
        // size change.
        int oldCount = this.items.size();
        int newCount = items.size();
        // 按占比降序排序
        Collections.sort(items, new Comparator<FormPieItem>() {
            @Override
            public int compare(FormPieItem o1, FormPieItem o2) {
                return compareDescending(o1, o2);
            }

            public int compareDescending(FormPieItem o1, FormPieItem o2) {
                // Comparing o2 against o1 gives descending order, so percents 0.2, 0.5, 0.3 become
                // 0.5, 0.3, 0.2.
                return Float.valueOf(o2.getPercent()).compareTo(o1.getPercent());
            }
        });
        this.items.clear();
        this.items.addAll(items);
        this.accountBooks = accountBooks;
        this.members = members;
        startDate = start;
        endDate = end;
        this.formType = formType;
        this.isSingleMember = isSingleMember;
        this.formName = formName;
        this.isIncome = isIncome;
        // Ranges start at 1 to skip the header. Example: with 3 old and 5 new entries, positions 1
        // to 3 change and 2 rows are inserted at position 4; with 5 old and 2 new, positions 1 to
        // 2 change and 3 rows are removed from position 3.
        if (oldCount <= newCount) {
            notifyItemRangeChanged(1, oldCount);
            if (oldCount != newCount) {
                notifyItemRangeInserted(1 + oldCount, newCount - oldCount);
            }
        } else {
            notifyItemRangeChanged(1, newCount);
            notifyItemRangeRemoved(1 + newCount, oldCount - newCount);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header holder wraps the shared headerView without inflating anything.
        if (viewType == TYPE_TOTAL) {
            return new RecyclerView.ViewHolder(headerView) {
            };
        }
        RecyclerView.ViewHolder holder;
        View itemView;
        View.OnClickListener clickListener;
        if (viewType == TYPE_MEMBER_TOTAL) {
            itemView = LayoutInflater.from(context).inflate(R.layout.list_form2_pie_member_total_item, parent, false);
            final TotalViewHolder totalViewHolder = new TotalViewHolder(itemView);
            holder = totalViewHolder;
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = totalViewHolder.getAdapterPosition();
                    // Valid entry positions run from 1 to items.size(), so the -1 of a pending
                    // layout and the header are ignored.
                    if (position < 1 || position > items.size()) {
                        // header
                        return;
                    }
                    FormPieItem entry = items.get(position - 1);
                    // Collects at most one member whose memberId equals the entry's; the list
                    // stays empty when no member matches.
                    ArrayList<FormMember> memberl = new ArrayList<>(1);
                    for (FormMember member : members) {
                        if (member.memberId.equals(entry.getMemberId())) {
                            memberl.add(member);
                            break;
                        }
                    }
                    Intent intent = Form2BillFlowActivity.getMemberBillIntent(context, isIncome, formName, accountBooks, memberl,
                            startDate, endDate, entry.getMemberId(), formType);
                    context.startActivity(intent);
                }
            };
        } else {
            itemView = LayoutInflater.from(context).inflate(R.layout.list_form2_pie_item, parent, false);
            final PieViewHolder pieViewHolder = new PieViewHolder(itemView);
            holder = pieViewHolder;
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = pieViewHolder.getAdapterPosition();
                    if (position < 1 || position > items.size()) {
                        // header
                        return;
                    }
                    FormPieItem entry = items.get(position - 1);
                    Intent intent;
                    // Non-category entries open the member bill flow; category entries pass every
                    // member plus the category id and name.
                    if (!entry.isCategory()) {
                        ArrayList<FormMember> memberl = new ArrayList<>(1);
                        for (FormMember member : members) {
                            if (member.memberId.equals(entry.getMemberId())) {
                                memberl.add(member);
                                break;
                            }
                        }
                        intent = Form2BillFlowActivity.getMemberBillIntent(context, isIncome, formName, accountBooks, memberl,
                                startDate, endDate, entry.getMemberId(), formType);
                    } else {
                        intent = Form2BillFlowActivity.getCategoryBillIntent(context, isIncome, formName, accountBooks, members,
                                startDate, endDate, entry.getCategoryId(), entry.getName());
                    }
                    context.startActivity(intent);
                }
            };
        }
        // Each listener reads its holder's position at click time, so it stays correct when the
        // holder is recycled.
        itemView.setOnClickListener(clickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_TOTAL) {
            // 无需绑定
        } else if (type == TYPE_MEMBER_TOTAL) {
            bindTotal((TotalViewHolder) holder, position);
        } else {
            bindPie((PieViewHolder) holder, position);
        }
    }

    private void bindTotal(TotalViewHolder holder, int position) {
        // position - 1 skips the header row.
        FormPieItem item = items.get(position - 1);
        // Shows a colored circle drawable built from the name and color, and clearImageName drops
        // any icon name the image view holds.
        holder.icon.setImageDrawable(new ColorCircleDrawable(item.getName(), item.getColor()));
        holder.icon.clearImageName();
        holder.icon.setStroke(item.getColor());
        holder.name.setText(item.getName());
        holder.inMoney.setText(MoneyUtils.formatMoney(item.getInMoney()));
        holder.outMoney.setText(MoneyUtils.formatMoney(item.getOutMoney()));
        holder.money.setText(MoneyUtils.formatMoney(item.getMoney()));
    }

    private void bindPie(PieViewHolder holder, int position) {
        FormPieItem item = items.get(position - 1);
        if (item.isCategory()) {
            holder.icon.setImageName(item.getIcon(), item.getColor());
        } else {
            // Pie holders are shared by category and member rows, so a member row clears any icon
            // name left by a category row the holder showed before.
            holder.icon.setImageDrawable(new ColorCircleDrawable(item.getName(), item.getColor()));
            holder.icon.clearImageName();
            holder.icon.setStroke(item.getColor());
        }
        holder.name.setText(item.getName());
        holder.percent.setText(String.format(Locale.getDefault(), "%.1f%%", item.getPercent() * 100));
        // Form type 2 keeps the signed amount; other types show its absolute value.
        double money = formType != 2 ? Math.abs(item.getMoney()) : item.getMoney();
        holder.money.setText(MoneyUtils.formatMoney(money));
    }

    @Override
    public int getItemCount() {
        // The extra row is the header.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_TOTAL;
        } else {
            // Non-header rows are member total rows only when formType is 2 and isSingleMember is
            // false; every other case uses TYPE_PIE.
            return isSingleMember || formType != 2 ? TYPE_PIE : TYPE_MEMBER_TOTAL;
        }
    }

    private static final int TYPE_PIE = 1;
    private static final int TYPE_MEMBER_TOTAL = 2;

    /**
     * Holds the icon, name, percent and money views of a plain pie row.
     */
    static class PieViewHolder extends RecyclerView.ViewHolder {
        private JZImageView icon;
        private TextView name;
        private TextView percent;
        private TextView money;

        PieViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.type_icon);
            name = itemView.findViewById(R.id.type_name);
            percent = itemView.findViewById(R.id.type_percent);
            money = itemView.findViewById(R.id.type_money);
        }
    }

    /**
     * Holds the views of a member total row, which shows income, expense and net money side by
     * side.
     */
    static class TotalViewHolder extends RecyclerView.ViewHolder {
        private JZImageView icon;
        private TextView name;
        private TextView inMoney;
        private TextView outMoney;
        private TextView money;

        TotalViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.type_icon);
            name = itemView.findViewById(R.id.type_name);
            inMoney = itemView.findViewById(R.id.type_in_money);
            outMoney = itemView.findViewById(R.id.type_out_money);
            money = itemView.findViewById(R.id.type_money);
        }
    }
}
