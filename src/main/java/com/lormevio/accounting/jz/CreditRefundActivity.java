/*
 * Edits or deletes one credit-card repayment. newIntent packs the card's credit extra, the card
 * account and a charge id, which onCreate reads back; loadRepayment then runs its lookups inside
 * one Single and fills the form in the success callback. The date row opens CreditSelDateActivity,
 * and its result returns through onActivityResult to showRefundDate, the only writer of
 * refundDate. Save and delete both end in write, which posts a CreditRefundEvent with operation 1
 * for save or 2 for delete, together with the card account, and then closes the screen.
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
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.CreditRefundEvent;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.MoneyUtils;

import java.util.Date;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;

/**
 * A repayment of a credit card (chargeId is one of its charges): shows its amount, the account it
 * was paid from and its date, a tap on which picks another on CreditSelDateActivity; saves a
 * change of amount and date, or deletes it, and posts a CreditRefundEvent.
 */
public class CreditRefundActivity extends BaseActivity {

    /**
     * Extra keys shared by newIntent, which writes them, and onCreate, which reads them back.
     */
    private static final String EXTRA_CREDIT_EXTRA = "PARAM_CREDIT_EXTRA";
    private static final String EXTRA_ACCOUNT = "PARAM_ACCOUNT";
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    /**
     * Request code that onActivityResult checks before it accepts a picked date.
     */
    private static final int REQUEST_REFUND_DATE = 1;

    private CreditExtra creditExtra;
    private FundAccount account;
    /**
     * Set inside loadRepayment's Single and passed in millis to CreditSelDateActivity as the
     * earliest date that may be picked.
     */
    private Date firstChargeDate;
    /**
     * The date shown on screen and written on save; it changes only through showRefundDate.
     */
    private Date refundDate;
    /**
     * Stays null when no charge matches in loadRepayment, and the account label then shows an
     * empty name.
     */
    private FundAccount payingAccount;
    private TextView dateView;
    /**
     * Set in loadRepayment's success callback; saveRepayment and the delete button both act on
     * this object.
     */
    private CreditRepayment repayment;

    public static Intent newIntent(Context context, CreditExtra creditExtra, FundAccount account, String chargeId) {
        Intent intent = new Intent(context, CreditRefundActivity.class);
        intent.putExtra(EXTRA_CREDIT_EXTRA, creditExtra);
        intent.putExtra(EXTRA_ACCOUNT, account);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_refund);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.accounts_credit_refund);
        dateView = (TextView) findViewById(R.id.refund_date);
        findViewById(R.id.refund_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRepayment();
            }
        });
        findViewById(R.id.refund_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Operation 2 tells CreditRefundEvent listeners that the repayment was deleted,
                // not updated.
                write(DaoProvider.getInstance().getCreditRepaymentDao().deleteRepayment(getContext(), repayment), 2);
            }
        });
        creditExtra = getIntent().getParcelableExtra(EXTRA_CREDIT_EXTRA);
        // Not used to load anything; write only hands it back inside the CreditRefundEvent.
        account = getIntent().getParcelableExtra(EXTRA_ACCOUNT);
        loadRepayment(getIntent().getStringExtra(EXTRA_CHARGE_ID));
    }

    /**
     * Reads the repayment of the charge, the account it was paid from, the card's bill and due days
     * when the caller gave none, and the first charge booked, before which no repayment date can be
     * picked.
     */
    private void loadRepayment(final String chargeId) {
        final Context context = getApplicationContext();
        final DaoProvider daos = DaoProvider.getInstance();
        final String userId = JZApp.getCurrentUserId();
        addDisposable(Single.create(new SingleOnSubscribe<CreditRepayment>() {
            @Override
            public void subscribe(SingleEmitter<CreditRepayment> emitter) throws Exception {
                // Every query in this subscribe waits with blockingGet, so the steps run in order,
                // and onSuccess fires only after payingAccount, creditExtra and firstChargeDate
                // are set.
                CreditRepayment repayment = daos.getDataSync().getCreditRepaymentCharge(context, chargeId).blockingGet().repayment;
                for (UserCharge charge : daos.getCreditRepaymentDao().listRepaymentCharges(context,
                        repayment.getRepaymentId(), userId).blockingGet()) {
                    // Every charge with bill id "4" overwrites payingAccount, so when several
                    // match, the last one listed wins.
                    if ("4".equals(charge.getBillId())) {
                        payingAccount = charge.getFundAccount();
                    }
                }
                // Only a caller that passed no credit extra pays for this lookup, which goes
                // through the repayment's own credit id.
                if (creditExtra == null) {
                    creditExtra = daos.getCreditExtraDao().getCreditExtra(context, repayment.getCreditExtra().getCreditId()).blockingGet().get();
                }
                firstChargeDate = daos.getDataSync().getFirstChargeDateOfBill(context, userId, null, null, true).blockingGet().get();
                // Emitting last lets the success callback and the date click read the fields set
                // above without further checks.
                emitter.onSuccess(repayment);
            }
        }).compose(JZApp.<CreditRepayment>workerSThreadChange()).subscribe(new Consumer<CreditRepayment>() {
            @Override
            public void accept(final CreditRepayment repayment) throws Exception {
                // Stored so that saveRepayment and the delete button have the loaded object.
                CreditRefundActivity.this.repayment = repayment;
                ((EditText) findViewById(R.id.refund_money)).setText(MoneyUtils.formatMoney(repayment.getRepaymentMoney()));
                ((TextView) findViewById(R.id.refund_account)).setText(getString(R.string.fund_refund_account,
                        payingAccount == null ? "" : payingAccount.getAccountName()));
                // Seeds refundDate from the apply date, so a save without a new pick writes the
                // same date back.
                showRefundDate(repayment.getApplyDate());
                dateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The card is treated as credit when its account's parent fund id is "3";
                        // that flag goes to the date picker.
                        boolean isCredit = creditExtra.getFundAccount().getParent().getFundId().equals("3");
                        // The picker receives the repayment month, the current refund date and the
                        // first charge date, all as epoch millis.
                        startActivityForResult(CreditSelDateActivity.newIntent(CreditRefundActivity.this, creditExtra,
                                repayment.getRepaymentMonth().getTime(), refundDate.getTime(), isCredit, true,
                                firstChargeDate.getTime()), REQUEST_REFUND_DATE);
                    }
                });
            }
        }));
    }

    private void saveRepayment() {
        String money = ((EditText) findViewById(R.id.refund_money)).getText().toString();
        double amount;
        // Text that does not parse becomes 0, so it is refused by the same check as empty text;
        // for example "abc" gives 0 and a toast, and "-5" is refused because it is below 0.
        try {
            amount = Double.parseDouble(money);
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (TextUtils.isEmpty(money) || amount <= 0) {
            showToast(R.string.fund_refund_money_empty);
            return;
        }
        // Parsing again cannot throw here, because the check above passed only for text that
        // parsed to a positive number.
        repayment.setRepaymentMoney(Double.parseDouble(money));
        repayment.setApplyDate(refundDate);
        // Operation 1 marks an update; the false flag is passed to updateRepayment unchanged.
        write(DaoProvider.getInstance().getCreditRepaymentDao().updateRepayment(this, repayment, false), 1);
    }

    /**
     * Runs the change or deletion, then tells the card's screens with the operation and closes.
     */
    private void write(Single<Integer> change, final int operation) {
        // The row count is ignored: any success posts the event and closes the screen.
        addDisposable(change.compose(JZApp.<Integer>workerSThreadChange()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer count) throws Exception {
                JZApp.getEBus().post(new CreditRefundEvent(operation, account));
                finish();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // On failure the screen stays open with its inputs, so the user can try again.
                logger.error("write repayment failed", throwable);
                showToast(R.string.fund_refund_failed);
            }
        }));
    }

    private void showRefundDate(Date date) {
        refundDate = date;
        // The view shows a fixed label before the formatted date, while the field keeps the full
        // Date.
        dateView.setText("还款日期： " + DateUtil.formatDate(date));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a result for another request, leaves the date unchanged.
        if (requestCode == REQUEST_REFUND_DATE && resultCode == RESULT_OK) {
            showRefundDate(new Date(data.getLongExtra(CreditSelDateActivity.EXTRA_RESULT_REFUND_DATE, 0)));
        }
    }
}
