/*
 * RecyclerView adapter for a statistics curve list: a fixed header row, then one row per period
 * with income, expense and balance, and each period can expand to show its pie-category or member
 * rows beneath it. setData copies the periods and their entries into the adapter's own collections
 * and keeps expansion only for period ids that still exist. refreshItems then flattens everything
 * into `items` and lets DiffUtil dispatch the changes, on the main thread only. Clicking an entry
 * row walks back to its period row, clips that period's dates to the chosen range and to today,
 * and starts a detail or bill-flow activity.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.DetailedStats;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.jz.Form2BillFlowActivity;
import com.lormevio.accounting.jz.Form2CurveItemDetailActivity;
import com.lormevio.accounting.ui.ColorCircleDrawable;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.MoneyUtils;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Form2CurveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used here only to log a click whose parent period row cannot be found.
     */
    private Logger logger = new Logger("Form2CurveAdapter");
    private Context context;
    /**
     * Period rows in display order; replaced wholesale on each setData call.
     */
    private List<DetailedStats.DailyStat> groups = new ArrayList<>();
    /**
     * Entries per period, keyed by the period id; refreshItems lists them under an expanded
     * period, and bindGroup dims the arrow when the list is absent or empty.
     */
    private Map<String, List<DetailedStats.FormItem>> groupMembers = new HashMap<>();
    /**
     * Ids of the periods the user has expanded; setData prunes ids that are no longer present, so
     * the set cannot grow with stale ids.
     */
    private Set<String> expandedGroups = new HashSet<>();
    /**
     * Flattened rows that positions index into. Index 0 is always the header, because both the
     * constructor and refreshItems put it first.
     */
    private List<ListItem> items = new ArrayList<>();
    private View headerView;
    private String curveKey;
    private ArrayList<AccountBook> accountBooks;
    private ArrayList<FormMember> members;
    private Date startDate;
    private Date endDate;
    /**
     * Column to highlight in group and member rows, indexing {out, in, left}: 0 highlights out, 1
     * in, 2 left, and any other value highlights none. bindPie also treats 2 specially.
     */
    private int flowType;
    private boolean includeEmpty;
    /**
     * Period granularity per the code's own comments: 1 day, 2 week, 3 month, 4 year. Any other
     * value leaves the group date text null and makes entry clicks throw.
     */
    private int curveStType;
    private boolean showAll;
    /**
     * These constants are both the ListItem kinds and the RecyclerView view types returned by
     * getItemViewType.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_GROUP = 1;
    private static final int TYPE_PIE = 2;
    private static final int TYPE_MEMBER = 3;

    public Form2CurveAdapter(Context context, View headerView) {
        this.context = context;
        this.headerView = headerView;
        // Seeds the header so it shows before any data arrives.
        this.items.add(new ListItem(TYPE_HEADER, null));
    }

    /**
     * Must run on the main thread, since refreshItems throws otherwise. accountBooks and members
     * are kept by reference and later handed to the launched activities.
     */
    public void setData(String curveKey, boolean showAll,
                        ArrayList<AccountBook> accountBooks,
                        ArrayList<FormMember> members,
                        Date startDate, @android.support.annotation.Nullable Date endDate, int flowType,
                        boolean includeEmpty, int curveStType,
                        List<DetailedStats.DailyStat> groups,
                        Map<String, List<DetailedStats.FormItem>> groupMembers) {
        this.groups.clear();
        this.groups.addAll(groups);
        this.groupMembers.clear();
        this.groupMembers.putAll(groupMembers);
        this.showAll = showAll;
        this.curveKey = curveKey;
        this.accountBooks = accountBooks;
        this.members = members;
        this.startDate = startDate;
        this.endDate = endDate;
        this.flowType = flowType;
        this.includeEmpty = includeEmpty;
        this.curveStType = curveStType;
        // Carries over expansion state only for periods that survive the reload. For example, if
        // {A, B} were expanded and the new data has B and C, only B stays expanded.
        Set<String> newExpandedGroups = new HashSet<>();
        for (DetailedStats.DailyStat group : groups) {
            if (expandedGroups.contains(group.id)) {
                newExpandedGroups.add(group.id);
            }
        }
        expandedGroups = newExpandedGroups;
        // Forces every surviving non-header row to be rebound. The cached display settings
        // (flowType, curveStType and so on) may have changed even where the row's own content
        // compares equal.
        refreshItems(true);
    }

    /**
     * Rebuilds `items` from groups, expandedGroups and groupMembers, then diffs it against the
     * previous snapshot. With forceRefresh every matched row is reported as changed.
     */
    private void refreshItems(boolean forceRefresh) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new RuntimeException("Can't call notifyChange at no UI-Thread");
        }
        // A copy is required because `items` is cleared and refilled in place, and `newItems`
        // below is the same list object.
        final List<ListItem> oldItems = new ArrayList<>(items);
        items.clear();
        items.add(new ListItem(TYPE_HEADER, null));
        for (DetailedStats.DailyStat group : groups) {
            ListItem item = new ListItem(TYPE_GROUP, group);
            items.add(item);
            if (expandedGroups.contains(group.id)) {
                //group已展开,需要添加group下的members
                List<DetailedStats.FormItem> members = groupMembers.get(group.id);
                // An expanded period with a null or empty entry list contributes only its own row.
                if (members != null && members.size() > 0) {
                    for (DetailedStats.FormItem member : members) {
                        // The row type is chosen per entry, so one period may mix pie rows and
                        // member rows.
                        ListItem item2 = new ListItem(member.isPie ? TYPE_PIE : TYPE_MEMBER, member);
                        items.add(item2);
                    }
                }
            }
        }
        final List<ListItem> newItems = items;
        // Runs synchronously with move detection on. By the time dispatchUpdatesTo fires, `items`
        // already holds the new rows, which is the state the adapter must report when the
        // notifications arrive.
        DiffUtil.calculateDiff(new DiffUtil.Callback() {

            @Override
            public int getOldListSize() {
                return oldItems.size();
            }

            @Override
            public int getNewListSize() {
                return newItems.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // The header pair is matched directly; its data is null and must not reach the
                // casts below.
                if (oldItemPosition == 0 && newItemPosition == 0) {
                    return true;
                }
                ListItem oldItem = oldItems.get(oldItemPosition);
                ListItem newItem = newItems.get(newItemPosition);
                if (oldItem.type != newItem.type) {
                    return false;
                }
                // Pie and member rows both go through isSameMember. The type check above ensures
                // the two sides are the same kind.
                if (oldItem.type == TYPE_GROUP) {
                    return DetailedStats.isSameGroup((DetailedStats.DailyStat) oldItem.data, (DetailedStats.DailyStat) newItem.data);
                } else {
                    return DetailedStats.isSameMember((DetailedStats.FormItem) oldItem.data, (DetailedStats.FormItem) newItem.data);
                }
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                if (oldItemPosition == 0 && newItemPosition == 0) {
                    return true;
                }
                // A forced refresh reports every non-header row as changed, so all of them are
                // rebound.
                if (forceRefresh) {
                    return false;
                }
                ListItem oldItem = oldItems.get(oldItemPosition);
                ListItem newItem = newItems.get(newItemPosition);
                if (oldItem.type != newItem.type) {
                    return false;
                }
                if (oldItem.type == TYPE_GROUP) {
                    return DetailedStats.isSameGroupContent((DetailedStats.DailyStat) oldItem.data, ((DetailedStats.DailyStat) newItem.data));
                } else {
                    // Entry rows reuse the identity check as their content check, so an entry
                    // matched by identity is not rebound unless forceRefresh is set.
                    return DetailedStats.isSameMember((DetailedStats.FormItem) oldItem.data, (DetailedStats.FormItem) newItem.data);
                }
            }
        }, true).dispatchUpdatesTo(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // The caller's headerView is reused as-is; an anonymous subclass is needed because
            // RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(headerView) {
            };
        } else if (viewType == TYPE_GROUP) {
            View groupView = LayoutInflater.from(context).inflate(R.layout.list_form2_curve_group, parent, false);
            final GroupViewHolder groupHolder = new GroupViewHolder(groupView);
            groupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is negative (NO_POSITION) while the holder is pending or
                    // removed. Together with the size check, this stops a stale click from
                    // indexing `items`.
                    int posiion = groupHolder.getAdapterPosition();
                    if (posiion < 0) {
                        return;
                    }
                    if (posiion >= items.size()) {
                        return;
                    }
                    ListItem item = items.get(posiion);
                    if (item.type != TYPE_GROUP) {
                        Log.e("---", "group click event with not group type!!!");
                        return;
                    }
                    DetailedStats.DailyStat group = (DetailedStats.DailyStat) item.data;
                    // Toggles expansion and animates the arrow. 180 degrees means expanded and 0
                    // collapsed, matching the static rotation that bindGroup applies.
                    if (expandedGroups.contains(group.id)) {
                        expandedGroups.remove(group.id);
                        groupHolder.arrow.animate().rotation(0f).start();
                    } else {
                        expandedGroups.add(group.id);
                        groupHolder.arrow.animate().rotation(180f).start();
                    }
                    // Uses a non-forced refresh, so only the inserted or removed entry rows
                    // animate. The clicked period compares equal in content and is not rebound
                    // over its arrow animation.
                    refreshItems(false);
                }
            });
            return groupHolder;
        } else if (viewType == TYPE_PIE) {
            View pieView = LayoutInflater.from(context).inflate(R.layout.list_form2_pie_item, parent, false);
            // Pie rows take their background from the current skin rather than the layout.
            pieView.setBackgroundDrawable(SkinManager.getInstance().getResources().getDrawable("skin_bg_transparent_view_selector"));
            final PieViewHolder pieHolder = new PieViewHolder(pieView);
            pieView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = pieHolder.getAdapterPosition();
                    if (position < 0) {
                        return;
                    }
                    if (position >= items.size()) {
                        return;
                    }
                    openCurveDetail(position);
                }
            });
            return pieHolder;
        } else if (viewType == TYPE_MEMBER) {
            View memberView = LayoutInflater.from(context).inflate(R.layout.list_form2_curve_member_item, parent, false);
            final MemberViewHolder memberHolder = new MemberViewHolder(memberView);
            memberView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = memberHolder.getAdapterPosition();
                    if (position < 0) {
                        return;
                    }
                    if (position >= items.size()) {
                        return;
                    }
                    openBillFlow(position);
                }
            });
            return memberHolder;
        } else {
            throw new RuntimeException("unknown type!");
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header position matches no branch and is never bound; it shows whatever headerView
        // already contains.
        int type = getItemViewType(position);
        if (type == TYPE_GROUP) {
            bindGroup((GroupViewHolder) holder, position);
        } else if (type == TYPE_PIE) {
            bindPie((PieViewHolder) holder, position);
        } else if (type == TYPE_MEMBER) {
            bindMember((MemberViewHolder) holder, position);
        }
    }

    private void bindGroup(GroupViewHolder holder, int position) {
        ListItem item = items.get(position);
        DetailedStats.DailyStat group = (DetailedStats.DailyStat) item.data;
        String groupDate = null;
        // Builds a multi-line label per granularity. For weekly periods the end label adds 6 * 24
        // * 3600 * 1000 = 518,400,000 ms to the start, a value that still fits in an int.
        // getYear() + 1900 is used because Date.getYear returns the year minus 1900.
        if (curveStType == 1) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日\nyyyy年", Locale.getDefault());
            groupDate = sdf.format(group.date);
        } else if (curveStType == 2) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM.dd", Locale.getDefault());
            groupDate = String.format(Locale.getDefault(), "%s-%s\n%04d年", sdf.format(group.date), sdf.format(new Date(group.date.getTime() + 6 * 24 * 3600 * 1000)), (group.date.getYear() + 1900));
        } else if (curveStType == 3) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM月\nyyyy年", Locale.getDefault());
            groupDate = sdf.format(group.date);
        } else if (curveStType == 4) {
            groupDate = String.format(Locale.getDefault(), "%04d年", (group.date.getYear() + 1900));
        }
        holder.date.setText(groupDate);
        holder.in.setText(MoneyUtils.formatMoney(group.income));
        holder.out.setText(MoneyUtils.formatMoney(group.expense));
        // The balance shown is income minus expense and can be negative.
        holder.left.setText(MoneyUtils.formatMoney(group.income - group.expense));

        // Rotation is reapplied on every bind because holders are recycled between periods.
        holder.arrow.setRotation(expandedGroups.contains(group.id) ? 180f : 0f);
        String colorKey;
        List<DetailedStats.FormItem> members = groupMembers.get(group.id);
        // The arrow uses the secondary text colour when there are entries to reveal and the
        // divider colour otherwise.
        if (members != null && members.size() > 0) {
            colorKey = "skin_color_text_second";
        } else {
            colorKey = "skin_color_divider";
        }
        SkinResources skinResources = SkinManager.getInstance().getResources();
        holder.arrow.setImageColor(skinResources.getColor(colorKey));
        //设置文字颜色
        int colorSelect = SkinManager.getInstance().getResources().getColor("skin_color_text_third");
        int colorNormal = SkinManager.getInstance().getResources().getColor("skin_color_text_primary");
        // The array order fixes the flowType mapping. For example, flowType 1 colours `in` with
        // skin_color_text_third and the other two with skin_color_text_primary.
        TextView[] views = {holder.out, holder.in, holder.left};
        for (int i = 0; i < views.length; ++i) {
            views[i].setTextColor(i == flowType ? colorSelect : colorNormal);
        }
    }

    private void bindPie(PieViewHolder holder, int position) {
        ListItem item = items.get(position);
        DetailedStats.FormItem pieItem = (DetailedStats.FormItem) item.data;
        double money = pieItem.money;
        // In the balance view (flowType 2), entries whose own flowType is 1 are shown negated.
        if (flowType == 2) {
            if (pieItem.flowType == 1) {
                money = -money;
            }
        }
        // The percentage uses the unsigned amount against its own side's total: entry flowType 0
        // divides by incomeTotal, and any other value divides by expenseTotal. For example, 25 of
        // 200 gives 0.125, shown as "12.5%". A zero total gives Infinity or NaN under double
        // division rather than an exception.
        float percent = 0;
        if (pieItem.flowType == 0) {
            percent = (float) (pieItem.money / pieItem.incomeTotal);
        } else {
            percent = (float) (pieItem.money / pieItem.expenseTotal);
        }
        holder.icon.setImageName(pieItem.icon, pieItem.color);
        holder.money.setText(MoneyUtils.formatMoney(money, flowType == 2, false));
        holder.name.setText(pieItem.name);
        holder.percent.setText(String.format(Locale.getDefault(), "%.1f%%", percent * 100));
    }

    private void bindMember(MemberViewHolder holder, int position) {
        ListItem item = items.get(position);
        DetailedStats.FormItem memberItem = (DetailedStats.FormItem) item.data;
        // The icon is a colour circle drawn from the member's name and colour, with a stroke of
        // the same colour.
        holder.icon.setImageDrawable(new ColorCircleDrawable(memberItem.name, memberItem.color));
        holder.icon.setStroke(memberItem.color);
        holder.name.setText(memberItem.name);
        holder.out.setText(MoneyUtils.formatMoney(memberItem.out));
        holder.in.setText(MoneyUtils.formatMoney(memberItem.in));
        // The member balance is in minus out.
        holder.left.setText(MoneyUtils.formatMoney(memberItem.in - memberItem.out, true, false));
        //设置文字颜色
        int colorSelect = SkinManager.getInstance().getResources().getColor("skin_color_text_third");
        int colorNormal = SkinManager.getInstance().getResources().getColor("skin_color_text_primary");
        TextView[] views = {holder.out, holder.in, holder.left};
        for (int i = 0; i < views.length; ++i) {
            views[i].setTextColor(i == flowType ? colorSelect : colorNormal);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    /**
     * One flattened row. data is null for the header, a DailyStat for a period row and a FormItem
     * for a pie or member row; the casts elsewhere rely on this pairing.
     */
    private static final class ListItem {
        final int type;
        final Object data;

        ListItem(int type, Object data) {
            this.type = type;
            this.data = data;
        }
    }

    /**
     * Child views are looked up once here so that binding does no view searches.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        TextView date;
        TextView out;
        TextView in;
        TextView left;
        JZImageView arrow;

        GroupViewHolder(View itemView) {
            super(itemView);
            date = (TextView) itemView.findViewById(R.id.form_curve_list_date);
            out = (TextView) itemView.findViewById(R.id.form_curve_list_out);
            in = (TextView) itemView.findViewById(R.id.form_curve_list_in);
            left = (TextView) itemView.findViewById(R.id.form_curve_list_left);
            arrow = (JZImageView) itemView.findViewById(R.id.form_curve_list_arrow);
        }
    }

    public static class PieViewHolder extends RecyclerView.ViewHolder {
        private JZImageView icon;
        private TextView name;
        private TextView percent;
        private TextView money;

        PieViewHolder(View itemView) {
            super(itemView);
            icon = (JZImageView) itemView.findViewById(R.id.type_icon);
            name = (TextView) itemView.findViewById(R.id.type_name);
            percent = (TextView) itemView.findViewById(R.id.type_percent);
            money = (TextView) itemView.findViewById(R.id.type_money);
        }
    }

    public static class MemberViewHolder extends RecyclerView.ViewHolder {
        JZImageView icon;
        TextView name;
        TextView out;
        TextView in;
        TextView left;
        ImageView arrow;

        MemberViewHolder(View itemView) {
            super(itemView);
            icon = (JZImageView) itemView.findViewById(R.id.form_curve_list_icon);
            name = (TextView) itemView.findViewById(R.id.form_curve_list_name);
            out = (TextView) itemView.findViewById(R.id.form_curve_list_out);
            in = (TextView) itemView.findViewById(R.id.form_curve_list_in);
            left = (TextView) itemView.findViewById(R.id.form_curve_list_left);
            arrow = (ImageView) itemView.findViewById(R.id.form_curve_list_arrow);
        }
    }

    /**
     * Entry rows always follow their own period row in `items`, so the first period row found
     * walking upward is the parent. The date-range logic below is repeated in openCurveDetail.
     */
    private void openBillFlow(int position) {
        ListItem item = items.get(position);
        DetailedStats.FormItem member = (DetailedStats.FormItem) item.data;
        DetailedStats.DailyStat group = null;
        for (int i = position - 1; i >= 0; --i) {
            ListItem parentItem = items.get(i);
            if (parentItem.type == TYPE_GROUP) {
                group = (DetailedStats.DailyStat) parentItem.data;
                break;
            }
        }
        if (group == null) {
            logger.d("form2 curve member item click, parent Group not found!!!");
            return;
        }
        Date groupDate = group.date;
        Calendar calendar = Calendar.getInstance();
        // `now` is read from the calendar after DateUtil.truncateToDay and later caps the range
        // end. The same calendar is then reused to compute the period's last day.
        DateUtil.truncateToDay(calendar);
        Date now = calendar.getTime();
        calendar.setTime(groupDate);
        // Turns the period start into its inclusive last day. A week adds 6 days, giving the
        // seventh day. A month adds one month then subtracts a day, so a month starting on the 1st
        // ends on that month's final day; a year works the same way.
        switch (curveStType) {
            case 1:
                //日趋势，日期为一天
                break;
            case 2:
                //周趋势，日期为一周，需要加6天
                calendar.add(Calendar.DAY_OF_MONTH, 6);
                break;
            case 3:
                //月趋势，日期为一月，需要加1个月后减去1天
                calendar.add(Calendar.MONTH, 1);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case 4:
                //年趋势，日期为一年，需要加1年后减去1天
                calendar.add(Calendar.YEAR, 1);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                break;
            default:
                throw new IllegalArgumentException("unknown curveStType!");
        }

        // The start is the later of the chosen startDate and the period start; startDate must be
        // non-null here.
        Date start = startDate.getTime() > groupDate.getTime() ? startDate : groupDate;
        // The end is the earliest of the optional endDate, the period's last day and today. A null
        // endDate is skipped by earliestDate.
        Date end = earliestDate(endDate, calendar.getTime(), now);
        // Narrows the member filter to the one FormMember whose id matches the clicked entry. The
        // list stays empty when none matches.
        ArrayList<FormMember> targetMembers = new ArrayList<>(1);
        for (FormMember member1 : members) {
            if (member1.id.equals(member.id)) {
                targetMembers.add(member1);
                break;
            }
        }
        Intent intent = Form2BillFlowActivity.newIntent(
                context,
                showAll,
                curveKey, accountBooks,
                targetMembers,
                start, //起始时间
                end, //结束时间
                member.id, //memberId
                flowType);
        context.startActivity(intent);
    }

    /**
     * Returns the earliest non-null date, or null if all are null; on equal times the first
     * argument wins.
     */
    private Date earliestDate(Date... dates) {
        long out = Long.MAX_VALUE;
        Date date = null;
        for (Date date1 : dates) {
            if (date1 != null && date1.getTime() < out) {
                out = date1.getTime();
                date = date1;
            }
        }
        return date;
    }

    /**
     * Uses the same parent lookup and date clipping as openBillFlow. It passes all members plus
     * the pie entry's flowType, name and colour instead of a single member.
     */
    private void openCurveDetail(int position) {
        ListItem item = items.get(position);
        DetailedStats.FormItem pie = (DetailedStats.FormItem) item.data;
        DetailedStats.DailyStat group = null;
        for (int i = position - 1; i >= 0; --i) {
            ListItem parentItem = items.get(i);
            if (parentItem.type == TYPE_GROUP) {
                group = (DetailedStats.DailyStat) parentItem.data;
                break;
            }
        }
        if (group == null) {
            logger.d("form2 curve member item click, parent Group not found!!!");
            return;
        }
        Date groupDate = group.date;
        Calendar calendar = Calendar.getInstance();
        DateUtil.truncateToDay(calendar);
        Date now = calendar.getTime();
        calendar.setTime(groupDate);
        switch (curveStType) {
            case 1:
                //日趋势，日期为一天
                break;
            case 2:
                //周趋势，日期为一周，需要加6天
                calendar.add(Calendar.DAY_OF_MONTH, 6);
                break;
            case 3:
                //月趋势，日期为一月，需要加1个月后减去1天
                calendar.add(Calendar.MONTH, 1);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case 4:
                //年趋势，日期为一年，需要加1年后减去1天
                calendar.add(Calendar.YEAR, 1);
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                break;
            default:
                throw new IllegalArgumentException("unknown curveStType!");
        }

        Date start = startDate.getTime() > groupDate.getTime() ? startDate : groupDate;
        Date end = earliestDate(endDate, calendar.getTime(), now);

        /**
         * 打开二级钻取界面
         */
        Intent intent = Form2CurveItemDetailActivity.newIntent(context,
                showAll,
                curveKey,
                this.accountBooks,
                members,
                start,
                end,
                pie.flowType,
                pie.name,
                pie.color
        );
        context.startActivity(intent);
    }

}
