package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;

/**
 * The instalment plan a credit card charge belongs to. Only its entry points are in this app so
 * far: it shows its title.
 */
public class InstallmentDetailActivity extends BaseActivity {

    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    private static final String EXTRA_ACCOUNT = "PARAM_ACCOUNT";

    public static Intent getStartIntent(Context context, String chargeId, FundAccount account) {
        Intent intent = new Intent(context, InstallmentDetailActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        intent.putExtra(EXTRA_ACCOUNT, account);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleOnly(R.string.accounts_installment_detail);
    }
}
