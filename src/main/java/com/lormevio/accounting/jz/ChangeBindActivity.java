/*
 * Shows the signed-in user's bound phone number, formatted by MoneyUtils.formatPhone, and opens
 * CheckBnewPhoneActivity to change it. onCreate inflates the layout and then initBindViews reads
 * the number from JZApp's current user. With no number the screen shows a toast and closes before
 * any view is bound.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.MoneyUtils;

public class ChangeBindActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_bind);
        initBindViews();

    }

    private void initBindViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // phone is final so the click listener below can pass the same number on to
        // CheckBnewPhoneActivity, together with the flag true.
        final String phone = JZApp.getCurrentUser().getMobileNo();
        if(TextUtils.isEmpty(phone)) {
            showToast("查询手机号失败!");
            finish();
            return;
        }
        ((TextView)findViewById(R.id.tv_bind_phone)).setText("已绑定手机号：" + MoneyUtils.formatPhone(phone));
        findViewById(R.id.btn_change_bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(CheckBnewPhoneActivity.newIntent(getActivityContext(),phone, true));

            }
        });
    }

    @Override
    protected boolean needsLoginCheck() {
        return false;
    }

    @Override
    protected boolean isTitleHidden() {
        return false;
    }

    @Override
    protected boolean isToolbarVisible() {
        return true;
    }
}
