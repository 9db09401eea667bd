/*
 * Gives two ways forward. The next button opens the Intent the caller wrapped with getStartIntent,
 * and the login button opens LoginsActivity. Both call finish, so Back does not lead back to this
 * screen.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lormevio.accounting.R;

/**
 * Brings the user's data in before the user goes on to the screen it leads to (PARAM_NEXT): the
 * sign-in, after which the sync brings the user's data down from the server.
 */
public class DataInportActivity extends BaseActivity {

    /**
     * Holds the follow-on Intent as a Parcelable extra; the next button reads it back when tapped.
     */
    private static final String EXTRA_NEXT = "PARAM_NEXT";

    public static Intent getStartIntent(Context context, Intent next) {
        Intent intent = new Intent(context, DataInportActivity.class);
        intent.putExtra(EXTRA_NEXT, next);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_inport);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.main_data_inport);
        findViewById(R.id.inport_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity((Intent) getIntent().getParcelableExtra(EXTRA_NEXT));
                finish();
            }
        });
        findViewById(R.id.inport_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login screen gets null and 0, and the stored next Intent is not passed on to
                // it.
                startActivity(LoginsActivity.getStartIntent(getContext(), null, 0));
                finish();
            }
        });
    }
}
