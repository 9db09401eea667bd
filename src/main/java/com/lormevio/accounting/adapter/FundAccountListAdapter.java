/*
 * Builds a RecyclerView list of fund accounts that are grouped by type code, filtered, and
 * reorderable by dragging. updateData takes raw ChartItems. regroupFunds then groups and renumbers
 * them, and applyFilter picks the kept and selected items, reports totals to the FundListListener
 * and builds visibleGroups. rebuildDisplayList flattens those groups into displayItems, which is
 * the only list the RecyclerView callbacks read. During a drag, onItemMove swaps orders in place;
 * when the drag is released, the view holders call sortAndRegroup, which saves the new order
 * through persistOrder and saveOrderToDb. Selection changes are written to UserExtra, and the
 * filter is reapplied once the asynchronous update reports a changed row.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.helper.ItemTouchHelperAdapter;
import android.support.v7.helper.ItemTouchHelperViewHolder;
import android.support.v7.helper.SimpleItemTouchHelperCallback;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.data.CreditBillInfo;
import com.lormevio.accounting.data.chart.ChartEntry;
import com.lormevio.accounting.data.chart.ChartGroup;
import com.lormevio.accounting.data.chart.ChartItem;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.FundOrderChangedEvent;
import com.lormevio.accounting.jz.CreditAccountDetailActivity;
import com.lormevio.accounting.jz.ExpenseActivity;
import com.lormevio.accounting.jz.FixedFINProductListActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoanOwedRecordActivity;
import com.lormevio.accounting.jz.NormalAccountDetailActivity;
import com.lormevio.accounting.ui.DrawableFactory;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AnalyticsUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.MoneyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import io.reactivex.functions.Consumer;

/**
 * 资金账户列表适配器
 */

public class FundAccountListAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter {

    /**
     * View types returned by ChartEntry.getKind(). getItemViewType passes the kind straight
     * through, so every entry in displayItems must report one of these four values.
     */
    private static final int TYPE_PARENT = 0;
    private static final int TYPE_CHILD = 1;
    private static final int TYPE_FOOTER = 2;
    private static final int TYPE_EMPTY = 3;

    /**
     * Taken from the RecyclerView in the constructor; it stays null when the constructor receives
     * no RecyclerView.
     */
    private Context context;

    /**
     * 所有的资金账户
     */
    private List<ChartItem> fundAccounts = new ArrayList<>();
    /**
     * 所有的资金账户（分组之后）
     */
    private List<ChartGroup> groups = new ArrayList<>();
    /**
     * 账户信息
     */
    private HashMap<String, CreditBillInfo> creditInfoMap = new HashMap<>(2);
    /**
     * 过滤后的账户
     */
    private List<ChartItem> checkedItems = new ArrayList<>();

    /**
     * Credit type codes wrapped in commas. Lookups wrap the type code as well, so code 1 is
     * searched as ",1," and does not match inside ",11,".
     */
    private final String creditTypeIds = ",3,11,16,";

    /**
     * Either "all" or the comma-joined codes stored by saveSelectedFunds. applyFilter tests each
     * account's code against it with String.contains.
     */
    private String fundIds = "all";
    //0代表 全部账户， 1. 负债账户， 2.非负债账户
    private int filterType;
    /**
     * Receives the summary after each applyFilter and the select-all notice; it may be null.
     */
    private FundListListener listener;
    /**
     * Expanded state given to a group created by regroupFunds or sortAndRegroup when no group of
     * that type existed before.
     */
    private boolean selectAllFlag;

    /**
     * When false, child rows show asterisks and group headers show no total.
     */
    private boolean showBalance = true;
    /**
     * Flattened rows. Each visible group's header is followed by its items if expanded; a single
     * EmptyItem replaces the groups when none is visible, and a FooterItem comes last when
     * showFooter is set.
     */
    private List<ChartEntry> displayItems = new ArrayList<>();
    /**
     * Set by applyFilter when any account is unselected or dropped by the filter.
     */
    private boolean showFooter;

    public FundAccountListAdapter(RecyclerView recyclerView, FundListListener listener) {
        // With a null RecyclerView the adapter gets no context, listener or touch helper.
        if (recyclerView == null)
            return;
        this.listener = listener;

        this.context = recyclerView.getContext();
        // The callback is given this adapter as its ItemTouchHelperAdapter, whose onItemMove and
        // onItemDismiss are implemented below.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(this);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
        SimpleItemTouchHelperCallback itemTouchHelperCallback = (SimpleItemTouchHelperCallback) callback;
        // Swiping is switched off; onItemDismiss below is empty.
        itemTouchHelperCallback.setSwipeEnable(false);
    }

    public void setFundIds(String ids) {
        // Only stored; it takes effect on the next applyFilter.
        this.fundIds = ids;
    }


    public void setFilterType(int filterType) {
        // Values 0, 1 and 2 are handled in applyFilter. Any other value keeps no account, so only
        // the empty row and the footer remain.
        this.filterType = filterType;
    }

    public void setShowBalance(boolean showBalance) {
        this.showBalance = showBalance;
        // displayItems is empty only before the first rebuild, so there is nothing to redraw yet.
        if (displayItems.size() > 0) {
            notifyDataSetChanged();
        }
    }

    public void setSelectAll(boolean selectAll) {
        // Only stored; it is used when groups are next created.
        this.selectAllFlag = selectAll;
    }

    /**
     * 更新全部的资金账户
     */
    public void updateData(List<ChartItem> data, boolean resetEditable) {
        System.out.println("updateData  ");
        // A null list leaves all current state untouched.
        if (data == null) {
            return;
        }

        // When resetEditable is false, the old accounts and cached credit bill info are dropped
        // and data replaces them. When it is true, data is appended to the existing accounts and
        // the cache is kept.
        if (!resetEditable) {
            fundAccounts.clear();
            creditInfoMap.clear();
        }
        fundAccounts.addAll(data);

        regroupFunds();

        applyFilter(resetEditable);

    }

    private void regroupFunds() {

        // Groups fundAccounts by type code in first-appearance order and numbers the groups from
        // 1. It then refills fundAccounts group by group and renumbers the items. Example: types
        // A, B, A give group A (order 1) with two items and group B (order 2); fundAccounts
        // becomes A1, A2, B1 with orders 1, 2, 3.
        List<ChartGroup> temGroups = new ArrayList<>();
        int groupNo = 1;
        for (ChartItem entry : fundAccounts
                ) {
            ChartGroup group = new ChartGroup(entry.getTypeCode());
            // A new group starts with the select-all flag, but keeps the earlier expanded state
            // when a group of the same type is already in groups.
            group.setExpanded(selectAllFlag);
            // Groups are matched through equals between a fresh group and the collected ones. When
            // a match exists, the item joins it and the fresh group is dropped.
            if (temGroups.contains(group)) {
                ChartGroup fundGroup = temGroups.get(temGroups.indexOf(group));
                group = fundGroup;
                group.addItem(entry);
                continue;
            }
            if (groups.contains(group)) {
                group.setExpanded(groups.get(groups.indexOf(group)).isExpanded());
            }
            group.addItem(entry);
            group.setOrder(groupNo++);
            temGroups.add(group);

        }
        // groups is replaced only after the loop, because the loop reads the old groups for their
        // expanded state.
        groups.clear();
        groups.addAll(temGroups);
        fundAccounts.clear();

        boolean needUpdate = false;
        int entryOrder = 0;
        for (ChartGroup group : groups
                ) {
            for (ChartItem entry : group.getItems()
                    ) {
                // Pre-increment gives the first item order 1. needUpdate is set only when some
                // order actually changes, so the database write is skipped when nothing moved.
                if(entry.getOrder() != ++entryOrder){
                    entry.setOrder(entryOrder);
                    needUpdate = true;
                }
                fundAccounts.add(entry);
            }
        }
        if(needUpdate) {
            // persistOrder numbers accounts by list position, which now matches the orders just
            // assigned.
            persistOrder();//已排序的再进行数据库更新
        }
    }


    /**
     * 过滤账户（负债/非负债），然后重新分组
     * 重新计算账户数量、总账户正体
     */
    public void applyFilter(boolean isSetEditable) {
        // Becomes true when any kept item is unselected; it is passed to the listener as
        // showSaveBtn.
        boolean needSave = false;


        checkedItems.clear();

        showFooter = false;

        double totalBalance = 0;
        int count = 0;

        for (ChartItem item : fundAccounts
                ) {

            // With "all", every account is selected. Otherwise an account is selected only when
            // its code occurs in fundIds. The editable flag marks an account as selected for
            // totals and groups.
            if (!"all".equals(fundIds) && !fundIds.contains(item.getCode())) {
                item.setEditable(false);
            } else {
                item.setEditable(true);
            }

            // Filter 0 keeps every account. Filter 1 keeps credit-type accounts with an amount of
            // zero or less. Filter 2 keeps the rest. Only selected accounts add to the total and
            // count: a selected type 3 account at -500 gives total -500 and count 1 under filter
            // 1, while at +200 it falls under filter 2 instead.
            switch (filterType) {
                case 0: {
                    //计算总资产总负债
                    if (item.isEditable()) {
                        totalBalance += item.getAmount();
                        count++;
                    }
                    checkedItems.add(item);
                    break;
                }
                case 1: { //显示负债
                    if (creditTypeIds.contains("," + item.getTypeCode() + ",") && item.getAmount() <= 0) {
                        //计算总资产总负债
                        if (item.isEditable()) {
                            totalBalance += item.getAmount();
                            count++;
                        }
                        checkedItems.add(item);
                    }
                    break;
                }
                case 2: { //显示非负债
                    // && binds tighter than ||, so this reads as (credit type and positive) or not
                    // a credit type, which is exactly the complement of case 1.
                    if (creditTypeIds.contains("," + item.getTypeCode() + ",") && item.getAmount() > 0 || !creditTypeIds.contains("," + item.getTypeCode() + ",")) {
                        //计算总资产总负债
                        if (item.isEditable()) {
                            totalBalance += item.getAmount();
                            count++;
                        }
                        checkedItems.add(item);
                    }
                    break;
                }
            }
        }

        // Visible groups are rebuilt from the selected kept items only. An unselected item instead
        // requests the save button and the footer.
        visibleGroups.clear();
        for (ChartItem item : checkedItems
                ) {
            if (item.isEditable()) {
                ChartGroup group = new ChartGroup(item.getTypeCode());
                ChartGroup fundGroup;
                if (visibleGroups.contains(group)) {
                    fundGroup = visibleGroups.get(visibleGroups.indexOf(group));
                    fundGroup.addItem(item);
                } else {
                    // A new visible group copies its expanded state and order from the matching
                    // entry in groups; otherwise it keeps the ChartGroup defaults.
                    if (groups.contains(group)) {
                        ChartGroup temp = groups.get(groups.indexOf(group));
                        group.setExpanded(temp.isExpanded());
                        group.setOrder(temp.getOrder());
                    }
                    visibleGroups.add(group);
                    group.addItem(item);
                }
            } else {
                needSave = true;
                showFooter = true;
            }
        }

        // The footer also shows when the filter dropped some accounts.
        if (checkedItems.size() < fundAccounts.size()) {
            showFooter = true;
        }

        if (listener != null) {
            // The listener is notified before the display list is rebuilt.
            listener.onSummaryChanged(needSave, filterType, totalBalance, count);
        }
        // Rebuilds the rows and calls a full notifyDataSetChanged.
        rebuildDisplayList();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        int tempPos;
        // The positions are swapped so toPosition is always the lower index, and the row at the
        // higher index is moved up to it. For two adjacent rows this gives the same swap in either
        // drag direction.
        if (fromPosition < toPosition) {
            tempPos = toPosition;
            toPosition = fromPosition;
            fromPosition = tempPos;
        }
        int itemCount = displayItems.size();
        // An out-of-range position refuses the move by returning false.
        if (toPosition < 0 || fromPosition >= itemCount || toPosition >= itemCount || fromPosition < 0) {
            return false;
        }
        ChartEntry toEntry = displayItems.get(toPosition);
        ChartEntry fromEntry = displayItems.get(fromPosition);
        // Headers only trade places with headers, and items only with items.
        if (toEntry.getKind() != fromEntry.getKind()) {
            return false;
        } else {
            if (toEntry.getKind() == TYPE_PARENT) {
                ChartGroup fromGroup = (ChartGroup) fromEntry;
                ChartGroup toGroup = (ChartGroup) toEntry;
                // Swaps the two group orders. ParentViewHolder.onItemClear later sorts
                // visibleGroups by these orders.
                int order = fromGroup.getOrder();
                fromGroup.setOrder(toGroup.getOrder());
                toGroup.setOrder(order);

                // An expanded group moves together with its children. Example: a header at 5 with
                // 2 items cuts rows 5 to 7 and reinserts them starting at toPosition.
                int moveCount = 0;
                if (fromGroup.isExpanded()) {
                    moveCount = fromGroup.getItems().size();
                }

                // The block is copied before it is cleared, because subList is a view backed by
                // displayItems.
                List<ChartEntry> moves = new ArrayList<>(displayItems.subList(fromPosition, fromPosition + moveCount + 1));
                displayItems.subList(fromPosition, fromPosition + moveCount + 1).clear();
                displayItems.addAll(toPosition, moves);

                // The header and each child are reported as separate moves, matching the block
                // shift.
                notifyItemMoved(fromPosition, toPosition);
                if (moveCount > 0) {
                    for (int i = 1; i <= moveCount; i++) {
                        notifyItemMoved(fromPosition + i, toPosition + i);
                    }
                }
            } else {
                // Items may only move within their own group; a move across groups is refused.
                int parentPos = findParentPosition(fromPosition);
                if (parentPos != findParentPosition(toPosition)) {
                    return false;
                }
                ChartItem fromItem = (ChartItem) fromEntry;
                ChartItem toItem = (ChartItem) toEntry;

                int fromOrder = fromItem.getOrder();
                // The checked flags are swapped as well, so the checked background stays at the
                // same row position instead of travelling with the item.
                boolean fromEditable = fromItem.isChecked();
                fromItem.setChecked(toItem.isChecked());
                toItem.setChecked(fromEditable);

                fromItem.setOrder(toItem.getOrder());
                toItem.setOrder(fromOrder);

                displayItems.remove(fromPosition);
                displayItems.add(toPosition, fromEntry);

                ChartGroup parent = (ChartGroup) displayItems.get(parentPos);
                // After the order swap, the group's own item list is re-sorted using ChartItem's
                // natural ordering.
                Collections.sort(parent.getItems());

                notifyItemMoved(fromPosition, toPosition);
                // Both rows are rebound so their backgrounds follow the swapped checked flags.
                notifyItemChanged(fromPosition, 0);
                notifyItemChanged(toPosition, 0);

            }

        }

        return true;
    }

    private int findParentPosition(int childPosition) {
        // Walks upward from a child row to the nearest header. It throws if the row is not a child
        // or no header lies above it.
        ChartEntry entry = displayItems.get(childPosition);
        if (entry.getKind() != TYPE_CHILD) {
            throw new IllegalArgumentException("childPos is not child!");
        }

        for (int i = childPosition - 1; i >= 0; i--) {
            entry = displayItems.get(i);
            if (entry.getKind() == TYPE_PARENT) {
                return i;
            }
        }
        throw new IllegalStateException("No parent found!");
    }


    private void sortAndRegroup() {
        // Runs when a drag is released. It sorts fundAccounts and rebuilds groups the way
        // regroupFunds does. It then copies each visible group's order onto its counterpart, sorts
        // groups by that order, renumbers items from 1 in group sequence, and saves.
        Collections.sort(fundAccounts);
        List<ChartGroup> temGroups = new ArrayList<>();
        int groupNo = 1;
        for (ChartItem entry : fundAccounts
                ) {
            ChartGroup group = new ChartGroup(entry.getTypeCode());
            group.setExpanded(selectAllFlag);
            if (temGroups.contains(group)) {
                ChartGroup fundGroup = temGroups.get(temGroups.indexOf(group));
                group = fundGroup;
                group.addItem(entry);
                continue;
            }
            if (groups.contains(group)) {
                group.setExpanded(groups.get(groups.indexOf(group)).isExpanded());
            }
            group.addItem(entry);
            group.setOrder(groupNo++);
            temGroups.add(group);

        }
        groups.clear();
        groups.addAll(temGroups);
        // visibleGroups hold the orders swapped during the drag; copying them makes the dragged
        // sequence replace the first-appearance numbering.
        for (ChartGroup group : visibleGroups
                ) {
            if (groups.contains(group)) {
                groups.get(temGroups.indexOf(group)).setOrder(group.getOrder());
            }
        }
        Collections.sort(groups);


        // Starts at 1 and increments after each item, giving the same numbering as regroupFunds.
        int entryOrder = 1;
        boolean needUpdate = false;
        for (ChartGroup group : groups
                ) {
            for (ChartItem entry : group.getItems()
                    ) {
                if(entry.getOrder() != entryOrder){
                    entry.setOrder(entryOrder);
                    needUpdate = true;
                }
                entryOrder++;
            }
        }
        if(needUpdate) {
            // fundAccounts is re-sorted only when some order changed, so persistOrder's
            // position-based numbering follows the new orders.
            Collections.sort(fundAccounts); //全局排序，需要更新数据库
        }
        Collections.sort(checkedItems);

        // Unlike regroupFunds, this always writes the order.
        persistOrder();

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View contentView;
        View.OnClickListener listener;

        // The empty row shares the footer layout, hides its reset view, and gets no click
        // listener.
        if (viewType == TYPE_EMPTY) {
            return new ResetViewHolder(LayoutInflater.from(context).inflate(R.layout.item_fund_extra, parent, false));
        } else if (viewType == TYPE_FOOTER) { //显示所有未选中（未使用）的资金账户
            holder = new FundEmptyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_fund_extra, parent, false));
            contentView = holder.itemView;
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the footer selects every account and clears the filter.
                    selectAllFunds();
                }
            };
        } else if (viewType == TYPE_PARENT) {//组
            // The click listener goes on the inner content view rather than on the whole header
            // row.
            final ParentViewHolder parentHolder = new ParentViewHolder(LayoutInflater.from(context).inflate(R.layout.item_fund_list_p, parent, false), this);
            holder = parentHolder;
            contentView = parentHolder.contentView;
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The position is read at click time because recycled holders change rows.
                        // A failed lookup, for example at position -1, is logged instead of
                        // thrown.
                        int pos = parentHolder.getAdapterPosition();
                        ChartGroup group = (ChartGroup) displayItems.get(pos);
                        group.toggleExpanded();
                        if (groups.contains(group)) {
                            // The equal entry in groups is replaced with this object, so its new
                            // expanded state carries into the next regroup.
                            groups.set(groups.indexOf(group), group);
                        }
                        rebuildDisplayList();
                    } catch (Exception e) {
                        new Logger("fundaccountlistadapter").d("parentclick failed", e);
                    }
                }
            };
        } else {//组内
            final ChildViewHolder childHolder = new ChildViewHolder(LayoutInflater.from(context).inflate(R.layout.list_fund_account_child, parent, false), this);
            holder = childHolder;
            contentView = holder.itemView;
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = null;

                    int pos = childHolder.getAdapterPosition();
                    ChartItem cItem = (ChartItem) displayItems.get(pos);
                    String fundId = cItem.getCode();
                    String typeId = cItem.getTypeCode();
                    // Each type code picks a detail screen. Codes 3 and 16 start their screen, log
                    // an analytics event, and return before the shared startActivity call below.
                    if ("10".equals(typeId) || "11".equals(typeId)) { //负债类型
                        intent = LoanOwedRecordActivity.getStartIntent(context, fundId);
                    } else if ("17".equals(typeId)) {
                        intent = FixedFINProductListActivity.getStartIntent(context, fundId);
                    } else if ("22".equals(typeId)) {
                        // Type 22 opens the expense screen without passing the fund id.
                        intent = new Intent(context, ExpenseActivity.class);
                    } else if ("3".equals(typeId) || "16".equals(typeId)) {
                        intent = CreditAccountDetailActivity.getStartIntent(context, fundId);
                        context.startActivity(intent);
                        AnalyticsUtils.onEvent(JZApp.getAppContext(), "credit_detail", "信用卡/花呗详情");

                        return;
                    } else {
                        intent = NormalAccountDetailActivity.getStartIntent(context, fundId);
                    }
                    context.startActivity(intent);
                }
            };
        }

        contentView.setOnClickListener(listener);


        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Only header and child rows are bound; empty and footer rows keep their inflated content.
        int type = getItemViewType(position);

        if (type == TYPE_PARENT) {
            ParentViewHolder parentViewHolder = (ParentViewHolder) holder;

            ChartGroup chartGroup = (ChartGroup) displayItems.get(position);

            parentViewHolder.nameText.setText(chartGroup.getName());
            parentViewHolder.totalText.setText(showBalance ? MoneyUtils.formatMoney(chartGroup.getTotal()) : "");
            parentViewHolder.indicator.setImageResource(chartGroup.isExpanded() ? R.drawable.ic_triangle_down : R.drawable.ic_triangle_up);

            // The header background is drawn by DrawableFactory from the group's two colors on a
            // hardware layer.
            DrawableFactory factory = new DrawableFactory(context, chartGroup.getColor(), chartGroup.getHighlightColor());
            parentViewHolder.contentView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            parentViewHolder.contentView.setBackgroundDrawable(factory);


        } else if (type == TYPE_CHILD) {
            ChartItem item = (ChartItem) displayItems.get(position);
            ChildViewHolder childViewHolder = (ChildViewHolder) holder;
            childViewHolder.icon.setImageState(new JZImageView.ImageStateBuilder().setImage(item.getIcon()));
            childViewHolder.nameText.setText(item.getName());

            if (showBalance) {
                double amount = item.getAmount();
                // Amounts within a cent of zero are shown as 0; for example, -0.004 formats as 0.
                if (Math.abs(amount) < 0.01) {//浮点计算，误差
                    amount = 0;
                }
                childViewHolder.balanceText.setText(MoneyUtils.formatMoney(amount));
            } else {
                childViewHolder.balanceText.setText("******");
            }



            // Picks the row height: 70dp when a memo or credit line shows, otherwise 55dp.
            boolean setAccountMemo = false;
            // Views are hidden first because recycled holders keep the visibility from their
            // previous row.
            childViewHolder.memoText.setVisibility(View.GONE);
            childViewHolder.dateText.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(item.getRemark())) {//备注
                childViewHolder.memoText.setText(item.getRemark());
                childViewHolder.memoText.setVisibility(View.VISIBLE);
                setAccountMemo = true;
            }

            childViewHolder.creditMemoText.setVisibility(View.GONE);
            childViewHolder.divider.setVisibility(View.GONE);

            // For types 3 and 16, memoText is reused for the credit limit, so any remark moves to
            // creditMemoText, shown with a divider.
            if ("3".equals(item.getTypeCode()) || "16".equals(item.getTypeCode())) {
                childViewHolder.memoText.setVisibility(View.VISIBLE);
                CreditBillInfo billInfo = creditInfoMap.get(item.getCode());

                if (!TextUtils.isEmpty(item.getRemark())) { //备注
                    childViewHolder.creditMemoText.setVisibility(View.VISIBLE);
                    childViewHolder.divider.setVisibility(View.VISIBLE);
                    childViewHolder.creditMemoText.setText(item.getRemark());
                }
                // Until updateCreditInfo supplies a bill, the limit reads 0 and no date is shown.
                if (billInfo == null) {
                    childViewHolder.dateText.setVisibility(View.GONE);
                    childViewHolder.memoText.setText(String.format(Locale.getDefault(), "信用卡额度%s", 0f));
                } else {
                    // Shows whichever of bill day and repayment day is nearer, with ties going to
                    // the repayment day. Example: 3 days to bill and 10 to repay shows the
                    // bill-day countdown; a count of 0 shows the "today" text.
                    if (billInfo.getDaysToBillDay() < billInfo.getDaysToRepayDay()) {
                        childViewHolder.dateText.setVisibility(View.VISIBLE);
                        childViewHolder.memoText.setText(String.format(Locale.getDefault(), "信用卡额度%s", MoneyUtils.formatMoney(billInfo.getCreditAccount().getQuota())));
                        if (billInfo.getDaysToBillDay() == 0) {
                            childViewHolder.dateText.setText("今天是账单日");
                        } else {
                            childViewHolder.dateText.setText(String.format(Locale.getDefault(), "距账单日%d天", billInfo.getDaysToBillDay()));
                        }
                    } else {
                        childViewHolder.dateText.setVisibility(View.VISIBLE);
                        childViewHolder.memoText.setText(String.format(Locale.getDefault(), "信用卡额度%s", MoneyUtils.formatMoney(billInfo.getCreditAccount().getQuota())));
                        if (billInfo.getDaysToRepayDay() == 0) {
                            childViewHolder.dateText.setText("今天是还款日");
                        } else {
                            childViewHolder.dateText.setText(String.format(Locale.getDefault(), "距还款日%d天", billInfo.getDaysToRepayDay()));
                        }

                    }
                }
                setAccountMemo = true;
            }

            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            // The row height is converted from dp to pixels before being applied.
            params.height = MoneyUtils.dip2px(context, setAccountMemo ? 70 : 55);
            holder.itemView.setLayoutParams(params);
            holder.itemView.postInvalidate();

            holder.itemView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // Checked items get a DrawableFactory background; the others get plain white.
            if (item.isChecked()) {
                Drawable checkedDrawable = new DrawableFactory(context, context.getResources().getColor(R.color.white), true);
                holder.itemView.setBackgroundDrawable(checkedDrawable);

            } else {
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
            }

        }


    }


    /**
     * 当前显示的分组
     */
    List<ChartGroup> visibleGroups = new ArrayList<>();

    /**
     * 重置所有的资金账户的展开收缩值
     * 和重置所有资金槽显示状态值
     */
    public void setSelectAllAndRefresh(boolean isExpand) {
        // Sets every group's expanded state and the default for new groups. applyFilter then
        // copies those states into fresh visible groups.
        this.selectAllFlag = isExpand;
        if (groups != null) {
            for (ChartGroup group : groups
                    ) {
                group.setExpanded(isExpand);
            }
        }
        applyFilter(false);
    }

    /**
     * 全选资金账户信息
     */
    public void selectAllFunds() {
        // Marks every account selected and stores "all" before the database write. filterType is
        // reset to 0 only when a listener is attached.
        for (ChartItem item : fundAccounts) {
            item.setEditable(true);
        }
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        userExtra.setFundIds("all");
        fundIds = "all";
        // The write runs through workerSThreadChange. The filter is reapplied only when the
        // returned count shows at least one changed row.
        DaoProvider.getInstance().getUserExtraDao().updateUserExtra(context, userExtra).compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                if (integer > 0) {
                    if (listener != null) {
                        filterType = 0;
                        listener.onSelectAllFunds();
                    }
                    applyFilter(false);
                }

            }
        });
    }


    /**
     * 保存被选中的资金账户
     */
    public void saveSelectedFunds() {


        // Each checked item is written back at the index of its equal entry in fundAccounts.
        for (ChartItem entry : checkedItems) {
            if (fundAccounts.contains(entry)) {
                fundAccounts.set(fundAccounts.indexOf(entry), entry);
            }
        }


        // Joins the codes of the selected accounts. Example: a and b selected and c not gives
        // "a,b" with isAll false; when every account is selected, "all" is stored instead.
        StringBuilder builder = new StringBuilder();
        boolean isAll = true;
        for (ChartItem entry : fundAccounts) {
            if (entry.isEditable()) {
                builder.append(entry.getCode()).append(",");
            } else {
                isAll = false;
            }
        }
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        if (isAll) {
            userExtra.setFundIds("all");
            fundIds = "all";
        } else {
            userExtra.setFundIds(builder.toString());
            fundIds = builder.toString();
        }


        // The display is refreshed only after a successful write.
        DaoProvider.getInstance().getUserExtraDao().updateUserExtra(context, userExtra).compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                if (integer > 0) {
                    applyFilter(false);
                }
            }
        });
    }

    public void updateCreditInfo(CreditBillInfo billInfo) {
        // Caches the bill by fund id and rebinds the first matching child row. When that account
        // is collapsed or hidden, only the cache changes, and it is read on the next bind.
        String fundId = billInfo.getCreditAccount().getFundAccount().getFundId();
        creditInfoMap.put(fundId, billInfo);

        int pos = -1;
        for (int i = 0; i < displayItems.size(); i++) {
            ChartEntry entry = displayItems.get(i);
            if (entry.getKind() == TYPE_CHILD && fundId.equals(((ChartItem) entry).getCode())) {
                pos = i;
                break;
            }
        }

        if (pos >= 0) {
            notifyItemChanged(pos);
        }
    }

    public List<ChartItem> getCheckedItems() {
        // Returns the live list, which applyFilter clears and refills.
        return checkedItems;
    }

    /**
     * Holder for the row shown when no group is visible.
     */
    public static class ResetViewHolder extends RecyclerView.ViewHolder {

        public ResetViewHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.tv_reset).setVisibility(View.GONE);
        }

    }

    @Override
    public void onItemDismiss(int position) {

    }




    /**
     * Holder for the footer row; its drag callbacks do nothing.
     */
    public static class FundEmptyViewHolder extends RecyclerView.ViewHolder
            implements ItemTouchHelperViewHolder {

        public FundEmptyViewHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.iv_empty).setVisibility(View.GONE);
        }

        @Override
        public void onItemSelected() {
        }

        @Override
        public void onItemClear() {
        }
    }


    /**
     * Holder for one account row. The row is scaled up while held, and on release sortAndRegroup
     * saves the order.
     */
    public class ChildViewHolder extends RecyclerView.ViewHolder
            implements ItemTouchHelperViewHolder {
        private FundAccountListAdapter parentAdapter;

        View divider;
        JZImageView icon;
        TextView nameText, balanceText, dateText, memoText, creditMemoText;

        public ChildViewHolder(View itemView, FundAccountListAdapter adapter) {
            super(itemView);
            this.parentAdapter = adapter;
            icon = (JZImageView) itemView.findViewById(R.id.fund_icon);
            nameText = (TextView) itemView.findViewById(R.id.account_name);
            memoText = (TextView) itemView.findViewById(R.id.account_memo);
            balanceText = (TextView) itemView.findViewById(R.id.account_left_money);
            dateText = (TextView) itemView.findViewById(R.id.credit_date);
            divider = itemView.findViewById(R.id.div);
            creditMemoText = (TextView) itemView.findViewById(R.id.credit_memo);
        }

        @Override
        public void onItemSelected() {
            itemView.setScaleX(1.1f);
            itemView.setScaleY(1.1f);
        }

        @Override
        public void onItemClear() {
            itemView.setScaleX(1.0f);
            itemView.setScaleY(1.0f);
            if (parentAdapter != null) {
                parentAdapter.sortAndRegroup();
            }
        }
    }

    /**
     * Holder for a group header. expanded remembers whether the group was collapsed for the
     * current drag, so it can be reopened afterwards.
     */
    public class ParentViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        private FundAccountListAdapter parentAdapter;

        View contentView;
        JZImageView indicator;
        TextView nameText, totalText;
        private boolean expanded;

        public ParentViewHolder(View itemView, FundAccountListAdapter adapter) {
            super(itemView);
            this.parentAdapter = adapter;
            contentView = itemView.findViewById(R.id.ll_content);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            totalText = (TextView) itemView.findViewById(R.id.total_money);
            indicator = (JZImageView) itemView.findViewById(R.id.indicator);

        }

        @Override
        public void onItemSelected() {
            // An expanded group is collapsed while held, so it moves through onItemMove as a
            // single block of one row.
            itemView.setScaleX(1.05f);
            itemView.setScaleY(1.05f);
            //折叠显示列表
            int pos = getAdapterPosition();
            ChartGroup group = (ChartGroup) displayItems.get(pos);
            if (group.isExpanded()) {
                expanded = true;
                displayItems.removeAll(group.getItems());
                group.setExpanded(false);
                // Reports the removed children, which sat directly after the header.
                notifyItemRangeRemoved(pos + 1, group.getItems().size());
            } else {
                expanded = false;
            }
        }

        @Override
        public void onItemClear() {
            itemView.setScaleX(1.0f);
            itemView.setScaleY(1.0f);

            // Reopens the group at the header's new position if it was collapsed for the drag.
            if (expanded) {
                int pos = getAdapterPosition();
                ChartGroup group = (ChartGroup) displayItems.get(pos);
                if (!group.isExpanded()) {
                    displayItems.addAll(pos + 1, group.getItems());
                    group.setExpanded(true);
                    notifyItemRangeInserted(pos + 1, group.getItems().size());
                }
                expanded = false;
            }

            // Sorting visibleGroups by their swapped orders lets sortAndRegroup copy the dragged
            // sequence.
            Collections.sort(visibleGroups);//选择内部先排序

            if (parentAdapter != null) {
                parentAdapter.sortAndRegroup();
            }
        }
    }


    @Override
    public int getItemViewType(int position) {
        // The entry's kind doubles as the view type.
        return displayItems.get(position).getKind();
    }


    @Override
    public int getItemCount() {
        return displayItems.size();
    }


    private void rebuildDisplayList() {
        // Flattens visibleGroups into rows. Every visible group is created together with an item,
        // so get(0) below always finds one. The first item of each expanded group is marked
        // checked.
        displayItems.clear();
        if (visibleGroups.size() == 0) {
            displayItems.add(new FundAccountListAdapter.EmptyItem());
        } else {
            for (ChartGroup group : visibleGroups
                    ) {
                this.displayItems.add(group);
                if (group.isExpanded()) {
                    this.displayItems.addAll(group.getItems());
                    ChartItem item = group.getItems().get(0);
                    item.setChecked(true);
                }
            }
        }
        if (showFooter) {
            this.displayItems.add(new FundAccountListAdapter.FooterItem());
        }
        // Always does a full refresh rather than per-item notifications.
        notifyDataSetChanged();
    }


    public List<ChartItem> getFundAccounts() {
        // A read-only view of the live list.
        return Collections.unmodifiableList(fundAccounts);
    }

    /**
     * 给每个资金账户都赋予排序值并保存
     */
    public void persistOrder() {
        // Numbers the accounts 1 to n by list position, building one FundAccount per code for the
        // current user, and writes them asynchronously.
        List<FundAccount> fundAccountList = new ArrayList<>(fundAccounts.size());
        int order = 1;

        for (ChartItem chartItem : fundAccounts
                ) {
            FundAccount account = new FundAccount(chartItem.getCode());
            account.setUserId(JZApp.getCurrentUser().getUserId());
            account.setOrder(order++);
            fundAccountList.add(account);
        }
        saveOrderToDb(fundAccountList);
    }

    private void saveOrderToDb(List<FundAccount> fundAccountList) {
        // On completion it logs the changed count, posts FundOrderChangedEvent and schedules a
        // delayed sync.
        DaoProvider.getInstance().getFundAccountDao().saveFundOrder(JZApp.getAppContext(), fundAccountList).compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                new Logger().logFormat("saveOrder ok, change count %d", integer);
                JZApp.getEBus().post(new FundOrderChangedEvent());
                JZApp.doDelaySync();
            }
        });
    }

    /**
     * Placeholder row used when no group is visible.
     */
    static class EmptyItem implements ChartEntry {

        @Override
        public int getKind() {
            return TYPE_EMPTY;
        }

        @Override
        public boolean equals(Object obj) {
            return true;
        }
    }

    /**
     * Last row, shown when showFooter is set; tapping it selects all accounts.
     */
    static class FooterItem implements ChartEntry {

        @Override
        public int getKind() {
            return TYPE_FOOTER;
        }

        @Override
        public boolean equals(Object obj) {
            return true;
        }

    }

    /**
     * onSummaryChanged receives the save-button flag, the filter type, and the total and count of
     * the selected kept accounts.
     */
    public interface FundListListener {
        void onSelectAllFunds();

        void onSummaryChanged(boolean showSaveBtn, int filterType, double total, int count);
    }
}
