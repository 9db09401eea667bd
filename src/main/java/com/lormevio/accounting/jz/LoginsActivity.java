package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lormevio.accounting.R;

/**
 * The sign-in screen. Sign-in is a service this app does not rebuild: the screen shows its title.
 */
public class LoginsActivity extends BaseActivity {

    private static final String EXTRA_MOBILE = "PARAM_MOBILE";
    private static final String EXTRA_TYPE = "PARAM_TYPE";

    public static Intent getStartIntent(Context context, String mobile, int type) {
        Intent intent = new Intent(context, LoginsActivity.class);
        intent.putExtra(EXTRA_MOBILE, mobile);
        intent.putExtra(EXTRA_TYPE, type);
        return intent;
    }

    /**
     * The uri, a screen to open once the user has signed in, goes as the Intent's data.
     */
    public static Intent getStartIntentWithUri(Context context, Uri uri) {
        return getStartIntent(context, null, 0).setData(uri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logins);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.record_login);
    }
}
