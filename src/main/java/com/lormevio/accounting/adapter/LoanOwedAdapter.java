/*
 * Shows loan or owed records in a RecyclerView, with at most one ad row. The records and their
 * interest values live in two parallel lists that are replaced, appended to and trimmed together.
 * When the ad list is non-empty, the ad takes adapter position 1, so record 0 stays at position 0
 * and record i (for i ≥ 1) moves to position i + 1. Binding, click handling and removal notices
 * all apply this same mapping. Tapping a record opens one of two detail screens and logs an
 * analytics event.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.template.AdTemplate;
import com.lormevio.accounting.ad.view.AdView;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoanOwedDetailActivity;
import com.lormevio.accounting.jz.LoanOwedEndDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AnalyticsUtils;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.MoneyUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoanOwedAdapter extends RecyclerView.Adapter {

    private Context context;
    // 0代表“借出款”列表，其他代表“欠款”列表
    private int listType;
    /**
     * Index-aligned with interests: entry i of one list belongs with entry i of the other, so
     * every change here is made to both lists.
     */
    private List<LoanOwed> loanOweds = new ArrayList<>();
    // 大于 0 时显示相机图标
    private List<Integer> interests = new ArrayList<>();
    /**
     * When adInfos is non-empty, one ad row is added after the first record, and every later
     * record shifts down one position.
     */
    private String adSpaceId;
    private List<AdTemplate> adInfos;
    private static final int TYPE_DATA = 0;
    private static final int TYPE_AD = 1;

    public LoanOwedAdapter(Context context, int listType) {
        this.context = context;
        this.listType = listType;
    }

    /**
     * A null record list is ignored. A list whose size differs from interestList is dropped
     * without notice, which keeps the two lists aligned. With addToTail false, both lists are
     * replaced; otherwise both are appended to. Either way all rows are rebound.
     */
    public void updateLoanOwedList(List<LoanOwed> loanOwedList, List<Integer> interestList, boolean addToTail) {
        if (loanOwedList != null) {
            if (loanOwedList.size() != interestList.size()) {
                return;
            }
            if (!addToTail) {
                loanOweds.clear();
                interests.clear();
                interests.addAll(interestList);
                loanOweds.addAll(loanOwedList);
            } else {
                loanOweds.addAll(loanOwedList);
                interests.addAll(interestList);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Linear scan. TextUtils.equals treats two null ids as equal.
     */
    public boolean containsLoanId(String loanId) {
        for (LoanOwed loanOwed : loanOweds) {
            if (TextUtils.equals(loanOwed.getLoanId(), loanId)) {
                return true;
            }
        }
        return false;
    }

    public boolean removeLoanId(String loanId) {
        // When the only record is removed, getItemCount drops to 0 even with ads (for example from
        // 2 to 0). A single item-removed notice could not describe that, so all rows are rebound
        // instead.
        if (loanOweds.size() == 1 && TextUtils.equals(loanOweds.get(0).getLoanId(), loanId)) {
            loanOweds.clear();
            interests.clear();
            notifyDataSetChanged();
            return true;
        } else {
            Iterator<LoanOwed> iterator = loanOweds.iterator();
            int index = 0;
            while (iterator.hasNext()) {
                if (TextUtils.equals(iterator.next().getLoanId(), loanId)) {
                    iterator.remove();
                    // Removes the interest at the same index, so both lists stay aligned.
                    interests.remove(index);
                    // Converts the record index to an adapter position. Record 0 stays at 0, and
                    // later records shift past the ad: index 2 with ads gives position 3.
                    notifyItemRemoved(index > 0 && adInfos != null && adInfos.size() > 0 ? index + 1 : index);
                    return true;
                }
                index++;
            }
            return false;
        }
    }

    /**
     * The ad row's presence changes every later position, so all rows are rebound.
     */
    public void setAdData(List<AdTemplate> infos, String spaceId) {
        this.adInfos = infos;
        this.adSpaceId = spaceId;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_AD) {
            // The ad layout's root view is cast to AdView, so that layout must have an AdView at
            // its root.
            AdView adView = (AdView) LayoutInflater.from(context).inflate(R.layout.list_ad_item, parent, false);
            return new AdViewHolder(adView);
        }
        final LoanOwedViewHolder holder = new LoanOwedViewHolder(LayoutInflater.from(context).inflate(R.layout.loan_owed_data_item, parent, false));
        // The listener is set once per holder and reads the holder's position at click time,
        // because the holder is later rebound to other rows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.getAdapterPosition();
                // A negative position means the holder is not currently tied to a row, for example
                // while it is being removed.
                if (index < 0) return;
                // This is the reverse of the mapping in removeLoanId: position 2 with ads gives
                // record 1.
                if (index > 0 && adInfos != null && adInfos.size() > 0) {
                    index -= 1;
                }
                LoanOwed loanOwed = loanOweds.get(index);
                String fundId = loanOwed.getThisFund().getFundId();
                if (loanOwed.getIsEnd() == 0) {
                    // 进入欠款或借款详情界面
                    Intent intent = LoanOwedDetailActivity.newIntent(context, loanOwed.getLoanId(), loanOwed.getType());
                    context.startActivity(intent);
                    // The event name depends on the last character of the record's fund id, not on
                    // listType.
                    if (fundId.charAt(fundId.length() - 1) == '5') {
                        AnalyticsUtils.onEvent(JZApp.getAppContext(), "loan_detail", "借出款详情");
                    } else {
                        AnalyticsUtils.onEvent(JZApp.getAppContext(), "owed_detail", "欠款详情");
                    }
                } else {
                    // 进入欠款或借款结清详情界面
                    Intent intent = LoanOwedEndDetailActivity.newIntent(context, loanOwed.getLoanId(), loanOwed.getType());
                    context.startActivity(intent);
                    if (fundId.charAt(fundId.length() - 1) == '5') {
                        AnalyticsUtils.onEvent(JZApp.getAppContext(), "loan_end_detail", "借出款结清详情");
                    } else {
                        AnalyticsUtils.onEvent(JZApp.getAppContext(), "owed_end_detail", "欠款结清详情");
                    }
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        boolean hasAd = adInfos != null && adInfos.size() > 0;

        if (getItemViewType(position) == TYPE_DATA) {
            // Same position-to-record mapping as the click handler. The ad row never reaches here
            // because getItemViewType sends position 1 to the ad branch.
            int realPos = hasAd && position > 0 ? position - 1 : position;
            bindLoanOwedItem((LoanOwedViewHolder) holder, realPos);
        } else {
            ((AdViewHolder) holder).adView.setAdData(adInfos, adSpaceId);
        }
    }

    /**
     * The camera icon is shown only when the interest is above 0. The divider is shown only when
     * both that icon and a non-empty memo appear.
     */
    private void bindLoanOwedItem(LoanOwedViewHolder holder, int position) {
        LoanOwed loanOwed = loanOweds.get(position);
        int interest = interests.get(position);
        holder.divider.setVisibility(View.GONE);
        holder.cameraIcon.setVisibility(interest > 0 ? View.VISIBLE : View.GONE);
        if (TextUtils.isEmpty(loanOwed.getMemo())) {
            holder.memoView.setVisibility(View.GONE);
        } else {
            if (interest > 0) {
                holder.divider.setVisibility(View.VISIBLE);
            }
            holder.memoView.setVisibility(View.VISIBLE);
            holder.memoView.setText(loanOwed.getMemo());
        }
        String person;
        String money;
        String date;
        // listType 0 formats the amount as stored; any other list type negates it first and uses
        // the owed wording.
        if (listType == 0) {
            person = "被" + loanOwed.getLenderOrBorrower() + "借";
            money = MoneyUtils.formatMoney(loanOwed.getLoanOwedMoney(), true, false);
            date = "借出日期：" + DateUtil.formatDate(loanOwed.getLoanOwedDate());
        } else {
            person = "欠" + loanOwed.getLenderOrBorrower() + "钱款";
            money = MoneyUtils.formatMoney(-loanOwed.getLoanOwedMoney(), true, false);
            date = "欠款日期：" + DateUtil.formatDate(loanOwed.getLoanOwedDate());
        }

        // The person text is shrunk only when it is longer than 10 characters and a memo shares
        // the row. Money text longer than 10 characters is shrunk too.
        if (person.length() > 10 && !TextUtils.isEmpty(loanOwed.getMemo())) {
            holder.personView.setTextSize(14);
        }
        if (money.length() > 10) {
            holder.moneyView.setTextSize(16);
        }
        holder.personView.setText(person);
        holder.moneyView.setText(money);
        holder.dateView.setText(date);
        String fundId = loanOwed.getThisFund().getFundId();
        // The icon follows the same fund-id last-character rule as the click handler.
        if (fundId.charAt(fundId.length() - 1) == '5') {
            holder.icon.setImageResource(R.drawable.ft_jiechukuan);
        } else {
            holder.icon.setImageResource(R.drawable.ft_qiankuan);
        }
        // The end icon is shown only when isEnd is non-zero; the click handler uses the same test
        // to pick the end detail screen.
        if (loanOwed.getIsEnd() == 0) {
            holder.endIcon.setVisibility(View.GONE);
        } else {
            holder.endIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // With no records there are no rows at all, so the ad never appears alone.
        if (loanOweds.size() == 0) {
            return 0;
        }
        return loanOweds.size() + (adInfos != null && adInfos.size() > 0 ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 1 can be the ad. With ads and a single record the count is 2, and position
        // 1 is the ad.
        return position == 1 && adInfos != null && adInfos.size() > 0 ? TYPE_AD : TYPE_DATA;
    }

    static class AdViewHolder extends RecyclerView.ViewHolder {

        AdView adView;

        AdViewHolder(AdView adView) {
            super(adView);
            this.adView = adView;
        }
    }

    /**
     * Looks up the row's child views once, so binding does not search the view tree again.
     */
    static class LoanOwedViewHolder extends RecyclerView.ViewHolder {
        JZImageView icon;
        TextView personView;
        TextView memoView;
        TextView moneyView;
        TextView dateView;
        JZImageView endIcon;
        JZImageView cameraIcon;
        View divider;

        LoanOwedViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            personView = itemView.findViewById(R.id.person);
            memoView = itemView.findViewById(R.id.memo);
            moneyView = itemView.findViewById(R.id.money);
            dateView = itemView.findViewById(R.id.date);
            endIcon = itemView.findViewById(R.id.end_icon);
            cameraIcon = itemView.findViewById(R.id.iv_camera);
            divider = itemView.findViewById(R.id.div);
        }
    }
}
