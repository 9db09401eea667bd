/*
 * Lets the user view, edit or delete one recorded transfer between two fund accounts, made of an
 * outgoing charge, an incoming charge and an optional fee charge held in one
 * FundTransferMergeData. The activity gets that data either straight from the launching intent or
 * by loading it by charge id, and only then binds views, fills them and loads the account list for
 * the picker. Edits to accounts, date, memo and amounts change the shared transferData in place.
 * Saving recomputes the amounts, creates, updates or drops the fee charge, checks that both
 * accounts still exist and then writes all charges in one call. Deleting skips the account check
 * and passes the same charges with the modify flag off.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.dao.FundAccountDao;
import com.lormevio.accounting.event.TransactionChangeEvent;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.data.FundTransferMergeData;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Result;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.AnalyticsUtils;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.JZImageView;
import com.skin.core.SkinManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FundTransferDetailActivity extends BaseActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, FundAccountDialog.OnFundAccountSelectListener {

    /**
     * Extra key for a ready-made FundTransferMergeData; it is package-visible, so other classes in
     * this package can read or write the same extra.
     */
    static final String FUND_TRANSFER_KEY = "PARAM_FUND_TRANSFER";
    /**
     * Extra key for a charge id; onCreate reads it only when no FundTransferMergeData extra is
     * present.
     */
    private static final String CHARGE_ID_KEY = "PARAM_CHARGE_ID";

    private View rootView;

    /**
     * Shared by every handler and changed in place by the pickers and by saveTransfer; it is null
     * until onCreate or loadTransferCharge sets it, which is why fillTransferInfo, saveTransfer
     * and confirmDelete return early on null.
     */
    private FundTransferMergeData transferData;
    private FundAccountDialog accountPicker;
    private DatePickerDialog datePicker;
    /**
     * Tells onAccountSelected which side the picker result goes to: true means the outgoing
     * account, false the incoming one.
     */
    private boolean accountOutSelected;
    /**
     * Stays false until the user taps either account row, so that any account callback arriving
     * before that tap is ignored.
     */
    private boolean pickingAccount;

    /**
     * Builds the launch intent for a transfer already held in memory, so onCreate can bind views
     * at once without a database load.
     */
    public static Intent newIntent(Context context, FundTransferMergeData transferMergeData) {
        Intent intent = new Intent(context, FundTransferDetailActivity.class);
        intent.putExtra(FUND_TRANSFER_KEY, transferMergeData);
        return intent;
    }

    /**
     * Builds the launch intent from a charge id alone; the transfer is then loaded asynchronously
     * and the views stay unbound until that load finishes.
     */
    public static Intent newIntentForCharge(Context context, String chargeId) {
        Intent intent = new Intent(context, FundTransferDetailActivity.class);
        intent.putExtra(CHARGE_ID_KEY, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_transfer_detail);
        // The parcel extra wins; the charge id is only the fallback, and with neither present the
        // activity finishes at once.
        transferData = getIntent().getParcelableExtra(FUND_TRANSFER_KEY);
        if (transferData == null) {
            String chargeId = getIntent().getStringExtra(CHARGE_ID_KEY);
            if (TextUtils.isEmpty(chargeId)) {
                finish();
                return;
            } else {
                loadTransferCharge(chargeId);
            }
        } else {
            initContent();
        }
    }

    /**
     * Fixed order: views must be bound before fillTransferInfo looks them up under rootView, and
     * accountPicker is created in bindViews before loadFundAccounts fills it.
     */
    private void initContent() {
        bindViews();
        fillTransferInfo();
        loadFundAccounts();
    }

    /**
     * Turns the charges returned for the id into a merge object and, on success, runs initContent;
     * on failure it only shows a toast and logs, so the screen stays open with unbound views.
     */
    private void loadTransferCharge(@NonNull String chargeId) {
        addDisposable(DaoProvider.getInstance().getDataSync().getTransferCharges(this, chargeId)
                .map(new Function<UserCharge[], FundTransferMergeData>() {
                    @Override
                    public FundTransferMergeData apply(UserCharge[] charges) throws Exception {
                        // Reads the first three elements in order; a shorter array throws inside
                        // map, and RxJava passes that exception to the error consumer below.
                        return new FundTransferMergeData(charges[0], charges[1], charges[2]);
                    }
                }).compose(JZApp.<FundTransferMergeData>workerSThreadChange())
                .subscribe(new Consumer<FundTransferMergeData>() {
                    @Override
                    public void accept(FundTransferMergeData transferData) throws Exception {
                        FundTransferDetailActivity.this.transferData = transferData;
                        initContent();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("未找到该转账记录！");
                        log.d("loadTransformData failed!", throwable);
                    }
                }));

    }

    /**
     * Wires the three input fields and the five clickable rows; the amount and fee watchers keep
     * the take-home preview current on every edit.
     */
    private void bindViews() {
        rootView = findViewById(R.id.container);
        setSupportActionBar((Toolbar) ViewUtils.findView(rootView, R.id.toolbar));
        accountPicker = new FundAccountDialog(getActivity(), this);
        ClearEditText transferMoney = (ClearEditText) ViewUtils.findView(rootView, R.id.transfer_money);
        ClearEditText transferFeeMoney = (ClearEditText) ViewUtils.findView(rootView,
                R.id.transfer_fee_money);
        ClearEditText transferMemo = (ClearEditText) ViewUtils.findView(rootView, R.id.transfer_memo);
        transferMoney.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on each change of the amount with a limit of two decimal places.
                MoneyUtils.limitDecimalDigits(transferMoney, s, 2);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputes the preview after each edit, including the one made when the balance
                // button copies the balance into this field.
                updateTransferPreview();
            }
        });
        transferFeeMoney.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                MoneyUtils.limitDecimalDigits(transferFeeMoney, s, 2);
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateTransferPreview();
            }
        });

        transferMemo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Caps the memo at 15 characters. The setText below fires this method again with
                // exactly 15 characters, which fails the check, so the truncation does not loop;
                // for example a 17-character paste is cut to its first 15 and the cursor moves to
                // the end.
                if (s.length() > 15) {
                    CharSequence charSequence = s.subSequence(0, 15);
                    transferMemo.setText(charSequence);
                    transferMemo.setSelection(charSequence.length());
                    showToast("不能超过15个字哦");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ViewUtils.findView(rootView, R.id.delete).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.account_out_container).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.account_in_container).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.transfer_date).setOnClickListener(this);
        ViewUtils.findView(rootView, R.id.transfer_save).setOnClickListener(this);
    }

    /**
     * Shows the stored transfer in the form. The amount field holds the gross sum, outgoing money
     * plus fee, so that saveTransfer can subtract the fee again; for example out 98 and fee 2 are
     * shown as 100 with a fee of 2.
     */
    private void fillTransferInfo() {
        if (transferData == null) return;
        UserCharge transferOut = transferData.getTransferOut(),
                transferIn = transferData.getTransferIn(),
                transferCost = transferData.getTransferFee();
        double transferTotalMoney = transferCost == null ? transferOut.getMoney() : transferOut
                .getMoney() +
                transferCost.getMoney();
        ClearEditText transferMoney = (ClearEditText) ViewUtils.findView(rootView, R.id.transfer_money);
        ClearEditText transferFeeMoney = (ClearEditText) ViewUtils.findView(rootView,
                R.id.transfer_fee_money);
        TextView transferMemo = (TextView) ViewUtils.findView(rootView, R.id.transfer_memo);
        TextView transferDate = (TextView) ViewUtils.findView(rootView, R.id.transfer_date);
        transferMoney.setText(MoneyUtils.formatMoney(transferTotalMoney));
        // Puts the cursor after the prefilled amount so that typing continues at the end.
        transferMoney.setSelection(transferMoney.length());
        transferFeeMoney.setText(transferCost == null ? "" : MoneyUtils.formatMoney(transferCost.getMoney
                ()));
        transferMemo.setText(transferOut.getMemo());
        transferDate.setText(DateUtil.formatDate(transferOut.getDate()));
        JZImageView accountOutIcon = (JZImageView) ViewUtils.findView(rootView, R.id.account_out_icon);
        TextView accountOutName = (TextView) ViewUtils.findView(rootView, R.id.account_out_name);
        JZImageView accountInIcon = (JZImageView) ViewUtils.findView(rootView, R.id.account_in_icon);
        TextView accountInName = (TextView) ViewUtils.findView(rootView, R.id.account_in_name);
        setAccountIcon(transferOut.getFundAccount().getIcon(), accountOutIcon);
        setAccountIcon(transferIn.getFundAccount().getIcon(), accountInIcon);
        accountOutName.setText(transferOut.getFundAccount().getAccountName());
        accountInName.setText(transferIn.getFundAccount().getAccountName());
    }

    /**
     * When skinning is on, the icon is drawn through an image state tinted with the skin's
     * secondary text colour; otherwise only the image name is set.
     */
    private void setAccountIcon(String iconName, JZImageView imageView) {
        if (SkinManager.getInstance().isSkinEnabled()) {
            imageView.setImageState(new JZImageView.ImageStateBuilder()
                    .imageName(iconName).tintColor(MoneyUtils.getColor(this, R.color
                            .skin_color_text_second)));
        } else {
            imageView.setImageName(iconName);
        }
    }

    /**
     * Fills the account picker with the current user's accounts and then calls selectPosition with
     * -1; on failure only a toast and a log entry follow.
     */
    private void loadFundAccounts() {
        addDisposable(DaoProvider.getInstance().getFundAccountDao().getUserFundAccounts(getApplicationContext(), JZApp
                .getCurrentUser().getUserId())
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) {
                        accountPicker.setAccounts(fundAccounts, null);
                        accountPicker.selectPosition(-1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToast("读取数据失败!");
                        log.d("loadFundAccount failed->", throwable);
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete:
                confirmDelete();
                break;
            case R.id.account_out_container:
                // Both flags are set before the picker opens, because onAccountSelected reads them
                // when a choice comes back.
                accountOutSelected = true;
                pickingAccount = true;
                showAccountPicker(true);
                break;
            case R.id.account_in_container:
                accountOutSelected = false;
                pickingAccount = true;
                showAccountPicker(false);
                break;
            case R.id.transfer_date:
                showDatePicker();
                break;
            case R.id.transfer_save:
                AnalyticsUtils.onEvent(JZApp.getAppContext(), "fund_transform_edit", "编辑转账记录");
                // Double.valueOf in saveTransfer throws NumberFormatException for text that is not
                // a number; it is caught here so the tap ends in a toast.
                try {
                    saveTransfer();
                } catch (NumberFormatException e) {
                    // an amount or a fee that is no number, such as a lone "."
                    showToast("请输入有效金额");
                }
                break;
        }
    }

    /**
     * Preselects the account the chosen side currently uses, so the dialog opens on the existing
     * choice.
     */
    private void showAccountPicker(boolean transferOut) {
        FundAccount account;
        if (transferOut) {
            account = transferData.getTransferOut().getFundAccount();
        } else {
            account = transferData.getTransferIn().getFundAccount();
        }
        accountPicker.selectAccount(account);
        accountPicker.show();
    }

    /**
     * Creates the date dialog on first use and then reuses it; before each show it is set to the
     * outgoing charge's date when that date is not null.
     */
    private void showDatePicker() {
        if (datePicker == null) {
            datePicker = new DatePickerDialog(this, this);
            datePicker.setTitle("转账日期");
        }
        if (transferData.getTransferOut().getDate() != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(transferData.getTransferOut().getDate());
            datePicker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), false);
        }
        datePicker.show();
    }

    /**
     * Reads the gross amount and the fee, derives the net amount for both sides and reconciles the
     * fee charge before the account check. Example: amount 100 and fee 2.5 give 97.5 on both the
     * outgoing and the incoming charge and a fee charge of 2.5; amount 2 and fee 2 give 0 and are
     * rejected.
     */
    private void saveTransfer() {
        if (transferData == null) return;
        ClearEditText transferMoney = (ClearEditText) ViewUtils.findView(rootView, R.id.transfer_money);
        ClearEditText transferFeeMoney = (ClearEditText) ViewUtils.findView(rootView,
                R.id.transfer_fee_money);
        ClearEditText transferMemo = (ClearEditText) ViewUtils.findView(rootView, R.id.transfer_memo);
        String moneyStr = transferMoney.getText().toString().trim();
        // An empty or zero amount stops the save here, before any of the transfer data is changed.
        if (TextUtils.isEmpty(moneyStr) || Double.valueOf(moneyStr) == 0) {
            showToast("请输入有效金额");
            return;
        }
        // An empty fee field counts as zero; other text that is not a number throws and is caught
        // in onClick.
        double transferFeeMoneyDoubleVal = transferFeeMoney.length() == 0 ? 0 : Double
                .valueOf(transferFeeMoney.getText
                        ().toString());
        double transferMoneyDoubleVal = Double.valueOf(moneyStr) - transferFeeMoneyDoubleVal;
        if (transferMoneyDoubleVal <= 0) {
            showToast("转账金额不可少于手续费金额！");
            return;
        }
        // The memo and the net amount are written to the charges only after both checks pass, so a
        // rejected save leaves transferData as it was.
        transferData.getTransferOut().setMemo(transferMemo.getText().toString());
        transferData.getTransferIn().setMemo(transferMemo.getText().toString());
        transferData.getTransferOut().setMoney(transferMoneyDoubleVal);
        transferData.getTransferIn().setMoney(transferMoneyDoubleVal);
        // Three cases follow: an existing fee with a new value of zero is dropped from the data;
        // an existing fee with a non-zero value is moved to the outgoing account and given the new
        // amount; with no existing fee, a non-zero value creates a new fee charge.
        if (transferData.getTransferFee() != null) {//存在手续费
            if (transferFeeMoneyDoubleVal == 0) {//删除手续费
                transferData.setTransferFee(null);
            } else {//更新手续费
                transferData.getTransferFee().setFundAccount(transferData.getTransferOut().getFundAccount());
                transferData.getTransferFee().setMoney(transferFeeMoneyDoubleVal);
                transferData.getTransferFee().setOperationType(1);
            }
        } else if (transferFeeMoneyDoubleVal != 0) {//可能存新增手续费
            UserCharge transferIn = transferData.getTransferIn();
            String feeId;
            // Derives the fee id from the incoming charge id by replacing the part after the last
            // underscore with 29, for example abc_12 becomes abc_29; an id with no underscore just
            // gets _29 appended, so abc becomes abc_29.
            int index = transferIn.getChargeId().lastIndexOf("_");
            if (index != -1) {
                feeId = transferIn.getChargeId().substring(0, index) + "_29";
            } else {
                feeId = transferIn.getChargeId() + "_29";
            }
            Date curTime = new Date();
            // The new fee charge copies user, type id, memo and date from the incoming charge, and
            // the client add date from the outgoing one; its detail time and update time both come
            // from the same current instant.
            UserCharge feeCharge = new UserCharge(feeId);
            feeCharge.setMoney(transferFeeMoneyDoubleVal);
            feeCharge.setUserId(transferIn.getUserId());
            feeCharge.setFundAccount(transferData.getTransferOut().getFundAccount());
            feeCharge.setBillId("29");
            feeCharge.setType(5);
            feeCharge.setTypeId(transferIn.getTypeId());
            feeCharge.setMemo(transferIn.getMemo());
            feeCharge.setDate(transferIn.getDate());
            feeCharge.setClientAddDate(transferData.getTransferOut().getClientAddDate());
            feeCharge.setOperationType(1);
            feeCharge.setDetailTime(DateUtil.getTimeFormat().format(curTime));
            feeCharge.setUpdateTime(curTime);
            transferData.setTransferFee(feeCharge);
        }
        //总是更新手续费日期
        if (transferData.getTransferFee() != null) {
            // Copies the outgoing date onto the fee charge whether it is old or new, because
            // onDateSet changes only the outgoing and incoming charges.
            transferData.getTransferFee().setDate(transferData.getTransferOut().getDate());
        }
        validateAccounts(true);
    }

    /**
     * Looks up both chosen accounts by id at the same time and waits for both results; if either
     * lookup returns no value, a toast names that account and nothing is written. Only when both
     * are found does the save go on to modifyOrDeleteCharge in modify mode.
     */
    private void validateAccounts(final boolean update) {
        String userId = JZApp.getCurrentUser().getUserId();
        final FundAccount accountOut = transferData.getTransferOut().getFundAccount();
        final FundAccount accountIn = transferData.getTransferIn().getFundAccount();
        FundAccountDao accountDao = DaoProvider.getInstance().getFundAccountDao();
        addDisposable(accountDao.getFundAccountById(this, userId, accountOut.getFundId())
                .zipWith(accountDao.getFundAccountById(this, userId, accountIn.getFundId()),
                        new BiFunction<Result<FundAccount>, Result<FundAccount>,
                                Pair<FundAccount, FundAccount>>() {
                            @Override
                            public Pair<FundAccount, FundAccount> apply(Result<FundAccount>
                                                                         result01, Result<FundAccount> result02) {
                                // Each Pair slot holds the lookup's value, and the consumer treats
                                // null as a deleted account; the outgoing side is checked first,
                                // so when both are missing only the outgoing name is reported.
                                return Pair.create(result01.getValue(), result02.getValue());
                            }
                        }).subscribe(new Consumer<Pair<FundAccount, FundAccount>>() {
                    @Override
                    public void accept(Pair<FundAccount, FundAccount> result) {
                        if (result.first == null) {
                            showToast(accountOut.getAccountName() + "账户已删除，请重新选择账户");
                        } else if (result.second == null) {
                            showToast(accountIn.getAccountName() + "账户已删除，请重新选择账户");
                        } else {
                            modifyOrDeleteCharge(true);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        log.d("getFundAccountById failed->", throwable);
                        showToast("账户不存在");
                    }
                }));
    }

    /**
     * Writes or deletes the outgoing, incoming and fee charges in one call, the fee possibly null.
     * A count above zero shows a success toast, posts a TransactionChangeEvent so other screens
     * can reload, and finishes; a count of zero gives no feedback and keeps the screen open.
     */
    private void modifyOrDeleteCharge(final boolean modify) {
        addDisposable(DaoProvider.getInstance().getRestore()
                .modifyOrDeleteTransferCharge(this, transferData.getTransferOut(), transferData.getTransferIn(),
                        transferData.getTransferFee(), modify)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) {
                        if (integer > 0) {
                            showToast(modify ? "修改成功" : "删除成功");
                            JZApp.getEBus().post(new TransactionChangeEvent());
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToast(modify ? "修改失败" : "删除失败");
                        log.d("modifyOrDeleteTransferCharge failed->", throwable);
                    }
                }));
    }

    /**
     * Deletion waits for the OK button of a confirm dialog and goes straight to
     * modifyOrDeleteCharge, without the account check used for saving.
     */
    private void confirmDelete() {
        if (transferData == null) return;
        new ConfirmDialog(this).setOkButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyOrDeleteCharge(false);
            }
        }).show();
    }

    /**
     * Applies a picked account to whichever side was last tapped and redraws that side's name and
     * icon; only a new outgoing account refreshes the balance hint.
     */
    @Override
    public void onAccountSelected(FundAccount fundAccount) {
        // A null account, or a callback before any account row was tapped, leaves both the data
        // and the views unchanged.
        if (fundAccount == null) return;
        if (!pickingAccount) return;
        TextView accountName;
        JZImageView accountIcon;
        if (accountOutSelected) {
            accountName = (TextView) ViewUtils.findView(rootView, R.id.account_out_name);
            accountIcon = (JZImageView) ViewUtils.findView(rootView, R.id.account_out_icon);
            transferData.getTransferOut().setFundAccount(fundAccount);
            showFundBalance(fundAccount);
        } else {
            accountName = (TextView) ViewUtils.findView(rootView, R.id.account_in_name);
            accountIcon = (JZImageView) ViewUtils.findView(rootView, R.id.account_in_icon);
            transferData.getTransferIn().setFundAccount(fundAccount);
        }
        accountName.setText(fundAccount.getAccountName());
        String iconName = fundAccount.getIcon();
        if (SkinManager.getInstance().isSkinEnabled()) {
            accountIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(iconName).tintColor
                    (MoneyUtils.getColor(this,
                            R.color
                                    .skin_color_text_second)));
        } else {
            accountIcon.setImageName(iconName);
        }
    }

    /**
     * Loads the balance of the chosen outgoing account for the user of the outgoing charge; this
     * subscription has no error consumer.
     */
    private void showFundBalance(FundAccount fundInfo) {
        final TextView leftMoneyView = (TextView) ViewUtils.findView(rootView, R.id.fund_left_money);
        final TextView leftMoneyAllInView = (TextView) ViewUtils.findView(rootView, R.id.fund_left_money_all_in);
        String accountId = fundInfo.getFundId();
        String userId = transferData.getTransferOut().getUserId();
        final EditText transferMoneyEdit = (EditText) ViewUtils.findView(rootView, R.id.transfer_money);
        addDisposable(DaoProvider.getInstance().getConfigStore().getFundBalance(this, userId, accountId)
                .compose(JZApp.<Double>workerSThreadChange())
                .subscribe(new Consumer<Double>() {
                    @Override
                    public void accept(Double aDouble) throws Exception {
                        // A zero or negative balance hides both the hint and the button that fills
                        // in the full amount.
                        if (aDouble <= 0) {
                            leftMoneyView.setVisibility(View.GONE);
                            leftMoneyAllInView.setVisibility(View.GONE);
                        } else {
                            // Formatted once, so the hint and the fill-in button use the same
                            // text; for example a balance of 250 appears in the hint, and a tap
                            // puts that same string into the amount field, which fires the amount
                            // watcher and so updates the preview.
                            final String valueMoney = MoneyUtils.formatDisplayMoney(aDouble);
                            leftMoneyView.setText("余额" + valueMoney + "元");
                            leftMoneyView.setVisibility(View.VISIBLE);
                            leftMoneyAllInView.setVisibility(View.VISIBLE);
                            leftMoneyAllInView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    transferMoneyEdit.setText(valueMoney);
                                }
                            });
                        }
                    }
                }));
    }

    /**
     * Shows the amount that actually arrives, gross minus fee, only while the fee field holds a
     * positive number. Example: 100 and 2.5 show 97.5; 2 and 5 show the warning that the amount
     * cannot be less than the fee.
     */
    private void updateTransferPreview() {
        EditText transferMoneyEdit = (EditText) ViewUtils.findView(rootView, R.id.transfer_money);
        EditText transferFeeEdit = (EditText) ViewUtils.findView(rootView, R.id.transfer_fee_money);
        TextView transferDetailFeeView = (TextView) ViewUtils.findView(rootView,
                R.id.fund_transfer_dest_get);
        if (transferFeeEdit.length() <= 0) {
            transferDetailFeeView.setVisibility(View.GONE);
        } else {
            String fee;
            try {
                // An empty amount field or text that is not a number throws here, and the catch
                // below hides the preview instead of showing a stale value.
                double transferValue = Double.valueOf(transferMoneyEdit.getText().toString());
                double feeValue = Double.valueOf(transferFeeEdit.getText().toString());
                if (feeValue <= 0) {
                    transferDetailFeeView.setVisibility(View.GONE);
                    return;
                }
                double realMoney = transferValue - feeValue;
                // The check is strictly less than zero, so equal amount and fee show a take-home
                // of zero here, while saveTransfer rejects that same input because it checks for
                // zero or less.
                if (realMoney < 0) {
                    transferDetailFeeView.setVisibility(View.VISIBLE);
                    fee = "转账金额不可少于手续费金额！";
                } else {
                    transferDetailFeeView.setVisibility(View.VISIBLE);
                    fee = "实际到账金额为：" + MoneyUtils.formatDisplayMoney(realMoney) + "元";
                }
                transferDetailFeeView.setText(fee);
            } catch (Exception ignored) {
                transferDetailFeeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both the picked day and today are cut to the start of the day before comparing, so today is
     * accepted and only a later day is rejected; a rejected date leaves the label and the data
     * unchanged.
     */
    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Truncating before set clears the time fields, which Calendar.set with year, month and
        // day leaves untouched.
        DateUtil.truncateToDay(calendar);
        calendar.set(year, month, dayOfMonth);
        Calendar now = Calendar.getInstance();
        DateUtil.truncateToDay(now);
        if (calendar.getTime().after(now.getTime())) {
            showToast("转账日期不可大于当前时间");
            return;
        }
        TextView transferDate = (TextView) ViewUtils.findView(rootView, R.id.transfer_date);
        transferDate.setText(DateUtil.formatDate(calendar.getTime()));
        //转出和转入记录的日期都设置为编辑界面的日期
        transferData.getTransferOut().setDate(calendar.getTime());
        // Only the outgoing and incoming charges get the new date here; saveTransfer copies it to
        // the fee charge at save time.
        transferData.getTransferIn().setDate(calendar.getTime());
    }
}
