package com.lormevio.accounting.jz;

import android.os.Bundle;

import com.lormevio.accounting.R;

/**
 * Suggestions and complaints to the app's makers. Only its entry points are in this app so far: it
 * shows its title.
 */
public class SuggestActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitleOnly(R.string.main_suggest);
    }
}
