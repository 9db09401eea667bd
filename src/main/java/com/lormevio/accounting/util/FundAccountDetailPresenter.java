/*
 * Loads one month of charges for a fund account, gives each charge a view type for the detail
 * list, and pushes the results and several lookup maps into a FundDetailAdapter.
 * updateMonthCharges fetches per-day totals and charge items together. checkChargeTypeAndUpdate
 * then looks up the loan, fixed-product, expense-charge or expense-project record that each
 * relevant item points to, assigns view types and hands the lookup maps to the adapter. It next
 * starts four follow-up loads (transfer names, loan display, fixed-product display,
 * credit-repayment texts), which report to the adapter through their own setters when each
 * completes. setChargeData is called after those four are started. The fundAccount field is read
 * inside these callbacks, so all of them share it.
 */
package com.lormevio.accounting.util;

import io.reactivex.Single;

import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.util.Pair;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundDetailAdapter;
import com.lormevio.accounting.adapter.ViewUtils;
import com.lormevio.accounting.dao.ChargeRepository;
import com.lormevio.accounting.dao.ConfigStore;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.data.ChargeDetail;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.DayTotal;
import com.lormevio.accounting.data.RepaymentDetail;
import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.AccountCardDrawable;
import com.skin.core.SkinManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * Keeps no load results of its own between calls; each load builds fresh maps and hands them to
 * the adapter.
 */
public class FundAccountDetailPresenter {

    /**
     * Hex colour strings like this are stored as text in the display maps given to the adapter;
     * they are not parsed here.
     */
    private static final String COLOR_GREEN = "#32c68c";
    /**
     * Icon names are stored as strings in the display maps; updateLoanOwedDisplay picks from the
     * ICON_LOAN_ set and updateFixedProductDisplay from the ICON_FFP_ set.
     */
    private static final String ICON_LOAN_BORROW = "ic_lo_jiechukuan";
    private static final String ICON_LOAN_OWED = "ic_lo_qiankuan";
    private static final String ICON_LOAN_RECEIVE = "ic_lo_shoukuan";
    private static final String ICON_LOAN_REPAY = "ic_lo_huankuan";
    private static final String ICON_LOAN_INTEREST = "ic_lo_lixi";
    private static final String ICON_LOAN_ADDITIONAL = "ic_lo_zhuijia";
    private static final String ICON_LOAN_CHANGE = "ic_lo_biangeng";
    private static final String ICON_FFP_PRINCIPAL = "ic_ffp_benjin";
    private static final String ICON_FFP_REDEEM = "ic_ffp_shuhui";
    private static final String ICON_FFP_INTEREST = "ic_ffp_lixi";
    private static final String ICON_FFP_FEE = "ic_ffp_shouxufei";
    private static final String ICON_FFP_ADDITIONAL = "ic_ffp_zhuijia";
    private static final String ICON_FFP_SETTLE = "ic_ffp_jiesuan";

    /**
     * These codes serve two roles: as data types read from getDataType() (2, 3, 7, 8 and 9 are
     * tested) and as view types written with setViewType(). The two meanings of one number differ;
     * for example, an item of data type 3 is given view type 7.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_FIXED_PRINCIPAL = 1;
    public static final int TYPE_LOAN_BORROW = 2;
    public static final int TYPE_LOAN_LEND = 3;
    public static final int TYPE_LOAN_INTEREST = 4;
    public static final int TYPE_LOAN_ADJUST = 5;
    public static final int TYPE_LOAN_EXTRA = 6;
    public static final int TYPE_ACCOUNT_TRANSFER = 7;
    public static final int TYPE_EXPENSE_PROJECT = 8;
    public static final int TYPE_PRODUCT_ADJUST = 9;
    public static final int TYPE_CREDIT_SPLIT = 10;
    public static final int TYPE_CREDIT_FEE = 11;
    public static final int TYPE_FIXED_REDEEM = 12;
    public static final int TYPE_FIXED_REDEEM_PART = 13;
    public static final int TYPE_FIXED_INTEREST = 14;
    public static final int TYPE_FIXED_FEE = 15;
    public static final int TYPE_CREDIT_REPAY = 16;
    public static final int TYPE_CREDIT_INSTALMENT = 17;

    /**
     * COLOR_STEEL_BLUE and COLOR_STEEL_BLUE_ALT hold the same value, and the settlement-fee case
     * uses that value as a literal, so all three paint alike.
     */
    private static final String COLOR_BLUE = "#4ab0e5";
    private static final String COLOR_STEEL_BLUE = "#5a98de";
    private static final String COLOR_PINK = "#f1658c";
    private static final String COLOR_STEEL_BLUE_ALT = "#5a98de";

    private Logger logger = new Logger();

    /**
     * Serves as the context for every DAO call, shows the toasts on failure, and receives the
     * disposables from updateMonthCharges and loadTransferNames.
     */
    private BaseActivity activity;
    /**
     * Read inside asynchronous callbacks (the credit-card check, transfer-name matching), so
     * replacing it through setFundAccount while a load runs changes what those callbacks compare
     * against.
     */
    private FundAccount fundAccount;
    /**
     * Receives all results; each follow-up loader calls one setter on it when its stream
     * completes.
     */
    private FundDetailAdapter chargeView;

    public FundAccountDetailPresenter(BaseActivity activity, FundAccount fundAccount, FundDetailAdapter chargeView) {
        this.activity = activity;
        this.fundAccount = fundAccount;
        this.chargeView = chargeView;
    }

    /**
     * Does not reload; the next updateMonthCharges call uses the new account.
     */
    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
    }

    /**
     * Starts an asynchronous load for the given month and returns at once; it does nothing when no
     * account is set. The credit-extra queries are used only for credit-card style accounts whose
     * extra record has getUseBillDate() equal to 1; every other case queries by the account
     * itself.
     */
    public void updateMonthCharges(final String month, CreditExtra creditExtra) {
        if (fundAccount == null) {
            return;
        }

        final ConfigStore configStore = DaoProvider.getInstance().getConfigStore();

        Single<List<DayTotal>> dayTotalsSource = null;
        // Left as a raw Single; it is zipped below as a list of ChargeItemData.
        Single itemData = null;

        if (isCreditCardFund()) {
            if (creditExtra != null && creditExtra.getUseBillDate() == 1) {
                // Only parent fund id "3" sets this flag, while isCreditCardFund also accepts
                // "16", so a "16" account on the bill-date path queries with false.
                boolean isCreditCard = fundAccount.getParent().getFundId().equals("3");
                dayTotalsSource = configStore.getDayTotals(activity, creditExtra, month, null, isCreditCard);
                itemData = configStore.getChargeItems(activity, creditExtra, month, null, isCreditCard);
            } else {
                itemData = configStore.getChargeItems(activity, fundAccount, month, null);
                dayTotalsSource = configStore.getDayTotals(activity, fundAccount, month, null);
            }
        } else {
            itemData = configStore.getChargeItems(activity, fundAccount, month, null);
            dayTotalsSource = configStore.getDayTotals(activity, fundAccount, month, null);
        }

        // zipWith waits for both the totals and the items before it builds one ChargeBundle, so a
        // failure in either source goes to the error consumer and no ChargeBundle is built.
        Disposable disposable = dayTotalsSource
                .map(new Function<List<DayTotal>, Map<String, DayTotal>>() {
                    @Override
                    public Map<String, DayTotal> apply(List<DayTotal> dayTotals) throws Exception {
                        if (dayTotals == null) {
                            return null;
                        }
                        // Keyed by getDay(); if two totals share a day, the later one replaces the
                        // earlier.
                        Map<String, DayTotal> dayTotalMap = new HashMap<>(dayTotals.size());
                        for (DayTotal dayTotal : dayTotals) {
                            dayTotalMap.put(dayTotal.getDay(), dayTotal);
                        }
                        return dayTotalMap;
                    }
                })
                .zipWith(itemData, new BiFunction<Map<String, DayTotal>, List<ChargeItemData>, ChargeBundle>() {
                    @Override
                    public ChargeBundle apply(Map<String, DayTotal> stringDayTotalMap, List<ChargeItemData> items) {
                        return new ChargeBundle(stringDayTotalMap, items);
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<ChargeBundle>() {
                    @Override
                    public void accept(ChargeBundle chargeBundle) throws Exception {
                        checkChargeTypeAndUpdate(chargeBundle, month);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Only logs and shows a toast; no adapter setter is called for this load.
                        logger.d("updateMonthCharges failed->", throwable);
                        activity.showToast("读取数据失败");
                    }
                });

        // Handed to the activity so the subscription is held with the activity's other
        // subscriptions.
        activity.addDisposable(disposable);
    }

    /**
     * Works in two passes. First it fetches the linked record of each item whose data type is 2,
     * 7, 8 or 9 into id-keyed maps. Then, in onComplete, it walks every item, sets its view type
     * from its data type and bill id, and builds charge-id-keyed maps for the adapter. The second
     * pass has to wait for onComplete because the lookups fill the id-keyed maps in whatever order
     * they finish.
     */
    private void checkChargeTypeAndUpdate(final ChargeBundle chargeBundle, final String month) {
        final List<ChargeItemData> updateChargeItemDataList = new ArrayList<>();
        final Map<String, Object> loanOwedMap = new HashMap<>();
        final Map<String, FixedFinanceProduct> productItemMap = new HashMap<>();
        final Map<String, Object> echargeMap = new HashMap<>();
        final Map<String, Object> expenseProjectMap = new HashMap<>();

        // Filled in the first pass and keyed by the linked record's own id (loan id, product id,
        // expense-charge id, project pid); the maps above are keyed by charge id and built from
        // these in the second pass.
        final Map<String, Object> loanOwedMapById = new HashMap<>();
        final Map<String, Object> productItemMapById = new HashMap<>();
        final Map<String, Object> echargeMapById = new HashMap<>();
        final Map<String, Object> expenseProjectMapById = new HashMap<>();

        Flowable.fromIterable(chargeBundle.chargeItems)
                .filter(new Predicate<ChargeItemData>() {
                    @Override
                    public boolean test(ChargeItemData chargeItemData) throws Exception {
                        // Only these four data types point at another record; all other items skip
                        // the lookup but are still classified in onComplete.
                        int dataType = chargeItemData.getDataType();
                        return dataType == TYPE_LOAN_BORROW || dataType == TYPE_ACCOUNT_TRANSFER ||
                                dataType == TYPE_EXPENSE_PROJECT || dataType == TYPE_PRODUCT_ADJUST;
                    }
                })
                .flatMap(new Function<ChargeItemData, Flowable<?>>() {
                    @Override
                    public Flowable<?> apply(ChargeItemData chargeItemData) throws Exception {
                        int type = chargeItemData.getDataType();
                        if (type == TYPE_LOAN_BORROW) {
                            // Data type 2: the type id is used directly as the loan id.
                            return DaoProvider.getInstance().getReportQuery().getLoanOwed(activity, chargeItemData.getTypeId()).toFlowable();
                        } else if (type == TYPE_ACCOUNT_TRANSFER) {
                            String chargeTag = chargeItemData.getTypeId();
                            // Data type 7: the product id is the type id up to its last
                            // underscore, e.g. "p1_x" gives "p1". A type id with no underscore
                            // makes lastIndexOf return -1 and substring throw, which ends the
                            // stream through onError.
                            String tag = chargeTag.substring(0, chargeTag.lastIndexOf("_"));
                            return DaoProvider.getInstance().getFixedFinanceProductDao().getProduct(activity, tag).toFlowable();
                        } else if (type == TYPE_EXPENSE_PROJECT) {
                            // Data type 8: queried by the type id together with the user id plus
                            // the "_expense" suffix.
                            return DaoProvider.getInstance().getExpenseChargeDao().getExpenseCharge(activity, chargeItemData.getTypeId(), chargeItemData.getUserId() + "_expense").toFlowable();
                        } else {
                            // Reached only for data type 9, the last type the filter lets through.
                            return DaoProvider.getInstance().getExpenseProjectDao().getProject(activity, chargeItemData.getTypeId()).toFlowable();
                        }
                    }
                })
                .compose(JZApp.workerFThreadChange())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onSubscribe(Subscription s) {
                        // Unbounded demand, so every lookup result is delivered without further
                        // requests.
                        s.request(Long.MAX_VALUE);
                    }

                    @Override
                    public void onError(Throwable t) {
                        // One failed lookup ends the whole classification: no view types are set
                        // and the adapter receives nothing from this load.
                        activity.showToast("设置失败");
                        logger.d("checkChargeTypeAndUpdate failed->", t);
                    }

                    @Override
                    public void onNext(Object localData) {
                        // Each DAO Single emits a Result wrapper. An empty one leaves object null,
                        // which matches no branch below and is dropped, so that item later finds
                        // no entry in its id map.
                        Result result = (Result) localData;
                        Object object = null;
                        if (result.isPresent()) {
                            object = result.get();
                        }
                        if (object instanceof LoanOwed) {
                            LoanOwed loanOwed = (LoanOwed) object;
                            loanOwedMapById.put(loanOwed.getLoanId(), loanOwed);
                        } else if (object instanceof FixedFinanceProduct) {
                            FixedFinanceProduct product = (FixedFinanceProduct) object;
                            productItemMapById.put(product.getProductId(), product);
                        } else if (object instanceof EChargeItemData) {
                            EChargeItemData eChargeItemData = (EChargeItemData) object;
                            echargeMapById.put(eChargeItemData.getId(), eChargeItemData);
                        } else if (object instanceof ExpenseProject) {
                            ExpenseProject expenseProject = (ExpenseProject) object;
                            expenseProjectMapById.put(expenseProject.getPid(), expenseProject);
                        }
                    }

                    @Override
                    public void onComplete() {
                        for (ChargeItemData chargeItemData : chargeBundle.chargeItems) {
                            // The bill id drives most choices below. Bill ids "13" and "14"
                            // override the data type and give view type 8 (the final else), unless
                            // the data type is 3.
                            String countType = chargeItemData.getBillId();
                            // Data type 3 is checked before the bill id, so these items get view
                            // type 7 whatever their bill id, and they get no lookup-map entry.
                            if (chargeItemData.getDataType() == 3) {
                                chargeItemData.setViewType(TYPE_ACCOUNT_TRANSFER);
                            } else if (!("13".equals(countType) || "14".equals(countType))) {
                                if (chargeItemData.getDataType() == TYPE_LOAN_BORROW) {
                                    // When the lookup found no LoanOwed, null is stored. In that
                                    // case bill ids "7" and "8" treat it as a non-zero loan type.
                                    LoanOwed loanOwed = (LoanOwed) loanOwedMapById.get(chargeItemData.getTypeId());
                                    // Stored under the charge id even when null, so the adapter's
                                    // map has a key for every loan item.
                                    loanOwedMap.put(chargeItemData.getChargeId(), loanOwed);
                                    // Bill ids for loan items: "3" or "4" give view type 2, "9" or
                                    // "10" give 6, and any id not tested here gives 3. "7" and "8"
                                    // depend on the loan's type; for example, "7" with a loan of
                                    // type 0 gives view type 4, and with any other type gives 5.
                                    if ("3".equals(countType) || "4".equals(countType)) {
                                        chargeItemData.setViewType(TYPE_LOAN_BORROW);
                                    } else if ("7".equals(countType)) {
                                        if (loanOwed != null && loanOwed.getType() == 0) {
                                            chargeItemData.setViewType(TYPE_LOAN_INTEREST);
                                        } else {
                                            chargeItemData.setViewType(TYPE_LOAN_ADJUST);
                                        }
                                    } else if ("8".equals(countType)) {
                                        if (loanOwed != null && loanOwed.getType() == 0) {
                                            chargeItemData.setViewType(TYPE_LOAN_ADJUST);
                                        } else {
                                            chargeItemData.setViewType(TYPE_LOAN_INTEREST);
                                        }
                                    } else if ("9".equals(countType) || "10".equals(countType)) {
                                        chargeItemData.setViewType(TYPE_LOAN_EXTRA);
                                    } else {
                                        chargeItemData.setViewType(TYPE_LOAN_LEND);
                                    }
                                } else if (chargeItemData.getDataType() == TYPE_ACCOUNT_TRANSFER) {
                                    String tag = chargeItemData.getTypeId();
                                    // Uses the same prefix rule as the lookup above, so the key
                                    // matches the product id stored in productItemMapById.
                                    String productId = tag.substring(0, tag.lastIndexOf("_"));
                                    FixedFinanceProduct product = (FixedFinanceProduct) productItemMapById.get(productId);
                                    // May store null when the lookup came back empty;
                                    // updateFixedProductDisplay reads this map by charge id.
                                    productItemMap.put(chargeItemData.getChargeId(), product);
                                    // Bill ids other than 3, 4, 15, 16, 17 and 20 leave the item's
                                    // view type unchanged.
                                    if ("3".equals(countType) || "4".equals(countType)) {
                                        chargeItemData.setViewType(TYPE_PRODUCT_ADJUST);
                                    } else if ("15".equals(countType)) {
                                        chargeItemData.setViewType(TYPE_FIXED_REDEEM);
                                    } else if ("16".equals(countType)) {
                                        chargeItemData.setViewType(TYPE_FIXED_REDEEM_PART);
                                    } else if ("17".equals(countType)) {
                                        chargeItemData.setViewType(TYPE_CREDIT_SPLIT);
                                    } else if ("20".equals(countType)) {
                                        chargeItemData.setViewType(TYPE_CREDIT_FEE);
                                    }
                                } else if (chargeItemData.getDataType() == TYPE_EXPENSE_PROJECT) {
                                    // Keyed by charge id but looked up by type id, which matches
                                    // the expense-charge id stored in the first pass.
                                    echargeMap.put(chargeItemData.getChargeId(), echargeMapById.get(chargeItemData.getTypeId()));
                                    // Bill ids "25" and "26" give view type 16; any other bill id
                                    // gives 15.
                                    if ("25".equals(countType) || "26".equals(countType)) {
                                        chargeItemData.setViewType(TYPE_CREDIT_REPAY);
                                    } else {
                                        chargeItemData.setViewType(TYPE_FIXED_FEE);
                                    }
                                } else if (chargeItemData.getDataType() == TYPE_PRODUCT_ADJUST) {
                                    expenseProjectMap.put(chargeItemData.getChargeId(), expenseProjectMapById.get(chargeItemData.getTypeId()));
                                    // Data type 9 items always get view type 17.
                                    chargeItemData.setViewType(TYPE_CREDIT_INSTALMENT);
                                } else {
                                    // Items of every other data type are classified by bill id
                                    // alone: 3, 4 or 29 give 1, 27 or 28 give 14, and anything
                                    // else gives 0.
                                    if ("3".equals(countType) || "4".equals(countType) || "29".equals(countType)) {
                                        chargeItemData.setViewType(TYPE_FIXED_PRINCIPAL);
                                    } else if ("27".equals(countType) || "28".equals(countType)) {
                                        chargeItemData.setViewType(TYPE_FIXED_INTEREST);
                                    } else {
                                        chargeItemData.setViewType(TYPE_NORMAL);
                                    }
                                }
                            } else {
                                chargeItemData.setViewType(TYPE_EXPENSE_PROJECT);
                            }
                            // Every item is added, in input order, whichever branch it took.
                            updateChargeItemDataList.add(chargeItemData);
                        }
                        // The four lookup maps are handed over before the follow-up loads start.
                        chargeView.setLoanOwedMap(loanOwedMap);
                        chargeView.setFixedProductMap(productItemMap);
                        chargeView.setExpenseChargeMap(echargeMap);
                        chargeView.setExpenseProjectMap(expenseProjectMap);
                        // These four start their own loads and report to the adapter separately;
                        // setChargeData below does not wait for their results.
                        loadTransferNames(updateChargeItemDataList);
                        updateLoanOwedDisplay(updateChargeItemDataList);
                        updateFixedProductDisplay(updateChargeItemDataList, productItemMap);
                        updateCreditRepayDisplay(updateChargeItemDataList);
                        chargeView.setChargeData(month, updateChargeItemDataList, chargeBundle.chargesById);
                    }
                });
    }

    /**
     * Builds a name of the form "<first account>转入<second account>" for each item with in/out type
     * 1. The name is keyed by the charge id of the transfer leg that belongs to this presenter's
     * account. Each lookup blocks on the DAO inside doOnNext, so items are resolved one after
     * another. A null or empty list starts nothing.
     */
    private void loadTransferNames(final List<ChargeItemData> updateChargeItemDataList) {
        if (updateChargeItemDataList != null && updateChargeItemDataList.size() != 0) {
            final ChargeRepository chargeRepository = DaoProvider.getInstance().getDataSync();
            final Map<String, String> transferNames = new HashMap<>();
            Disposable disposable = Observable.fromIterable(updateChargeItemDataList)
                    .filter(new Predicate<ChargeItemData>() {
                        @Override
                        public boolean test(ChargeItemData chargeItemData) throws Exception {
                            return chargeItemData.getInOutType() == 1;
                        }
                    })
                    .doOnNext(new Consumer<ChargeItemData>() {
                        @Override
                        public void accept(ChargeItemData chargeItemData) throws Exception {
                            try {
                                // Skips the query when this charge id already has a name, e.g.
                                // when an earlier item of the same transfer already stored it.
                                if (transferNames.containsKey(chargeItemData.getChargeId())) {
                                    return;
                                }
                                // The first two entries are read by index; a result with fewer
                                // than two entries throws, and the catch below skips that item.
                                UserCharge[] userCharges = chargeRepository.getTransferCharges(activity, chargeItemData.getChargeId()).blockingGet();
                                String transferName = userCharges[0].getFundAccount().getAccountName() + "转入" + userCharges[1].getFundAccount().getAccountName();
                                for (UserCharge userCharge : userCharges) {
                                    // Only the leg whose account fund id equals this presenter's
                                    // account gets the name, so the key is the charge id that
                                    // appears in this account's list.
                                    if (userCharge.getFundAccount().getFundId().equals(fundAccount.getFundId())) {
                                        transferNames.put(userCharge.getChargeId(), transferName);
                                    }
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    })
                    .compose(JZApp.workerThreadChange())
                    .doOnComplete(new Action() {
                        // Runs after the last item, so the adapter receives the whole map once,
                        // and an empty map when no item got a name.
                        @Override
                        public void run() throws Exception {
                            chargeView.setTransferNames(transferNames);
                        }
                    })
                    .subscribe();
            activity.addDisposable(disposable);
        }
    }

    /**
     * Resolves display text for every data-type-2 item. For each charge id it fetches the charge
     * and its loan record, picks title, icon and colour from the bill id and loan type, and writes
     * a description that names the loan's counterpart. Results are collected into four
     * charge-id-keyed maps that reach the adapter together, and only on completion.
     */
    private void updateLoanOwedDisplay(final List<ChargeItemData> updateChargeItemDataList) {
        if (updateChargeItemDataList != null && updateChargeItemDataList.size() != 0) {
            Flowable.fromIterable(updateChargeItemDataList)
                    .filter(new Predicate<ChargeItemData>() {
                        @Override
                        public boolean test(ChargeItemData chargeItemData) throws Exception {
                            return chargeItemData.getDataType() == TYPE_LOAN_BORROW;
                        }
                    })
                    .map(new Function<ChargeItemData, String>() {
                        @Override
                        public String apply(ChargeItemData chargeItemData) throws Exception {
                            return chargeItemData.getChargeId();
                        }
                    })
                    .flatMap(new Function<String, Flowable<ChargeDetail>>() {// 查询UserCharge和LoanOwed
                        @Override
                        public Flowable<ChargeDetail> apply(String chargeId) throws Exception {
                            return DaoProvider.getInstance().getDataSync().getLoanOwedCharge(activity, chargeId).toFlowable();
                        }
                    })
                    .map(new Function<ChargeDetail, ChargeDisplayInfo>() {// 转换为显示字段map
                        @Override
                        public ChargeDisplayInfo apply(ChargeDetail chargeDetail) throws Exception {
                            UserCharge userCharge = chargeDetail.charge;
                            LoanOwed loanOwed = chargeDetail.loanOwed;
                            // Bill ids outside "3" to "10" match no case, which leaves title, icon
                            // and colour as empty strings while the description is still filled.
                            String billId = userCharge.getBillId();
                            String chargeId = userCharge.getChargeId();
                            String title = "";
                            String icon = "";
                            String color = "";
                            String description;
                            switch (billId) {
                                // For "3" and "4" the loan type swaps the meaning: with type 0,
                                // "4" is the lent amount and "3" its settlement; with any other
                                // type, "3" is the debt and "4" its settlement.
                                case "3":
                                    if (loanOwed.getType() == 0) {
                                        title = "借出款结清";
                                        color = COLOR_BLUE;
                                        icon = ICON_LOAN_BORROW;
                                    } else {
                                        title = "欠款";
                                        color = COLOR_STEEL_BLUE;
                                        icon = ICON_LOAN_OWED;
                                    }
                                    break;
                                case "4":
                                    if (loanOwed.getType() == 0) {
                                        title = "借出款";
                                        color = COLOR_BLUE;
                                        icon = ICON_LOAN_BORROW;
                                    } else {
                                        title = "欠款结清";
                                        color = COLOR_STEEL_BLUE;
                                        icon = ICON_LOAN_OWED;
                                    }
                                    break;
                                case "5":
                                    title = "利息收入";
                                    color = COLOR_GREEN;
                                    icon = ICON_LOAN_INTEREST;
                                    break;
                                case "6":
                                    title = "利息支出";
                                    color = COLOR_GREEN;
                                    icon = ICON_LOAN_INTEREST;
                                    break;
                                // Example: bill id "7" on a loan of type 0 gives the receipt
                                // title, pink and the receive icon; on any other type it gives the
                                // added-debt title, steel blue and the additional icon.
                                case "7":
                                    if (loanOwed.getType() == 0) {
                                        title = "收款";
                                        color = COLOR_PINK;
                                        icon = ICON_LOAN_RECEIVE;
                                    } else {
                                        title = "追加欠款";
                                        color = COLOR_STEEL_BLUE;
                                        icon = ICON_LOAN_ADDITIONAL;
                                    }
                                    break;
                                case "8":
                                    if (loanOwed.getType() == 0) {
                                        title = "追加借出";
                                        color = COLOR_BLUE;
                                        icon = ICON_LOAN_ADDITIONAL;
                                    } else {
                                        title = "还款";
                                        color = COLOR_STEEL_BLUE;
                                        icon = ICON_LOAN_REPAY;
                                    }
                                    break;
                                // "9" and "10" produce the same output; only the loan type chooses
                                // between the lent and owed balance-change titles.
                                case "9":
                                    if (loanOwed.getType() == 0) {
                                        title = "借出款余额变更";
                                        color = COLOR_BLUE;
                                        icon = ICON_LOAN_CHANGE;
                                    } else {
                                        title = "欠款余额变更";
                                        color = COLOR_STEEL_BLUE;
                                        icon = ICON_LOAN_CHANGE;
                                    }
                                    break;
                                case "10":
                                    if (loanOwed.getType() == 0) {
                                        title = "借出款余额变更";
                                        color = COLOR_BLUE;
                                        icon = ICON_LOAN_CHANGE;
                                    } else {
                                        title = "欠款余额变更";
                                        color = COLOR_STEEL_BLUE;
                                        icon = ICON_LOAN_CHANGE;
                                    }
                                    break;
                            }
                            // The description depends only on the loan type: with counterpart X,
                            // type 0 gives "被X借" and any other type gives "欠X钱款".
                            if (loanOwed.getType() == 0) {
                                description = "" + "被" + loanOwed.getLenderOrBorrower() + "借";
                            } else {
                                description = "" + "欠" + loanOwed.getLenderOrBorrower() + "钱款";
                            }
                            // Every pair carries the same charge id as its key; the subscriber
                            // splits the pairs into separate maps.
                            return new ChargeDisplayInfo(
                                    Pair.create(chargeId, title),
                                    Pair.create(chargeId, description),
                                    Pair.create(chargeId, icon),
                                    Pair.create(chargeId, color)
                            );
                        }
                    })
                    .compose(JZApp.workerFThreadChange())
                    .subscribe(new FlowableSubscriber<ChargeDisplayInfo>() {

                        // onComplete adds the maps in the order titles, descriptions, icons,
                        // colours; their position in the list is the only thing that tells them
                        // apart.
                        List<Map<String, String>> groups = new ArrayList<>(4);
                        Map<String, String> titles = new HashMap<>();
                        Map<String, String> descriptions = new HashMap<>();
                        Map<String, String> icons = new HashMap<>();
                        Map<String, String> colors = new HashMap<>();

                        @Override
                        public void onSubscribe(Subscription s) {
                            // Requests at most Integer.MAX_VALUE items in one call and never
                            // requests more.
                            s.request(Integer.MAX_VALUE);
                        }

                        @Override
                        public void onNext(ChargeDisplayInfo chargeDisplayInfo) {
                            // A repeated charge id overwrites the earlier entry in each map.
                            titles.put(chargeDisplayInfo.title.first, chargeDisplayInfo.title.second);
                            descriptions.put(chargeDisplayInfo.description.first, chargeDisplayInfo.description.second);
                            icons.put(chargeDisplayInfo.icon.first, chargeDisplayInfo.icon.second);
                            colors.put(chargeDisplayInfo.color.first, chargeDisplayInfo.color.second);
                        }

                        @Override
                        public void onError(Throwable t) {
                            // Only logged; setLoanOwedDisplay is not called for this load.
                            logger.d("readLoanOwedChargeDataFromList failed->", t);
                        }

                        @Override
                        public void onComplete() {
                            groups.add(titles);
                            groups.add(descriptions);
                            groups.add(icons);
                            groups.add(colors);
                            chargeView.setLoanOwedDisplay(groups);
                        }
                    });
        }
    }

    /**
     * Builds title, description, icon and colour for every data-type-7 item from its bill id and
     * the product stored under its charge id in productItemMap. It has no empty-list check, unlike
     * the other loaders, so an empty list still completes and hands four empty maps to the
     * adapter.
     */
    private void updateFixedProductDisplay(final List<ChargeItemData> updateChargeItemDataList, final Map<String, FixedFinanceProduct> productItemMap) {
        Observable.fromIterable(updateChargeItemDataList)
                .filter(new Predicate<ChargeItemData>() {
                    @Override
                    public boolean test(@NonNull ChargeItemData chargeItemData) throws Exception {
                        return chargeItemData.getDataType() == TYPE_ACCOUNT_TRANSFER;
                    }
                })
                .flatMap(new Function<ChargeItemData, ObservableSource<Pair<ChargeItemData, FixedFinanceProduct>>>() {
                    @Override
                    public ObservableSource<Pair<ChargeItemData, FixedFinanceProduct>> apply(@NonNull ChargeItemData chargeItemData) throws Exception {
                        // Wraps each item with its product; this gives one emission per item, the
                        // same result a plain map would give.
                        return Observable.just(Pair.create(chargeItemData, productItemMap.get(chargeItemData.getChargeId())));
                    }
                })
                .map(new Function<Pair<ChargeItemData, FixedFinanceProduct>, ChargeDisplayInfo>() {
                    @Override
                    public ChargeDisplayInfo apply(@NonNull Pair<ChargeItemData, FixedFinanceProduct> pair) throws Exception {
                        ChargeItemData chargeItemData = pair.first;
                        FixedFinanceProduct product = pair.second;
                        String countType = chargeItemData.getBillId();
                        String chargeId = chargeItemData.getChargeId();
                        // The fixed prefix is extended per bill id; ids outside the six cases keep
                        // only the prefix, with empty icon and colour. Example: bill id "15" gives
                        // the prefix plus "部分赎回", the redeem icon and pink.
                        String title = "固收理财";
                        // The description is always the product name, whatever the bill id.
                        String description = product.getName();
                        String icon = "";
                        String color = "";
                        switch (countType) {
                            case "3":
                                title += "结算金额";
                                icon = ICON_FFP_SETTLE;
                                color = COLOR_PINK;
                                break;
                            case "4":
                                title += "投资本金";
                                icon = ICON_FFP_PRINCIPAL;
                                color = COLOR_BLUE;
                                break;
                            case "15":
                                title += "部分赎回";
                                icon = ICON_FFP_REDEEM;
                                color = COLOR_PINK;
                                break;
                            case "16":
                                title += "追加购买";
                                icon = ICON_FFP_ADDITIONAL;
                                color = COLOR_STEEL_BLUE_ALT;
                                break;
                            case "17":
                                title += "利息收入";
                                icon = ICON_FFP_INTEREST;
                                color = COLOR_GREEN;
                                break;
                            case "20":
                                title += "结算手续费";
                                icon = ICON_FFP_FEE;
                                // A literal with the same value as COLOR_STEEL_BLUE.
                                color = "#5a98de";
                                break;
                        }
                        return new ChargeDisplayInfo(Pair.create(chargeId, title), Pair.create(chargeId, description), Pair.create(chargeId, icon), Pair.create(chargeId, color));
                    }
                })
                .compose(JZApp.workerThreadChange())
                .subscribe(new Observer<ChargeDisplayInfo>() {
                    // Same four-map layout as the loan loader; the order of the adds in onComplete
                    // tells the maps apart.
                    List<Map<String, String>> groups = new ArrayList<>(4);
                    Map<String, String> titles = new HashMap<>();
                    Map<String, String> descriptions = new HashMap<>();
                    Map<String, String> icons = new HashMap<>();
                    Map<String, String> colors = new HashMap<>();

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull ChargeDisplayInfo chargeDisplayInfo) {
                        titles.put(chargeDisplayInfo.title.first, chargeDisplayInfo.title.second);
                        descriptions.put(chargeDisplayInfo.description.first, chargeDisplayInfo.description.second);
                        icons.put(chargeDisplayInfo.icon.first, chargeDisplayInfo.icon.second);
                        colors.put(chargeDisplayInfo.color.first, chargeDisplayInfo.color.second);
                    }

                    // An error ends the stream without any output, and setFixedProductDisplay is
                    // not called.
                    @Override
                    public void onError(@NonNull Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                        groups.add(titles);
                        groups.add(descriptions);
                        groups.add(icons);
                        groups.add(colors);
                        chargeView.setFixedProductDisplay(groups);
                    }
                });
    }

    /**
     * Builds repayment text for every data-type-3 item from its charge and credit-repayment
     * record, and gives the adapter a charge-id-keyed map on completion. Bill ids "11" and "12"
     * describe an instalment's principal or fee with its period number, "3" and "4" describe a
     * statement repayment, and other ids map to an empty string. No transformer from JZApp is
     * composed here, unlike the other loaders.
     */
    private void updateCreditRepayDisplay(final List<ChargeItemData> updateChargeItemDataList) {
        if (updateChargeItemDataList != null && updateChargeItemDataList.size() != 0) {
            Flowable.fromIterable(updateChargeItemDataList)
                    .filter(new Predicate<ChargeItemData>() {
                        @Override
                        public boolean test(ChargeItemData chargeItemData) throws Exception {
                            return chargeItemData.getDataType() == TYPE_LOAN_LEND;
                        }
                    })
                    .map(new Function<ChargeItemData, String>() {
                        @Override
                        public String apply(ChargeItemData chargeItemData) throws Exception {
                            return chargeItemData.getChargeId();
                        }
                    })
                    .flatMap(new Function<String, Flowable<RepaymentDetail>>() {// 查询UserCharge和CreditRepayment
                        @Override
                        public Flowable<RepaymentDetail> apply(String chargeId) throws Exception {
                            return DaoProvider.getInstance().getDataSync().getCreditRepaymentCharge(activity, chargeId).toFlowable();
                        }
                    })
                    .map(new Function<RepaymentDetail, Pair<String, String>>() {// 转换为显示字段
                        @Override
                        public Pair<String, String> apply(RepaymentDetail repaymentDetail) throws Exception {
                            UserCharge userCharge = repaymentDetail.charge;
                            CreditRepayment creditRepayment = repaymentDetail.repayment;
                            // Date.getMonth() is zero-based, hence the +1; a repayment month of
                            // March gives 3.
                            int month = creditRepayment.getRepaymentMonth().getMonth() + 1;
                            int totalPeriods = creditRepayment.getInstalmentCount();
                            String billId = userCharge.getBillId();
                            String chargeId = userCharge.getChargeId();
                            String description = "";

                            if (billId.equals("11")) {
                                // Periods count from 1, so a charge in the apply month is period
                                // 1. Example: apply month November, charge month February of the
                                // next year; monthsBetween gives 3, the period is 4, and with 12
                                // instalments the text ends "4/12期".
                                int period = monthsBetween(creditRepayment.getApplyDate(), userCharge.getDate()) + 1;
                                description = "" + month + "月账单分期本金" + "    " + period + "/" + totalPeriods + "期";
                            } else if (billId.equals("12")) {
                                int period = monthsBetween(creditRepayment.getApplyDate(), userCharge.getDate()) + 1;
                                description = "" + month + "月账单分期手续费" + "    " + period + "/" + totalPeriods + "期";
                            } else if (billId.equals("3") || billId.equals("4")) {
                                // For accounts that are not credit-card style, the detail's year
                                // is prefixed; year Y and month 3 give "Y-3月账单还款". Credit-card
                                // style accounts show only "3月账单还款".
                                if (!isCreditCardFund()) {
                                    description = "" + repaymentDetail.year + "-";
                                }
                                description = description + month + "" + "月账单还款";
                            }
                            return Pair.create(chargeId, description);
                        }
                    })
                    .subscribe(new FlowableSubscriber<Pair<String, String>>() {

                        // Keyed by charge id, with one entry for each data-type-3 item that
                        // loaded.
                        Map<String, String> texts = new HashMap<>();

                        @Override
                        public void onSubscribe(Subscription s) {
                            s.request(Integer.MAX_VALUE);
                        }

                        @Override
                        public void onNext(Pair<String, String> s) {
                            texts.put(s.first, s.second);
                        }

                        @Override
                        public void onError(Throwable t) {
                            logger.d("readCreditChargeDataFromList failed->", t);
                            // One failed lookup ends the stream, so no texts reach the adapter
                            // from this load.
                            activity.showToast("读取失败!");
                        }

                        @Override
                        public void onComplete() {
                            chargeView.setCreditRepayTexts(texts);
                        }
                    });
        }
    }

    /**
     * Counts calendar-month steps between two dates and ignores the day of the month. Within one
     * year it is the plain month difference, which is negative when end comes before start. Across
     * years the formula reduces to endMonth - startMonth + 12 * yearDifference. Example: start in
     * November (index 10) and end in February (index 1) one year later gives (12 - 11) + 2 + 0 =
     * 3.
     */
    private int monthsBetween(Date start, Date end) {// 精确到月份差
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        startCal.setTime(start);
        endCal.setTime(end);
        // Calendar.MONTH is zero-based, which is why the cross-year formula adds 1 to each month
        // index.
        int dyear = endCal.get(Calendar.YEAR) - startCal.get(Calendar.YEAR);
        if (dyear == 0) {
            return endCal.get(Calendar.MONTH) - startCal.get(Calendar.MONTH);
        }
        return ((12 - (startCal.get(Calendar.MONTH) + 1)) + (endCal.get(Calendar.MONTH) + 1) + (dyear - 1) * 12);
    }

    /**
     * Parent fund ids "3" and "16" count as credit-card style; the account needs a parent for this
     * check.
     */
    private boolean isCreditCardFund() {
        String fundId = fundAccount.getParent().getFundId();
        return fundId.equals("3") ||
                fundId.equals("16");
    }

    /**
     * With the default skin the card gets a two-colour drawable built from the account's start and
     * end colours; with an external skin it gets a flat colour from the skin resource. Both
     * branches look up the view with id account_bg inside the given view.
     */
    public void applyAccountBackground(View view) {
        if (!SkinManager.getInstance().isExternalSkin()) {// 默认皮肤加载卡片背景图
            // Color.parseColor throws IllegalArgumentException if the stored string is not a
            // colour format it accepts.
            int startColor = Color.parseColor(fundAccount.getStartColor());
            int endColor = Color.parseColor(fundAccount.getEndColor());
            AccountCardDrawable drawable = new AccountCardDrawable(activity, startColor, endColor, false);
            View bgView = ViewUtils.findView(view, R.id.account_bg);
            // Only this branch sets a software layer; the skin branch leaves the layer type as it
            // is, even if this branch set it earlier on the same view.
            bgView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            bgView.setBackgroundDrawable(drawable);
        } else {//皮肤包不加载卡片背景
            int backColor = MoneyUtils.getColor(activity, R.color.skin_color_bg_fund_account_detail);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(backColor);
            // GradientDrawable takes the radius in pixels, so the visible rounding changes with
            // screen density.
            drawable.setCornerRadius(30);
            View bgView = ViewUtils.findView(view, R.id.account_bg);
            bgView.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Each field pairs the charge id with one display value, so a subscriber can put each value
     * into its own map under that id.
     */
    static class ChargeDisplayInfo {
        public Pair<String, String> title;
        public Pair<String, String> description;
        public Pair<String, String> icon;
        public Pair<String, String> color;

        public ChargeDisplayInfo(Pair<String, String> title, Pair<String, String> description,
                                 Pair<String, String> icon, Pair<String, String> color) {
            this.title = title;
            this.description = description;
            this.icon = icon;
            this.color = color;
        }
    }

    /**
     * chargesById holds the per-day totals keyed by day string, as built in updateMonthCharges; it
     * is passed unchanged to setChargeData.
     */
    public static class ChargeBundle {
        Map<String, DayTotal> chargesById;
        List<ChargeItemData> chargeItems;

        public ChargeBundle(Map<String, DayTotal> chargesById, List<ChargeItemData> chargeItems) {
            this.chargesById = chargesById;
            this.chargeItems = chargeItems;
        }
    }
}
