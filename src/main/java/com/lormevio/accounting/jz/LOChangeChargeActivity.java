/*
 * Loads one loan or owed record and one of its charges on the worker thread, fills the detail
 * views on the main thread, and offers the action that fits the charge. The Single sets loanOwed
 * first and then emits the charge, so both fields are set when the main-thread consumer runs.
 * onClick reads both later, either to open the loan editor or to hand deleteChangeCharge to
 * AdditionalLoanOwedActivity.write together with the event to post.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.LoanOwedEvent;
import com.lormevio.accounting.util.DateUtil;
import com.lormevio.accounting.util.MoneyUtils;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;

/**
 * Shows a balance change (bill 9 or 10) or an opening or settling charge (3 or 4) of a loan or
 * owed record: its amount, date, account and memo. A balance change can be deleted
 * (deleteChangeCharge, which posts LoanOwedEvent(1, loan)); an opening one offers editing the
 * loan on AddLoanOwedActivity.
 */
public class LOChangeChargeActivity extends BaseActivity implements View.OnClickListener {

    private static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

    /**
     * Assigned on the worker thread inside the Single, before the charge is emitted.
     */
    private LoanOwed loanOwed;
    /**
     * Set on the main thread when the load succeeds; the delete action passes it along with
     * loanOwed.
     */
    private UserCharge charge;

    public static Intent newIntent(Context context, String loanId, String chargeId) {
        Intent intent = new Intent(context, LOChangeChargeActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanId);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lo_change_charge);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.accounts_lo_change_charge);
        findViewById(R.id.delete).setOnClickListener(this);
        findViewById(R.id.edit_loan_owed).setOnClickListener(this);
        final Context context = getApplicationContext();
        final String loanId = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);
        final String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        addDisposable(Single.create(new SingleOnSubscribe<UserCharge>() {
            @Override
            public void subscribe(SingleEmitter<UserCharge> emitter) throws Exception {
                // Both lookups block inside the Single, which runs on the worker thread. The
                // record is read first, so it is in place before the charge reaches the views.
                loanOwed = DaoProvider.getInstance().getReportQuery().getLoanOwedById(context, loanId).blockingGet().get();
                emitter.onSuccess(DaoProvider.getInstance().getDataSync().getChargeById(context, chargeId).blockingGet().get());
            }
        }).compose(JZApp.<UserCharge>workerSThreadChange()).subscribe(new Consumer<UserCharge>() {
            @Override
            public void accept(UserCharge userCharge) {
                charge = userCharge;
                ((TextView) findViewById(R.id.money)).setText(MoneyUtils.formatMoney(charge.getMoney()));
                ((TextView) findViewById(R.id.date)).setText(DateUtil.formatDate(charge.getDate()));
                ((TextView) findViewById(R.id.account)).setText(charge.getFundAccount().getAccountName());
                ((TextView) findViewById(R.id.memo)).setText(charge.getMemo());
                // Bills 3 and 4 are the charges that open or settle the record. They cannot be
                // deleted here, so only the edit button shows for them, while any other bill shows
                // only delete.
                boolean opening = charge.getBillId().equals("3") || charge.getBillId().equals("4");
                findViewById(R.id.delete).setVisibility(opening ? View.GONE : View.VISIBLE);
                findViewById(R.id.edit_loan_owed).setVisibility(opening ? View.VISIBLE : View.GONE);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // Any load failure ends with a toast and closes the screen rather than showing
                // empty fields.
                logger.d("load loan charge failed->", throwable);
                showToast("读取数据失败");
                finish();
            }
        }));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.edit_loan_owed) {
            Intent intent = new Intent(this, AddLoanOwedActivity.class);
            // The editor gets the record id and the id of the record's own fund account.
            intent.putExtra(AddLoanOwedActivity.EXTRA_LOAN_OWED_ID, loanOwed.getLoanId());
            intent.putExtra(AddLoanOwedActivity.EXTRA_THIS_FUND_ID, loanOwed.getThisFund().getFundId());
            startActivity(intent);
            // This screen is closed after opening the editor, so going back from the editor skips
            // it.
            finish();
            return;
        }
        // Every click other than edit comes from the delete button, the only other view given this
        // listener.
        AdditionalLoanOwedActivity.write(this, DaoProvider.getInstance().getReportQuery().deleteChangeCharge(this, charge, loanOwed),
                new LoanOwedEvent(1, loanOwed));
    }
}
