package com.lormevio.accounting.jz;

import android.os.Bundle;

import com.lormevio.accounting.R;

/**
 * Adds a loan or owed record, or edits the one given as PARAM_LOAN_OWED_ID. Only its entry points
 * are in this app so far: it shows its title.
 */
public class AddLoanOwedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleOnly(R.string.accounts_add_loan_owed);
    }
}
