/*
 * Shows a fund account's loan and owed records on two pager pages, loaded in pages of PAGE_SIZE,
 * with their totals. onCreate wires the two tabs and the add button, then reads the account. Only
 * when that read returns are the pager adapter and its list type created and loadData run.
 * loadData restarts both pages from offset 0 and asks for the totals. The adapter calls onLoadMore
 * for later pages, and a return to the screen reloads everything once the adapter exists.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.LoanOwedPagerAdapter;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.Result;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The loan and owed records of a lending (parent fund "10") or borrowing account, started with the
 * account's fund id: the open ones on the first page and the settled ones on the second, with
 * their totals, in a LoanOwedPagerAdapter. A tap opens the record; the button adds one on
 * AddLoanOwedActivity.
 */
public class LoanOwedRecordActivity extends BaseActivity implements LoanOwedPagerAdapter.OnLoadMoreListener {

    /**
     * Key under which getStartIntent stores the fund id that onCreate reads back.
     */
    public static final String EXTRA_FUND_ID = "PARAM_FUND_ID";
    /**
     * Rows per page query. A page that returns exactly this many rows is taken to have more, so 20
     * rows keep load-more on and 19 end it.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Read once in onCreate and used by every query and by the add screen.
     */
    private String fundId;
    /**
     * Stays null until the account query returns. The load callbacks dereference it, and they only
     * start after it is set.
     */
    private LoanOwedPagerAdapter pagerAdapter;

    public static Intent getStartIntent(Context context, String fundId) {
        Intent intent = new Intent(context, LoanOwedRecordActivity.class);
        intent.putExtra(EXTRA_FUND_ID, fundId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_owed_record);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.fund_loan_owed_record);
        fundId = getIntent().getStringExtra(EXTRA_FUND_ID);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        // The tabs only switch the pager. Index 0 is the open page and 1 the settled one, the same
        // values loadPage passes as pageId.
        findViewById(R.id.tab_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });
        findViewById(R.id.tab_ended).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
        findViewById(R.id.add_loan_owed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoanOwedRecordActivity.this, AddLoanOwedActivity.class);
                // The add screen gets this account's fund id as its own fund.
                intent.putExtra(AddLoanOwedActivity.EXTRA_THIS_FUND_ID, fundId);
                startActivity(intent);
            }
        });
        // The adapter's list type depends on the account, so the adapter is built in this
        // callback. On a failed read no adapter exists and the pages stay empty.
        addDisposable(DaoProvider.getInstance().getFundAccountDao()
                .getFundAccountById(this, JZApp.getCurrentUserId(), fundId)
                .compose(JZApp.<Result<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<Result<FundAccount>>() {
                    @Override
                    public void accept(Result<FundAccount> result) {
                        FundAccount account = result.orNull();
                        // Example: a parent with fund id "10" gives list type 0. Any other parent,
                        // no parent or a missing account gives 1.
                        int listType = account != null && account.getParent() != null
                                && "10".equals(account.getParent().getFundId()) ? 0 : 1;
                        pagerAdapter = new LoanOwedPagerAdapter(LoanOwedRecordActivity.this, listType,
                                LoanOwedRecordActivity.this);
                        viewPager.setAdapter(pagerAdapter);
                        loadData();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("getFundAccountById failed->", throwable);
                        showToast("读取数据失败");
                    }
                }));
    }

    @Override
    public void refreshOnReturn(boolean isResume) {
        // Skips the reload while the account read has not yet created the adapter that the load
        // callbacks use.
        if (pagerAdapter != null) {
            loadData();
        }
    }

    /**
     * The adapter passes the page it needs and how many rows it already shows, which becomes the
     * query offset. listType is not used, since fundId already fixes it.
     */
    @Override
    public void onLoadMore(int listType, int pageId, int currentSize) {
        loadPage(pageId, currentSize);
    }

    private void loadData() {
        // Offset 0 makes the adapter replace each page's list rather than append to it.
        loadPage(0, 0);
        loadPage(1, 0);
        // Totals are computed up to today's date as DateUtil formats it and passed on in the order
        // the query returns them. A failure is only logged, and the earlier totals stay.
        addDisposable(DaoProvider.getInstance().getReportQuery()
                .getLoanOwedTotals(this, JZApp.getCurrentUserId(), fundId, DateUtil.formatDate(new Date()))
                .compose(JZApp.<Double[]>workerSThreadChange())
                .subscribe(new Consumer<Double[]>() {
                    @Override
                    public void accept(Double[] totals) {
                        pagerAdapter.updateTotals(Arrays.asList(totals));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("getLoanOwedTotals failed->", throwable);
                    }
                }));
    }

    /**
     * Page 0 holds the open records (iend 0), page 1 the settled ones.
     */
    private void loadPage(final int pageId, final int offset) {
        // Each page is its own query. page.first holds the records, and page.second is a list of
        // integers handed to the adapter with them.
        addDisposable(DaoProvider.getInstance().getReportQuery()
                .getLoanOwedPage(this, JZApp.getCurrentUserId(), fundId, pageId, PAGE_SIZE, offset)
                .compose(JZApp.<Pair<List<LoanOwed>, List<Integer>>>workerSThreadChange())
                .subscribe(new Consumer<Pair<List<LoanOwed>, List<Integer>>>() {
                    @Override
                    public void accept(Pair<List<LoanOwed>, List<Integer>> page) {
                        // An offset above 0 tells the adapter to append, and a full page allows
                        // another load-more. Example: offset 20 with 20 rows back appends and
                        // keeps load-more on, while offset 0 with 7 rows replaces the list and
                        // ends it.
                        pagerAdapter.setPageData(page.first, page.second, pageId, offset > 0,
                                page.first.size() == PAGE_SIZE);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("getLoanOwedPage failed->", throwable);
                        showToast("读取数据失败");
                    }
                }));
    }
}
