/*
 * Shows the detail screen for one lent or owed record and lets the user record changes and attach
 * photos. onCreate picks the layout from the type extra and loads the record by id. On success,
 * views are built and the base info is bound; then the change charges and images load
 * asynchronously. The change charges drive the totals and the interest figures. Photos picked from
 * the album or camera are saved and stored against the record, then the images reload and a
 * LoanOwedEvent is posted. The event-bus subscriber either reloads or closes the screen. Most
 * methods read the loanOwed field, so they only run after a successful load has set it.
 */
package com.lormevio.accounting.jz;

import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;
import io.reactivex.Observable;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ImageAdapter;
import com.lormevio.accounting.adapter.LoanChangeAdapter;
import com.lormevio.accounting.adapter.ViewUtils;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.dao.ImageService;
import com.lormevio.accounting.dao.UserImagesDao;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.dialog.PictureTakerDialog;
import com.lormevio.accounting.event.LoanOwedEvent;
import com.lormevio.accounting.ui.AccountCardDrawable;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.SpaceItemDecoration;
import com.lormevio.accounting.util.AnalyticsUtils;
import com.lormevio.accounting.util.CameraUtils;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.Result;
import com.skin.core.SkinManager;
import com.zfdang.multiple_images_selector.ImagesSelectorActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the click listener for the buttons in the layout and in the reused picture dialog. It is
 * also the ImageAdapter listener, so photo taps and the add-photo cell come back here.
 */
public class LoanOwedDetailActivity extends BaseActivity implements View.OnClickListener, ImageAdapter.ImageAdapterListener {

    /**
     * Key for the record id; onCreate loads nothing when this extra is missing or empty.
     */
    public static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    /**
     * Key for the int type that only setLayout reads, defaulting to 0. Every later loan/owed
     * decision uses loanOwed.getType() instead.
     */
    public static final String EXTRA_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";

    /**
     * Request code matched in onActivityResult to route the album selector's result into
     * saveImages.
     */
    private static final int REQUEST_CODE_ALBUM = 0x242;
    /**
     * The album picker is asked for MAX_IMAGE_COUNT minus the images already stored, so with 1
     * stored it allows 3, and with 4 stored it asks for 0.
     */
    private static final int MAX_IMAGE_COUNT = 4;

    /**
     * Stays null until the first successful load; isLoan and the bind methods dereference it.
     */
    private LoanOwed loanOwed;
    /**
     * True means the change list is shown; the show_change header flips it and the indicator
     * arrow.
     */
    private boolean changeListExpanded = true;
    /**
     * True means the image grid is shown; tapping rl_img flips it in onClick.
     */
    private boolean imagesExpanded = true;

    private LoanChangeAdapter changeAdapter;
    private View containerView;

    /**
     * Set only by sumInterest and handed to ChargeImageActivity; stays 0 if no interest charge has
     * been seen.
     */
    private double interestTotal;
    /**
     * Mirror of the stored images for this record. Its size seeds the id counter in saveImages and
     * the album picker's limit.
     */
    private ArrayList<UserImages> imageList = new ArrayList<>();
    private ImageAdapter imageAdapter;
    /**
     * Created on first use by showPictureDialog and reused afterwards.
     */
    private PictureTakerDialog pictureDialog;


    /**
     * loan is the type value: 0 opens the loan layout, anything else the owed layout.
     */
    public static Intent newIntent(Context context, String loanId, int loan) {
        Intent intent = new Intent(context, LoanOwedDetailActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanId);
        intent.putExtra(EXTRA_LOAN_OWED_TYPE, loan);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any load, because the load's success path calls findViewById on this
        // content.
        setLayout();

        // Final because both the bus subscriber and the initial load need the same id.
        final String loanOwedId = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);
        if (!TextUtils.isEmpty(loanOwedId))
            loadLoanOwed(loanOwedId);
        // Only LoanOwedEvent objects are acted on. For this record, type 2 closes the screen and
        // any other type reloads it. An event for a different record also reloads this one.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof LoanOwedEvent) {
                    final LoanOwedEvent event = (LoanOwedEvent) o;
                    if (event.loanOwed != null && TextUtils.equals(loanOwedId, event.loanOwed.getLoanId())) {
                        if (event.type == 2) {
                            finish();
                            return;
                        }
                        loadLoanOwed(loanOwedId);
                    } else {
                        loadLoanOwed(loanOwedId);
                    }

                }

            }
        }));
    }

    /**
     * Queries the record with the work moved off the main thread by workerSThreadChange. A missing
     * record shows a toast and finishes. A record with isEnd 1 or operationType 2 finishes
     * silently. Anything else rebuilds the whole screen, so initViews runs again on every reload.
     */
    private void loadLoanOwed(String loanOwedId) {
        addDisposable(DaoProvider.getInstance().getReportQuery().getLoanOwedById(this, loanOwedId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Result<LoanOwed>>() {
                    @Override
                    public void accept(Result<LoanOwed> result) throws Exception {
                        loanOwed = result.isPresent() ? result.get() : null;
                        if (loanOwed == null) {
                            showToast("数据异常");
                            finish();
                        } else if (loanOwed.getIsEnd() == 1 || loanOwed.getOperationType() == 2) {
                            finish();
                        } else {
                            // The order matters: initViews sets containerView and creates
                            // changeAdapter and imageAdapter, which the next three calls all use.
                            initViews();
                            bindBaseInfo();
                            loadChanges();
                            loadImages();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Failures are only logged; the screen keeps whatever it showed before.
                        logger.d("getLoanOwedById failed ->", throwable);
                    }
                }));
    }

    /**
     * Needs loanOwed and imageAdapter, so it only runs after initViews. It is also called again
     * after images are saved.
     */
    private void loadImages() {
        addDisposable(DaoProvider.getInstance().getUserImagesDao().getUserImages(this, loanOwed.getLoanId()).compose(JZApp.workerSThreadChange()).subscribe(new Consumer<List<UserImages>>() {
            @Override
            public void accept(List<UserImages> userImages) throws Exception {
                // Clearing before adding keeps imageList equal to the stored set, so the counter
                // in saveImages does not count old entries twice.
                imageList.clear();
                imageList.addAll(userImages);
                imageAdapter.setData(userImages, false);
            }
        }));

    }

    private void setLayout() {
        int type = getIntent().getIntExtra(EXTRA_LOAN_OWED_TYPE, 0);
        setContentView(type == 0 ? R.layout.activity_loan_detail : R.layout.activity_owed_detail);
    }

    /**
     * Runs on every successful load. Listeners and adapters are replaced each time, while the
     * views themselves are kept.
     */
    private void initViews() {
        containerView = findViewById(R.id.container_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Makes the toolbar focusable and gives it focus, so focus lands there rather than on
        // another view in the layout.
        toolbar.setFocusable(true);
        toolbar.setFocusableInTouchMode(true);
        toolbar.requestFocus();
        final ListView changeListView = ViewUtils.findView(containerView, R.id.change_list);
        changeAdapter = new LoanChangeAdapter(this);
        changeListView.setAdapter(changeAdapter);
        // Routes a tapped charge by bill id. For a loan, "7" opens the addition screen, "8" or "5"
        // opens receive/refund, and any other id opens the generic change screen. For an owed
        // record, "8" and "7"/"6" take those roles. A null bill id would throw here.
        changeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter's current data, which bindAmounts set from the
                // filtered list.
                UserCharge userCharge = changeAdapter.getData().get(position);
                String chargeId = userCharge.getChargeId();
                String billId = userCharge.getBillId();
                if (isLoan()) { //借款
                    if (billId.equals("7")) {
                        //追加借款
                        openAdditionalLoan(chargeId);
                    } else if (billId.equals("8") || billId.equals("5")) {
                        //收款
                        openReceiveRefund(chargeId);
                    } else {
                        //别的修改
                        openChangeCharge(chargeId);
                    }

                } else {
                    if (billId.equals("8")) {
                        //追加欠款
                        openAdditionalLoan(chargeId);
                    } else if (billId.equals("7") || billId.equals("6")) {
                        //还款
                        openReceiveRefund(chargeId);
                    } else {
                        //别的修改
                        openChangeCharge(chargeId);
                    }
                }

            }
        });
        ViewUtils.findView(containerView, R.id.edit_loan_owed).setOnClickListener(this);
        ViewUtils.findView(containerView, R.id.change_account).setOnClickListener(this);
        ViewUtils.findView(containerView, R.id.close_account).setOnClickListener(this);

        ViewUtils.findView(containerView, R.id.rl_img).setOnClickListener(this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_images);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The RecyclerView survives reloads, so without this check each reload would stack another
        // spacer decoration.
        if (recyclerView.getItemDecorationCount() == 0) {
            GradientDrawable dividerDrawable = new GradientDrawable();
            dividerDrawable.setColor(getWhiteColor());
            // A 10dp square in the skin's white colour becomes the gap between grid cells.
            int px = MoneyUtils.dp2px(this, 10.0f);
            dividerDrawable.setSize(px, px);
            recyclerView.addItemDecoration(new SpaceItemDecoration(dividerDrawable));
        }
        // A fresh adapter on each rebuild; this activity receives its photo and add-photo
        // callbacks.
        imageAdapter = new ImageAdapter(this, this);
        recyclerView.setAdapter(imageAdapter);

        View titleLl = ViewUtils.findView(containerView, R.id.ll_title);
        // When SkinManager.getInstance().isSkinLoaded() is false, the header uses the fund account's gradient colors. Otherwise
        // it uses a flat skin color with 30px corners. Color.parseColor throws on a malformed
        // color string.
        if (!SkinManager.getInstance().isSkinLoaded()) {
            titleLl.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // Color.parseColor throws on a malformed colour, so the fund account must carry valid
            // start and end colour strings.
            FundAccount fundAccount = loanOwed.getThisFund();
            int startColor = Color.parseColor(fundAccount.getStartColor());
            int endColor = Color.parseColor(fundAccount.getEndColor());
            AccountCardDrawable accountCardDrawable = new AccountCardDrawable(this, startColor, endColor, false);
            titleLl.setBackgroundDrawable(accountCardDrawable);
        } else {
            // With a skin loaded, the flat colour comes from a loan- or owed-specific skin
            // resource.
            int i = isLoan() ? R.color.skin_color_bg_loan_detail : R.color.skin_color_bg_owed_detail;
            int backgroundColor = MoneyUtils.getColor(this, i);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(backgroundColor);
            gradientDrawable.setCornerRadius(30);
            titleLl.setBackgroundDrawable(gradientDrawable);
        }

    }

    /**
     * Reads the skin's white. A result of -1 is taken as "not provided" and falls back to the
     * app's own colour resource.
     */
    private int getWhiteColor() {
        int color = SkinManager.getInstance().getSkinResources().getColor("skin_color_bg_white");
        if (color == -1)
            return ContextCompat.getColor(getContext(), R.color.skin_color_bg_white);
        return color;
    }

    private void openAdditionalLoan(String chargeId) {
        // chargeId is the charge to edit; the change dialog passes null to start a new addition.
        startActivity(AdditionalLoanOwedActivity.newIntent(this, loanOwed.getLoanId(), loanOwed.getType(), chargeId));
    }

    private void openReceiveRefund(String chargeId) {
        // Same id convention as openAdditionalLoan: a charge id edits, and null records a new
        // receipt or repayment.
        startActivity(ReceiveRefundMoneyActivity.newIntent(this, loanOwed.getLoanId(), loanOwed.getType(), chargeId));
    }

    private void openChangeCharge(String chargeId) {
        // Used for every bill id that is neither an addition nor a receipt/repayment.
        startActivity(LOChangeChargeActivity.newIntent(this, loanOwed.getLoanId(), chargeId));
    }

    /**
     * Fills the name, start date and memo. When a reminder exists, it shows the reminder row,
     * hides the end-date row and returns early. Otherwise it hides the reminder row and shows the
     * end date only when a recover/repay date is set.
     */
    private void bindBaseInfo() {
        if (loanOwed == null) {
            logger.d("the loanOwed is null");
            finish();
            return;
        }
        TextView nameTv = ViewUtils.findView(containerView, R.id.loan_owed_person);
        TextView dateStartTv = ViewUtils.findView(containerView, R.id.date_start);
        TextView dateEndTv = ViewUtils.findView(containerView, R.id.date_end);
        TextView memoTv = ViewUtils.findView(containerView, R.id.memo);
        nameTv.setText(loanOwed.getLenderOrBorrower());
        dateStartTv.setText(DateUtil.getDateFormat().format(loanOwed.getLoanOwedDate()));
        // An empty or null memo hides the whole memo row rather than showing a blank value.
        if (TextUtils.isEmpty(loanOwed.getMemo())) ViewUtils.findView(containerView, R.id.ll_memo).setVisibility(View.GONE);
        else {
            ViewUtils.findView(containerView, R.id.ll_memo).setVisibility(View.VISIBLE);
            memoTv.setText(loanOwed.getMemo());
        }

        if (loanOwed.getRemind() != null) {
            ViewUtils.findView(containerView, R.id.ll_remind_date).setVisibility(View.VISIBLE);
            ViewUtils.findView(containerView, R.id.rl_date_end).setVisibility(View.GONE);
            String remindId = loanOwed.getRemind().getRemindId();
            // The reminder is fetched asynchronously by its id. If it is not found, only the date
            // text is hidden and the reminder row itself stays visible.
            addDisposable(DaoProvider.getInstance().getMigration().getRemindById(this, remindId)
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Result<Remind>>() {
                        @Override
                        public void accept(Result<Remind> result) throws Exception {
                            TextView remindDate = ViewUtils.findView(containerView, R.id.remind_date);
                            Remind remind = result.orNull();
                            if (remind != null) {
                                remindDate.setVisibility(View.VISIBLE);
                                remindDate.setText(DateUtil.getDateFormat().format(remind.getStartDate()));
                            } else {
                                remindDate.setVisibility(View.GONE);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            logger.d("getRemindById failed->", throwable);
                        }
                    }));
            // Returning here means a record with a reminder never shows its end date, even when
            // one is set.
            return;
        } else {
            ViewUtils.findView(containerView, R.id.ll_remind_date).setVisibility(View.GONE);
        }

        // No recover/repay date hides the end-date row; otherwise it is shown and formatted below.
        if (loanOwed.getRecoverOrRePayDate() == null){
            ViewUtils.findView(containerView, R.id.rl_date_end).setVisibility(View.GONE);
            return;
        }
        ViewUtils.findView(containerView, R.id.rl_date_end).setVisibility(View.VISIBLE);
        dateEndTv.setText(DateUtil.getDateFormat().format(loanOwed.getRecoverOrRePayDate()));
    }

    private void loadChanges() {
        if (loanOwed == null)return;
        // Fetches every change charge for the current user's record, off the main thread.
        addDisposable(DaoProvider.getInstance().getReportQuery().getChangeUcList(this, JZApp.getCurrentUser().getUserId(), loanOwed)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> userCharges) {
                        // The count shown comes from the unfiltered list, so it can differ from
                        // the number of rows in the list.
                        bindChangeCount(userCharges.size());
                        bindAmounts(filterChanges(userCharges));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("getChangeUcList failed ->", throwable);
                        showToast("查询变更流水失败");
                    }
                }));
    }

    //应该只能找出一个
    private List<UserCharge> filterChanges(List<UserCharge> changes) {
        UserCharge loanCharge = null;
        for (UserCharge userCharge : changes) {
            String billId = userCharge.getBillId();
            if (billId.equals("3") || billId.equals("4")) {
                // Either check skips the opening id that belongs to the other kind, so a loan
                // never picks "4" and an owed record never picks "3".
                if (isLoan() && !billId.equals("3")) continue;
                if (!isLoan() && !billId.equals("4")) continue;
                loanCharge = userCharge;
                break;
            }
        }
        List<UserCharge> results = new ArrayList<>();
        for (UserCharge userCharge : changes) {
            // Matching is by chargeId, so any entry sharing the opening charge's id is left out
            // and appears only once, at the end.
            if (loanCharge != null && !loanCharge.getChargeId().equals(userCharge.getChargeId())) {
                results.add(userCharge);
            }
        }
        // Last here means first after bindAmounts reverses the list. The segmented interest loop
        // depends on that, because it starts at index 1.
        if (loanCharge != null) results.add(loanCharge);
        return results;
    }

    private void bindChangeCount(int count) {
        final TextView changeCount = ViewUtils.findView(containerView, R.id.change_count);
        final JZImageView indicator = ViewUtils.findView(containerView, R.id.indicator0);
        changeCount.setText("变更记录:" + count + "条");
        // A new listener replaces the old one on each load, while changeListExpanded keeps its
        // state across reloads.
        ViewUtils.findView(containerView, R.id.show_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (changeListExpanded) {
                    changeListExpanded = false;
                    indicator.setImageResource(R.drawable.ic_triangle_down);
                    ViewUtils.findView(containerView, R.id.change_list).setVisibility(View.GONE);
                } else {
                    changeListExpanded = true;
                    indicator.setImageResource(R.drawable.ic_triangle_up);
                    ViewUtils.findView(containerView, R.id.change_list).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Shows the totals and the received or interest figures. It also shows either the expected
     * interest up to the repay date, or a daily interest when no repay date is set. All sums come
     * from the filtered change list.
     */
    private void bindAmounts(List<UserCharge> changes) {
        TextView loanOwedMoney = ViewUtils.findView(containerView, R.id.loan_owed_money);
        TextView loanOwedLeftMoney = ViewUtils.findView(containerView, R.id.loan_owed_left_money);
        TextView interestMoneyType = ViewUtils.findView(containerView, R.id.interest_money_type);
        TextView interestMoney = ViewUtils.findView(containerView, R.id.interest_money);
        TextView totalInterest = ViewUtils.findView(containerView, R.id.total_interest); //每日利息/预期利息

        changeAdapter.setType(loanOwed.getType());
        // The adapter gets the list before the in-place reverse below. After the reverse, the
        // opening charge sits at index 0 for the calculations.
        changeAdapter.setData(changes, false);
        Collections.reverse(changes);

        //已收/已还的金额
        double receivedAmount = 0;
        //追加的金额
        double additionalAmount = 0;
        //已累计利息
        double accumulatedInterest = 0;

        // Sums by bill id. For a loan, "7" counts as an addition, "8" as received and "5" as
        // interest. For an owed record, "8" counts as an addition, "7" as repaid and "6" as
        // interest.
        if (changes.size() > 0) {
            for (UserCharge userCharge : changes) {
                String billId = userCharge.getBillId();
                if (loanOwed.getType() == 0) {
                    if (billId.equals("7")) {
                        additionalAmount += userCharge.getMoney();
                    } else if (billId.equals("8")) {
                        receivedAmount += userCharge.getMoney();
                    } else if (billId.equals("5")) {
                        accumulatedInterest += userCharge.getMoney();
                    }
                } else {
                    if (billId.equals("7")) {
                        receivedAmount += userCharge.getMoney();
                    } else if (billId.equals("8")) {
                        additionalAmount += userCharge.getMoney();
                    } else if (billId.equals("6")) {
                        accumulatedInterest += userCharge.getMoney();
                    }
                }
            }
        }

        //当前金额减去追加的、加回已收/已还的金额
        double unauthorizedAmount = loanOwed.getLoanOwedMoney() - additionalAmount + receivedAmount;
        // The line above rebuilds the original principal as the current balance minus additions
        // plus receipts. For example, a balance of 700 with 200 added and 500 received gives 1000,
        // and this total adds the additions back to 1200.
        double totalLoanOwed = unauthorizedAmount + additionalAmount;

        //预期利息
        double calculateInterest = 0;

        loanOwedMoney.setText(MoneyUtils.formatMoney(totalLoanOwed));
        // Shows the current balance; for an owed record a non-zero balance gets a leading "-".
        loanOwedLeftMoney.setText(isLoan() || loanOwed.getLoanOwedMoney() == 0 ? MoneyUtils.formatMoney(loanOwed.getLoanOwedMoney()) : "-" + MoneyUtils.formatMoney(loanOwed.getLoanOwedMoney()));

        // With interest off or a zero rate, the interest row is hidden and only the
        // received/repaid amount is shown.
        if (loanOwed.getIsInterest() != 1 || loanOwed.getRate() == 0) {
            ViewUtils.findView(containerView, R.id.ll_total_interest).setVisibility(View.GONE);
            interestMoneyType.setText(isLoan() ? "已收金额" : "已还欠款");
            interestMoney.setText(MoneyUtils.formatMoney(receivedAmount));
            return;
        }

        // Until an interest charge exists, the label shows the received amount. After that, it
        // shows the sum of every "5" and "6" charge, which sumInterest also stores in
        // interestTotal.
        if (accumulatedInterest == 0) {
            interestMoneyType.setText(isLoan() ? "已收金额" : "已还金额");
            interestMoney.setText(MoneyUtils.formatMoney(receivedAmount));
        } else {
            double interest = sumInterest(changes);
            interestMoneyType.setText(isLoan() ? "已收利息" : "已还利息");
            interestMoney.setText(MoneyUtils.formatMoney(interest));
        }

        // With a repay date, the interest is projected over calendar days from the loan date to
        // that date, with rate treated as a yearly fraction divided over 365 days.
        if (loanOwed.getRecoverOrRePayDate() != null) {
            ViewUtils.findView(containerView, R.id.ll_total_interest).setVisibility(View.VISIBLE);
            ((TextView)ViewUtils.findView(containerView, R.id.text_interest)).setText("预期利息");
            Date loanDate = loanOwed.getLoanOwedDate();
            Date repayDate = loanOwed.getRecoverOrRePayDate();

            double rate = loanOwed.getRate();
            int days = daysBetween(loanDate, repayDate);
            // Collects only additions and receipts ("7"/"8") dated on or before the repay date.
            // The list decides which formula runs and supplies the last change date.
            List<UserCharge> userCharges = new ArrayList<>();
            for (UserCharge userCharge : changes) {
                String billId = userCharge.getBillId();
                if (billId.equals("7") || billId.equals("8")) {
                    if (userCharge.getDate().after(repayDate)) continue;
                    userCharges.add(userCharge);
                }
            }
            if (userCharges.size() > 0) {
                // Interest type 1 is simple interest on the original principal: 1000 at rate 0.1
                // over 73 days gives 1000*0.1*73/365 = 20.
                if (loanOwed.getInterestType() == 1) {
                    calculateInterest = unauthorizedAmount * rate * days / 365;
                } else {
                    // Walks every entry after the opening charge. Each segment accrues
                    // days*principal*rate/365 before that entry's amount moves the principal. Only
                    // the addition id raises it; any other id, interest charges included, lowers
                    // it.
                    for (int i = 1; i < changes.size(); i++) {
                        UserCharge userCharge = changes.get(i);
                        int days0;
                        // The first segment runs from the loan date, because index 0 is the
                        // opening charge.
                        if (i == 1) {
                            days0 = daysBetween(loanDate, userCharge.getDate());
                        } else {
                            days0 = daysBetween(changes.get(i - 1).getDate(), changes.get(i).getDate());
                        }
                        calculateInterest += days0 * (unauthorizedAmount * rate) / 365;
                        String billId = userCharge.getBillId();
                        if (isLoan()) {
                            if (billId.equals("7")) {
                                unauthorizedAmount += userCharge.getMoney();
                            } else {
                                unauthorizedAmount -= userCharge.getMoney();
                            }
                        } else {
                            if (billId.equals("8")) {
                                unauthorizedAmount += userCharge.getMoney();
                            } else {
                                unauthorizedAmount -= userCharge.getMoney();
                            }
                        }
                    }
                    // The closing segment runs from the last collected change to the repay date on
                    // the current balance. For a loan of 1000 at 0.1 with 500 received on day 73
                    // and repayment on day 146, this gives 20 + 73*500*0.1/365 = 30.
                    int days0 = daysBetween(userCharges.get(userCharges.size() - 1).getDate(), loanOwed.getRecoverOrRePayDate());
                    calculateInterest += days0 * (loanOwed.getLoanOwedMoney() * rate) / 365;
                }
            } else {
                // With no additions or receipts before the repay date, it falls back to simple
                // interest on the original principal over the whole span.
                calculateInterest = unauthorizedAmount * rate * days / 365;
            }
            totalInterest.setText(MoneyUtils.formatMoney(calculateInterest));
        } else {
            ViewUtils.findView(containerView, R.id.ll_total_interest).setVisibility(View.VISIBLE);
            ((TextView)ViewUtils.findView(containerView, R.id.text_interest)).setText("每日利息");
            // Without a repay date only a daily figure is shown. Interest type 2 uses the current
            // balance; other types use the lent total, so 1200 at 0.073 gives 0.24 per day.
            if (loanOwed.getInterestType() == 2) {
                totalInterest.setText(MoneyUtils.formatMoney(loanOwed.getLoanOwedMoney()*loanOwed.getRate()/365));
            } else
                totalInterest.setText(MoneyUtils.formatMoney(loanOwed.getRate() * totalLoanOwed / 365));
        }
    }

    /**
     * Adds up bills "5" and "6" whatever the record's kind, and keeps the result in interestTotal
     * for the photo viewer.
     */
    private double sumInterest(List<UserCharge> changes) {
        double interest = 0;
        for (UserCharge userCharge : changes) {
            String billId = userCharge.getBillId();
            if (billId.equals("5") || billId.equals("6")) {
                interest += userCharge.getMoney();
            }
        }
        interestTotal = interest;
        return interest;
    }


    /**
     * Handles the layout's buttons and also the picture dialog's buttons, because
     * showPictureDialog registers this activity as their listener.
     */
    @Override
    public void onClick(View v) {
        Context context;
        String eventId, eventLabel;
        switch (v.getId()) {
            case R.id.change_account:
                showChangeDialog();
                return;
            case R.id.edit_loan_owed:
                // One analytics event is recorded before the edit screen opens and a second one
                // after, each labelled by loan or owed.
                if (loanOwed.getType() == 0) {
                    context = JZApp.getAppContext();
                    eventId = "loan_modify";
                    eventLabel = "借出款详情-变更";
                } else {
                    context = JZApp.getAppContext();
                    eventId = "owed_modify";
                    eventLabel = "欠款详情-变更";
                }
                AnalyticsUtils.recordEvent(context, eventId, eventLabel);
                Intent intent = new Intent(this, AddLoanOwedActivity.class);
                // The key string equals EXTRA_LOAN_OWED_ID and is passed to AddLoanOwedActivity
                // together with the fund id of this record.
                intent.putExtra("PARAM_LOAN_OWED_ID", loanOwed.getLoanId());
                intent.putExtra("PARAM_THIS_FUND_ID", loanOwed.getThisFund().getFundId());
                startActivity(intent);

                if (isLoan()) {
                    context = JZApp.getAppContext();
                    eventId = "edit_loan";
                    eventLabel = "编辑借出款";
                } else {
                    context = JZApp.getAppContext();
                    eventId = "edit_owed";
                    eventLabel = "编辑欠款";
                }
                AnalyticsUtils.recordEvent(context, eventId, eventLabel);

                break;
            case R.id.close_account:
                // Opens the settle screen for this record, then records an analytics event by
                // type.
                startActivity(EndLoanOwedActivity.newIntent(this, loanOwed.getLoanId(), loanOwed.getType()));
                if (isLoan()) {
                    context = JZApp.getAppContext();
                    eventId = "end_loan";
                    eventLabel = "借出款结清";
                } else {
                    context = JZApp.getAppContext();
                    eventId = "end_owed";
                    eventLabel = "编辑欠款";
                }
                AnalyticsUtils.recordEvent(context, eventId, eventLabel);
                break;

            case R.id.rl_img:
                imagesExpanded = !imagesExpanded;
                // Only the grid's visibility changes; the loaded images stay in the adapter.
                ViewUtils.findView(containerView, R.id.rv_images).setVisibility(imagesExpanded ? View.VISIBLE : View.GONE);
                ((JZImageView) findViewById(R.id.indicator)).setImageResource(imagesExpanded ? R.drawable.ic_triangle_up : R.drawable.ic_triangle_down);
                break;

            case R.id.from_album:
                AnalyticsUtils.recordEvent(this, "addRecord_album", "记一笔-相册");
                //打开相册
                Intent i = new Intent(getContext(), ImagesSelectorActivity.class);
                // The selector's extra keys are passed as literal strings. The maximum is what
                // remains of MAX_IMAGE_COUNT, and camera capture inside the selector is turned
                // off.
                i.putExtra("selector_max_image_number", MAX_IMAGE_COUNT - imageList.size());
                i.putExtra("selector_min_image_size", 100000);
                // show camera or not
                i.putExtra("selector_show_camera", false);
                startActivityForResult(i, REQUEST_CODE_ALBUM);
                // The picture dialog closes as soon as the selector starts; the picked paths
                // arrive in onActivityResult.
                dismissPictureDialog();
                break;
            case R.id.take_picture:
                AnalyticsUtils.recordEvent(this, "addRecord_camera", "记一笔-拍照");
                // The camera's result is handled in onActivityResult and then passed through
                // onImageResult.
                CameraUtils.openCamera(this);
                dismissPictureDialog();
                break;
            case R.id.cancel:
                // This cancel belongs to the picture dialog; the change dialog's cancel has its
                // own listener.
                dismissPictureDialog();
                break;
        }
    }

    private void dismissPictureDialog() {
        // Safe to call before the dialog exists or after it has closed.
        if (pictureDialog != null && pictureDialog.isShowing()) pictureDialog.dismiss();
    }

    /**
     * Builds a new dialog on every call, unlike the reused picture dialog. Its layout depends on
     * the type. Both actions record an analytics event, then open their screen with a null charge
     * id, which starts a new entry.
     */
    private void showChangeDialog() {
        final Dialog dialog = new PictureTakerDialog(this);
        dialog.setContentView(isLoan() ? R.layout.view_loan_change_dialog : R.layout.view_owed_change_dialog);
        dialog.findViewById(R.id.receive_refund).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context;
                String eventId, eventLabel;
                if (loanOwed.getType() == 0) {
                    //借出款
                    context = JZApp.getAppContext();
                    eventId = "loan_refund";
                    eventLabel = "借出款详情-收款";
                } else {
                    //欠款
                    context = JZApp.getAppContext();
                    eventId = "owed_refund";
                    eventLabel = "欠款详情-还款";
                }
                AnalyticsUtils.recordEvent(context, eventId, eventLabel);
                //收款
                startActivity(ReceiveRefundMoneyActivity.newIntent(LoanOwedDetailActivity.this, loanOwed.getLoanId(), loanOwed.getType(), null));
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.additional).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context;
                String eventId, eventLabel;
                if (loanOwed.getType() == 0) {
                    context = JZApp.getAppContext();
                    eventId = "loan_additional";
                    eventLabel = "借出款详情-追加借款";
                } else {
                    context = JZApp.getAppContext();
                    eventId = "owed_additional";
                    eventLabel = "欠款详情-追加欠款";
                }
                AnalyticsUtils.recordEvent(context, eventId, eventLabel);
                startActivity(AdditionalLoanOwedActivity.newIntent(LoanOwedDetailActivity.this, loanOwed.getLoanId(), loanOwed.getType(), null));
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private boolean isLoan() {
        // Type 0 means a loan and anything else an owed record; it throws if called before
        // loanOwed is loaded.
        return loanOwed.getType() == 0;
    }

    /**
     * Both dates are cut to midnight, so only calendar days count: 10:00 on day 1 to 09:00 on day
     * 3 gives 2, and a day that daylight saving shortens counts as one. It is negative when date2
     * is earlier.
     */
    private int daysBetween(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(date1);
        cal2.setTime(date2);
        DateUtil.truncateToDay(cal1);
        DateUtil.truncateToDay(cal2);
        Date d1 = cal1.getTime();
        Date d2 = cal2.getTime();
        long diff = d2.getTime() - d1.getTime();
        // Rounding absorbs a daylight-saving hour: a 23-hour gap is 0.958 days and becomes 1.
        return (int) Math.round((double) diff / (1000 * 60 * 60 * 24));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored. The album path reads the chosen file paths from
        // the selector's "selector_results" extra.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_ALBUM) {
                ArrayList<String> results = data.getStringArrayListExtra("selector_results");
                saveImages(results);
            } else if (requestCode == 528) {
                // Request code 528 is the camera route; CameraUtils turns the returned intent into
                // an observable of the saved path.
                Observable<Result<String>> result = CameraUtils.getCameraResult(getApplicationContext(), requestCode, resultCode, data);
                onImageResult(result);
            }
        }
    }

    /**
     * Waits on the calling thread for the first emission, then saves a single image when a
     * non-empty path comes back. It does nothing before the record loads or when CameraUtils
     * returns no observable.
     */
    private void onImageResult(@Nullable Observable<Result<String>> result) {
        if (loanOwed == null)
            return;
        if (result == null)
            return;
        String imageUrl = result.blockingFirst().orNull();
        if (!TextUtils.isEmpty(imageUrl)) {
            saveImages(Collections.singletonList(imageUrl));
        }
    }

    /**
     * Shows a non-cancelable loading dialog, copies each picked file through the image service,
     * and stores all the new rows in one DAO call. On a positive count it reloads the images,
     * posts an event and schedules a sync. Any error or a zero count shows a failure toast.
     */
    private void saveImages(final List<String> images) {
        if (images == null || images.size() == 0) return;
        showToast("存储图片中，请稍后...");
        showLoadingDialog();
        setLoadingCancelable(false);
        final ImageService imageService = DaoProvider.getInstance().getLedger();
        final UserImagesDao userImagesDao = DaoProvider.getInstance().getUserImagesDao();
        // The counter starts at the stored count, so with 2 images already stored the new ids end
        // in _3 and _4.
        final AtomicInteger counter = new AtomicInteger(imageList.size());
        Flowable.fromIterable(images)
                .map(new Function<String, UserImages>() {
                    @Override
                    public UserImages apply(String s) throws Exception {
                        UserImages userImages = new UserImages(loanOwed.getLoanId() + "_" + counter.incrementAndGet(), loanOwed.getUserId());
                        userImages.setPid(loanOwed.getLoanId());
                        userImages.setImageType(2);
                        userImages.setOpetatorType(0);
                        // blockingGet waits for each file copy inside the mapper; the stored URL
                        // is the returned name with ".webp" appended.
                        userImages.setImageUrl(imageService.saveImage(getContext(), s, null, false, 0).blockingGet() + ".webp");
                        return userImages;
                    }
                })
                .toList()
                .flatMap(new Function<List<UserImages>, SingleSource<Integer>>() {
                    @Override
                    public SingleSource<Integer> apply(List<UserImages> userImages) throws Exception {
                        return userImagesDao.saveImages(getContext(), userImages);
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        dismissLoadingDialog();
                        if (integer > 0) {
                            showToast("添加图片成功!");
                            loadImages();
                            // The event carries this record with type 1, so this activity's own
                            // bus subscriber reloads the whole screen as well.
                            JZApp.getEBus().post(new LoanOwedEvent(1, loanOwed));
                            JZApp.doDelaySync();
                        } else {
                            showToast("保存图片出错了!");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissLoadingDialog();
                        showToast("保存图片出错了!");
                    }
                });
    }

    @Override
    public void onPhotoClick(int position) {
        AnalyticsUtils.recordEvent(this, "lo_detail_look_photo", "借欠款详情-查看图片");
        // Opens the viewer on the tapped photo with the full image list, the record and the last
        // computed interest total.
        startActivity(ChargeImageActivity.newIntentForImages(this, imageList, position, loanOwed, interestTotal, null));
    }

    @Override
    public void onAddPhotoClick() {
        // Reached from the adapter's add cell; the album and camera choices are handled in
        // onClick.
        showPictureDialog();
    }

    private void showPictureDialog() {
        // The dialog is built and wired once, so its listeners are not added again on later calls.
        if (pictureDialog == null) {
            PictureTakerDialog dialog = new PictureTakerDialog(this);
            dialog.setContentView(R.layout.view_account_picture_taker);
            dialog.findViewById(R.id.from_album).setOnClickListener(this);
            dialog.findViewById(R.id.take_picture).setOnClickListener(this);
            dialog.findViewById(R.id.cancel).setOnClickListener(this);
            pictureDialog = dialog;
        }
        if (!pictureDialog.isShowing()) pictureDialog.show();
    }

}
