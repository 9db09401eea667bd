package com.lormevio.accounting.jz;

import android.os.Bundle;

import com.lormevio.accounting.R;

/**
 * The summary of the user's year of keeping accounts. Only its entry points are in this app so
 * far: it shows its title.
 */
public class AnniversaryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleOnly(R.string.main_anniversary);
    }
}
