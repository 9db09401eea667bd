package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lormevio.accounting.R;

/**
 * Screen for adding a budget over the chosen bill types. Only its entry points are in this app so
 * far: it shows its title.
 */
public class AddBudgetActivity extends BaseActivity {

    private static final String EXTRA_BILL_TYPE_LIST = "PARAM_BILL_TYPE_LIST";

    /**
     * billTypeList is a SelectBillTypeActivity selection, or null when none is chosen yet.
     */
    public static Intent createIntent(Context context, String billTypeList) {
        Intent intent = new Intent(context, AddBudgetActivity.class);
        intent.putExtra(EXTRA_BILL_TYPE_LIST, billTypeList);
        return intent;
    }

    public static Intent getStartIntent(Context context, String billTypeList) {
        return createIntent(context, billTypeList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleOnly(R.string.charges_add_budget);
    }
}
