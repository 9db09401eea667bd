/*
 * Shows the user's fund accounts as a list under a summary card of net total, assets and debts,
 * and keeps that view in step with the stored user settings. initView wires the click handlers and
 * builds the list adapter. It then reads the balance-visibility flag, starts the first load and
 * subscribes to the app event bus, where most events simply rerun loadFundAccounts. Each load
 * restores the stored expand state, filter type and chosen fund ids into the adapter, replaces its
 * data, starts per-card bill loading and redraws the totals. Display settings changed here
 * (filter, expand state, eye toggle) are written back to UserExtra asynchronously, and the UI
 * follows once the update reports an affected row. The static createCreditBillInfo works out a
 * credit card's current bill cycle from today's date.
 */
package com.lormevio.accounting.jz;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountListAdapter;
import com.lormevio.accounting.adapter.FundSelectAdapter;
import com.lormevio.accounting.adapter.ViewUtils;
import com.lormevio.accounting.event.AccountBookChangeEvent;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.event.AccountMergedEvent;
import com.lormevio.accounting.event.AccountSyncEvent;
import com.lormevio.accounting.event.AssetChangeEvent;
import com.lormevio.accounting.event.BookChangeEvent;
import com.lormevio.accounting.event.BudgetChangeEvent;
import com.lormevio.accounting.event.CreditRefundEvent;
import com.lormevio.accounting.event.FundOrderChangedEvent;
import com.lormevio.accounting.event.TransactionChangeEvent;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.data.CreditBillInfo;
import com.lormevio.accounting.data.chart.ChartItem;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.ui.CardBackgroundDrawable;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.JZLinearLayoutManager;
import com.lormevio.accounting.ui.PopupBackgroundDrawable;
import com.lormevio.accounting.util.AnalyticsUtils;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.Result;
import com.lormevio.accounting.util.SpUtils;

import org.reactivestreams.Publisher;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FundFragment extends BaseStateFragment implements View.OnClickListener {

    /**
     * Set in initView and null until then; the event handler, updateCardBackground and refreshView
     * check it to skip work before the views exist.
     */
    private View rootView;

    private FundAccountListAdapter accountAdapter;

    /**
     * Fund id taken from a credit refund event; the next completed account load scrolls the list
     * to that account once and then clears the id.
     */
    private String pendingFundId;

    /**
     * Whether balances are shown. It is loaded from UserExtra in initView and flipped by the eye
     * button, which also persists it.
     */
    private boolean eyeOpen;

    /**
     * Created once on the first updateCardBackground and reused afterwards; setFundShowType moves
     * its highlight between the debt half (index 0) and the assets half (index 1).
     */
    private CardBackgroundDrawable cardBackground;

    /**
     * Last net value reported by the adapter's summary callback; refreshAssetsDisplay appends it
     * to the filter title while balances are visible.
     */
    private double netAssets;

    private final Logger logger=new Logger("FundFragment");

    private RecyclerView accountList;

    @Override
    void initView(View rootView, @NonNull Bundle savedInstanceState) {
        this.rootView = rootView;

        // Every header button and card area registered here routes to onClick, which dispatches by
        // view id.
        rootView.findViewById(R.id.btn_transform).setOnClickListener(this);
        rootView.findViewById(R.id.money_on_off).setOnClickListener(this);
        rootView.findViewById(R.id.add_account).setOnClickListener(this);


        ViewUtils.findView(rootView, R.id.ll_debt).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.ll_means).setOnClickListener(this);
        ViewUtils.findView(rootView,R.id.rl_left_money).setOnClickListener(this);
        ViewUtils.findView(rootView,R.id.btn_fund_state).setOnClickListener(this);
        ViewUtils.findView(rootView,R.id.tv_fund_type).setOnClickListener(this);
        ViewUtils.findView(rootView,R.id.ic_arrow).setOnClickListener(this);
        ViewUtils.findView(rootView,R.id.iv_shuoming).setOnClickListener(this);

        accountList = (RecyclerView) rootView.findViewById(R.id.account_list);
        JZLinearLayoutManager layoutManager=new JZLinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL,false);

        accountList.setLayoutManager(layoutManager);
        final TextView fundTypeView=(TextView) ViewUtils.findView(rootView,R.id.tv_fund_type);
        // The adapter reports summary changes back here. With a fund filter active, the title
        // shows the account count, plus the net amount only while balances are visible. Otherwise
        // the title names the filter type with the count in parentheses. That closing parenthesis
        // matters: refreshAssetsDisplay only rewrites titles that do not end with it.
        accountAdapter = new FundAccountListAdapter(accountList,new FundAccountListAdapter.FundListListener(){
            @Override
            public void onSummaryChanged(boolean isFilter, int filterType, double netAssets, int fundAccounts) {
                FundFragment.this.netAssets=netAssets;
                if(isFilter){
                    fundTypeView.setText(eyeOpen?fundAccounts+"个账户:  "+MoneyUtils.formatMoney(netAssets):fundAccounts+"个账户");
                }else {
                    // Types 0 and 1 get their own labels; any other value falls through to the
                    // assets label.
                    if(filterType==0){
                        fundTypeView.setText("全部账户("+fundAccounts+")");
                    }else if(filterType==1){
                        fundTypeView.setText("负债账户("+fundAccounts+")");
                    }else {
                        fundTypeView.setText("资产账户("+fundAccounts+")");
                    }
                }
            }

            @Override
            public void onSelectAllFunds() {
                // Selecting all funds resets the filter to type 0, which setFundShowType also
                // persists.
                setFundShowType(0);
            }
        });
        accountList.setAdapter(accountAdapter);
        accountList.setHasFixedSize(true);

        updateCardBackground();

        // The balance flag is read and pushed to the adapter before the first load, so the first
        // render and refreshAssetsDisplay agree on masking.
        eyeOpen=JZApp.getCurrentUser().getUserExtra().isFundEyeOpen();
        accountAdapter.setShowBalance(eyeOpen);
        loadFundAccounts();
        // Subscribing comes after the first load is started, so that load is not repeated by
        // events arriving during setup.
        subscribeEvents();
    }

    /**
     * Rebuilds the card background and the title's top padding. Returns early when the views are
     * not built yet.
     */
    private void updateCardBackground(){
        if(rootView==null){
            return;
        }
        View llCard = ViewUtils.findView(rootView, R.id.ll_card);
        int bgColor= getContext().getResources().getColor(R.color.white);
        int bgRadius= MoneyUtils.dip2px(getContext(),6);
        llCard.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        if(cardBackground ==null){
            cardBackground =new CardBackgroundDrawable(getContext(),bgColor,bgRadius,true);
        }
        // Clears any debt or assets highlight; setFundShowType sets it again on the next load or
        // tap.
        cardBackground.setSelection(false,0);
        llCard.setBackgroundDrawable(cardBackground);

        final View titleView = ViewUtils.findView(rootView, R.id.fund_title);
        // The host activity must be a BaseActivity, or this cast fails. With a translucent status
        // bar the title gets top padding equal to the status bar height; otherwise the padding is
        // cleared. Either change is posted to the title view's queue, not applied right away.
        if(((BaseActivity)getActivity()).isTranslucentStatusBar()){
            titleView.post(new Runnable() {
                @Override
                public void run() {
                    titleView.setPadding(0, MoneyUtils.getStatusBarHeight(getContext()),0,0);
                }
            });
        } else{
            titleView.post(new Runnable() {
                @Override
                public void run() {
                    titleView.setPadding(0, 0,0,0);
                }
            });
        }
    }

    private void subscribeEvents() {
        // Listens to every bus event for as long as the disposable is held by addDisposable; event
        // types not matched below are ignored.
        addDisposable(JZApp.getEBus().toFlowable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {

                        // Events can arrive before initView has set rootView; they are dropped
                        // then, because loadFundAccounts needs the views and the adapter.
                        if (rootView == null)
                            return;

                        if (o instanceof CreditRefundEvent) {
                            CreditRefundEvent event = (CreditRefundEvent) o;
                            // Only refund events of type 0 carry a fund to focus. Its id is
                            // remembered for scrolling and appended to the stored fund selection,
                            // which is saved only when appendFundId returns true. Every refund
                            // event then reloads, whatever its type.
                            if (event.type == 0) {
                                pendingFundId = event.fundAccount.getFundId();
                                UserExtra userExtra=JZApp.getCurrentUser().getUserExtra();
                                if(userExtra.appendFundId(pendingFundId)){
                                    saveUserExtra(userExtra);
                                }
                            }
                            loadFundAccounts();
                        } else if (o instanceof AccountChangeEvent
                                || o instanceof TransactionChangeEvent) {
                            loadFundAccounts();
                        } else if (o instanceof AccountBookChangeEvent) {
                            // A book change triggers a reload only when the event's changed flag
                            // is set.
                            if(((AccountBookChangeEvent)o).changed){
                                loadFundAccounts();
                            }
                        } else if (o instanceof BudgetChangeEvent) {
                            loadFundAccounts();
                        } else if (o instanceof BookChangeEvent) {
                            loadFundAccounts();
                        } else if (o instanceof FundOrderChangedEvent) {
                            // 排序变化无需重新加载
                        } else if (o instanceof AccountMergedEvent) {
                            loadFundAccounts();
                        } else if (o instanceof AssetChangeEvent) {
                            loadFundAccounts();
                        }  else if (o instanceof AccountSyncEvent) {
                            loadFundAccounts();
                        }

                    }
                }));
    }

    /**
     * After the base refresh, redoes the card background and title padding, which also resets the
     * card highlight to none.
     */
    @Override
    protected void refreshView() {
        super.refreshView();
        if(rootView!=null){
            updateCardBackground();
        }
    }

    /**
     * Queries the current user's fund accounts from the config store and applies them on the
     * thread chosen by workerSThreadChange. The callback uses rootView and accountAdapter, so it
     * relies on initView having run first.
     */
    private void loadFundAccounts() {

        User user = JZApp.getCurrentUser();
        addDisposable(DaoProvider.getInstance().getConfigStore().getFundAccounts(getContext().getApplicationContext(), user.getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<ChartItem>>() {
                    @Override
                    public void accept(List<ChartItem> chartItems) throws Exception {
                        // Settings are read when the result arrives, so changes made while the
                        // query ran are picked up.
                        UserExtra userExtra=JZApp.getCurrentUser().getUserExtra();
                        //更新展开收起状态
                        boolean expend=userExtra.isFundExpend();
                        JZImageView btnFundState=ViewUtils.findView(rootView,R.id.btn_fund_state);
                        btnFundState.setImageResource(expend? R.drawable.ic_fund_state_open:R.drawable.ic_fund_state_close);
                        accountAdapter.setSelectAll(expend);

                        //更新筛选项
                        accountAdapter.setFilterType(userExtra.getFundShow());
                        accountAdapter.setFundIds(userExtra.getFundIds());
                        // Besides colouring the card, setFundShowType writes fundShow back and
                        // reapplies the filter once that write reports an updated row, so every
                        // load also causes one settings write.
                        setFundShowType(userExtra.getFundShow());

                        //刷新数据
                        accountAdapter.updateData(chartItems, false);
                        loadCreditBills(chartItems);
                        refreshAssetsDisplay();
                        // Linear search for the account whose code equals the pending id. The id
                        // is cleared before scrolling, so the jump happens once per refund event,
                        // not on every later reload.
                        if (!TextUtils.isEmpty(pendingFundId)) {
                            int size = chartItems.size();
                            int position = 0;
                            for (; position < size; position++) {
                                ChartItem item = chartItems.get(position);
                                if (pendingFundId.equals(item.getCode())) {
                                    break;
                                }
                            }
                            pendingFundId = null;
                            accountList.getLayoutManager().scrollToPosition(position);
                        }
                    }
                }));
    }

    /**
     * For each credit-type account, loads its CreditExtra, computes its bill info and hands each
     * result to the adapter. A null list does nothing. Only the type codes "3" and "16" pass the
     * filter, and flatMap merges the per-account streams, so results can arrive in any order.
     */
    private void loadCreditBills(List<ChartItem> dbFundAccounts) {
        if (dbFundAccounts == null)
            return;
        addDisposable(Flowable.fromIterable(dbFundAccounts)
                .filter(new Predicate<ChartItem>() {
                    @Override
                    public boolean test(ChartItem item) throws Exception {
                        String typeCode = item.getTypeCode();
                        return "3".equals(typeCode)||"16".equals(typeCode);
                    }
                })
                .flatMap(new Function<ChartItem, Publisher<Result<CreditExtra>>>() {
                    @Override
                    public Publisher<Result<CreditExtra>> apply(ChartItem chartItem) throws Exception {
                        // One CreditExtra lookup per account code, turned into a Flowable so it
                        // can be merged.
                        return DaoProvider.getInstance().getCreditExtraDao().
                                getCreditExtra(getContext(), chartItem.getCode()).
                                toFlowable();
                    }
                })
                .flatMap(new Function<Result<CreditExtra>, Publisher<CreditBillInfo>>() {
                    @Override
                    public Publisher<CreditBillInfo> apply(Result<CreditExtra> item) throws Exception {
                        // When item.get() gives null, createCreditBillInfo returns an empty
                        // Flowable and that account produces no update.
                        return createCreditBillInfo(getContext(),item.get(),true);
                    }
                })
                .compose(JZApp.workerFThreadChange())
                .subscribe(new Consumer<CreditBillInfo>() {
                    @Override
                    public void accept(CreditBillInfo creditExtra) throws Exception {
                        accountAdapter.updateCreditInfo(creditExtra);
                    }
                }));
    }

    /**
     * Builds a one-item stream describing a card's bill cycle: the bill month, day counts to the
     * bill and repay dates, whether today falls in the repayment period and, when needRealAmount
     * is set and it does, the bill and repaid amounts. A null CreditExtra yields an empty stream.
     * The work runs on each subscription, not when this method is called.
     */
    public static Flowable<CreditBillInfo> createCreditBillInfo(final Context context,
                                                                final CreditExtra creditExtra,
                                                                final boolean needRealAmount){
        if(creditExtra==null){
            return Flowable.empty();
        }
        // Only the application context is captured for the amounts query run inside the emitter.
        final Context fragmentContext=context.getApplicationContext();
        return Flowable.create(new FlowableOnSubscribe<CreditBillInfo>() {
            @Override
            public void subscribe(final FlowableEmitter<CreditBillInfo> emitter) throws Exception {
                CreditBillInfo creditBillInfo = new CreditBillInfo(creditExtra);
                Calendar cal = Calendar.getInstance();
                Date today = cal.getTime();
                // Today's day of month (1-based), compared with the card's bill day and repay day
                // to pick a branch.
                int now = cal.get(Calendar.DATE);

                boolean inRepaymentPeriod=false;

                int billDay = creditExtra.getBillDate();
                int repayDay = creditExtra.getPaymentDueDate();

                Date billDate;
                Date nextBillDate;
                // Every branch below sets billCycleMonth as a zero-based Calendar month, along
                // with billDate and nextBillDate. Each set(DATE) clamps to the month's length, so
                // a bill day of 31 lands on the last day of a shorter month.
                int billCycleMonth;
                // 还款日小于账单日
                if (repayDay < billDay) {
                    //当前日期小于还款日，账单属于上个月
                    if (now < repayDay) {
                        // Example with billDay 20, repayDay 8 and today 5 March: the cycle month
                        // is February, nextBillDate becomes 8 March and billDate 20 March, and
                        // today counts as in the repayment period.
                        cal.add(Calendar.MONTH, -1);
                        billCycleMonth=cal.get(Calendar.MONTH);
                        cal.add(Calendar.MONTH, 1);
                        cal.set(Calendar.DATE, Math.min(cal.getActualMaximum(Calendar.DATE), repayDay));
                        nextBillDate = cal.getTime();

                        cal.set(Calendar.DATE, Math.min(cal.getActualMaximum(Calendar.DATE), billDay));
                        billDate = cal.getTime();

                        inRepaymentPeriod=true;
                    } else {
                        //当前日期小于账单日
                        if (now < billDay) {
                            // Same card on 10 March: cycle month March, billDate 20 March,
                            // nextBillDate 8 April, not in the repayment period.
                            billCycleMonth=cal.get(Calendar.MONTH);
                            cal.set(Calendar.DATE, Math.min(cal.getActualMaximum(Calendar.DATE), billDay));
                            billDate = cal.getTime();

                            cal.add(Calendar.MONTH, 1);
                            cal.set(Calendar.DATE, Math.min(cal.getActualMaximum(Calendar.DATE), repayDay));
                            nextBillDate = cal.getTime();
                        }
                        //否则
                        else {
                            // Same card on 25 March: cycle month March, nextBillDate 8 April,
                            // billDate 20 April, in the repayment period.
                            billCycleMonth=cal.get(Calendar.MONTH);
                            cal.add(Calendar.MONTH, 1);
                            cal.set(Calendar.DATE, Math.min(cal.getActualMaximum(Calendar.DATE), repayDay));
                            nextBillDate = cal.getTime();

                            cal.set(Calendar.DATE, Math.min(cal.getActualMaximum(Calendar.DATE), billDay));
                            billDate = cal.getTime();

                            inRepaymentPeriod=true;
                        }
                    }
                } else {
                    //当前日期在账单日与还款日之间
                    if (now >= billDay&&now<=repayDay) {
                        // Example with billDay 5, repayDay 25 and today 10 March: cycle month
                        // March, nextBillDate 25 March, and billDate moves to 5 April. maxDay is
                        // March's length, taken before the month is added.
                        int maxDay = cal.getActualMaximum(Calendar.DATE);
                        billCycleMonth=cal.get(Calendar.MONTH);
                        cal.set(Calendar.DATE, Math.min(maxDay, repayDay));
                        nextBillDate = cal.getTime();

                        cal.set(Calendar.DATE, Math.min(maxDay, billDay));
                        cal.add(Calendar.MONTH, 1);
                        billDate = cal.getTime();

                        inRepaymentPeriod=true;
                    }
                    //否则
                    else {
                        //如果当前日期小于账单日
                        if (now < billDay) {
                            // Same card on 3 March: cycle month March, nextBillDate 25 March,
                            // billDate 5 March, not in the repayment period.
                            billCycleMonth=cal.get(Calendar.MONTH);
                            int maxDay = cal.getActualMaximum(Calendar.DATE);
                            cal.set(Calendar.DATE, Math.min(maxDay, repayDay));
                            nextBillDate = cal.getTime();

                            cal.set(Calendar.DATE, Math.min(maxDay, billDay));
                            billDate = cal.getTime();
                        } else {
                            // Same card on 28 March: both dates move into April, and the cycle
                            // month is read after the add, so it is April as well.
                            cal.add(Calendar.MONTH, 1);
                            int maxDay = cal.getActualMaximum(Calendar.DATE);
                            cal.set(Calendar.DATE, Math.min(maxDay, repayDay));
                            billCycleMonth=cal.get(Calendar.MONTH);
                            nextBillDate = cal.getTime();

                            cal.set(Calendar.DATE, Math.min(maxDay, billDay));
                            billDate = cal.getTime();
                        }
                    }
                }

                // Calendar months are zero-based, so adding one stores a month from 1 to 12.
                creditBillInfo.setBillMonth(billCycleMonth+1);
                // The day counts from DateUtil.daysBetween2 are stored exactly as returned.
                int payDays = DateUtil.daysBetween2(nextBillDate, today);
                int dayToBill = DateUtil.daysBetween2(billDate, today);
                creditBillInfo.setDaysToRepay(payDays);
                creditBillInfo.setDaysToBill(dayToBill);

                creditBillInfo.setInRepaymentPeriod(inRepaymentPeriod);

                // Rebuilds the statement date and the pay date for the cycle month, to bound the
                // amounts query.
                if(needRealAmount&&inRepaymentPeriod){
                    Calendar billDateCal=Calendar.getInstance();
                    // 先设为1号，避免切换月份时日期溢出到下个月
                    billDateCal.set(Calendar.DATE, 1);
                    // A cycle month later than today's month means the cycle lies in the previous
                    // year. Example: on 5 January with billDay 20 and repayDay 8 the cycle month
                    // is 11, so the calendar steps back to December of last year.
                    if(billCycleMonth>billDateCal.get(Calendar.MONTH)){
                        billDateCal.add(Calendar.YEAR,-1);
                    }
                    billDateCal.set(Calendar.MONTH, billCycleMonth);
                    int maxDay = billDateCal.getActualMaximum(Calendar.DATE);
                    billDateCal.set(Calendar.DATE, Math.min(maxDay, creditExtra.getBillDate()));
                    Date statementDate=billDateCal.getTime();
                    // The pay date reuses that month's length. When repayDay is before billDay the
                    // payment falls in the following month, so in the January example
                    // statementDate is 20 December and payDate 8 January.
                    billDateCal.set(Calendar.DATE,Math.min(maxDay,repayDay));
                    if(repayDay<billDay){
                        billDateCal.add(Calendar.MONTH,1);
                    }
                    Date payDate=billDateCal.getTime();
                    // blockingGet waits for the query on whichever thread is running this
                    // subscription. Index 0 is stored as the bill amount and index 1 as the repaid
                    // amount.
                    double[] billAndRepayAmount = DaoProvider.getInstance().getConfigStore()
                            .getBillAmounts(fragmentContext,
                                    creditExtra.getFundAccount().getFundId(),
                                    statementDate,
                                    payDate).blockingGet();
                    creditBillInfo.setBillAmount(billAndRepayAmount[0]);
                    creditBillInfo.setRepaidAmount(billAndRepayAmount[1]);
                }

                // Exactly one item is emitted and the stream then completes; BUFFER holds it if
                // the subscriber is not ready.
                emitter.onNext(creditBillInfo);
                emitter.onComplete();
            }
        },BackpressureStrategy.BUFFER);
    }

    @Override
    public void onClick(View v) {
        int id=v.getId();

        switch (id){
            case R.id.btn_transform:
                AnalyticsUtils.onEvent(getContext(),"fund_transform","资金-转账");
                startActivity(new Intent(getContext(),AddFundTransferActivity.class));
                break;
            case R.id.money_on_off:
                // Flips balance visibility in memory and in the adapter at once. saveUserExtra
                // persists the flag and redraws the header totals only after the write succeeds.
                eyeOpen=!eyeOpen;
                UserExtra userExtra=JZApp.getCurrentUser().getUserExtra();
                userExtra.setFundEyeOpen(eyeOpen);
                saveUserExtra(userExtra);
                accountAdapter.setShowBalance(eyeOpen);
                break;
            case R.id.add_account:
                startActivity(new Intent(getContext(),FundAccountTypeActivity.class));
                AnalyticsUtils.onEvent(JZApp.getAppContext(),"add_fund_account","添加资金账户");
                break;
            // Tapping the debt half, the assets half or the net line selects filter type 1, 2 or 0
            // respectively.
            case R.id.ll_debt:
                setFundShowType(1);
                AnalyticsUtils.onEvent(JZApp.getAppContext(),"finance_fuzhai","负债");
                break;
            case R.id.ll_means:
                setFundShowType(2);
                AnalyticsUtils.onEvent(JZApp.getAppContext(),"finance_assets","资产");
                break;
            case R.id.rl_left_money:
                setFundShowType(0);
                AnalyticsUtils.onEvent(JZApp.getAppContext(),"finance_all_assets_desc","净资产--说明");
                break;
            case R.id.btn_fund_state:
                toggleFundExpend();
                AnalyticsUtils.onEvent(JZApp.getAppContext(),"finance_open_or_close","资金收起-展开按钮");
                break;
            case R.id.ic_arrow:
            // The arrow and the title both open the fund selector; the analytics call for this is
            // made inside showFundSelectWindow, so this case returns directly.
            case R.id.tv_fund_type:
                showFundSelectWindow();
                return;
            case R.id.iv_shuoming:
                showNetAssetsTip();
                AnalyticsUtils.onEvent(JZApp.getAppContext(),"finance_all_assets_desc","净资产--说明");
                break;
        }
    }

    /**
     * Shows a one-line explanation popup below the info icon. The text view is measured with
     * unspecified specs before it goes into a wrap-content popup. Focusable plus outside-touchable
     * lets a tap elsewhere dismiss it. The y offset of 10 passed to showAsDropDown is in raw
     * pixels, while the anchor value handed to createRoundedDrawable is 10dp.
     */
    private void showNetAssetsTip() {
        final Context context = getContext();
        TextView textView = new TextView(context);
        textView.setTextColor(ContextCompat.getColor(context, R.color.white));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        int textPH = MoneyUtils.dip2px(context, 12);
        int textPV = MoneyUtils.dip2px(context, 3);
        int textPB = MoneyUtils.dip2px(context, 8);
        textView.setText("净资产=资产总额-负债总额");
        textView.setPadding(textPH, textPV, textPH, textPB);
        textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final PopupWindow popupWindow = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(createRoundedDrawable(MoneyUtils.dip2px(context, 10)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAsDropDown(ViewUtils.findView(rootView,R.id.iv_shuoming), 0, 10);
    }

    /**
     * Popup background with a 4dp corner radius and a 6dp x offset; the anchor argument is passed
     * through unchanged.
     */
    private PopupBackgroundDrawable createRoundedDrawable(int anchor) {
        final Context context = getContext();
        int radius = MoneyUtils.dip2px(context,4);
        int color = ContextCompat.getColor(context, R.color.color_first_record_hint_bg);
        int offsetX = MoneyUtils.dip2px(getContext(),6);
        PopupBackgroundDrawable popupBackgroundDrawable = new PopupBackgroundDrawable(radius, color, anchor, offsetX,0,0 );
        return popupBackgroundDrawable;
    }


    /**
     * Highlights the chosen half of the card and stores the type as fundShow: 1 selects debt, 2
     * selects assets, and any other value clears the highlight. All four labels are reset first,
     * so only the chosen half keeps colorThird.
     */
    private void setFundShowType(int type){
        TextView tvDebtMoney=ViewUtils.findView(rootView,R.id.tv_debt_money);
        TextView tvDebtName=ViewUtils.findView(rootView,R.id.name_debt);
        TextView tvMeansMoney=ViewUtils.findView(rootView,R.id.tv_means_money);
        TextView tvMeansName=ViewUtils.findView(rootView,R.id.name_means);

        int colorPrimary=ContextCompat.getColor(getContext(),R.color.text_primary);
        int colorSecond=ContextCompat.getColor(getContext(),R.color.text_second);
        int colorThird=ContextCompat.getColor(getContext(),R.color.text_third);

        tvDebtMoney.setTextColor(colorPrimary);
        tvDebtName.setTextColor(colorSecond);
        tvMeansMoney.setTextColor(colorPrimary);
        tvMeansName.setTextColor(colorSecond);

        if(type==1){
            // cardBackground stays null until updateCardBackground has run, hence the checks in
            // each branch.
            if(cardBackground !=null){
                cardBackground.setSelection(true,0);
            }
            tvDebtMoney.setTextColor(colorThird);
            tvDebtName.setTextColor(colorThird);
        }else if(type==2){
            if(cardBackground !=null){
                cardBackground.setSelection(true,1);
            }
            tvMeansMoney.setTextColor(colorThird);
            tvMeansName.setTextColor(colorThird);
        }else {
            if(cardBackground !=null){
                cardBackground.setSelection(false,0);
            }
        }
        // The shared current-user object is changed before the write, so the in-memory value
        // changes even if the write fails; the adapter filter is reapplied only when the update
        // reports at least one row.
        final UserExtra userExtra=JZApp.getCurrentUser().getUserExtra();
        userExtra.setFundShow(type);
        DaoProvider.getInstance().getUserExtraDao()
                .updateUserExtra(getContext(),userExtra)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if(integer>0){
                            accountAdapter.setFilterType(userExtra.getFundShow());
                            accountAdapter.applyFilter(false);
                        }
                    }
                });
    }

    /**
     * Flips the stored expand flag on the shared UserExtra first, then persists it. The list and
     * the state icon follow only after the update reports at least one row.
     */
    private void toggleFundExpend() {
        final UserExtra userExtra=JZApp.getCurrentUser().getUserExtra();
        userExtra.setFundExpend(!userExtra.isFundExpend());
        DaoProvider.getInstance().getUserExtraDao()
                .updateUserExtra(getContext(),userExtra)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if(integer>0){
                            accountAdapter.setSelectAllAndRefresh(userExtra.isFundExpend());
                            JZImageView btnFundState=ViewUtils.findView(rootView,R.id.btn_fund_state);
                            btnFundState.setImageResource(userExtra.isFundExpend()? R.drawable.ic_fund_state_open:R.drawable.ic_fund_state_close);
                        }
                    }
                });
    }

    /**
     * Dims the whole activity window through its alpha; showFundSelectWindow uses 0.4 while its
     * popup is open and 1.0 on dismiss.
     */
    public void setWindowAlpha(float alpha) {
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = alpha;
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(params);
    }

    /**
     * Opens a 260dp by 295dp popup under the fund-type title for choosing which funds count. It
     * holds a checkable list seeded from the adapter's checked items and a select-all toggle, dims
     * the window and rotates the arrow while open.
     */
    private void showFundSelectWindow() {

        AnalyticsUtils.onEvent(getContext(),"fund_statistics","资金-统计资金");
        LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View windowView=inflater.inflate(R.layout.view_fund_sel_window,null);
        final ListView fundList=(ListView) windowView.findViewById(R.id.fund_list);

        final LinearLayout selectAllLayout=(LinearLayout)windowView.findViewById(R.id.sel_all);
        final ImageView checkIcon=(ImageView)windowView.findViewById(R.id.ic_sel_all);

        int radius=MoneyUtils.dip2px(getContext(),37);
        int offset=MoneyUtils.dip2px(getContext(),10);
        windowView.setBackgroundDrawable(new PopupBackgroundDrawable(getContext(),radius,offset));

        final PopupWindow popupWindow=new PopupWindow(windowView);
        popupWindow.setWidth(MoneyUtils.dip2px(getContext(),260));
        popupWindow.setHeight(MoneyUtils.dip2px(getContext(),295));

        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A transparent background together with focusable and outside-touchable lets a tap
        // outside the popup close it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.showAsDropDown(ViewUtils.findView(rootView,R.id.tv_fund_type));
        setWindowAlpha(0.4f);

        final JZImageView arrowView=ViewUtils.findView(rootView,R.id.ic_arrow);
        arrowView.animate().rotation(180).setDuration(50).start();

        final FundSelectAdapter selectAdapter=new FundSelectAdapter(getContext());
        fundList.setAdapter(selectAdapter);
        // The list is filled and its check state set up before the select-all icon is read, so the
        // icon matches the initial selection.
        selectAdapter.setData(accountAdapter.getCheckedItems(),false);
        selectAdapter.initCheckState();
        checkIcon.setImageResource(selectAdapter.isAllChecked()? R.drawable.ic_book_edit_sel:R.drawable.ic_book_edit_nol);
        selectAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select-all toggles: when every item is checked it unchecks all, otherwise it
                // checks all, and the icon is updated to match.
                if(selectAdapter.isAllChecked()){
                    selectAdapter.uncheckAll();
                    checkIcon.setImageResource(R.drawable.ic_book_edit_nol);
                }else {
                    selectAdapter.checkAll();
                    checkIcon.setImageResource(R.drawable.ic_book_edit_sel);
                }
            }
        });

        fundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                List<ChartItem> fundAccounts=selectAdapter.getData();
                ChartItem fundAccount=fundAccounts.get(position);
                // The item's editable flag is treated as its checked state here: a set flag
                // unchecks the item, a clear one checks it. The select-all icon is re-evaluated
                // after each tap.
                if(fundAccount.isEditable()){
                    selectAdapter.uncheckItem(fundAccount);
                }else {
                    selectAdapter.checkItem(fundAccount);
                }
                checkIcon.setImageResource(selectAdapter.isAllChecked()? R.drawable.ic_book_edit_sel:R.drawable.ic_book_edit_nol);
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // On dismiss the account adapter saves the selection and the window alpha is
                // restored. The arrow rotates back after a 50 ms delay on the UI handler.
                accountAdapter.saveSelectedFunds();
                setWindowAlpha(1.0f);
                JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        arrowView.animate().rotation(0).setDuration(50).start();
                    }
                },50);
            }
        });

    }

    /**
     * Persists UserExtra on the worker threads. A successful update of at least one row redraws
     * the header amounts; failures are only logged.
     */
    private void saveUserExtra(UserExtra userExtra) {
        DaoProvider.getInstance().getUserExtraDao()
                .updateUserExtra(getContext(), userExtra)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            refreshAssetsDisplay();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("updateUserExtra failed->", throwable);
                    }
                });
    }

    /**
     * Redraws the eye icon and the three header amounts from the adapter's accounts, and adds or
     * removes the net amount in the filter title.
     */
    private void refreshAssetsDisplay(){
        ImageView ivOnOff = ViewUtils.findView(rootView, R.id.money_on_off);
        TextView tvLeftMoney = (TextView) rootView.findViewById(R.id.head_money);
        TextView tvHaveMoney = (TextView) rootView.findViewById(R.id.tv_means_money);
        TextView tvDebtMoney = (TextView) rootView.findViewById(R.id.tv_debt_money);
        TextView typeTv = (TextView) ViewUtils.findView(rootView,R.id.tv_fund_type);

        String typeTitle=typeTv.getText().toString();

        if(eyeOpen){
            // Titles ending with ")" are the filter-type labels and are left alone. Other titles
            // have any earlier ":" suffix cut before the current net amount is appended, so
            // amounts do not stack.
            if(!typeTitle.endsWith(")")){
                if(typeTitle.indexOf(":")>0){
                    typeTitle=typeTitle.substring(0,typeTitle.indexOf(":"));
                }
                typeTv.setText(String.format("%s:  %s",typeTitle,MoneyUtils.formatMoney(netAssets)));
            }
            double total=0d;
            double assets=0d;
            double debts=0d;
            List<ChartItem> fundList=accountAdapter.getFundAccounts();
            // Null entries are skipped. Example: amounts 500 (valid) and -200 (not valid) give a
            // total of 300, assets of 500 and a debt shown as 200, since debts are displayed as an
            // absolute value.
            for(ChartItem item:fundList){
                if(item!=null){
                    total+=item.getAmount();
                    if(item.isValid()){
                        assets+=item.getAmount();
                    }else {
                        debts+=item.getAmount();
                    }
                }
            }
            tvLeftMoney.setText(MoneyUtils.formatMoney(total));
            tvHaveMoney.setText(MoneyUtils.formatMoney(assets));
            tvDebtMoney.setText(MoneyUtils.formatMoney(Math.abs(debts)));
            ivOnOff.setImageResource(R.drawable.ic_eye_open);
        }else {
            // Hidden balances: the amount suffix is stripped from the title and all three values
            // are masked.
            ivOnOff.setImageResource(R.drawable.ic_eye_close);
            if(typeTitle.indexOf(":")>0){
                typeTitle=typeTitle.substring(0,typeTitle.indexOf(":"));
                typeTv.setText(typeTitle);
            }
            tvLeftMoney.setText("******");
            tvHaveMoney.setText("******");
            tvDebtMoney.setText("******");
        }
    }


    @Override
    int getLayoutId() {
        return R.layout.fragment_fund;
    }

    /**
     * Shows a full-screen guide dialog only for unregistered users while the stored preference
     * flag is true. The flag is written false right after showing, so later calls skip it. Tapping
     * the guide view or outside the dialog closes it.
     */
    public void showFirstInGuide() {
        //如果已经注册（登录）过的用户，不再显示
        User user = JZApp.getCurrentUser();
        boolean isFirstIn = !user.isUserRegistered() && SpUtils.getBoolean(getActivity(), "mIsFirstIn_1.3");
        if (isFirstIn) {
            final Dialog dialog = new Dialog(getActivity(), R.style.dialog_fullscreen);
            dialog.setContentView(R.layout.guide_fund);
            // 点击屏幕外区域关闭Dialog
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            SpUtils.putBoolean(getActivity(), "mIsFirstIn_1.3", false);
            View guideView = dialog.findViewById(R.id.fund_guide);
            guideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onVisibilityChanged(boolean isVisibleToUser) {
        super.onVisibilityChanged(isVisibleToUser);
        // Runs the guide check every time the fragment becomes visible; the flag check inside
        // showFirstInGuide limits it to one showing.
        if (isVisibleToUser) {
            showFirstInGuide();
        }
    }
}
