package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;

/**
 * The fixed-term finance products of an investment account. Started with the account's fund id.
 */
public class FixedFINProductListActivity extends BaseActivity {

    public static final String EXTRA_FUND_ID = "PARAM_FUND_ID";

    public static Intent getStartIntent(Context context, String fundId) {
        Intent intent = new Intent(context, FixedFINProductListActivity.class);
        intent.putExtra(EXTRA_FUND_ID, fundId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_fin_product_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.fund_fixed_fin_products);
    }
}
