package com.lormevio.accounting.jz;

import android.os.Bundle;

import com.lormevio.accounting.R;

/**
 * The user's account tree, which grows with the days of keeping accounts. Only its entry points
 * are in this app so far: it shows its title.
 */
public class AccountTreeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleOnly(R.string.main_account_tree);
    }
}
