/*
 * Feeds a RecyclerView from a flat list of expense items, turning each ExpenseDateItem into a date
 * row and every other item into a charge row, with an optional caller-supplied header view pinned
 * at position 0. getItemCount and getItemViewType add the header slot and shift item lookups by
 * one when a header is set, and onBindViewHolder applies the same shift before dispatching to the
 * date or charge binder. Charge rows render either project-wide charge data or individual charge
 * data, and tapping a row starts the matching screen through the adapter's context.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.data.expense.ExpenseDateItem;
import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.jz.ExpenseChargeDetailActivity;
import com.lormevio.accounting.jz.ExpenseSettleActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.MoneyUtils;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ExpenseListAdapter extends RecyclerView.Adapter {

    private final Context context;
    /**
     * View-type codes only need to differ from one another; onCreateViewHolder sends any code
     * other than header and date to the charge layout.
     */
    private static final int TYPE_HEADER = 352;
    private static final int TYPE_DATE = 353;
    private static final int TYPE_CHARGE = 354;

    /**
     * When non-null, the header occupies adapter position 0 and every item sits at its list index
     * + 1; getItemCount, getItemViewType and onBindViewHolder all apply this shift.
     */
    private View headerView;
    /**
     * Adapter-owned copy: setItems replaces its contents instead of keeping the caller's list, so
     * later changes to that list are not seen until setItems is called again.
     */
    private List<ExpenseItem> items = new ArrayList<>();

    /**
     * Date rows show year-month-day, two spaces, then the abbreviated weekday in the device's
     * default locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  EE");

    public ExpenseListAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null list makes addAll throw NullPointerException after the old items are already cleared;
     * an empty list leaves only the header row, if one is set.
     */
    public void setItems(List<ExpenseItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        notifyItemInserted(0);
    }

    public View getHeaderView() {
        return headerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflate = LayoutInflater.from(context);
        switch (viewType) {
            case TYPE_HEADER:
                // The header view is reused as-is, not inflated; DateViewHolder skips its child
                // lookups for it, so its dateView and topDivider stay null and the TYPE_HEADER
                // case never binds it.
                return new DateViewHolder(headerView);
            case TYPE_DATE:
                View dateView = mInflate.inflate(R.layout.view_expense_date, parent, false);
                return new DateViewHolder(dateView);
            // Also the path for TYPE_CHARGE.
            default:
                View cv = mInflate.inflate(R.layout.view_expense_charge, parent, false);
                return new ChargeViewHolder(cv);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Stays null only for the header slot. Example: with a header, position 3 binds
        // items.get(2); without one, it binds items.get(3).
        ExpenseItem item = null;
        if (headerView != null) {
            if (position > 0) {
                item = items.get(position - 1);
            }
        } else {
            item = items.get(position);
        }
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_HEADER:
                break;
            case TYPE_DATE:
                bindDateViewHolder((ExpenseDateItem) item, (DateViewHolder) holder);
                break;
            case TYPE_CHARGE:
                // Every item that is not an ExpenseDateItem reaches here, so it must be a
                // ChargeItemData or an EChargeItemData; bindItemView casts anything else to
                // EChargeItemData and throws ClassCastException.
                bindItemView(item, (ChargeViewHolder) holder);
                break;
        }
    }

    private void bindItemView(ExpenseItem data, ChargeViewHolder holder) {
        SkinResources resources = SkinManager.getInstance().getResources();
        // Starts as the primary text color on every bind and is applied to both name and money at
        // the end, so a recycled holder that last showed a settled row does not keep the secondary
        // color.
        int titleColor = resources.getColor("skin_color_text_primary");
        if (data instanceof ChargeItemData) {
            final ChargeItemData item = (ChargeItemData) data;
            // Project-wide charge: name plus a fixed suffix, no memo block or extra-amount line,
            // 1dp icon padding, and a tap opening the settle screen for this charge and project.
            holder.nameView.setText(item.getTypeName() + "-" + "全项目");
            holder.moneyView.setText(MoneyUtils.formatMoney(item.getMoney(), true, false));
            holder.memoLayout.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(ExpenseSettleActivity.getStartIntent(context, item.getChargeId(), item.getProjectId(), true));
                }
            });
            holder.iconView.setImageState(new JZImageView.ImageStateBuilder()
                    .name(item.getTypeIcon())
                    .color(item.getTypeColor()));
            int padding = MoneyUtils.dip2px(context, 1.0F);
            holder.iconView.setPadding(padding, padding, padding, padding);
            holder.extraView.setVisibility(View.GONE);
        } else {
            final EChargeItemData item = (EChargeItemData) data;
            // The suffix label is appended only when receiveState is 1.
            holder.nameView.setText(item.name + (item.receiveState == 1 ? "已领款" : ""));
            // The shown amount includes the extra; e.g. money 100 with extraMoney -20 shows 80,
            // while the extra line shows the second label with the formatted -20.
            holder.moneyView.setText(MoneyUtils.formatMoney(item.getMoney() + item.extraMoney, true, false));

            holder.extraView.setVisibility(item.extraMoney != 0 ? View.VISIBLE : View.GONE);
            // A positive extraMoney gets the first label, anything else gets the second. Settled
            // items are drawn in the secondary color.
            holder.extraView.setText(item.extraMoney > 0 ? "含补贴" + MoneyUtils.formatMoney(item.extraMoney, true, false) : "含坏账" + MoneyUtils.formatMoney(item.extraMoney, true, false));
            if (item.getSettleState() == 1) {
                titleColor = resources.getColor("skin_color_text_second");
            }

            // Divider only when both photos and a memo exist; the memo block hides when neither
            // exists, and the camera icon and memo text each follow their own flag.
            final boolean hasPhoto = item.imageCount > 0;
            final boolean hasNote = !TextUtils.isEmpty(item.getMemo());
            if (hasPhoto && hasNote) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }

            if (hasPhoto || hasNote) {
                holder.memoLayout.setVisibility(View.VISIBLE);
            } else {
                holder.memoLayout.setVisibility(View.GONE);
            }

            holder.cameraIcon.setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
            holder.memoView.setVisibility(hasNote ? View.VISIBLE : View.GONE);
            holder.memoView.setText(item.getMemo());

            // The listener is replaced on every bind and captures this item, so a recycled view
            // opens the detail screen for the charge it currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(ExpenseChargeDetailActivity.getStartIntent(context, item.getChargeId()));
                }
            });
            holder.iconView.setImageState(new JZImageView.ImageStateBuilder()
                    .name(item.icon)
                    .color(item.color)
                    .strokeColor(item.color));
            int padding = MoneyUtils.dip2px(context, 2.0F);
            holder.iconView.setPadding(padding, padding, padding, padding);
        }
        holder.moneyView.setTextColor(titleColor);
        holder.nameView.setTextColor(titleColor);
    }

    private void bindDateViewHolder(ExpenseDateItem item, DateViewHolder dateViewHolder) {
        // Reads the holder's own adapter position: positions 0 and 1 hide the top divider, so the
        // first date row at the top or right after the header has no line above it.
        if (dateViewHolder.getAdapterPosition() <= 1) {
            dateViewHolder.topDivider.setVisibility(View.GONE);
        } else {
            dateViewHolder.topDivider.setVisibility(View.VISIBLE);
        }
        dateViewHolder.dateView.setText(dateFormat.format(item.getDate()));
    }

    @Override
    public int getItemCount() {
        // A set header adds exactly one row ahead of the items.
        return headerView != null ? items.size() + 1 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        if (headerView != null) {
            if (position == 0) {
                return TYPE_HEADER;
            } else {
                type = items.get(position - 1) instanceof ExpenseDateItem ? TYPE_DATE : TYPE_CHARGE;
            }
        } else {
            type = items.get(position) instanceof ExpenseDateItem ? TYPE_DATE : TYPE_CHARGE;
        }
        return type;
    }

    /**
     * Static holder that looks up each child view once at creation, so binds only set values; the
     * row background is forced transparent.
     */
    static class ChargeViewHolder extends RecyclerView.ViewHolder {

        JZImageView iconView;
        TextView nameView, moneyView, memoView, extraView;
        JZImageView cameraIcon;
        View divider, memoLayout;

        public ChargeViewHolder(View itemView) {
            super(itemView);
            itemView.setBackgroundColor(Color.TRANSPARENT);
            iconView = (JZImageView) itemView.findViewById(R.id.iv_bt);
            cameraIcon = (JZImageView) itemView.findViewById(R.id.iv_camera);
            nameView = (TextView) itemView.findViewById(R.id.tv_cname);
            moneyView = (TextView) itemView.findViewById(R.id.tv_cmoney);

            memoView = (TextView) itemView.findViewById(R.id.tv_memo);

            divider = itemView.findViewById(R.id.div);
            memoLayout = itemView.findViewById(R.id.ll_memo);

            extraView = (TextView) itemView.findViewById(R.id.tv_extra);

        }
    }

    /**
     * Inner rather than static so the constructor can compare its view against the adapter's
     * headerView.
     */
    class DateViewHolder extends RecyclerView.ViewHolder {
        TextView dateView;
        View topDivider;

        public DateViewHolder(View itemView) {
            super(itemView);
            // the header view has none of the date layout's children
            if (itemView == headerView) return;
            itemView.setBackgroundColor(Color.TRANSPARENT);
            dateView = (TextView) itemView.findViewById(R.id.tv_date);
            topDivider = itemView.findViewById(R.id.top_div);
            // The date layout's amount field is always hidden in this list.
            itemView.findViewById(R.id.tv_dmoney).setVisibility(View.GONE);
        }
    }
}
