/*
 * Screen for adding or editing a fund transfer between two of the current user's fund accounts,
 * either one-time or repeating on a cycle. All of it is held in one TransferCycle object that
 * every view handler reads and writes. onCreate picks the mode from the cycle id extra. In add
 * mode it builds a fresh cycle, loads the accounts and stamps today as the date. In edit mode it
 * loads the stored cycle first and only then the accounts, because showAccounts reads the cycle's
 * own accounts in that mode. Saving runs validateAndSave, then checkAccountsThenSave, then
 * saveCycle, which calls addCycle or updateCycle; a success posts a BookChangeEvent and moves to
 * another screen.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewUtils;
import com.lormevio.accounting.event.AccountBookChangeEvent;
import com.lormevio.accounting.event.BookChangeEvent;
import com.lormevio.accounting.event.CreditRefundEvent;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.dao.FundAccountDao;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.dialog.ConfirmDialog2;
import com.lormevio.accounting.dialog.CycleTypePickerDialog;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.sync.SyncManager;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.ActivityHelper;
import com.lormevio.accounting.util.AnalyticsUtils;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.Result;
import com.skin.core.SkinManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The class is its own click listener and also the listener for the cycle type, date and fund
 * account dialogs, so those dialogs report back through the onCycleTypeSelected, onDateSet and
 * onAccountSelected overrides below.
 */
public class AddFundTransferActivity extends BaseActivity implements View.OnClickListener, CycleTypePickerDialog.OnCycleTypeSelectListener, DatePickerDialog.OnDateSetListener, FundAccountDialog.OnFundAccountSelectListener {

    /**
     * Serves as both the key and the expected value: onCreate treats the launch as coming from the
     * widget only when the string extra under this key equals this same string. That flag later
     * makes back and save call clearActivityStack.
     */
    public static final String EXTRA_WIDGET = "PARAM_WIDGET";

    /**
     * Extra holding the id of a stored transfer cycle; createIntent puts it in, and a null or
     * empty value puts the screen in add mode.
     */
    private static final String EXTRA_CYCLE_ID = "PARAM_CYCLE_ID";

    private static final int MODE_ADD = 0;
    private static final int MODE_EDIT = 1;


    /**
     * Builds the launch intent; pass null for cycleId to add a new transfer, or an existing cycle
     * id to edit it.
     */
    public static Intent createIntent(Context context, @Nullable String cycleId) {
        Intent intent = new Intent(context, AddFundTransferActivity.class);
        intent.putExtra(EXTRA_CYCLE_ID, cycleId);
        return intent;
    }

    /**
     * Root of the layout; every later view lookup goes through ViewUtils.findView on it, so
     * initViews must set it before anything else touches the views.
     */
    private View rootView;
    /**
     * True in edit mode, set once in onCreate before initViews, which reads it to choose titles
     * and visible buttons.
     */
    private boolean editing;
    /**
     * Records which side the shared account dialog was opened for, so onAccountSelected knows
     * whether to set the out account or the in account.
     */
    private boolean selectingOutAccount;
    /**
     * The cycle type and date dialogs are created on first use and then reused; the account dialog
     * is created in initViews.
     */
    private CycleTypePickerDialog cycleTypeDialog;
    private FundAccountDialog accountDialog;
    private DatePickerDialog dateDialog;
    /**
     * The transfer being built or edited. onCreate must create or load it before any handler that
     * reads it runs, and validateAndSave writes the amount, fee and memo into it.
     */
    private TransferCycle cycle;
    private boolean fromWidget;

    /**
     * Which date onDateSet fills: 0 for the start date, 1 for the end date. The default of 0 lets
     * initDefaultDate route today's date into the start date.
     */
    private int datePickTarget = 0;

    /**
     * Formats every shown date as a four-digit year, a month and a day joined by dashes.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    /**
     * Parallel to cycleTypeLabels: index i of one pairs with index i of the other. The -1 at index
     * 0 is the one-time choice that add mode starts with and that every -1 check in this class
     * tests for.
     */
    final int cycleTypeValues[] = {-1, 0, 1, 2, 3, 4, 5, 6};

    /**
     * Labels shown in the cycle type dialog. getCycleTypeLabel maps a value back to its label by
     * the shared index, so both arrays must keep the same length and order.
     */
    final String cycleTypeLabels[] = {"仅一次", "每天", "每个工作日", "每个周末", "每周", "每月", "每月最后一天", "每年"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_transfer);
        ActivityHelper.init(this);
        String cycleId = getIntent().getStringExtra(EXTRA_CYCLE_ID);
        fromWidget = EXTRA_WIDGET.equals(getIntent().getStringExtra(EXTRA_WIDGET));
        // An empty or missing cycle id means add mode; anything else is taken as an id to load.
        editing = !TextUtils.isEmpty(cycleId);
        initViews();
        // The order in add mode matters: the cycle must exist before the account results and
        // initDefaultDate write into it, and updateCycleTypeView then shows the one-time label.
        if (!editing) {
            createDefaultCycle();
            loadFundAccounts();
            initDefaultDate();
            updateCycleTypeView();
        } else {
            // In edit mode account loading waits until the cycle has arrived, because showAccounts
            // reads the cycle's stored accounts in that mode.
            loadCycleById(cycleId);
        }
        // Listens on the app event bus and reloads the account list whenever a CreditRefundEvent
        // or an AccountBookChangeEvent arrives; the subscription is handed to addDisposable.
        addDisposable(JZApp.getEBus().toFlowable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        if (o instanceof CreditRefundEvent || o instanceof AccountBookChangeEvent) {
                            loadFundAccounts();
                        }
                    }
                }));
    }

    @Override
    public boolean needsToolbarPadding() {
        // Status bar padding is wanted only above KitKat, and only if the base class also asks for
        // it; initViews applies the padding from this answer.
        return super.needsToolbarPadding() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    private void createDefaultCycle() {
        // A new cycle gets a random UUID as its id and belongs to the current user. Operation type
        // 0 and state 1 are fixed here, and cycle type -1 matches the first entry of
        // cycleTypeValues.
        cycle = new TransferCycle(UUID.randomUUID().toString());
        cycle.setUserId(JZApp.getCurrentUser().getUserId());
        cycle.setOperationType(0);
        cycle.setState(1);
        cycle.setCycleType(-1);
    }

    private void loadCycleById(String cycleId) {
        // Reads the cycle on a worker thread. On success the loaded cycle replaces the field, then
        // the accounts load and the fields are filled; on failure a toast is shown and the error
        // is logged.
        addDisposable(DaoProvider.getInstance().getRestore().getTransferCycleById(this, cycleId).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onResult((Result) o);
                    }

                    public void onResult(Result<TransferCycle> result) {
                        cycle = result.get();
                        loadFundAccounts();
                        bindCycleToViews();
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable throwable) {
                        showToast("读取失败");
                        log.d("getTransferCycleById failed->", throwable);
                    }
                }));
    }

    private void bindCycleToViews() {
        EditText moneyEdit = (EditText) ViewUtils.findView(rootView, R.id.transfer_money);
        EditText feeEdit = (EditText) ViewUtils.findView(rootView, R.id.transfer_fee_money);
        EditText memoEdit = (EditText) ViewUtils.findView(rootView, R.id.transfer_memo);
        // The stored money is the net amount after the fee, so the amount field shows money plus
        // poundage to give back the total the user typed. For example, money 98 and poundage 2
        // show as 100.
        moneyEdit.setText(MoneyUtils.formatMoney(cycle.getMoney() + cycle.getPoundage(), false, false));
        moneyEdit.setSelection(moneyEdit.length());
        feeEdit.setText(MoneyUtils.formatMoney(cycle.getPoundage(), false, false));
        feeEdit.setSelection(feeEdit.length());
        memoEdit.setText(cycle.getMemo());
        memoEdit.setSelection(memoEdit.length());
        // Refreshes the cycle type and date views from the loaded cycle; updateCycleTypeView reads
        // the cycle's own type because editing is true here.
        updateCycleTypeView();
        updateDateViews();
    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Shifts the toolbar down by the status bar height when needsToolbarPadding allows it.
        if (needsToolbarPadding()) {
            toolbar.setPadding(0, MoneyUtils.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);
        TextView okView = (TextView) ViewUtils.findView(rootView, R.id.transfer_ok);

        // Add mode shows the link to the transfer record list and hides delete. Edit mode does the
        // reverse and labels the button as save rather than confirm.
        if (!editing) {
            toolbar.setTitle("添加转账");
            okView.setText("确认");
            ViewUtils.findView(rootView, R.id.transfer_record).setVisibility(View.VISIBLE);
            ViewUtils.findView(rootView, R.id.delete_transfer_cycle).setVisibility(View.GONE);
        } else {
            toolbar.setTitle("编辑转账");
            okView.setText("保存");
            ViewUtils.findView(rootView, R.id.transfer_record).setVisibility(View.GONE);
            ViewUtils.findView(rootView, R.id.delete_transfer_cycle).setVisibility(View.VISIBLE);
        }

        // One account dialog serves both sides. Auto select is turned off so it picks nothing by
        // itself, and showAccountPicker preselects the current account before each show.
        accountDialog = new FundAccountDialog(this, this);
        accountDialog.setAutoSelect(false);

        final EditText moneyEdit = (EditText) ViewUtils.findView(rootView, R.id.transfer_money);
        final EditText memoEdit = (EditText) ViewUtils.findView(rootView, R.id.transfer_memo);
        final EditText feeEdit = (EditText) ViewUtils.findView(rootView, R.id.transfer_fee_money);

        moneyEdit.requestFocus();
        MoneyUtils.initEditText(this, memoEdit);

        ViewUtils.findView(rootView, R.id.transfer_record).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.delete_transfer_cycle).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.account_out_container).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.account_in_container).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.transfer_type_container).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.transfer_startdate_container).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.transfer_enddate_container).setOnClickListener(this);

        ViewUtils.findView(rootView, R.id.transfer_ok).setOnClickListener(this);

        // Both amount watchers hand each change to MoneyUtils.limitDecimals with a limit of 2.
        // After every change they recompute the received-amount hint from both fields.
        moneyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                MoneyUtils.limitDecimals(moneyEdit, charSequence, 2);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateDiffHint();
            }
        });
        feeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                MoneyUtils.limitDecimals(feeEdit, s, 2);
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateDiffHint();
            }
        });
    }

    /**
     * Shows what the receiving account gets: the typed amount minus the fee. The hint is hidden
     * when the fee field is empty or when either field fails to parse, and an empty amount field
     * also fails. With amount 100 and fee 2.5 it reads 97.5; with amount 2 and fee 5 the
     * difference is -3, and the hint warns that the amount may not be less than the fee.
     */
    private void updateDiffHint() {
        EditText moneyEdit = (EditText) ViewUtils.findView(rootView, R.id.transfer_money);
        EditText request = (EditText) ViewUtils.findView(rootView, R.id.transfer_fee_money);
        TextView hint = (TextView) ViewUtils.findView(rootView, R.id.fund_transfer_dest_get);
        if (request.length() > 0) {
            double money, fee;
            try {
                money = Double.valueOf(moneyEdit.getText().toString());
                fee = Double.valueOf(request.getText().toString());
            } catch (Exception ignored) {
                hint.setVisibility(View.GONE);
                return;
            }
            // A fee of zero or less hides the hint, because the received amount would then just
            // equal the typed total.
            if (fee <= 0) {
                hint.setVisibility(View.GONE);
                return;
            }
            double diff = money - fee;
            String text;
            if (diff < 0) {
                hint.setVisibility(View.VISIBLE);
                text = "转账金额不可少于手续费金额！";
            } else {
                hint.setVisibility(View.VISIBLE);
                text = "实际到账金额为：" + MoneyUtils.formatMoney(diff, false, false) + "元";
            }
            hint.setText(text);
        } else {
            hint.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the current user's fund accounts on a worker thread, fills the account dialog with
     * them and clears its selection with position -1, then shows the accounts on screen. A failure
     * only shows a toast and logs the error.
     */
    private void loadFundAccounts() {
        addDisposable(DaoProvider.getInstance().getFundAccountDao()
                .getUserFundAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onResult((List) o);
                    }

                    public void onResult(List<FundAccount> fundAccounts) {
                        accountDialog.setAccounts(fundAccounts, null);
                        accountDialog.selectPosition(-1);
                        showAccounts(fundAccounts);
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable throwable) {
                        showToast("读取数据失败！");
                        log.d("loadFundAccount failed->", throwable);
                    }
                }));
    }

    /**
     * Shows the balance of the chosen out account, fetched on a worker thread. With no out
     * account, or with a balance of zero or less, both the balance text and the all-in button are
     * hidden.
     */
    private void refreshBalance() {
        final TextView leftMoneyView = (TextView) ViewUtils.findView(rootView, R.id.fund_left_money);
        final TextView leftMoneyAllInView = (TextView) ViewUtils.findView(rootView, R.id.fund_left_money_all_in);
        if (cycle.getOutAccount() != null) {
            String id = cycle.getOutAccount().getFundId();
            String userId = cycle.getUserId();
            final EditText transferMoneyEdit = (EditText) ViewUtils.findView(rootView, R.id.transfer_money);
            addDisposable(DaoProvider.getInstance().getConfigStore().getFundBalance(this, userId, id)
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            onResult((Double) o);
                        }

                        public void onResult(Double left) throws Exception {
                            if (left <= 0) {
                                leftMoneyView.setVisibility(View.GONE);
                                leftMoneyAllInView.setVisibility(View.GONE);
                            } else {
                                // The all-in button copies this formatted balance into the amount
                                // field. That fires the amount watcher and so also updates the
                                // received-amount hint.
                                final String leftText = MoneyUtils.formatBalance(left, false, false);
                                leftMoneyView.setText("余额" + leftText + "元");
                                leftMoneyView.setVisibility(View.VISIBLE);
                                leftMoneyAllInView.setVisibility(View.VISIBLE);
                                leftMoneyAllInView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        transferMoneyEdit.setText(leftText);
                                    }
                                });
                            }
                        }
                    }));
        } else {
            leftMoneyView.setVisibility(View.GONE);
            leftMoneyAllInView.setVisibility(View.GONE);
        }
    }

    /**
     * Puts account names and icons on screen. In add mode it also writes defaults into the cycle:
     * no accounts leaves both sides on their prompt text, and one account becomes the out account
     * only. Two or more accounts make the first the out account and the second the in account.
     * Since the event bus can call this again, each reload in add mode sets those defaults again.
     * In edit mode it shows the cycle's own accounts. It ends by refreshing the out account's
     * balance.
     */
    private void showAccounts(List<FundAccount> fundAccounts) {
        FundAccount outAccount = null, inAccount = null;
        JZImageView imageOut = (JZImageView) ViewUtils.findView(rootView, R.id.account_out_icon);
        JZImageView imageIn = (JZImageView) ViewUtils.findView(rootView, R.id.account_in_icon);
        TextView textOut = (TextView) ViewUtils.findView(rootView, R.id.account_out_name);
        TextView textIn = (TextView) ViewUtils.findView(rootView, R.id.account_in_name);
        if (!editing) {
            if (fundAccounts.size() < 2) {
                if (fundAccounts.size() == 0) {
                    textOut.setText("选择转出账户");
                    textIn.setText("选择转入账户");
                } else if (fundAccounts.size() == 1) {
                    outAccount = fundAccounts.get(0);
                    String icon = outAccount.getIcon();
                    // When a skin is loaded, icons are drawn tinted with the skin's secondary text
                    // color; otherwise they are set by plain image name. The same choice repeats
                    // for every icon below.
                    if (SkinManager.getInstance().isSkinLoaded()) {
                        imageOut.setImageState(new JZImageView.ImageStateBuilder().name(icon).color(MoneyUtils.getColor(this, R.color.skin_color_text_second)));
                    } else {
                        imageOut.setImageName(icon);
                    }
                    textOut.setText(outAccount.getAccountName());
                    textIn.setText("选择转入账户");
                }
            } else {
                outAccount = fundAccounts.get(0);
                inAccount = fundAccounts.get(1);
                String inIcon, outIcon;
                outIcon = outAccount.getIcon();
                if (SkinManager.getInstance().isSkinLoaded()) {
                    imageOut.setImageState(new JZImageView.ImageStateBuilder().name(outIcon).color(MoneyUtils.getColor(this, R.color.skin_color_text_second)));
                } else {
                    imageOut.setImageName(outIcon);
                }
                textOut.setText(outAccount.getAccountName());
                inIcon = inAccount.getIcon();
                if (SkinManager.getInstance().isSkinLoaded()) {
                    imageIn.setImageState(new JZImageView.ImageStateBuilder().name(inIcon).color(MoneyUtils.getColor(this, R.color.skin_color_text_second)));
                } else {
                    imageIn.setImageName(inIcon);
                }
                textIn.setText(inAccount.getAccountName());
            }
            if (outAccount != null) {
                cycle.setOutAccount(outAccount);
            }
            if (inAccount != null) {
                cycle.setInAccount(inAccount);
            }
        } else {
            // Edit mode relies on the loaded cycle having both accounts set, since their names and
            // icons are read without a null check.
            outAccount = cycle.getOutAccount();
            inAccount = cycle.getInAccount();
            textOut.setText(outAccount.getAccountName());
            textIn.setText(inAccount.getAccountName());
            String outIcon = outAccount.getIcon(), inIcon = inAccount.getIcon();
            if (SkinManager.getInstance().isSkinLoaded()) {
                imageOut.setImageState(new JZImageView.ImageStateBuilder().name(outIcon).color(MoneyUtils.getColor(this, R.color.skin_color_text_second)));
                imageIn.setImageState(new JZImageView.ImageStateBuilder().name(inIcon).color(MoneyUtils.getColor(this, R.color.skin_color_text_second)));
            } else {
                imageOut.setImageName(outIcon);
                imageIn.setImageName(inIcon);
            }
        }
        refreshBalance();
    }

    /**
     * In add mode, sets today as the transfer date by routing it through onDateSet. This passes
     * the checks there because datePickTarget is still 0, the new cycle is one-time, and today is
     * never after today.
     */
    private void initDefaultDate() {
        if (!editing) {
            Calendar cal = Calendar.getInstance();
            // Clears the time of day, so this date compares equal to the truncated today in
            // onDateSet.
            DateUtil.truncateToDay(cal);
            TextView dateTypeText = (TextView) ViewUtils.findView(rootView, R.id.date_type);
            dateTypeText.setText("转账日期");
            onDateSet(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        }
    }

    /**
     * A one-time cycle shows only the transfer date. A repeating one shows both start and end
     * dates, with an "optional" placeholder when no end date is set.
     */
    private void updateDateViews() {
        TextView startDate = (TextView) ViewUtils.findView(rootView, R.id.transfer_start_date);
        TextView dateTypeText = (TextView) ViewUtils.findView(rootView, R.id.date_type);
        if (cycle.getCycleType() == -1/*不循环的情况*/) {
            ViewUtils.findView(rootView, R.id.transfer_end_date).setVisibility(View.GONE);
            dateTypeText.setText("转账日期");
            startDate.setText(dateFormat.format(cycle.getStartDate()));
        } else {
            ViewUtils.findView(rootView, R.id.transfer_end_date).setVisibility(View.VISIBLE);
            dateTypeText.setText("起始日期");
            startDate.setText(dateFormat.format(cycle.getStartDate()));
            TextView endDate = (TextView) ViewUtils.findView(rootView, R.id.transfer_end_date);
            if (cycle.getEndDate() == null) {
                endDate.setText("选填");
            } else {
                endDate.setText(dateFormat.format(cycle.getEndDate()));
            }
        }
    }

    /**
     * Shows the cycle type through onCycleTypeSelected, which also stores the type back into the
     * cycle. Edit mode uses the cycle's own type and its label; add mode uses the first pair, -1
     * and its one-time label.
     */
    private void updateCycleTypeView() {
        int type;
        String typeName;
        if (editing) {
            type = cycle.getCycleType();
            typeName = getCycleTypeLabel(cycle.getCycleType());
        } else {
            type = cycleTypeValues[0];
            typeName = cycleTypeLabels[0];
        }
        onCycleTypeSelected(type, typeName);
    }

    /**
     * Does a linear search over the parallel arrays and returns null when the value is not in
     * cycleTypeValues. For example, 7 gives null, while 5 gives the label at index 6.
     */
    private String getCycleTypeLabel(int type) {
        for (int i = 0; i < cycleTypeValues.length; i++) {
            if (type == cycleTypeValues[i]) {
                return cycleTypeLabels[i];
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        // Routes each control by its view id. The account and date cases set selectingOutAccount
        // or datePickTarget before opening a dialog, because the shared dialogs report back
        // without saying which side or which date they were opened for.
        switch (v.getId()) {
            case R.id.transfer_record:
                AnalyticsUtils.onEvent(JZApp.getAppContext(), "fund_transform_history", "转账记录");
                // Opens the record list and closes this screen.
                startActivity(FundTransferRecordActivity.getStartIntent(this, false));
                finish();
                break;
            case R.id.delete_transfer_cycle:
                confirmDeleteCycle();
                break;
            case R.id.account_out_container:
                selectingOutAccount = true;
                showAccountPicker(true);
                break;
            case R.id.account_in_container:
                selectingOutAccount = false;
                showAccountPicker(false);
                break;
            case R.id.transfer_type_container:
                AnalyticsUtils.onEvent(this,"add_transfer_cycle","添加转账-循环周期");
                showCycleTypePicker();
                break;
            case R.id.transfer_startdate_container:
                datePickTarget = 0;
                showStartDatePicker();
                break;
            case R.id.transfer_enddate_container:
                AnalyticsUtils.onEvent(this,"add_transfer_end_date","添加转账-结束日期");
                datePickTarget = 1;
                showEndDatePicker();
                break;
            case R.id.transfer_ok:
                try {
                    validateAndSave();
                } catch (NumberFormatException e) {
                    // an amount or a fee that is no number, such as a lone "."
                    showToast("请输入有效金额");
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // When the screen was launched from the widget, the activity stack is cleared before the
        // normal back handling runs.
        if (fromWidget) {
            clearActivityStack();
        }
        super.onBackPressed();
    }

    /**
     * Reuses the one date dialog for both start and end dates. The title follows the cycle type,
     * and the dialog is moved to the current start date before it shows.
     */
    private void showStartDatePicker() {
        if (dateDialog == null) {
            dateDialog = new DatePickerDialog(this, this);
        }
        dateDialog.setTitle(cycle.getCycleType() == -1 ? "转账日期" : "起始日期");
        syncDatePickerTo(cycle.getStartDate());
        dateDialog.show();
    }

    /**
     * A null date leaves the dialog on whatever date it last held. The month is passed exactly as
     * Calendar gives it, the same form initDefaultDate passes into onDateSet.
     */
    private void syncDatePickerTo(Date date) {
        if (date == null) return;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        dateDialog.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), false);
    }

    /**
     * The end date picker hides the close control and shows a clear control. Clearing removes the
     * end date, restores the "optional" placeholder and closes the dialog.
     */
    private void showEndDatePicker() {
        if (dateDialog == null) {
            dateDialog = new DatePickerDialog(this, this);
        }
        dateDialog.setTitle("结束日期");
        syncDatePickerTo(cycle.getEndDate());
        dateDialog.findViewById(R.id.close).setVisibility(View.GONE);
        TextView clear = (TextView) dateDialog.findViewById(R.id.clear);
        clear.setVisibility(View.VISIBLE);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cycle.setEndDate(null);
                ((TextView) ViewUtils.findView(rootView, R.id.transfer_end_date)).setText("选填");
                dateDialog.dismiss();
            }
        });
        dateDialog.show();
    }

    /**
     * Creates the cycle type dialog once from the two parallel arrays; the user's choice comes
     * back through onCycleTypeSelected.
     */
    private void showCycleTypePicker() {
        if (cycleTypeDialog == null) {
            cycleTypeDialog = new CycleTypePickerDialog(this, this, cycleTypeValues, cycleTypeLabels);
        }
        cycleTypeDialog.setTitle("转账周期");
        cycleTypeDialog.show();
    }

    /**
     * Asks for confirmation first. Only the positive button runs deleteCycle, and both buttons
     * close the dialog.
     */
    private void confirmDeleteCycle() {
        new ConfirmDialog2(this)
                .setMessage("您确定要删除改条周期转账吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCycle();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Deletes the cycle on a worker thread. On success it posts BookChangeEvent(2), opens the
     * record list and closes this screen; on failure it shows a toast and logs the error.
     */
    private void deleteCycle() {
        DaoProvider.getInstance().getRestore().deleteTransferCycle(this, cycle).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onResult((Integer) o);
                    }

                    public void onResult(Integer integer) {
                        showToast("删除成功");
                        JZApp.getEBus().post(new BookChangeEvent(2));
                        startActivity(FundTransferRecordActivity.getStartIntent(getContext(), true));
                        finish();
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable throwable) {
                        showToast("删除失败");
                        log.d("deleteTransferCycle failed->", throwable);
                    }
                });
    }

    /**
     * Checks the form in order and stops at the first problem. A missing or zero amount marks the
     * amount field with an error. Otherwise the fee, taken as 0 when empty, is subtracted from the
     * total and the results are stored as poundage and money: total 100 with fee 2 stores money
     * 98, while total 2 with fee 2 stores 0 and fails. Then both accounts must be set and must
     * differ by fund id. Every other failed check ends in a single toast at the bottom.
     */
    private void validateAndSave() {
        final EditText moneyEdit = (EditText) ViewUtils.findView(rootView, R.id.transfer_money);
        EditText feeEdit = (EditText) ViewUtils.findView(rootView, R.id.transfer_fee_money);
        EditText memoEdit = (EditText) ViewUtils.findView(rootView, R.id.transfer_memo);

        String moneyText = moneyEdit.getText().toString();
        String memoText = memoEdit.getText().toString();

        String error;
        // A total that parses to 0 is treated the same as an empty field.
        if (!TextUtils.isEmpty(moneyText) && Double.valueOf(moneyText) != 0) {
            if (feeEdit.length() > 0) {
                cycle.setPoundage(Double.valueOf(feeEdit.getText().toString()));
            } else {
                cycle.setPoundage(0);
            }
            // The cycle keeps the net amount, not the typed total; bindCycleToViews adds the fee
            // back when editing.
            cycle.setMoney(Double.valueOf(moneyText) - cycle.getPoundage());
            if (cycle.getMoney() <= 0) {
                error = "转账金额不可少于手续费金额！";
            } else {
                // The memo, fee and money are written into the cycle before the account checks, so
                // they stay on it even when a later check fails.
                cycle.setMemo(TextUtils.isEmpty(memoText) ? "" : memoText);
                if (cycle.getOutAccount() == null) {
                    error = "请选择转出资金账户";
                } else if (cycle.getInAccount() == null) {
                    error = "请选择转入资金账户";
                } else if (cycle.getOutAccount().getFundId().equals(cycle.getInAccount().getFundId())) {
                    error = "不可向同账户转账";
                } else {
                    // For cycle type 4 with a start date on day 29, 30 or 31, a confirm dialog is
                    // shown first, and saving continues only from its positive button. The return
                    // also stops the direct save below from running.
                    if (cycle.getCycleType() == 4) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(cycle.getStartDate());
                        final int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                        if (dayOfMonth == 29 || dayOfMonth == 30 || dayOfMonth == 31) {
                            new ConfirmDialog2(this).setMessage(String.format("每月不一定都有%s号哦，没有的月份将自动跳过不生成该转账记录哦！", dayOfMonth))
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            checkAccountsThenSave();
                                        }
                                    })
                                    .show();
                            return;
                        }
                    }
                    // Both save paths return, so the error toast at the end runs only after a
                    // failed check.
                    checkAccountsThenSave();
                    return;
                }
            }
        } else {
            moneyEdit.setError("请输入转账金额");
            return;
        }
        showToast(error);
    }

    /**
     * Shows progress, then adds or updates depending on the mode; addCycle and updateCycle dismiss
     * the progress when they finish.
     */
    private void saveCycle() {
        showProgress();
        if (editing) {
            updateCycle();
        } else {
            addCycle();
        }
    }

    /**
     * In edit mode both accounts are looked up again by fund id and zipped into one pair, so a
     * save goes ahead only while both still exist, and a missing one is reported by name. Add mode
     * saves at once. Progress is made non-cancelable before it shows.
     */
    private void checkAccountsThenSave() {
        setProgressCancelable(false);
        showProgress();
        if (editing) {
            final String userId = JZApp.getCurrentUser().getUserId();
            final FundAccount outAccount = cycle.getOutAccount();
            final FundAccount inAccount = cycle.getInAccount();
            FundAccountDao fundDao = DaoProvider.getInstance().getFundAccountDao();
            addDisposable(fundDao.getFundAccountById(this, userId, outAccount.getFundId())
                    .zipWith(fundDao.getFundAccountById(this, userId, inAccount.getFundId()), new BiFunction<Result<FundAccount>, Result<FundAccount>, Pair<FundAccount, FundAccount>>() {
                        @Override
                        public Pair<FundAccount, FundAccount> apply(Result<FundAccount> fundAccountResult, Result<FundAccount> fundAccountResult2) {
                            // Either side of the pair can be null when its Result holds no
                            // account; onResult checks the first side, then the second.
                            return Pair.create(fundAccountResult.get(), fundAccountResult2.get());
                        }
                    })
                    .subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            onResult((Pair) o);
                        }

                        public void onResult(Pair<FundAccount, FundAccount> mResult) {
                            // Progress is dismissed here and shown again by saveCycle when the
                            // check passes.
                            dismissProgress();
                            if (mResult.first == null) {
                                showToast(outAccount.getAccountName() + "账户已删除，请重新选择账户");
                            } else if (mResult.second == null) {
                                showToast(inAccount.getAccountName() + "账户已删除，请重新选择账户");
                            } else {
                                saveCycle();
                            }
                        }
                    }, new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            onError((Throwable) o);
                        }

                        public void onError(Throwable throwable) {
                            log.d("getFundAccountById failed->", throwable);
                            showToast("账户不存在");
                            dismissProgress();
                        }
                    }));
        } else {
            saveCycle();
        }
    }

    /**
     * Inserts the new cycle on a worker thread. A count above 0 means success: it posts
     * BookChangeEvent(0) and leaves the screen. A one-time transfer opens MainActivity with the
     * FundFragment class name in the fragment extra, and a repeating one opens the record list.
     * Widget launches clear the activity stack; other launches just finish.
     */
    private void addCycle() {
        DaoProvider.getInstance().getRestore().addTransferCycle(this, cycle).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onResult((Integer) o);
                    }

                    public void onResult(Integer integer) throws Exception {
                        if (integer > 0) {
                            showToast("添加转账成功");
                            JZApp.getEBus().post(new BookChangeEvent(0));
                            if (cycle.getCycleType() == -1) {
                                Intent intent = new Intent(AddFundTransferActivity.this, MainActivity.class);
                                intent.putExtra("fragment", FundFragment.class.getName());
                                startActivity(intent);
                                if (fromWidget) {
                                    clearActivityStack();
                                } else {
                                    finish();
                                }
                            } else {
                                Intent intent = FundTransferRecordActivity.getStartIntent(getContext(), true);
                                startActivity(intent);
                                if (fromWidget) {
                                    clearActivityStack();
                                } else {
                                    finish();
                                }
                            }
                        }
                        // Sync starts whatever the insert count was: startSync runs right away
                        // when isUserRegistered is false, and doDelaySync runs otherwise.
                        User user = JZApp.getCurrentUser();
                        if (!JZApp.getCurrentUser().isUserRegistered()) {
                            SyncManager.startSync(getContext(), user);
                        } else {
                            JZApp.doDelaySync();
                        }
                        dismissProgress();
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable throwable) throws Exception {
                        log.d("addTransferCycle failed->", throwable);
                        showToast("添加转账失败");
                        dismissProgress();
                    }
                });
    }

    /**
     * Writes the edited cycle on a worker thread. A count above 0 shows success, posts
     * BookChangeEvent(1), opens the record list, asks for a delayed sync and finishes. A count of
     * 0 only dismisses the progress.
     */
    private void updateCycle() {
        addDisposable(DaoProvider.getInstance().getRestore().updateTransferCycle(this, cycle, false)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onResult((Integer) o);
                    }

                    public void onResult(Integer integer) throws Exception {
                        if (integer > 0) {
                            showToast("修改成功");
                            JZApp.getEBus().post(new BookChangeEvent(1));
                            Intent intent = FundTransferRecordActivity.getStartIntent(getContext(), true);
                            startActivity(intent);
                            JZApp.doDelaySync();
                            finish();
                        }
                        dismissProgress();
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable throwable) throws Exception {
                        log.d("updateTransferCycle failed->", throwable);
                        showToast("修改失败");
                        dismissProgress();
                    }
                }));
    }

    /**
     * Preselects the account already chosen for that side, which may be null, before showing the
     * shared dialog.
     */
    private void showAccountPicker(boolean isOut) {
        FundAccount selected;
        if (isOut) {
            selected = cycle.getOutAccount();
        } else {
            selected = cycle.getInAccount();
        }
        accountDialog.selectAccount(selected);
        accountDialog.show();
    }

    /**
     * Ignores a null choice. Only a new out account refreshes the balance, since the balance shown
     * belongs to the out account.
     */
    @Override
    public void onAccountSelected(FundAccount account) {
        if (account == null) return;
        TextView accountName;
        JZImageView accountIcon;
        if (selectingOutAccount) {
            accountName = (TextView) ViewUtils.findView(rootView, R.id.account_out_name);
            accountIcon = (JZImageView) ViewUtils.findView(rootView, R.id.account_out_icon);
            cycle.setOutAccount(account);
            refreshBalance();
        } else {
            accountName = (TextView) ViewUtils.findView(rootView, R.id.account_in_name);
            accountIcon = (JZImageView) ViewUtils.findView(rootView, R.id.account_in_icon);
            cycle.setInAccount(account);
        }
        accountName.setText(account.getAccountName());
        String icon = account.getIcon();

        if (SkinManager.getInstance().isSkinLoaded()) {
            accountIcon.setImageState(new JZImageView.ImageStateBuilder().name(icon).color(MoneyUtils.getColor(this, R.color.skin_color_text_second)));
        } else {
            accountIcon.setImageName(icon);
        }
    }

    /**
     * Validates a picked date against today and the other date, then stores it as the start or end
     * date according to datePickTarget. A one-time transfer's date may not be after today. A
     * repeating transfer's start may not be before today, nor after an existing end date. An end
     * date needs a start date and returns silently without one; it may not be before the start or
     * before today. Any failed check shows a toast and leaves the cycle unchanged.
     */
    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Truncating both calendars to the day makes today compare as neither before nor after
        // today, so today passes every check.
        calendar.set(year, month, dayOfMonth);
        DateUtil.truncateToDay(calendar);
        Calendar now = Calendar.getInstance();
        DateUtil.truncateToDay(now);
        if (datePickTarget == 0) {
            if (cycle.getCycleType() == -1/*没有周期的情况*/) {
                if (calendar.getTime().after(now.getTime())) {
                    showToast("转账日期不可大于当前日期");
                    return;
                }
            } else {
                if (calendar.getTime().before(now.getTime())) {
                    showToast("不支持历史日期的周期转账");
                    return;
                } else if (cycle.getEndDate() != null && calendar.getTime().after(cycle.getEndDate())) {
                    showToast("起始日期不可大于结束日期");
                    return;
                }
            }
            TextView tv = (TextView) ViewUtils.findView(rootView, R.id.transfer_start_date);
            tv.setText(dateFormat.format(calendar.getTime()));
            cycle.setStartDate(calendar.getTime());
        }
        if (datePickTarget == 1/*选择的是结束日期*/) {
            if (cycle.getStartDate() == null) {
                return;
            } else if (calendar.getTime().before(cycle.getStartDate())) {
                showToast("结束日期不可小于起始日期");
                return;
            } else if (calendar.getTime().before(now.getTime())) {
                showToast("结束日期不可小于当前时间");
                return;
            }
            TextView tv = (TextView) ViewUtils.findView(rootView, R.id.transfer_end_date);
            tv.setText(dateFormat.format(calendar.getTime()));
            cycle.setEndDate(calendar.getTime());
        }
    }

    /**
     * Shows the label and relabels the date row. The end date container is hidden for -1 and shown
     * for any other type. The type is then stored in the cycle, where it drives the date checks in
     * onDateSet and the title in showStartDatePicker.
     */
    @Override
    public void onCycleTypeSelected(int cycleType, String cycleTypeName) {
        ((TextView) ViewUtils.findView(rootView, R.id.transfer_type)).setText(cycleTypeName);
        TextView dateTypeText = (TextView) ViewUtils.findView(rootView, R.id.date_type);
        if (cycleType == -1) {
            ViewUtils.findView(rootView, R.id.transfer_enddate_container).setVisibility(View.GONE);
            dateTypeText.setText("转账日期");
        } else {
            ViewUtils.findView(rootView, R.id.transfer_enddate_container).setVisibility(View.VISIBLE);
            dateTypeText.setText("起始日期");
        }
        cycle.setCycleType(cycleType);
    }
}
