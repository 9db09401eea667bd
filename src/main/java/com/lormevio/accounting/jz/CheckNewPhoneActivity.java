/*
 * Reads the trimmed phone field when the next button is tapped and starts CheckBnewPhoneActivity
 * with that number and false. It then finishes, so going back from the code step skips this
 * screen.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.lormevio.accounting.R;

/**
 * After the password was checked: takes the new phone number and goes on to the code step,
 * which sends the SMS code to it and binds it.
 */
public class CheckNewPhoneActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_new_phone);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.btn_next_step).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // trim removes surrounding spaces only; an empty field goes on as an empty string.
                String phone = ((EditText) findViewById(R.id.et_phone)).getText().toString().trim();
                startActivity(CheckBnewPhoneActivity.newIntent(getContext(), phone, false));
                finish();
            }
        });
    }
}
