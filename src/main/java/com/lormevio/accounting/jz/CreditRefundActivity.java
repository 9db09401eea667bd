package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.util.DateUtil;

import java.util.Date;

import a.a.ag;
import a.a.ah;
import a.a.aj;
import io.reactivex.functions.Consumer;

/**
 * Books or edits (chargeId) a repayment of a credit card. Only its entry points and the repayment
 * date are in this app so far: it shows the repayment's date, and a tap picks another on
 * CreditSelDateActivity.
 */
public class CreditRefundActivity extends BaseActivity {

    private static final String EXTRA_CREDIT_EXTRA = "PARAM_CREDIT_EXTRA";
    private static final String EXTRA_ACCOUNT = "PARAM_ACCOUNT";
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    private static final int REQUEST_REFUND_DATE = 1;

    private CreditExtra creditExtra;
    private FundAccount account;
    private Date firstChargeDate;
    private Date refundDate;
    private TextView dateView;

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
        creditExtra = getIntent().getParcelableExtra(EXTRA_CREDIT_EXTRA);
        account = getIntent().getParcelableExtra(EXTRA_ACCOUNT);
        loadRepayment(getIntent().getStringExtra(EXTRA_CHARGE_ID));
    }

    /**
     * Reads the repayment of the charge, the card's bill and due days when the caller gave none, and
     * the first charge booked, before which no repayment date can be picked.
     */
    private void loadRepayment(final String chargeId) {
        final Context context = getApplicationContext();
        final DaoProvider daos = DaoProvider.getInstance();
        final String userId = JZApp.getCurrentUserId();
        addDisposable(ag.a(new aj<CreditRepayment>() {
            @Override
            public void a(ah<CreditRepayment> emitter) throws Exception {
                CreditRepayment repayment = daos.getDataSync().getCreditRepaymentCharge(context, chargeId).d().repayment;
                if (creditExtra == null) {
                    creditExtra = daos.getCreditExtraDao().getCreditExtra(context, account.getFundId()).d().get();
                }
                firstChargeDate = daos.getDataSync().getFirstChargeDateOfBill(context, userId, null, null, true).d().get();
                emitter.a(repayment);
            }
        }).a(JZApp.<CreditRepayment>workerSThreadChange()).e(new Consumer<CreditRepayment>() {
            @Override
            public void accept(final CreditRepayment repayment) throws Exception {
                showRefundDate(repayment.getApplyDate());
                dateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean isCredit = account.getParent().getFundId().equals("3");
                        startActivityForResult(CreditSelDateActivity.newIntent(CreditRefundActivity.this, creditExtra,
                                repayment.getRepaymentMonth().getTime(), refundDate.getTime(), isCredit, true,
                                firstChargeDate.getTime()), REQUEST_REFUND_DATE);
                    }
                });
            }
        }));
    }

    private void showRefundDate(Date date) {
        refundDate = date;
        dateView.setText("还款日期： " + DateUtil.formatDate(date));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REFUND_DATE && resultCode == RESULT_OK) {
            showRefundDate(new Date(data.getLongExtra(CreditSelDateActivity.EXTRA_RESULT_REFUND_DATE, 0)));
        }
    }
}
