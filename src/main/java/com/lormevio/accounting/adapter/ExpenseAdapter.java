/*
 * Shows expense-reimbursement data as one mixed RecyclerView list of header, project, "more", date
 * and charge items, and getItemViewType chooses each row's type from the item's class. The
 * constructor keeps the caller's list as is and, when asked, shortens it in place with
 * collapseItems, which also records whether the leading header is finished. Each bind method fills
 * one kind of row and sets its click action: charge and project rows open their detail screens,
 * while "more" rows log an analytics event and open ExpenseListActivity for projects or for
 * charges. Amounts are formatted with MoneyUtils.formatMoney.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.data.expense.EProjectItemData;
import com.lormevio.accounting.data.expense.ExpenseDateItem;
import com.lormevio.accounting.data.expense.ExpenseHeadItem;
import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.data.expense.ExpenseMoreItem;
import com.lormevio.accounting.jz.ExpenseChargeDetailActivity;
import com.lormevio.accounting.jz.ExpenseListActivity;
import com.lormevio.accounting.jz.ExpenseProjectDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AnalyticsUtils;
import com.lormevio.accounting.util.MoneyUtils;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ExpenseAdapter extends RecyclerView.Adapter {

    /**
     * These are distinct view-type keys, returned by getItemViewType and matched in
     * onCreateViewHolder and onBindViewHolder.
     */
    private static final int TYPE_HEAD = 0x111;
    private static final int TYPE_PROJECT = 0x112;
    private static final int TYPE_MORE = 0x113;
    private static final int TYPE_DATE = 0x114;
    private static final int TYPE_CHARGE = 0x115;
    private Context context;
    private List<ExpenseItem> items = new ArrayList<>();
    /**
     * The pattern puts two spaces before the short weekday name and is shared by date rows and
     * project rows.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  EE");
    /**
     * Holds the header's finished flag, which only collapseItems sets; it stays false when no
     * collapse runs, and the more rows pass it on to ExpenseListActivity.
     */
    private boolean reimbursed;

    public ExpenseAdapter(final Context context, List<ExpenseItem> items, boolean collapse) {
        this.context = context;
        // The list is kept by reference, so collapseItems edits the caller's own list.
        this.items = items;
        if (collapse) {
            collapseItems();
        }
    }

    // Shortens the list: surplus projects and charges beyond the third are replaced by "more" items
    private void collapseItems() {
        // Lists of four items or fewer, lists that end in a project and lists whose third item is
        // already a charge are left whole.
        if (items.size() > 4) {
            if (items.get(items.size() - 1) instanceof EProjectItemData) {
                return;
            }
            if (items.get(2) instanceof EChargeItemData) {
                return;
            }
            // Only a header at index 0 sets reimbursed.
            ExpenseItem expenseItem = items.get(0);
            if(expenseItem instanceof ExpenseHeadItem) {
                this.reimbursed = ((ExpenseHeadItem) expenseItem).finished;
            }
            // When the fourth item is a project, a project-type more row goes in at index 3 and
            // every project right after it is removed, so only indices 1 and 2 can keep projects
            // ahead of the more row.
            if (items.get(3) instanceof EProjectItemData) {
                items.add(3, new ExpenseMoreItem(0));
                for (int i = 4; i < items.size(); i++) {
                    if (items.get(i) instanceof EProjectItemData) {
                        items.remove(i--);
                    } else {
                        break;
                    }
                }
            }

            // Counts charges from index 1, and once three have been seen, every later item, charge
            // or not, is removed. Example: head, p, p, date, c, c, c, date, c becomes head, p, p,
            // date, c, c, c, more(1); without the final charge, the trailing date is still removed
            // but no more row is added.
            int count = 0;
            for (int i = 1; i < items.size(); i++) {
                if (items.get(i) instanceof EChargeItemData) {
                    count++;
                } else if (count == 3) {
                    items.remove(i--);
                    continue;
                }
                if (count > 3) {
                    items.remove(i--);
                }
            }
            // A count above three means a fourth charge existed, so a charge-type more row is
            // added at the end.
            if (count > 3) {
                items.add(items.size(), new ExpenseMoreItem(1));
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        switch (viewType) {
            case TYPE_HEAD:
                View headview = layoutInflater.inflate(R.layout.view_expense_head, parent, false);
                return new ExpenseHeadViewHolder(headview);
            case TYPE_PROJECT:
                View projectview = layoutInflater.inflate(R.layout.view_expense_project, parent, false);
                return new ExpenseProjectViewHolder(projectview);
            case TYPE_MORE:
                View moreview = layoutInflater.inflate(R.layout.view_expense_more, parent, false);
                return new ExpenseMoreViewHolder(moreview);
            case TYPE_DATE:
                View dateview = layoutInflater.inflate(R.layout.view_expense_date, parent, false);
                return new ExpenseDateViewHolder(dateview);
            // Any type not matched above, TYPE_CHARGE included, gets the charge layout.
            default:
                View chargeview = layoutInflater.inflate(R.layout.view_expense_charge, parent, false);
                return new ExpenseChargeViewHolder(chargeview);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        ExpenseItem ei = items.get(position);

        switch (type) {
            case TYPE_HEAD:
                bindHead((ExpenseHeadItem) ei, (ExpenseHeadViewHolder) holder);
                break;
            case TYPE_PROJECT:
                bindProject((EProjectItemData) ei, (ExpenseProjectViewHolder) holder);
                break;
            case TYPE_MORE:
                bindMore((ExpenseMoreItem) ei, (ExpenseMoreViewHolder) holder);
                break;
            case TYPE_DATE:
                bindDate((ExpenseDateItem) ei, (ExpenseDateViewHolder) holder);
                break;
            case TYPE_CHARGE:
                bindCharge((EChargeItemData) ei, (ExpenseChargeViewHolder) holder);
                break;
        }
    }

    private void bindCharge(final EChargeItemData sec, ExpenseChargeViewHolder holder) {
        holder.iconBt.setImageState(new JZImageView.ImageStateBuilder().setImageName(sec.typeIcon).setStrokeColor(sec.typeColor).setImageColor(sec.typeColor));
        holder.nameText.setText(sec.typeName);
        // The amount shown is base money plus extraMoney; for example, 100 with extraMoney -20
        // shows a total of 80 and a bad-debt note of -20.
        holder.moneyText.setText(MoneyUtils.formatMoney(sec.getMoney() + sec.extraMoney, true, false));
        // Only state 1 shows the done mark.
        holder.doneIcon.setVisibility(sec.state == 1 ? View.VISIBLE : View.GONE);

        boolean hasImage = sec.imageCount > 0;
        boolean hasMemo = !TextUtils.isEmpty(sec.getMemo());

        // This divider sits between the camera icon and the memo, so it needs both.
        if (hasImage && hasMemo) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }
        if (hasImage || hasMemo) {
            holder.memoLayout.setVisibility(View.VISIBLE);
        } else {
            holder.memoLayout.setVisibility(View.GONE);
        }
        holder.cameraIcon.setVisibility(hasImage ? View.VISIBLE : View.GONE);
        holder.memoText.setVisibility(hasMemo ? View.VISIBLE : View.GONE);
        holder.memoText.setText(sec.getMemo());

        // The listener is set again on every bind, so a recycled row opens the charge it now
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(ExpenseChargeDetailActivity.getStartIntent(context, sec.getChargeId()));
            }
        });

        // Zero extraMoney hides the note; a positive value is labelled as a subsidy and a negative
        // one as bad debt.
        holder.extraText.setVisibility(sec.extraMoney == 0.0 ? View.GONE : View.VISIBLE);
        if (sec.extraMoney > 0.0) {
            holder.extraText.setText("含补贴" + MoneyUtils.formatMoney(sec.extraMoney, true, false));
        } else {
            holder.extraText.setText("含坏账" + MoneyUtils.formatMoney(sec.extraMoney, true, false));
        }
    }

    private void bindDate(final ExpenseDateItem ed, ExpenseDateViewHolder holder) {
        holder.dateText.setText(dateFormat.format(ed.getDate()));
        holder.dayMoneyText.setText(MoneyUtils.formatMoney(ed.money, true, false));
    }

    private void bindMore(final ExpenseMoreItem em, ExpenseMoreViewHolder holder) {
        // Charge-type more rows (type 1) get 15dp of bottom padding; project-type rows (type 0)
        // get none.
        holder.itemView.setPadding(0, 0, 0, em.type == 0 ? 0 : MoneyUtils.dip2px(context, 15.0F));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 0 opens the list in project mode (last argument true) and any other type
                // opens it in charge mode; both pass the reimbursed flag.
                if (em.type == 0) {
                    AnalyticsUtils.onEvent(context, "ep_more", "报销项目--查看更多");
                    context.startActivity(ExpenseListActivity.newIntent(context, reimbursed, true));
                } else {
                    AnalyticsUtils.onEvent(context, "ec_more", "报销流水--查看更多");
                    context.startActivity(ExpenseListActivity.newIntent(context, reimbursed, false));
                }
            }
        });
    }

    private void bindProject(final EProjectItemData pd, ExpenseProjectViewHolder holder) {
        // A failure while formatting the project date is ignored and leaves the date text as it
        // was.
        try {
            holder.dateText.setText(dateFormat.format(pd.getDate()));
        } catch (Exception ignored) {
        }
        holder.doneIcon.setVisibility(pd.finished ? View.VISIBLE : View.INVISIBLE);
        holder.detailText.setText(pd.chargeCount + "条消费明细/" + pd.reimbursedCount + "条已报销");
        holder.nameText.setText(pd.projectName);
        // Finished projects show money plus profitLoss, so 500 with profitLoss 30 shows 530;
        // unfinished projects show money alone, yet the profit/loss note below still appears
        // whenever profitLoss is non-zero.
        holder.moneyText.setText(MoneyUtils.formatMoney(pd.finished ? pd.money + pd.profitLoss : pd.money, true, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(ExpenseProjectDetailActivity.newIntent(context, pd.projectId, pd.finished));
            }
        });

        if (pd.profitLoss != 0) {
            holder.extraText.setVisibility(View.VISIBLE);
            holder.extraText.setText("含损益" + MoneyUtils.formatMoney(pd.profitLoss, true, false));
        } else {
            holder.extraText.setVisibility(View.GONE);
        }
    }

    private void bindHead(ExpenseHeadItem eh, ExpenseHeadViewHolder holder) {
        holder.nameText.setText(eh.name);

        View divider = holder.topDivider;
        ViewGroup.LayoutParams params = divider.getLayoutParams();
        int color;
        SkinResources skinResources = SkinManager.getInstance().getSkinResources();
        // A header below row 0 gets a 10dp bar in the default background colour; the header at row
        // 0 gets a 1px line in the divider colour.
        if (holder.getAdapterPosition() != 0) {
            color = skinResources.getColor("skin_color_def_bg");
            params.height = MoneyUtils.dip2px(context, 10.0F);
        } else {
            color = skinResources.getColor("skin_color_divider");
            params.height = 1;
        }
        divider.setBackgroundColor(color);
        divider.setLayoutParams(params);

        // A finished header hides the plain amount and shows the amount received, money plus
        // profitLoss, together with the profit/loss line.
        holder.llDone.setVisibility(eh.finished ? View.VISIBLE : View.GONE);
        holder.moneyText.setVisibility(eh.finished ? View.GONE : View.VISIBLE);
        if (eh.finished) {
            holder.doneText.setText("领款金额：" + MoneyUtils.formatMoney(eh.money + eh.profitLoss));
            holder.extraText.setText("报销损益：" + MoneyUtils.formatMoney(eh.profitLoss));
        } else {
            holder.moneyText.setText(MoneyUtils.formatMoney(eh.money, true, false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in order, and any item that is none of the four classes is treated as a
        // charge, so onBindViewHolder then casts it to EChargeItemData.
        ExpenseItem ei = items.get(position);
        if (ei instanceof ExpenseHeadItem) {
            return TYPE_HEAD;
        } else if (ei instanceof EProjectItemData) {
            return TYPE_PROJECT;
        } else if (ei instanceof ExpenseMoreItem) {
            return TYPE_MORE;
        } else if (ei instanceof ExpenseDateItem) {
            return TYPE_DATE;
        } else {
            return TYPE_CHARGE;
        }
    }

    static class ExpenseDateViewHolder extends RecyclerView.ViewHolder {

        TextView dateText;
        TextView dayMoneyText;

        public ExpenseDateViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.tv_date);
            dayMoneyText = (TextView) itemView.findViewById(R.id.tv_dmoney);
        }
    }

    /**
     * Holds no view references; bindMore works on itemView only.
     */
    static class ExpenseMoreViewHolder extends RecyclerView.ViewHolder {

        public ExpenseMoreViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class ExpenseProjectViewHolder extends RecyclerView.ViewHolder {

        TextView dateText;
        JZImageView projectIcon;
        TextView nameText;
        TextView detailText;
        TextView moneyText;
        TextView extraText;
        ImageView doneIcon;

        public ExpenseProjectViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.tv_date);
            projectIcon = (JZImageView) itemView.findViewById(R.id.iv_pimg);
            nameText = (TextView) itemView.findViewById(R.id.p_name);
            detailText = (TextView) itemView.findViewById(R.id.p_detail);
            moneyText = (TextView) itemView.findViewById(R.id.tv_pmoney);
            extraText = (TextView) itemView.findViewById(R.id.tv_extra);
            doneIcon = (ImageView) itemView.findViewById(R.id.iv_done);
        }
    }

    /**
     * bindHead resets topDivider's height and colour on every bind.
     */
    static class ExpenseHeadViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        TextView moneyText;
        TextView doneText;
        TextView extraText;

        View topDivider;
        View llDone;

        public ExpenseHeadViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.head_name);
            moneyText = (TextView) itemView.findViewById(R.id.head_money);
            doneText = (TextView) itemView.findViewById(R.id.tv_done);
            extraText = (TextView) itemView.findViewById(R.id.tv_extra);
            llDone = itemView.findViewById(R.id.ll_done);
            topDivider = itemView.findViewById(R.id.top_div);
        }
    }

    static class ExpenseChargeViewHolder extends RecyclerView.ViewHolder {

        JZImageView iconBt;
        JZImageView cameraIcon;
        TextView nameText;
        TextView moneyText;
        TextView memoText;
        TextView extraText;
        View divider;
        View memoLayout;
        View doneIcon;

        public ExpenseChargeViewHolder(View itemView) {
            super(itemView);
            iconBt = (JZImageView) itemView.findViewById(R.id.iv_bt);
            cameraIcon = (JZImageView) itemView.findViewById(R.id.iv_camera);
            nameText = (TextView) itemView.findViewById(R.id.tv_cname);
            moneyText = (TextView) itemView.findViewById(R.id.tv_cmoney);
            memoText = (TextView) itemView.findViewById(R.id.tv_memo);
            extraText = (TextView) itemView.findViewById(R.id.tv_extra);
            divider = itemView.findViewById(R.id.div);
            memoLayout = itemView.findViewById(R.id.ll_memo);
            doneIcon = itemView.findViewById(R.id.iv_done);
        }
    }

}
