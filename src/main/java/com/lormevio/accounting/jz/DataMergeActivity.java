package com.lormevio.accounting.jz;

import android.os.Bundle;

import com.lormevio.accounting.R;

/**
 * Merges the data of another user into this one. Only its entry points are in this app so far:
 * it shows its title.
 */
public class DataMergeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleOnly(R.string.accounts_data_merge);
    }
}
