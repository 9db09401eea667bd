package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lormevio.accounting.R;

/**
 * Settles expense charges, one or a whole project's. Only its entry points are in this app so
 * far: it shows its title.
 */
public class ExpenseSettleActivity extends BaseActivity {

    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    private static final String EXTRA_PROJECT_ID = "PARAM_PROJECT_ID";
    private static final String EXTRA_IS_ALL = "PARAM_IS_ALL";

    public static Intent getStartIntent(Context context, String chargeId, String projectId, boolean isAll) {
        Intent intent = new Intent(context, ExpenseSettleActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        intent.putExtra(EXTRA_PROJECT_ID, projectId);
        intent.putExtra(EXTRA_IS_ALL, isAll);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleOnly(R.string.expense_settle);
    }
}
