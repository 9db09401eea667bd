/*
 * Shows one fund account and reads it again on every return to the screen. loadAccount fetches the
 * account by the fund id extra, and only when the account exists are the name, adapter, presenter,
 * background, balance and months set up; a missing account closes the screen. Months come from the
 * overridable loadMonths and are shown by showMonths. Opening a month asks the presenter for its
 * charges with creditExtra. Subclasses share account, creditExtra and adapter, and can feed their
 * own month query into showMonths.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundDetailAdapter;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.util.FundAccountDetailPresenter;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.Result;

import java.util.List;

/**
 * The screen of one fund account, started with the account's fund id: its card with the balance,
 * and its charges month by month in a FundDetailAdapter that a FundAccountDetailPresenter fills as
 * each month opens.
 */
public class NormalAccountDetailActivity extends BaseActivity {

    /**
     * Key of the fund id that loadAccount reads on every load.
     */
    public static final String EXTRA_FUND_ID = "PARAM_FUND_ID";

    protected FundAccount account;
    /**
     * Passed to every month's charge load. This class never sets it, so it stays null unless a
     * subclass sets it.
     */
    protected CreditExtra creditExtra;
    protected FundDetailAdapter adapter;
    /**
     * A new presenter is created on every account load, and the expand listener uses whichever is
     * current.
     */
    private FundAccountDetailPresenter presenter;
    private ExpandableListView listView;

    public static Intent getStartIntent(Context context, String fundId) {
        Intent intent = new Intent(context, NormalAccountDetailActivity.class);
        intent.putExtra(EXTRA_FUND_ID, fundId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal_account_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.fund_account_detail);
        // This filter accepts every date, so every charge of a month is shown.
        adapter = new FundDetailAdapter(this, new FundDetailAdapter.ItemFilter() {
            @Override
            public boolean matches(int date) {
                return true;
            }
        });
        listView = (ExpandableListView) findViewById(R.id.detail_list);
        listView.setGroupIndicator(null);
        listView.setAdapter(adapter);
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Months are only shown by showMonths, which runs after the presenter is created,
                // so presenter is set by the time a month opens.
                presenter.updateMonthCharges(adapter.getMonthKey(groupPosition), creditExtra);
            }
        });
        findViewById(R.id.merge_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the account has loaded do nothing.
                if (account != null) {
                    startActivity(AccountMergeActivity.newIntent(NormalAccountDetailActivity.this, account));
                }
            }
        });
        loadAccount();
    }

    @Override
    public void refreshOnReturn(boolean isResume) {
        // Reruns the whole setup: a new presenter, the balance and the months.
        loadAccount();
    }

    private void loadAccount() {
        final String userId = JZApp.getCurrentUserId();
        addDisposable(DaoProvider.getInstance().getFundAccountDao()
                .getFundAccountById(this, userId, getIntent().getStringExtra(EXTRA_FUND_ID))
                .compose(JZApp.<Result<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<Result<FundAccount>>() {
                    @Override
                    public void accept(Result<FundAccount> result) {
                        // A missing account shows a toast and finishes the screen, and no balance
                        // or month query runs.
                        if (!result.isPresent()) {
                            showToast("账户不存在");
                            finish();
                            return;
                        }
                        account = result.get();
                        ((TextView) findViewById(R.id.account_name)).setText(account.getAccountName());
                        adapter.setFundAccount(account);
                        presenter = new FundAccountDetailPresenter(NormalAccountDetailActivity.this, account, adapter);
                        presenter.applyAccountBackground(findViewById(R.id.account_bg));
                        loadBalance(userId);
                        loadMonths();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("getFundAccountById failed->", throwable);
                        showToast("读取数据失败");
                    }
                }));
    }

    private void loadBalance(String userId) {
        // The balance for the account's fund id comes from the config store and is formatted by
        // MoneyUtils.
        addDisposable(DaoProvider.getInstance().getConfigStore().getFundBalance(this, userId, account.getFundId())
                .compose(JZApp.<Double>workerSThreadChange())
                .subscribe(new Consumer<Double>() {
                    @Override
                    public void accept(Double balance) {
                        ((TextView) findViewById(R.id.account_balance)).setText(MoneyUtils.formatMoney(balance));
                    }
                }));
    }

    /**
     * The months of the account; a credit account by bill cycle overrides this.
     */
    protected void loadMonths() {
        // Passes null as the last argument. An override can pass its own query to showMonths
        // instead.
        showMonths(DaoProvider.getInstance().getConfigStore().getMonthStatistics(this, account, null));
    }

    /**
     * Shows the months, collapsed but for the newest, whose charges load as it opens.
     */
    protected void showMonths(Single<List<MonthTotalData>> months) {
        addDisposable(months.compose(JZApp.<List<MonthTotalData>>workerSThreadChange())
                .subscribe(new Consumer<List<MonthTotalData>>() {
                    @Override
                    public void accept(List<MonthTotalData> monthTotals) {
                        // The adapter gets the months first, so the group positions below match
                        // them.
                        adapter.setMonths(monthTotals);
                        for (int i = 0; i < monthTotals.size(); i++) {
                            // Groups left open by an earlier load are closed, so that only the
                            // newest opens.
                            listView.collapseGroup(i);
                        }
                        if (!monthTotals.isEmpty()) {
                            // expandGroup fires the expand listener, which loads that month's
                            // charges. Example: three months leave groups 0 to 2 collapsed and
                            // then open group 0. An empty list opens nothing.
                            listView.expandGroup(0);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("load months failed->", throwable);
                        showToast("读取数据失败");
                    }
                }));
    }
}
