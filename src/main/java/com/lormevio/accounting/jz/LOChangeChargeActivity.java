package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lormevio.accounting.R;

/**
 * Edits a change charge of a loan or owed record. Only its entry points are in this app so far:
 * it shows its title.
 */
public class LOChangeChargeActivity extends BaseActivity {

    private static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

    public static Intent newIntent(Context context, String loanId, String chargeId) {
        Intent intent = new Intent(context, LOChangeChargeActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanId);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleOnly(R.string.accounts_lo_change_charge);
    }
}
