package com.lormevio.accounting.jz;

import android.os.Bundle;

import com.lormevio.accounting.R;

/**
 * Screen of the current book's budgets. Only its entry point is in this app so far: it shows its
 * title.
 */
public class BudgetActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleOnly(R.string.account_budget_title);
    }
}
