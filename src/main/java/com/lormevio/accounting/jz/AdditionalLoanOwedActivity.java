/*
 * A form for one change to a loan or owed record. onCreate sets up the views and both dialogs,
 * then calls load. load reads the loan and, for an edit, the change, its interest and the account
 * on a worker thread, then fills the form on the main thread. Save and delete both go through
 * write, which posts the event, asks for a sync and closes only when rows changed. Subclasses
 * change the title, the interest row, bindNew and create, and otherwise reuse this flow.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.event.LoanOwedEvent;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.MoneyUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;

/**
 * Lends more on a loan (type 0) or borrows more on an owed record, from or to an account
 * (generateAdditionalLoanOwed); with a charge id it edits (updateChangeLoanOwed) or deletes
 * (deleteChangeLoanOwed) that change. ReceiveRefundMoneyActivity and EndLoanOwedActivity fill the
 * same form. Each save posts LoanOwedEvent(1, loan).
 */
public class AdditionalLoanOwedActivity extends BaseActivity implements View.OnClickListener,
        FundAccountDialog.OnFundAccountSelectListener, DatePickerDialog.OnDateSetListener {

    /**
     * Package-visible so the screens built by intent() read the same extras.
     */
    static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    static final String EXTRA_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";
    static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

    /**
     * Null until load's worker step has read it; save and delete use it for the event.
     */
    protected LoanOwed loanOwed;
    /**
     * The edited change's charge of bill 7 or 8, null for a new change.
     */
    private UserCharge change;
    /**
     * Money of the edited change's interest charge (bill 5 or 6); stays 0 when there is none.
     */
    private double changeInterest;
    /**
     * The other side of the change; null for a new change until bindNew or the account dialog sets
     * it.
     */
    protected FundAccount account;
    /**
     * Starts as now; an edit replaces it with the change's own date.
     */
    protected Date date = new Date();
    protected EditText moneyEdit;
    protected EditText memoEdit;
    private EditText interestEdit;
    private FundAccountDialog accountDialog;
    private DatePickerDialog dateDialog;

    public static Intent newIntent(Context context, String loanId, int type, String chargeId) {
        return intent(context, AdditionalLoanOwedActivity.class, loanId, type, chargeId);
    }

    /**
     * The intent of this form or of one of the loan screens that fill it (chargeId null for a new
     * change).
     */
    static Intent intent(Context context, Class<? extends AdditionalLoanOwedActivity> screen, String loanId,
                         int type, String chargeId) {
        // A null chargeId becomes a null extra, and getStringExtra then returns null, which load
        // reads as a new change.
        return new Intent(context, screen).putExtra(EXTRA_LOAN_OWED_ID, loanId)
                .putExtra(EXTRA_LOAN_OWED_TYPE, type).putExtra(EXTRA_CHARGE_ID, chargeId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_owed_change);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // A missing type extra counts as 0, a loan.
        setTitle(getTitleRes(getIntent().getIntExtra(EXTRA_LOAN_OWED_TYPE, 0) == 0));
        moneyEdit = (EditText) findViewById(R.id.money);
        interestEdit = (EditText) findViewById(R.id.interest);
        memoEdit = (EditText) findViewById(R.id.memo);
        // Hidden by default, yet load still writes an edit's interest into the field and save
        // reads it back.
        findViewById(R.id.interest_row).setVisibility(withInterest() ? View.VISIBLE : View.GONE);
        findViewById(R.id.date_row).setOnClickListener(this);
        findViewById(R.id.account_row).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);
        accountDialog = new FundAccountDialog(this, this);
        dateDialog = new DatePickerDialog(this, this);
        // Runs last, because its main-thread callback writes into the views and dialogs set up
        // above.
        load(getIntent().getStringExtra(EXTRA_LOAN_OWED_ID), getIntent().getStringExtra(EXTRA_CHARGE_ID));
    }

    protected int getTitleRes(boolean loan) {
        return loan ? R.string.accounts_loan_additional : R.string.accounts_owed_additional;
    }

    protected boolean withInterest() {
        return false;
    }

    /**
     * Fills the form of a new change once the loan is read.
     */
    protected void bindNew() {
    }

    /**
     * The base form ignores interest; only subclasses that show the row pass it on.
     */
    protected Single<Integer> create(double money, double interest, String memo) {
        return DaoProvider.getInstance().getReportQuery().generateAdditionalLoanOwed(this, loanOwed, account, date, money, memo);
    }

    /**
     * Reads the loan and, for an edit, the change: a key of bill 5 or 6 is its interest, and
     * getLOTransferOrInterest finds its charge of 7 or 8; for a key of 7 or 8 it finds the interest,
     * or else the other half. The account is the side that is not the loan's own.
     */
    private void load(final String loanId, final String chargeId) {
        // Uses the application context, since this runs on a worker thread that may outlive the
        // screen.
        final Context context = getApplicationContext();
        final DaoProvider daos = DaoProvider.getInstance();
        final String userId = JZApp.getCurrentUserId();
        // Any exception thrown inside subscribe reaches the error consumer, which toasts and
        // closes the screen.
        addDisposable(Single.create(new SingleOnSubscribe<List<FundAccount>>() {
            @Override
            public void subscribe(SingleEmitter<List<FundAccount>> emitter) throws Exception {
                loanOwed = daos.getReportQuery().getLoanOwedById(context, loanId).blockingGet().get();
                if (chargeId != null) {
                    UserCharge charge = daos.getDataSync().getChargeById(context, chargeId).blockingGet().get();
                    boolean interestKey = charge.getBillId().equals("5") || charge.getBillId().equals("6");
                    UserCharge related = daos.getDataSync().getLOTransferOrInterest(context, userId, charge,
                            charge.getBillId().equals("8") == (loanOwed.getType() == 0)).blockingGet().get();
                    change = interestKey ? related : charge;
                    UserCharge interest = interestKey ? charge : related;
                    // The related charge may be the other half of a transfer rather than interest,
                    // so only bills 5 and 6 count as interest.
                    if (interest.getBillId().equals("5") || interest.getBillId().equals("6")) {
                        changeInterest = interest.getMoney();
                    }
                    boolean onLoanFund = charge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId());
                    // Whichever charge sits on the loan's own fund, the account is the other
                    // charge's fund.
                    account = onLoanFund ? related.getFundAccount() : charge.getFundAccount();
                    date = change.getDate();
                }
                // The account list is emitted last, and the fields set above are read from it on
                // the main thread in accept.
                emitter.onSuccess(daos.getFundAccountDao().getUserFundAccounts(context, userId).blockingGet());
            }
        }).compose(JZApp.<List<FundAccount>>workerSThreadChange()).subscribe(new Consumer<List<FundAccount>>() {
            @Override
            public void accept(List<FundAccount> accounts) {
                if (change == null) {
                    bindNew();
                } else {
                    moneyEdit.setText(MoneyUtils.formatMoney(change.getMoney()));
                    // A zero interest is shown blank, which save then reads back as 0.
                    interestEdit.setText(changeInterest == 0 ? "" : MoneyUtils.formatMoney(changeInterest));
                    memoEdit.setText(change.getMemo());
                    // Delete shows only for an edit, so change is never null when delete is
                    // tapped.
                    findViewById(R.id.delete).setVisibility(View.VISIBLE);
                }
                ((TextView) findViewById(R.id.date)).setText(DateUtil.formatDate(date));
                // Preselects the account found by load, or none for a new change.
                accountDialog.setAccounts(accounts, account);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                logger.d("load loan change failed->", throwable);
                showToast("读取数据失败");
                finish();
            }
        }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.date_row:
                dateDialog.show(date);
                break;
            case R.id.account_row:
                accountDialog.show();
                break;
            case R.id.save:
                save();
                break;
            case R.id.delete:
                write(this, DaoProvider.getInstance().getReportQuery().deleteChangeLoanOwed(this, change), new LoanOwedEvent(1, loanOwed));
                break;
        }
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        // Calendar.getInstance keeps the current time of day; only the day changes.
        date = calendar.getTime();
        ((TextView) findViewById(R.id.date)).setText(DateUtil.formatDate(date));
    }

    @Override
    public void onAccountSelected(FundAccount account) {
        this.account = account;
        ((TextView) findViewById(R.id.account)).setText(account == null ? "" : account.getAccountName());
    }

    private void save() {
        String money = moneyEdit.getText().toString();
        // Empty money is refused; empty interest is allowed and counts as 0.
        if (TextUtils.isEmpty(money)) {
            showToast("请输入有效金额");
            return;
        }
        String interest = interestEdit.getText().toString();
        double moneyValue;
        double interestMoney;
        try {
            // Text that is not a number, such as a lone dot, throws here and gets the same toast
            // as empty money.
            moneyValue = Double.valueOf(money);
            interestMoney = TextUtils.isEmpty(interest) ? 0 : Double.valueOf(interest);
        } catch (NumberFormatException e) {
            showToast("请输入有效金额");
            return;
        }
        String memo = memoEdit.getText().toString();
        // A new change goes through create, which subclasses override; an edit always goes through
        // updateChangeLoanOwed with interest, memo, account and date.
        write(this, change == null ? create(moneyValue, interestMoney, memo)
                : DaoProvider.getInstance().getReportQuery().updateChangeLoanOwed(this, change, account, date,
                moneyValue, interestMoney, memo), new LoanOwedEvent(1, loanOwed));
    }

    /**
     * Runs a write of the loan screens; once it changed rows, posts the event, asks for a sync and
     * closes the screen.
     */
    static void write(final BaseActivity activity, Single<Integer> writing, final LoanOwedEvent event) {
        // Static so the other loan screens share it; the subscription is tied to the given screen
        // and ends when that screen is destroyed.
        activity.addDisposable(writing.compose(JZApp.<Integer>workerSThreadChange()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer count) {
                // A count of 0 means nothing was written: the screen stays open with a failure
                // toast, and no event or sync follows.
                if (count > 0) {
                    JZApp.getEBus().post(event);
                    JZApp.doDelaySync();
                    activity.finish();
                } else {
                    activity.showToast("保存失败");
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                activity.logger.d("write loanOwed failed->", throwable);
                activity.showToast("保存失败");
            }
        }));
    }
}
