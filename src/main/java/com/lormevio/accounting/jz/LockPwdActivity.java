/*
 * Stands in front of another screen, whose Intent it carries as an extra. A typed password equal
 * to the current user's stored gesture password starts that screen and finishes this one. When the
 * user has a fingerprint set, a successful fingerprint dialog does the same.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.FingerLockDialog;

/**
 * The app lock: the user's lock password opens the screen it guards (PARAM_NEXT); with the
 * fingerprint lock on, so does a matching finger.
 */
public class LockPwdActivity extends BaseActivity {

    /**
     * Key of the parcelable Intent that is started once the lock opens.
     */
    private static final String EXTRA_NEXT = "PARAM_NEXT";

    public static Intent getStartIntent(Context context, Intent next) {
        Intent intent = new Intent(context, LockPwdActivity.class);
        intent.putExtra(EXTRA_NEXT, next);
        return intent;
    }

    @Override
    protected boolean useLockCheck() {
        // Returns false to the base activity's lock-check hook for this screen.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pwd);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.main_lock_pwd);
        findViewById(R.id.lock_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = ((EditText) findViewById(R.id.lock_pwd)).getText().toString();
                // The typed text is compared exactly, with no trimming, so a trailing space fails.
                if (pwd.equals(JZApp.getCurrentUser().getUserExtra().getGesturePwd())) {
                    startActivity((Intent) getIntent().getParcelableExtra(EXTRA_NEXT));
                    finish();
                } else {
                    showToast(R.string.main_lock_pwd_wrong);
                }
            }
        });
        // The fingerprint dialog opens at once, and the password field still works as a second way
        // in.
        if (JZApp.getCurrentUser().getUserExtra().hasFingerPwd(this)) {
            new FingerLockDialog(this).onSuccess(new Runnable() {
                @Override
                public void run() {
                    startActivity((Intent) getIntent().getParcelableExtra(EXTRA_NEXT));
                    finish();
                }
            }).show();
        }
    }
}
