/*
 * Edits a loan or owed record and writes it through the report query. onCreate wires the rows and
 * two dialogs, then load fills loanOwed on a worker thread. It reads the stored record and its
 * images when an id is given, or builds a new record from the given account, and fetches the
 * user's accounts for the account dialog. The dialogs change loanOwed in place through their
 * callbacks. save and delete hand the chosen write and a LoanOwedEvent to
 * AdditionalLoanOwedActivity.write.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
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
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.event.LoanOwedEvent;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.MoneyUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;

/**
 * Adds a loan or owed record to the account PARAM_THIS_FUND_ID (a loan on a lending account,
 * parent fund "10"), or edits the one given as PARAM_LOAN_OWED_ID: the person, amount, dates,
 * yearly rate, memo and the other account. An edited amount is booked as a balance change
 * (updateLoanOwedAddRemind), and an edited record can be deleted. Each save posts a LoanOwedEvent.
 */
public class AddLoanOwedActivity extends BaseActivity implements View.OnClickListener,
        FundAccountDialog.OnFundAccountSelectListener, DatePickerDialog.OnDateSetListener {

    /**
     * Public so other screens can fill the intent; the fund id is read only when adding.
     */
    public static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    public static final String EXTRA_THIS_FUND_ID = "PARAM_THIS_FUND_ID";

    /**
     * Null until load finishes; the dialog callbacks and save all change this same object.
     */
    private LoanOwed loanOwed;
    /**
     * Loaded only when editing and passed only to the update, so it stays null for a new record.
     */
    private List<UserImages> images;
    private boolean editing;
    /**
     * Tells onDateSet which date the shared picker sets; onClick sets it just before showing the
     * dialog.
     */
    private boolean pickingRepayDate;
    private FundAccountDialog accountDialog;
    private DatePickerDialog dateDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_loan_owed);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        String loanId = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);
        editing = loanId != null;
        setTitle(editing ? R.string.accounts_edit : R.string.accounts_add_loan_owed);
        findViewById(R.id.date_start_row).setOnClickListener(this);
        findViewById(R.id.date_end_row).setOnClickListener(this);
        findViewById(R.id.account_row).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);
        // Delete is offered only when editing an existing record.
        findViewById(R.id.delete).setVisibility(editing ? View.VISIBLE : View.GONE);
        accountDialog = new FundAccountDialog(this, this);
        dateDialog = new DatePickerDialog(this, this);
        load(loanId, getIntent().getStringExtra(EXTRA_THIS_FUND_ID));
    }

    /**
     * Reads the record and its images, or makes a new one of the account's kind dated today.
     */
    private void load(final String loanId, final String fundId) {
        final Context context = getApplicationContext();
        final DaoProvider daos = DaoProvider.getInstance();
        final String userId = JZApp.getCurrentUserId();
        addDisposable(Single.create(new SingleOnSubscribe<List<FundAccount>>() {
            @Override
            public void subscribe(SingleEmitter<List<FundAccount>> emitter) throws Exception {
                if (editing) {
                    // The blocking reads run inside create on the worker thread, and any failure
                    // there reaches the error handler, which closes the screen.
                    loanOwed = daos.getReportQuery().getLoanOwedById(context, loanId).blockingGet().get();
                    images = daos.getUserImagesDao().getUserImages(context, loanId).blockingGet();
                } else {
                    FundAccount fund = daos.getFundAccountDao().getFundAccountById(context, userId, fundId).blockingGet().get();
                    loanOwed = new LoanOwed();
                    loanOwed.setLoanId(UUID.randomUUID().toString());
                    loanOwed.setUserId(userId);
                    // A lending account, whose parent fund id is "10", gives type 0 (loan); any
                    // other account gives 1 (owed).
                    loanOwed.setType("10".equals(fund.getParent().getFundId()) ? 0 : 1);
                    loanOwed.setThisFund(fund);
                    // A new record starts dated today.
                    loanOwed.setLoanOwedDate(new Date());
                }
                // The account list is fetched in both cases and becomes the single value passed to
                // the main thread.
                emitter.onSuccess(daos.getFundAccountDao().getUserFundAccounts(context, userId).blockingGet());
            }
        }).compose(JZApp.<List<FundAccount>>workerSThreadChange()).subscribe(new Consumer<List<FundAccount>>() {
            @Override
            public void accept(List<FundAccount> accounts) {
                boolean loan = loanOwed.getType() == 0;
                ((TextView) findViewById(R.id.person_label)).setText(loan ? R.string.accounts_loan_person : R.string.accounts_owed_person);
                ((TextView) findViewById(R.id.date_label)).setText(loan ? R.string.accounts_loan_date : R.string.accounts_owed_date);
                ((TextView) findViewById(R.id.date_end_label)).setText(loan ? R.string.accounts_loan_end_date : R.string.accounts_owed_end_date);
                ((TextView) findViewById(R.id.loan_owed_person)).setText(loanOwed.getLenderOrBorrower());
                // New records leave amount and rate blank; the stored fraction shows as percent,
                // so 0.05 appears as 5 and 0 appears as empty.
                if (editing) {
                    ((TextView) findViewById(R.id.loan_owed_money)).setText(MoneyUtils.formatMoney(loanOwed.getLoanOwedMoney()));
                    ((TextView) findViewById(R.id.rate)).setText(loanOwed.getRate() == 0 ? "" : MoneyUtils.formatMoney(loanOwed.getRate() * 100));
                }
                ((TextView) findViewById(R.id.memo)).setText(loanOwed.getMemo());
                showDates();
                accountDialog.setAccounts(accounts, loanOwed.getTargetFund());
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                logger.d("load loanOwed failed->", throwable);
                showToast("读取数据失败");
                finish();
            }
        }));
    }

    private void showDates() {
        ((TextView) findViewById(R.id.date_start)).setText(DateUtil.formatDate(loanOwed.getLoanOwedDate()));
        Date repayDate = loanOwed.getRecoverOrRePayDate();
        ((TextView) findViewById(R.id.date_end)).setText(repayDate == null ? "" : DateUtil.formatDate(repayDate));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.date_start_row:
            case R.id.date_end_row:
                pickingRepayDate = v.getId() == R.id.date_end_row;
                // The end row opens at the repay date when one is set; otherwise both rows open at
                // the loan date.
                dateDialog.show(pickingRepayDate && loanOwed.getRecoverOrRePayDate() != null
                        ? loanOwed.getRecoverOrRePayDate() : loanOwed.getLoanOwedDate());
                break;
            case R.id.account_row:
                accountDialog.show();
                break;
            case R.id.save:
                try {
                    // Double.valueOf in save throws before any write is started, so nothing is
                    // written on bad input.
                    save();
                } catch (NumberFormatException e) {
                    // an amount or a rate that is no number, such as a lone "."
                    showToast("请输入有效金额");
                }
                break;
            case R.id.delete:
                // Deletion uses event operation 2, while save uses 1.
                AdditionalLoanOwedActivity.write(this, DaoProvider.getInstance().getReportQuery().deleteLoanOwed(this, loanOwed),
                        new LoanOwedEvent(2, loanOwed));
                break;
        }
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Only the date fields are set, so the chosen date carries the current time of day.
        calendar.set(year, month, dayOfMonth);
        if (pickingRepayDate) {
            loanOwed.setRecoverOrRePayDate(calendar.getTime());
        } else {
            loanOwed.setLoanOwedDate(calendar.getTime());
        }
        showDates();
    }

    @Override
    public void onAccountSelected(FundAccount account) {
        // A null account clears the target fund and the shown name.
        loanOwed.setTargetFund(account);
        ((TextView) findViewById(R.id.account)).setText(account == null ? "" : account.getAccountName());
    }

    /**
     * The rate is entered in percent and kept as a fraction: 5 is stored as 0.05.
     */
    private void save() {
        String money = ((EditText) findViewById(R.id.loan_owed_money)).getText().toString();
        if (TextUtils.isEmpty(money)) {
            showToast("请输入有效金额");
            return;
        }
        String rate = ((EditText) findViewById(R.id.rate)).getText().toString();
        // An empty rate field stores 0.
        loanOwed.setRate(TextUtils.isEmpty(rate) ? 0 : Double.valueOf(rate) / 100);
        // Only a positive rate marks the record as bearing interest.
        loanOwed.setIsInterest(loanOwed.getRate() > 0 ? 1 : 0);
        loanOwed.setLenderOrBorrower(((EditText) findViewById(R.id.loan_owed_person)).getText().toString());
        loanOwed.setMemo(((EditText) findViewById(R.id.memo)).getText().toString());
        // The change is taken before the amount is overwritten: stored 1000 and entered 1200 give
        // 200 for updateLoanOwedAddRemind, while adding a record ignores it.
        double change = Double.valueOf(money) - loanOwed.getLoanOwedMoney();
        loanOwed.setLoanOwedMoney(Double.valueOf(money));
        AdditionalLoanOwedActivity.write(this, editing ? DaoProvider.getInstance().getReportQuery().updateLoanOwedAddRemind(this,
                JZApp.getCurrentUserId(), loanOwed, change, images)
                : DaoProvider.getInstance().getReportQuery().addLoanOwed(this, loanOwed, null), new LoanOwedEvent(1, loanOwed));
    }
}
