/*
 * Shows two pages of loan or owed records, one list type for the whole adapter. Each page has a
 * PageHolder that keeps its own LoanOwedAdapter, cached page view, totals and paging flags. Pages
 * are inflated on their first instantiateItem and reused after that, because destroyItem only
 * detaches the view. setPageData and updateTotals push data into the holders. Scrolling near the
 * end of a list asks OnLoadMoreListener for more, and the request stays blocked until the next
 * setPageData. updateEmptyState switches a page between its totals area and an empty view, which
 * on page 0 can show an ad.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.template.AdTemplate;
import com.lormevio.accounting.ad.view.AdView;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.util.MoneyUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Description : 欠款与借出款管理界面 Page 适配器
 */

public class LoanOwedPagerAdapter extends PagerAdapter {

    // 当前列表类型：0为借出款列表，其他为欠款列表
    private int listType;
    // 广告信息
    private List<AdTemplate> adInfos;
    // 广告位 Id
    private String adSpaceId;
    // 该 Adapter 持有的各页的配置信息
    private List<PageHolder> pageHolders = new ArrayList<>(3);
    private Context context;

    private OnLoadMoreListener loadMoreListener;

    /**
     * currentSize is the page adapter's item count, which includes the ad row when one is shown.
     */
    public interface OnLoadMoreListener {
        void onLoadMore(int listType, int pageId, int currentSize);
    }

    public LoanOwedPagerAdapter(Context context, int listType, OnLoadMoreListener listener) {
        this.context = context;
        this.listType = listType;
        this.loadMoreListener = listener;
        // The second argument is the page index, stored in PageHolder.listType. updateEmptyState
        // checks it to find page 0.
        pageHolders.add(new PageHolder(new LoanOwedAdapter(context, listType), 0));
        pageHolders.add(new PageHolder(new LoanOwedAdapter(context, listType), 1));
    }

    /**
     * LoanOwedAdapter reports 0 items when it has no records, even with ads, so this is true only
     * when the page has records.
     */
    public boolean hasItems(int pageId) {
        return pageHolders.get(pageId).adapter.getItemCount() > 0;
    }

    public boolean containsLoanId(int pageId, String loanId) {
        return pageHolders.get(pageId).adapter.containsLoanId(loanId);
    }

    public boolean removeLoanId(int pageId, String loanId) {
        final PageHolder pageHolder = pageHolders.get(pageId);
        if (pageHolder.adapter.removeLoanId(loanId)) {
            // Refreshes the page so that removing its last record shows the empty view.
            updateEmptyState(pageHolder);
            return true;
        }
        return false;
    }

    public void setAdData(List<AdTemplate> infos, String spaceId) {
        // Puts the ad row into page 0's list. setAdDataAndRefresh instead stores ads for the empty
        // view. Neither touches page 1.
        pageHolders.get(0).adapter.setAdData(infos, spaceId);
    }

    public void setAdDataAndRefresh(List<AdTemplate> infos, String spaceId) {
        this.adInfos = infos;
        this.adSpaceId = spaceId;
        updateEmptyState(pageHolders.get(0));
    }

    public int getItemCountAt(int pageId) {
        return pageHolders.get(pageId).adapter.getItemCount();
    }

    public void setPageData(List<LoanOwed> loanOweds, List<Integer> interests, int pageId, boolean append, boolean hasMore) {
        PageHolder pageHolder = pageHolders.get(pageId);
        // Clearing loading re-enables the scroll listener's requests; hasMore false stops further
        // requests.
        pageHolder.loading = false;
        pageHolder.hasMore = hasMore;
        pageHolder.adapter.updateLoanOwedList(loanOweds, interests, append);
        updateEmptyState(pageHolder);
    }

    /**
     * totals.get(i) is page i's money and totals.get(i + 2) is its interest, so at least four
     * entries are needed. Values are stored in the holder even before the page is inflated, so
     * instantiateItem can show them later.
     */
    public void updateTotals(List<Double> totals) {
        if (totals == null) return;
        for (int i = 0; i < pageHolders.size(); i++) {
            View pageView = pageHolders.get(i).pageView;
            double totalMoney = totals.get(i);
            double totalInterest = totals.get(i + 2);
            if (listType != 0) {
                // The interest is negated for any list type other than 0, and the holder stores
                // the value with that sign.
                totalInterest = -totalInterest;
            }
            pageHolders.get(i).totalMoney = totalMoney;
            pageHolders.get(i).totalInterest = totalInterest;
            if (pageView == null) continue;
            TextView totalMoneyView = pageView.findViewById(R.id.total_money);
            TextView totalInterestView = pageView.findViewById(R.id.total_interest);
            String totalMoneyText;
            String totalInterestText;
            if (listType == 0) {
                totalMoneyText = String.format("累计借出款：%s", MoneyUtils.formatMoney(totalMoney, true, false));
                totalInterestText = String.format("利息收入：%s", MoneyUtils.formatMoney(totalInterest, true, false));
            } else {
                totalMoneyText = String.format("累计欠款：%s", MoneyUtils.formatMoney(totalMoney, true, false));
                totalInterestText = String.format("利息支出：%s", MoneyUtils.formatMoney(totalInterest, true, false));
            }
            totalMoneyView.setText(totalMoneyText);
            totalInterestView.setText(totalInterestText);
            // The interest line is hidden when the interest is exactly zero.
            totalInterestView.setVisibility(totalInterest == 0.0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getCount() {
        return pageHolders.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final PageHolder pageHolder = pageHolders.get(position);
        // Inflates and wires the page only once. On later calls the cached view is re-added as it
        // is.
        if (pageHolder.pageView == null) {
            View pageView = LayoutInflater.from(context).inflate(R.layout.list_loan_owed_list_data, container, false);
            // 缓存页布局
            pageHolder.pageView = pageView;
            // 配置 RecyclerView
            RecyclerView dataList = pageView.findViewById(R.id.data_list);
            dataList.setAdapter(pageHolder.adapter);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            dataList.setLayoutManager(layoutManager);
            // 配置合计数据（保存的利息已按列表类型调整过符号）
            double totalMoney = pageHolder.totalMoney;
            double totalInterest = pageHolder.totalInterest;
            TextView totalMoneyView = pageView.findViewById(R.id.total_money);
            TextView totalInterestView = pageView.findViewById(R.id.total_interest);
            String totalMoneyText;
            String totalInterestText;
            if (listType == 0) {
                totalMoneyText = String.format("累计借出款：%s", MoneyUtils.formatMoney(totalMoney, true, false));
                totalInterestText = String.format("利息收入：%s", MoneyUtils.formatMoney(totalInterest, true, false));
            } else {
                totalMoneyText = String.format("累计欠款：%s", MoneyUtils.formatMoney(totalMoney, true, false));
                totalInterestText = String.format("利息支出：%s", MoneyUtils.formatMoney(totalInterest, true, false));
            }
            totalMoneyView.setText(totalMoneyText);
            totalInterestView.setText(totalInterestText);
            totalInterestView.setVisibility(totalInterest == 0.0 ? View.GONE : View.VISIBLE);
            // 添加列表滚动监听器，用于处理自动加载
            dataList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (!pageHolder.loading && pageHolder.hasMore) {
                        int visCount = layoutManager.getChildCount();
                        int itemCount = layoutManager.getItemCount();
                        // Requests more data when the last visible row is within 3 rows of the
                        // end. For example, first visible 10, visible count 7 and item count 20
                        // give 17 ≥ 17, so a load starts.
                        if (visCount + layoutManager.findFirstVisibleItemPosition() >= itemCount - 3) {
                            if (loadMoreListener != null) {
                                // loading is set before the callback, so further scroll events
                                // send no duplicate requests until setPageData clears it.
                                pageHolder.loading = true;
                                // position here is the page index captured when the page was first
                                // inflated.
                                loadMoreListener.onLoadMore(listType, position, pageHolder.adapter.getItemCount());
                            }
                        }
                    }
                }
            });
        }
        // 更新界面空状态
        updateEmptyState(pageHolder);
        // The cached view is added again on each call, so destroyItem must have detached it first.
        container.addView(pageHolder.pageView);
        return pageHolder.pageView;
    }

    /**
     * Does nothing before the page is inflated. An empty page shows the empty view and hides the
     * totals. A page with records hides the empty view again only if it is currently shown.
     */
    private void updateEmptyState(PageHolder pageHolder) {
        if (pageHolder.pageView == null) {
            return;
        }
        View emptyView = pageHolder.pageView.findViewById(R.id.empty_list);
        if (pageHolder.adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            pageHolder.pageView.findViewById(R.id.money_layout).setVisibility(View.GONE);
            AdView adView = emptyView.findViewById(R.id.ad_loan_owed_empty);
            View emptyHint = emptyView.findViewById(R.id.empty_hint);
            // Only page 0 can show an ad in its empty view. Otherwise the ad view gets null and
            // the text hint is shown.
            if (pageHolder.listType == 0) {
                if (adInfos != null && adInfos.size() > 0) {
                    adView.setAdData(adInfos, adSpaceId);
                    emptyHint.setVisibility(View.GONE);
                } else {
                    adView.setAdData(null, adSpaceId);
                    emptyHint.setVisibility(View.VISIBLE);
                }
            } else {
                adView.setAdData(null, adSpaceId);
                emptyHint.setVisibility(View.VISIBLE);
            }
        } else if (pageHolder.adapter.getItemCount() > 0) {
            if (emptyView.getVisibility() == View.VISIBLE) {
                emptyView.setVisibility(View.GONE);
                pageHolder.pageView.findViewById(R.id.money_layout).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; the holder keeps it for reuse.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    /**
     * 每个页面的配置数据
     */
    private static final class PageHolder {
        /**
         * Holds the page index (0 or 1), not the adapter's list type.
         */
        int listType;
        double totalMoney;
        double totalInterest;
        boolean loading;
        boolean hasMore;
        final LoanOwedAdapter adapter;
        /**
         * Null until instantiateItem first inflates the page.
         */
        View pageView;

        PageHolder(LoanOwedAdapter adapter, int listType) {
            this.adapter = adapter;
            this.listType = listType;
        }
    }
}
