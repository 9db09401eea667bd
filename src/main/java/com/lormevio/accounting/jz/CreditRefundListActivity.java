/*
 * Lists the repayment records of one credit account, each tagged with a bill state, and opens the
 * matching charge when a row is tapped. onCreate reads the CreditExtra and FundAccount extras,
 * which every later step dereferences, then builds the list and starts loadMonthStatistics. That
 * method fetches monthly totals and, for each month, takes the latest repayment off the spending.
 * It then walks the month's repayments with a running sum to label each one, reverses them, and
 * passes the combined list to RefundListAdapter. isBillDatePassed decides between the
 * not-yet-billed label and the others, and a CreditRefundEvent on the app event bus closes the
 * screen.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseFormAdapter;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.CreditRefundEvent;
import com.lormevio.accounting.exception.ChargeNotFoundException;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.Result;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.MONTH;

/**
 * 信用卡还款单列表
 */

public class CreditRefundListActivity extends BaseActivity {
    /**
     * Shared DAO access, used both by the statistics query and by the per-row charge lookup.
     */
    DaoProvider daoProvider = DaoProvider.getInstance();
    /**
     * Extra keys written by newIntent and read back in readExtras with getParcelableExtra.
     */
    public static final String EXTRA_CREDIT_EXTRA = "PARAM_CREDIT_EXTRA";
    public static final String EXTRA_ACCOUNT = "PARAM_ACCOUNT";
    private CreditExtra creditExtra;
    private FundAccount account;
    private RefundListAdapter adapter;

    /**
     * Builds the launch intent. If either value is missing, the screen shows a data-error toast
     * and closes.
     */
    public static Intent newIntent(Context context, CreditExtra creditExtra, FundAccount account) {
        Intent intent = new Intent(context, CreditRefundListActivity.class);
        intent.putExtra(EXTRA_CREDIT_EXTRA, creditExtra);
        intent.putExtra(EXTRA_ACCOUNT, account);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_refund_list);
        // Both fields must be set before initViews and loadMonthStatistics run, since those
        // dereference account and creditExtra without checks.
        readExtras(getIntent());
        // readExtras has already requested finish on bad input. Returning here keeps the setup
        // code from running against null fields.
        if (creditExtra == null || account == null) {
            return;
        }
        initViews();
        loadMonthStatistics();
        // The subscription is kept through addDisposable. A CreditRefundEvent closes this list,
        // and all other event types are ignored.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) throws Exception {
                if (event instanceof CreditRefundEvent) {
                    finish();
                }
            }
        }));
    }

    /**
     * Reads both parcelables. If either is absent, it shows a toast and requests finish, and the
     * caller still has to check the fields itself.
     */
    private void readExtras(Intent intent) {
        creditExtra = intent.getParcelableExtra(EXTRA_CREDIT_EXTRA);
        account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        if (creditExtra == null || account == null) {
            showToast("数据异常");
            finish();
        }
    }

    /**
     * Sets up the toolbar and binds the adapter. A row tap resolves the repayment to its charge
     * before anything is opened.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ListView listView = (ListView) findViewById(R.id.refund_list);
        adapter = new RefundListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's current list, so the tap maps to the
                // RefundItem drawn in that row.
                RefundItem item = adapter.getDataList().get(position);
                // Looks up the charge recorded for this repayment under the account's fund id. The
                // map below turns an empty Result into ChargeNotFoundException, so the error
                // consumer shows the read-failure toast instead of opening the editor.
                daoProvider.getCreditRepaymentDao().getChargeByRepaymentId(getContext(), account.getFundId(), item.repayment.getRepaymentId())
                        .map(new Function<Result<UserCharge>, UserCharge>() {
                            @Override
                            public UserCharge apply(Result<UserCharge> chargeResult) throws Exception {
                                if (chargeResult.isPresent()) {
                                    return chargeResult.get();
                                } else {
                                    throw new ChargeNotFoundException();
                                }
                            }
                        }).compose(JZApp.<UserCharge>workerSThreadChange())
                        .subscribe(new Consumer<UserCharge>() {
                            @Override
                            public void accept(UserCharge userCharge) throws Exception {
                                // Opens CreditRefundActivity on the found charge id and passes
                                // null as its second argument.
                                startActivity(CreditRefundActivity.newIntent(getContext(), null, account, userCharge.getChargeId()));
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                showToast("读取数据失败");
                                log.d("getChargeByRepaymentId failed->", throwable);
                            }
                        });
            }
        });
    }

    /**
     * Builds every RefundItem from the monthly statistics, then shows either the list or the empty
     * hint. The DAO reads inside the flatMap block the current thread through blockingGet.
     */
    private void loadMonthStatistics() {
        final Context context = getContext();
        final String userId = JZApp.getCurrentUserId();
        // The last argument comes from isCreditAccount. The single list result becomes an
        // Observable so that each month can expand into several rows.
        addDisposable(daoProvider.getConfigStore().getCreditMonthStatistics(context, creditExtra, null, isCreditAccount())
                .toObservable()
                .flatMap(new Function<List<MonthTotalData>, ObservableSource<MonthTotalData>>() {
                    @Override
                    public ObservableSource<MonthTotalData> apply(List<MonthTotalData> monthTotals)
                            throws Exception {
                        return Observable.fromIterable(monthTotals);
                    }
                }).flatMap(new Function<MonthTotalData, ObservableSource<RefundItem>>() {
                    @Override
                    public ObservableSource<RefundItem> apply(MonthTotalData monthTotal) throws Exception {
                        // Month keys are parsed with the yyyy-MM pattern, and both DAO queries
                        // below are scoped to that month and the account's fund id.
                        Date month = DateUtil.parseDate(monthTotal.getDate(), "yyyy-MM");
                        //判断账单状态：已出、未出、已还清
                        CreditRepayment lastRepayment = daoProvider.getCreditRepaymentDao().getMonthRepayment(context, userId, account.getFundId(), month)
                                .blockingGet().orNull();
                        //如果已还款，就不算已出账单金额
                        if (lastRepayment != null) {
                            // Mutates the MonthTotalData in place, so the latest repayment is
                            // removed from the spending before the bill size is computed.
                            monthTotal.outMoney -= lastRepayment.getRepaymentMoney();
                        }
                        //获取已还款记录
                        List<CreditRepayment> repaymentList = daoProvider.getCreditRepaymentDao().getMonthRepaymentList(context, userId, account.getFundId(), month)
                                .blockingGet();
                        // Running total of the repayments seen so far, compared against the bill
                        // after each one.
                        double repayedBill = 0;
                        // The bill size is the absolute gap between income and the netted
                        // spending. For example, inMoney 500, outMoney 1200 and a latest repayment
                        // of 300 give outMoney 900 and a bill of 400.
                        double creditBill = Math.abs(monthTotal.inMoney - monthTotal.outMoney);
                        List<RefundItem> itemList = new ArrayList<>();
                        // Repayments are walked in the order the DAO returns them. With repayments
                        // of 150 then 300 against a bill of 400, the running total reaches 150
                        // (partial) and then 450 (fully repaid). If isBillDatePassed is false for
                        // a repayment month, that repayment is labelled not yet billed whatever
                        // the sum is.
                        for (CreditRepayment creditRepayment : repaymentList) {
                            repayedBill += creditRepayment.getRepaymentMoney();
                            //计算还款进度：部分还款
                            if (repayedBill < creditBill) {
                                if (!isBillDatePassed(creditRepayment.getRepaymentMonth())) {
                                    itemList.add(new RefundItem(creditRepayment, "未出账单"));
                                } else {
                                    itemList.add(new RefundItem(creditRepayment, "部分还款"));
                                }
                            } else {
                                if (!isBillDatePassed(creditRepayment.getRepaymentMonth())) {
                                    itemList.add(new RefundItem(creditRepayment, "未出账单"));
                                } else {
                                    itemList.add(new RefundItem(creditRepayment, "全部还清"));
                                }
                            }
                        }
                        //还款记录由后向前显示
                        Collections.reverse(itemList);
                        // The reversal works per month, so the entries walked last come first
                        // within that month. toList then gathers the rows of every month into one
                        // list.
                        return Observable.fromIterable(itemList);
                    }
                }).toList().compose(JZApp.<List<RefundItem>>workerSThreadChange()).subscribe(new Consumer<List<RefundItem>>() {
                    @Override
                    public void accept(List<RefundItem> refundItemList) throws Exception {
                        // An empty result swaps the list for the empty hint. Otherwise both
                        // visibilities are set back and the rows go to the adapter, so repeated
                        // loads keep the two views consistent.
                        if (refundItemList.isEmpty()) {
                            findViewById(R.id.empty_hint).setVisibility(View.VISIBLE);
                            findViewById(R.id.refund_list).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.empty_hint).setVisibility(View.GONE);
                            findViewById(R.id.refund_list).setVisibility(View.VISIBLE);
                            adapter.setData(refundItemList, true);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failed query only shows a toast and logs the error, and the views keep
                        // their previous state.
                        showToast("读取数据失败");
                        log.d("getCreditMonthStatistics failed->", throwable);
                    }
                }));
    }

    /**
     * True when the parent fund id equals "3". The same test picks the branch inside
     * isBillDatePassed, and getParent() must not return null.
     */
    private boolean isCreditAccount() {
        return account.getParent().getFundId().equals("3");
    }


    /**
     * 判断选择的账单日期是否已过
     */
    private boolean isBillDatePassed(Date month) {
        // Compares today's date with a cutoff built from the repayment month and the configured
        // bill day. It returns true only when today is strictly after that cutoff.
        Calendar calendarNow = Calendar.getInstance();
        DateUtil.truncateToDay(calendarNow);
        Calendar calendarBill = Calendar.getInstance();
        DateUtil.truncateToDay(calendarBill);
        // setTime replaces the truncated fields with the month's own time, and DAY_OF_MONTH then
        // moves to the bill day. Under the lenient Calendar default, a bill day past the month's
        // end rolls into the next month.
        calendarBill.setTime(month);
        calendarBill.set(DAY_OF_MONTH, creditExtra.getBillDate());
        // With parent fund id "3" and getBillDateInBill() equal to 0, the cutoff moves one day
        // earlier, so bill day 10 gives a cutoff on day 9.
        if (account.getParent().getFundId().equals("3")) {
            if (creditExtra.getBillDateInBill() == 0) {
                calendarBill.add(DAY_OF_MONTH, -1);
            }
        } else {//花呗： 账单日 = 下个月的账单日 -1
            // Otherwise the cutoff is the day before the bill day of the next month. For example,
            // bill day 1 lands on the last day of the repayment month.
            calendarBill.add(MONTH, +1);
            calendarBill.add(DAY_OF_MONTH, -1);
        }
        if (calendarNow.after(calendarBill)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Renders each RefundItem as an icon, a month label, an amount and a date. All of these follow
     * the state string set in loadMonthStatistics, and any state other than the first two gets the
     * fully repaid icon.
     */
    static class RefundListAdapter extends BaseFormAdapter<RefundItem> {
        public RefundListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given. The child views are looked up on every
            // call rather than cached.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.view_credit_refund_list_item, parent, false);
            }
            JZImageView billState = (JZImageView) view.findViewById(R.id.bill_state);
            TextView month = (TextView) view.findViewById(R.id.bill_month);
            TextView money = (TextView) view.findViewById(R.id.bill_money);
            TextView date = (TextView) view.findViewById(R.id.bill_date);

            RefundItem item = getDataList().get(position);

            String state = item.state;
            if (state.equals("未出账单")) {
                billState.setImageState(new JZImageView.ImageStateBuilder().name("ic_bill_not_expire")
                        .color(MoneyUtils.getSkinColor(getContext(), R.color.skin_color_text_primary)));
            } else if (state.equals("部分还款")) {
                billState.setImageState(new JZImageView.ImageStateBuilder().name("ic_bill_part_refund")
                        .color(MoneyUtils.getSkinColor(getContext(), R.color.skin_color_text_third)));
            } else {
                billState.setImageState(new JZImageView.ImageStateBuilder().name("ic_bill_all_refund")
                        .color(MoneyUtils.getSkinColor(getContext(), R.color.skin_color_text_second)));
            }

            String monthStr = DateUtil.formatDate(item.repayment.getRepaymentMonth(), "MM月");
            // Only the not-yet-billed state reads as unbilled; partial and fully repaid rows both
            // read as billed.
            month.setText(state.equals("未出账单") ? monthStr + "未出账单" : monthStr + "已出账单");
            money.setText(MoneyUtils.formatMoney(item.repayment.getRepaymentMoney()));
            // Fully repaid rows label the apply date as the payoff date, and all other rows label
            // it as a repayment date.
            date.setText(String.format(state.equals("全部还清") ? "还清日期： %s" : "还款日期： %s", DateUtil.formatDate(item.repayment.getApplyDate())));
            return view;
        }
    }

    /**
     * Pairs a repayment with one of three state strings. The adapter compares these strings
     * literally, so they must match exactly.
     */
    static class RefundItem {
        CreditRepayment repayment;
        String state;

        public RefundItem(CreditRepayment creditRepayment, String state) {
            this.repayment = creditRepayment;
            this.state = state;
        }
    }
}
