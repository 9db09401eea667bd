package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lormevio.accounting.R;

/**
 * Screen for picking the category of a default account; a pick would come back under
 * "PARAM_BT_ID". Only its entry point is in this app so far: it shows its title.
 */
public class FundBillTypeSelActivity extends BaseActivity {

    private static final String EXTRA_TYPE = "PARAM_TYPE";
    private static final String EXTRA_BT_ID = "PARAM_BT_ID";

    /**
     * type is 0 for income and 1 for expense; billId is the category chosen so far.
     */
    public static Intent createIntent(Context context, int type, String billId) {
        Intent intent = new Intent(context, FundBillTypeSelActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_BT_ID, billId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleOnly(R.string.charges_fund_bill_type_sel);
    }
}
