/*
 * Drives a two-level ExpandableListView of fund accounts: the group list holds top-level accounts,
 * and a map keyed by each group's index in that list holds the sub-accounts shown under it.
 * setData replaces both together and refreshes, so the map's keys must match positions in the new
 * group list. Group rows summarize their children's names and show an expand indicator only when
 * children exist, and both row kinds draw a tinted or plain icon depending on whether a skin is
 * applied.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.MoneyUtils;
import com.skin.core.SkinManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FundAccountAdapter extends BaseExpandableListAdapter {

    private final Context context;
    /**
     * Groups in display order; their indices double as keys into childFunds.
     */
    private List<FundAccount> funds = new ArrayList<>();

    public FundAccountAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keyed by group position, not by an account id; a group with no entry has no children.
     */
    private Map<Integer, List<FundAccount>> childFunds = new HashMap<>();

    public void setData(List<FundAccount> dataFunds, Map<Integer, List<FundAccount>> childFunds) {
        this.funds.clear();
        this.childFunds.clear();
        this.funds.addAll(dataFunds);
        this.childFunds.putAll(childFunds);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy; changes made through it are not announced to the
     * view until notifyDataSetChanged is called.
     */
    public List<FundAccount> getFunds() {
        return funds;
    }

    public Map<Integer, List<FundAccount>> getChildFunds() {
        return childFunds;
    }

    @Override
    public int getGroupCount() {
        return funds.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<FundAccount> childFunds = this.childFunds.get(groupPosition);
        return childFunds == null ? 0 : childFunds.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return funds.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        List<FundAccount> list = childFunds.get(groupPosition);
        // Null when the group has no child list; an out-of-range childPosition in an existing list
        // throws from List.get.
        return list == null ? null : list.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // E.g. group 2, child 4 gives 205. Group g's children map to g*100+1 through g*100+100, so
        // ids stay distinct while every group has at most 100 children.
        return (groupPosition * 100 + childPosition + 1);
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from positions, so they shift whenever the data does.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Rows are recycled, so every visible state below is set on each call and nothing from a
        // previously shown group carries over.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_top_parent_fund, parent, false);
        }
        FundAccount fund = funds.get(groupPosition);
        JZImageView fundIcon = (JZImageView) convertView.findViewById(R.id.fund_ic);
        TextView fundName = (TextView) convertView.findViewById(R.id.fund_name);
        TextView childTv = (TextView) convertView.findViewById(R.id.tv_children);
        ImageView indicator = (ImageView) convertView.findViewById(R.id.indicator);
        View bottomDiv = convertView.findViewById(R.id.bottom_div);
        View topDiv = convertView.findViewById(R.id.top_div);

        String icon = fund.getIcon();
        // With a skin applied the icon is tinted in the secondary text color; otherwise it is
        // drawn by name untinted.
        if (SkinManager.getInstance().isSkinApplied()) {
            fundIcon.setImageState(new JZImageView.ImageStateBuilder()
                    .name(icon)
                    .tintColor(MoneyUtils.getColor(context, R.color.skin_color_text_second)));
        } else {
            fundIcon.setImageName(icon);
        }

        fundName.setText(fund.getAccountName());
        // Top divider only above the first group; bottom divider under every group except the
        // last.
        bottomDiv.setVisibility(groupPosition == getGroupCount() - 1 ? View.INVISIBLE : View.VISIBLE);
        topDiv.setVisibility(groupPosition == 0 ? View.VISIBLE : View.INVISIBLE);

        // An expanded group hides its bottom divider since its children follow directly; a
        // collapsed one shows it again unless it is the last group.
        if (isExpanded) {
            bottomDiv.setVisibility(View.INVISIBLE);
            indicator.setImageResource(R.drawable.ic_triangle_up);
        } else {
            if (groupPosition != getGroupCount() - 1) {
                bottomDiv.setVisibility(View.VISIBLE);
            }
            indicator.setImageResource(R.drawable.ic_triangle_down);
        }

        List<FundAccount> list = childFunds.get(groupPosition);
        if (list != null && list.size() > 0) {
            childTv.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            for (FundAccount f : list) {
                sb.append(f.getAccountName() + "、");
            }
            // Drops the trailing separator; e.g. children Cash and Card build Cash、Card、 and
            // display Cash、Card.
            childTv.setText(sb.substring(0, sb.length() - 1));
            indicator.setVisibility(View.VISIBLE);
        } else {
            childTv.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_secondary_parent_fund, parent, false);
        }

        JZImageView fundIcon = (JZImageView) convertView.findViewById(R.id.fund_ic);
        TextView fundName = (TextView) convertView.findViewById(R.id.fund_name);

        List<FundAccount> list = childFunds.get(groupPosition);
        // Assumes the list exists: the list view asks only for children that getChildrenCount
        // reported, and that is 0 when the map has no entry.
        FundAccount fund = list.get(childPosition);

        String icon = fund.getIcon();
        if (SkinManager.getInstance().isSkinApplied()) {
            fundIcon.setImageState(new JZImageView.ImageStateBuilder()
                    .name(icon)
                    .tintColor(MoneyUtils.getColor(context, R.color.skin_color_text_second)));
        } else {
            fundIcon.setImageName(icon);
        }

        fundName.setText(fund.getAccountName());
        // The last child of a group gets no bottom divider.
        convertView.findViewById(R.id.bottom_div).setVisibility(childPosition == list.size() - 1 ? View.GONE : View.VISIBLE);

        return convertView;

    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Lets child rows receive click events.
        return true;
    }

}
