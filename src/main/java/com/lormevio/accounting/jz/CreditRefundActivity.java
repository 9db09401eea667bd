package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;

/**
 * Books or edits (chargeId) a repayment of a credit card. Only its entry points are in this app
 * so far: it shows its title.
 */
public class CreditRefundActivity extends BaseActivity {

    private static final String EXTRA_CREDIT_EXTRA = "PARAM_CREDIT_EXTRA";
    private static final String EXTRA_ACCOUNT = "PARAM_ACCOUNT";
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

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
        showTitleOnly(R.string.accounts_credit_refund);
    }
}
