package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lormevio.accounting.R;

/**
 * Screen for managing the default accounts of categories. Only its entry point is in this app so
 * far: it shows its title.
 */
public class FundBillTypeManagerActivity extends BaseActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, FundBillTypeManagerActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleOnly(R.string.charges_fund_bill_type_manager);
    }
}
