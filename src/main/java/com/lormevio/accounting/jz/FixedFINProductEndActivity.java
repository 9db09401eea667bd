package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.UserCharge;

/**
 * Settles a fixed-income product, or shows the charge that settled it. Only its entry points are
 * in this app so far: it shows its title.
 */
public class FixedFINProductEndActivity extends BaseActivity {

    private static final String EXTRA_PRODUCT = "PARAM_PRODUCT";
    private static final String EXTRA_CHARGE = "PARAM_CHARGE";

    public static Intent getStartIntent(Context context, FixedFinanceProduct product, UserCharge charge) {
        Intent intent = new Intent(context, FixedFINProductEndActivity.class);
        intent.putExtra(EXTRA_PRODUCT, product);
        intent.putExtra(EXTRA_CHARGE, charge);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleOnly(R.string.accounts_ffp_end);
    }
}
