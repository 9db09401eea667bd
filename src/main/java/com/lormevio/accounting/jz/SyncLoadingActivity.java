package com.lormevio.accounting.jz;

import android.os.Bundle;

import com.lormevio.accounting.R;

/**
 * Waits for the first sync after a sign-in. Only its entry points are in this app so far: it shows
 * its title.
 */
public class SyncLoadingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleOnly(R.string.main_sync_loading);
    }
}
