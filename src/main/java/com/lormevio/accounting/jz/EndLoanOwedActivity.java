package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lormevio.accounting.R;

/**
 * Settles a loan (type 0) or owed record. Only its entry points are in this app so far: it shows
 * its title.
 */
public class EndLoanOwedActivity extends BaseActivity {

    private static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    private static final String EXTRA_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";

    public static Intent newIntent(Context context, String loanId, int type) {
        Intent intent = new Intent(context, EndLoanOwedActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanId);
        intent.putExtra(EXTRA_LOAN_OWED_TYPE, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleOnly(R.string.accounts_end_loan_owed);
    }
}
