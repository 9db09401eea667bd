/*
 * Shows a list of period groups under a fixed header, and a clicked group expands to list its
 * charge items under day sub-headers that carry day totals. setData copies the groups and the
 * per-group items, drops expansion state for groups that are gone, and calls rebuildRows.
 * rebuildRows flattens everything into the rows list and pushes the change through DiffUtil, and a
 * group click toggles expandedGroupIds and rebuilds the same way. rows is the single source for
 * item count, view types and binding, and index 0 is always the header. rebuildRows must run on
 * the main thread, and a click on an item row opens the charge detail screen.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.os.Looper;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.CategoryStats;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.MoneyUtils;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CurveDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types are stored in ItemWrapper.type and returned by getItemViewType;
     * onCreateViewHolder throws for any other value.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_GROUP = 1;
    private static final int TYPE_DAY = 2;
    private static final int TYPE_ITEM = 3;
    private Context context;
    /**
     * Period size of each group as read by bindGroup: 1 day, 2 week, 3 month, 4 year; any other
     * value leaves the group's date text null.
     */
    private int timeMode;
    private List<CategoryStats.CategoryEntry> groups = new ArrayList<>();
    /**
     * Charge items per group, keyed by the group's id; rebuildRows starts a new day row whenever
     * the date changes, so items of the same date must be adjacent in each list.
     */
    private Map<String, List<ChargeItemData>> itemsByGroup = new HashMap<>();
    /**
     * Ids of the currently expanded groups; setData keeps an id only if its group is still
     * present.
     */
    private Set<String> expandedGroupIds = new HashSet<>();
    /**
     * DecimalFormat's percent pattern multiplies by 100, so a stored fraction of 0.1234 is shown
     * as "12.3%".
     */
    private final DecimalFormat percentFormat = new DecimalFormat("0.0%");
    /**
     * Locale.CHINA makes the E field print the weekday name in Chinese whatever the device locale
     * is.
     */
    private SimpleDateFormat dayDateFormat = new SimpleDateFormat("MM月dd日 E", Locale.CHINA);
    /**
     * Flattened display rows: the header at index 0, then each group followed, when expanded, by
     * its day and item rows.
     */
    private List<ItemWrapper> rows = new ArrayList<>();
    /**
     * Passed on to the charge detail screen when an item row is clicked.
     */
    private boolean isAllAccount;
    /**
     * The same view instance is handed to every header holder.
     */
    private View headerView;

    public CurveDetailAdapter(Context context, View header) {
        this.context = context;
        this.headerView = header;
        // Adds the header row so the list shows the header even before setData is called.
        rows.add(new ItemWrapper(TYPE_HEADER, null));
    }

    /**
     * Replaces all data and rebuilds with forceUpdate true, so every non-header row that DiffUtil
     * matches is still rebound with the new values.
     */
    public void setData(List<CategoryStats.CategoryEntry> groups, Map<String, List<ChargeItemData>> itemsByGroup, int timeMode, boolean isAllAccount) {
        this.groups.clear();
        // Copies into the adapter's own collections, so later changes to the caller's list and map
        // structure do not reach the adapter.
        this.groups.addAll(groups);
        this.itemsByGroup.clear();
        this.itemsByGroup.putAll(itemsByGroup);
        this.isAllAccount = isAllAccount;
        // 只保留仍然存在的分组的展开状态
        Set<String> newGroups = new HashSet<>();
        // Only the new groups are walked, so an expanded id whose group vanished is dropped, and a
        // group that reappears later starts collapsed.
        for (CategoryStats.CategoryEntry group : groups) {
            if (expandedGroupIds.contains(group.id)) {
                newGroups.add(group.id);
            }
        }
        expandedGroupIds = newGroups;
        this.timeMode = timeMode;
        rebuildRows(true);
    }

    /**
     * Recomputes rows from groups, itemsByGroup and expandedGroupIds, then diffs the old snapshot
     * against the new list and dispatches the insert, remove, move and change notifications. With
     * forceUpdate true every matched non-header row is marked changed; with false, unchanged
     * groups keep their bound views.
     */
    private void rebuildRows(final boolean forceUpdate) {
        // DiffUtil's dispatch notifies the RecyclerView directly, so a call off the main thread
        // throws here instead.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new RuntimeException("Can't call notifyChange at no UI-Thread");
        }
        // Snapshot taken before rows is cleared, because the diff needs the old list while rows is
        // rebuilt in place.
        final List<ItemWrapper> oldRows = new ArrayList<>(rows);
        rows.clear();
        rows.add(new ItemWrapper(TYPE_HEADER, null));
        for (CategoryStats.CategoryEntry group : groups) {
            rows.add(new ItemWrapper(TYPE_GROUP, group));
            if (expandedGroupIds.contains(group.id)) {
                List<ChargeItemData> items = itemsByGroup.get(group.id);
                if (items != null && items.size() > 0) {
                    DayGroup dayGroup = null;
                    for (ChargeItemData item : items) {
                        // Items are split by the exact millisecond time of getDate, so two items
                        // on the same day with different times get separate day rows. Example:
                        // dates A, A, B give DAY(A), ITEM, ITEM, DAY(B), ITEM.
                        if (dayGroup == null || item.getDate().getTime() != dayGroup.date.getTime()) {
                            dayGroup = new DayGroup(item.getDate());
                            rows.add(new ItemWrapper(TYPE_DAY, dayGroup));
                        }
                        // The sum grows after the day row is already in rows; that row holds this
                        // same object, so the total is complete by binding time. It adds raw
                        // getMoney values without the sign that bindItem applies by type.
                        dayGroup.sum += item.getMoney();
                        rows.add(new ItemWrapper(TYPE_ITEM, item));
                    }
                }
            }
        }
        final List<ItemWrapper> newRows = rows;
        // detectMoves true lets DiffUtil report a group that changed position as a move.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldRows.size();
            }

            @Override
            public int getNewListSize() {
                return newRows.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // The header position is matched explicitly, so the header view is never treated
                // as replaced.
                if (oldItemPosition == 0 && newItemPosition == 0) {
                    // 头部
                    return true;
                }
                ItemWrapper oldRow = oldRows.get(oldItemPosition);
                ItemWrapper nRow = newRows.get(newItemPosition);
                // Rows of different types never match; below, group rows are matched through
                // CategoryStats.isSameItem, while any two day rows or any two item rows count as
                // the same row.
                if (oldRow.type != nRow.type) {
                    return false;
                }
                // 只比较分组
                if (oldRow.type == TYPE_GROUP) {
                    return CategoryStats.isSameItem((CategoryStats.CategoryEntry) oldRow.data, (CategoryStats.CategoryEntry) nRow.data);
                }
                // 不比较明细细节
                return true;
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                if (oldItemPosition == 0 && newItemPosition == 0) {
                    return true;
                }
                // With forceUpdate, every matched row except the header is reported changed and
                // rebound.
                if (forceUpdate) {
                    return false;
                }
                ItemWrapper oldRow = oldRows.get(oldItemPosition);
                ItemWrapper nRow = newRows.get(newItemPosition);
                if (oldRow.type != nRow.type) {
                    return false;
                }
                if (oldRow.type == TYPE_GROUP) {
                    return CategoryStats.isSameContent((CategoryStats.CategoryEntry) oldRow.data, (CategoryStats.CategoryEntry) nRow.data);
                }
                // Day and item rows are always reported changed, so they are rebound on every
                // rebuild; only group rows can skip rebinding through isSameContent.
                return false;
            }
        }, true);
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // The header holder wraps the shared headerView, and nothing is inflated.
            return new RecyclerView.ViewHolder(headerView) {
            };
        }
        RecyclerView.ViewHolder holder;
        View.OnClickListener clickListener;
        View itemView;
        if (viewType == TYPE_GROUP) {
            itemView = LayoutInflater.from(context).inflate(R.layout.list_form2_curve_detail_group, parent, false);
            final GroupViewHolder groupViewHolder = new GroupViewHolder(itemView);
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = groupViewHolder.getAdapterPosition();
                    // getAdapterPosition returns -1 while a layout is pending; this guard ignores
                    // that, as it does a position past the end of rows.
                    if (position < 0 || position >= rows.size()) {
                        return;
                    }
                    ItemWrapper row = rows.get(position);
                    if (row.type != TYPE_GROUP) {
                        Log.e("---", "group click event with not group type!!!");
                        return;
                    }
                    CategoryStats.CategoryEntry group = (CategoryStats.CategoryEntry) row.data;
                    if (expandedGroupIds.contains(group.id)) {
                        expandedGroupIds.remove(group.id);
                        // 收起
                        groupViewHolder.arrowView.animate().rotation(0).start();
                    } else {
                        expandedGroupIds.add(group.id);
                        // 展开
                        groupViewHolder.arrowView.animate().rotation(180).start();
                    }
                    // With forceUpdate false, a group that isSameContent reports as unchanged is
                    // not rebound, so bindGroup's setRotation does not cut short the arrow
                    // animation started above.
                    rebuildRows(false);
                }
            };
            holder = groupViewHolder;
        } else if (viewType == TYPE_DAY) {
            itemView = LayoutInflater.from(context).inflate(R.layout.list_form2_bill_flow_day, parent, false);
            // Day rows get no click listener, so this branch returns before the shared
            // setOnClickListener call.
            return new DayViewHolder(itemView);
        } else if (viewType == TYPE_ITEM) {
            itemView = LayoutInflater.from(context).inflate(R.layout.list_form2_bill_flow_item, parent, false);
            final ItemViewHolder itemViewHolder = new ItemViewHolder(itemView);
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = itemViewHolder.getAdapterPosition();
                    if (position < 0 || position >= rows.size()) {
                        return;
                    }
                    ChargeItemData item = (ChargeItemData) rows.get(position).data;
                    // Opens the detail screen for the clicked charge and passes isAllAccount
                    // along.
                    context.startActivity(ChargeDetailActivity.newIntentWithSample(context, item.getChargeId(), isAllAccount));
                }
            };
            holder = itemViewHolder;
        } else {
            throw new RuntimeException("unknown type!");
        }
        // The listener reads the holder's current adapter position at click time, so one listener
        // stays correct as the holder is recycled to other rows.
        itemView.setOnClickListener(clickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_HEADER) {
            // 无需绑定
        } else if (type == TYPE_GROUP) {
            bindGroup((GroupViewHolder) holder, position);
        } else if (type == TYPE_DAY) {
            bindDay((DayViewHolder) holder, position);
        } else if (type == TYPE_ITEM) {
            bindItem((ItemViewHolder) holder, position);
        }
    }

    /**
     * Formats the group's date according to timeMode and shows the total money, percent, max
     * money, arrow angle and arrow color.
     */
    private void bindGroup(GroupViewHolder holder, int position) {
        CategoryStats.CategoryEntry group = (CategoryStats.CategoryEntry) rows.get(position).data;
        SimpleDateFormat sdf;
        String dateFormat = null;
        if (timeMode == 1) {
            // 按日
            sdf = new SimpleDateFormat("MM月dd日\nyyyy年", Locale.getDefault());
            dateFormat = sdf.format(group.date);
        } else if (timeMode == 2) {
            // 按周，显示一周的起止日期
            sdf = new SimpleDateFormat("MM.dd", Locale.getDefault());
            final long startTime = group.date.getTime();
            // The week end is the start plus six days (6 × 86,400,000 ms), so the label spans the
            // first to the last of seven days; the year comes from the start date, as getYear() +
            // 1900.
            final long endTime = startTime + 24 * 3600000L * 6;
            dateFormat = String.format(Locale.getDefault(), "%s-%s\n%04d年", sdf.format(startTime), sdf.format(endTime), group.date.getYear() + 1900);
        } else if (timeMode == 3) {
            // 按月
            sdf = new SimpleDateFormat("MM月\nyyyy年", Locale.getDefault());
            dateFormat = sdf.format(group.date);
        } else if (timeMode == 4) {
            // 按年
            dateFormat = String.format(Locale.getDefault(), "%04d年", group.date.getYear() + 1900);
        }
        holder.dateView.setText(dateFormat);
        holder.moneyView.setText(MoneyUtils.formatMoney(group.money));
        holder.percentView.setText(percentFormat.format(group.percent));
        holder.maxView.setText(MoneyUtils.formatMoney(group.maxMoney));
        // The rotation is set without animation because a recycled holder may still show another
        // group's state.
        holder.arrowView.setRotation(expandedGroupIds.contains(group.id) ? 180 : 0);
        boolean hasItems = itemsByGroup.get(group.id) != null && itemsByGroup.get(group.id).size() > 0;
        // 展开按钮显示
        final SkinResources skinResources = SkinManager.getInstance().getResourceManager();
        // A group without items gets the divider color for its arrow, otherwise the secondary text
        // color; both colors come from the current skin.
        holder.arrowView.setImageColor(skinResources.getColor(hasItems ? "skin_color_text_second" : "skin_color_divider"));
    }

    private void bindDay(DayViewHolder holder, int position) {
        DayGroup item = (DayGroup) rows.get(position).data;
        holder.dateView.setText(dayDateFormat.format(item.date));
        holder.moneyView.setText(MoneyUtils.formatMoney(item.sum));
    }

    private void bindItem(ItemViewHolder holder, int position) {
        ChargeItemData item = (ChargeItemData) rows.get(position).data;
        holder.typeIcon.setImageState(new JZImageView.ImageStateBuilder()
                .imageName(item.getTypeIcon()).imageColor(item.getTypeColor()).strokeColor(item.getTypeColor()));
        holder.typeName.setText(item.getTypeName());
        // Type 0 shows the amount as stored; any other type shows it negated.
        double money = item.getType() == 0 ? item.getMoney() : -item.getMoney();
        holder.moneyView.setText(MoneyUtils.formatMoney(money));
        boolean hasMarkPicture = !TextUtils.isEmpty(item.getImageUrl());
        boolean hasMarkMemo = !TextUtils.isEmpty(item.getMemo());
        if (hasMarkPicture) {
            holder.markPicture.setVisibility(View.VISIBLE);
            // The separator between the picture mark and the memo shows only when both are
            // present.
            holder.markPictureLine.setVisibility(hasMarkMemo ? View.VISIBLE : View.GONE);
        } else {
            holder.markPicture.setVisibility(View.GONE);
            holder.markPictureLine.setVisibility(View.GONE);
        }

        // With a picture but no memo, the memo keeps its space as INVISIBLE; with neither, it is
        // GONE.
        if (!hasMarkMemo) {
            // 没有备注
            holder.memoView.setVisibility(hasMarkPicture ? View.INVISIBLE : View.GONE);
        } else {
            holder.memoView.setVisibility(View.VISIBLE);
            // A recycled holder keeps the margin from its last binding, so the margin is written
            // in both cases: 8dp converted by dip2px with a picture, 0 without.
            holder.memoView.setText(item.getMemo());
            // 有图片时需要进行偏移
            ((ViewGroup.MarginLayoutParams) holder.memoView.getLayoutParams()).leftMargin =
                    hasMarkPicture ? MoneyUtils.dip2px(context, 8) : 0;
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes straight from rows, so view types and binding always agree with the last
        // rebuild.
        return rows.get(position).type;
    }

    /**
     * Running total for one day row; rebuildRows adds to sum as it walks that day's items.
     */
    private static final class DayGroup {
        final Date date;
        double sum;
        public DayGroup(Date date) {
            this.date = date;
        }
    }

    /**
     * One display row, where type is a TYPE_* constant and data is null for the header, a
     * CategoryEntry for a group, a DayGroup for a day and a ChargeItemData for an item.
     */
    private static final class ItemWrapper {
        final int type;
        final Object data;
        ItemWrapper(int type, Object data) {
            this.type = type;
            this.data = data;
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        JZImageView typeIcon;
        TextView typeName;
        TextView moneyView;
        View markPicture;
        View markPictureLine;
        TextView memoView;

        ItemViewHolder(View itemView) {
            super(itemView);
            typeIcon = itemView.findViewById(R.id.type_icon);
            typeName = itemView.findViewById(R.id.type_name);
            moneyView = itemView.findViewById(R.id.money);
            markPicture = itemView.findViewById(R.id.mark_picture);
            markPictureLine = itemView.findViewById(R.id.mark_picture_line);
            memoView = itemView.findViewById(R.id.account_memo);
        }
    }

    public static class DayViewHolder extends RecyclerView.ViewHolder {
        TextView dateView;
        TextView moneyView;

        DayViewHolder(View itemView) {
            super(itemView);
            dateView = itemView.findViewById(R.id.date);
            moneyView = itemView.findViewById(R.id.money);
        }
    }

    /**
     * Finds the group row's views once per inflated layout; bindGroup and the click listener both
     * rotate arrowView, and bindGroup also tints it.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView dateView;
        TextView moneyView;
        TextView percentView;
        TextView maxView;
        JZImageView arrowView;

        GroupViewHolder(View itemView) {
            super(itemView);
            dateView = itemView.findViewById(R.id.date);
            moneyView = itemView.findViewById(R.id.money);
            percentView = itemView.findViewById(R.id.percent);
            maxView = itemView.findViewById(R.id.max);
            arrowView = itemView.findViewById(R.id.arrow);
        }
    }
}
