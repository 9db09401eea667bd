package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lormevio.accounting.R;

/**
 * Adds to a loan (type 0) or owed record, or edits the addition chargeId. Only its entry points
 * are in this app so far: it shows its title.
 */
public class AdditionalLoanOwedActivity extends BaseActivity {

    private static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    private static final String EXTRA_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

    public static Intent newIntent(Context context, String loanId, int type, String chargeId) {
        Intent intent = new Intent(context, AdditionalLoanOwedActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanId);
        intent.putExtra(EXTRA_LOAN_OWED_TYPE, type);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleOnly(R.string.accounts_additional_loan_owed);
    }
}
