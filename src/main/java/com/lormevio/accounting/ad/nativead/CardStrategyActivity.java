package com.lormevio.accounting.ad.nativead;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.BaseActivity;

/**
 * The credit card guide that an ad opens.
 */
public class CardStrategyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_strategy);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.fund_card_strategy);
    }
}
