/*
 * Runs one step of changing the bound phone number, in one of two modes picked by an intent flag
 * that defaults to the old-phone step. In the old-phone step the user enters the account password,
 * which is checked locally against length and character rules, then encrypted and sent to the
 * server; on success CheckNewPhoneActivity opens. In the new-phone step an SMS code is sent
 * immediately, and the entered code is passed to PhoneVerifyHelper to bind the number. The mode
 * decides which input group is hidden, which step indicators are lit and how many characters
 * enable the next button. The secondary link opens the forgot-password login screen in the
 * old-phone step, or fetches and joins a QQ group otherwise.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.util.HidePasswordTransformationMethod;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.SpUtils;

public class CheckBnewPhoneActivity extends BaseToolbarActivity implements View.OnClickListener {

    /**
     * Public so callers can set the mode flag; newIntent writes it.
     */
    public static final String OLD_PHONE_KEY = "oldphone";

    private static final String PHONE_NO_KEY = "phoneNo";

    //盐值
    private static final String SITE_SALT = "http://www.bookkeeping.example/";

    private EditText pwdInput;
    private EditText codeInput;
    private TextView getCodeButton;
    private String phoneNo;
    /**
     * True selects the password step; it is read with a default of true.
     */
    private boolean isOldPhone;
    /**
     * Starts true to match the masked password field; each eye-icon tap flips it.
     */
    private boolean pwdHidden = true;
    private ImageView hidePwdIcon;

    public static Intent newIntent(Context context, String phoneNo, boolean isOldPhone) {
        Intent intent = new Intent(context, CheckBnewPhoneActivity.class);
        intent.putExtra(PHONE_NO_KEY, phoneNo);
        intent.putExtra(OLD_PHONE_KEY, isOldPhone);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_and_bnew_phone);
        phoneNo = getIntent().getStringExtra(PHONE_NO_KEY);

        isOldPhone = getIntent().getBooleanExtra(OLD_PHONE_KEY, true);

        // A missing or empty number cannot be verified or bound, so the screen closes.
        if (TextUtils.isEmpty(phoneNo)) {
            showToast("获取手机号失败!");
            finish();
        }
        initViews();
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final TextView nextStep = findViewById(R.id.btn_next_step);

        // Old-phone mode lights step 1; new-phone mode lights step 3, retitles the screen and
        // relabels the button.
        if (isOldPhone) {
            findViewById(R.id.step1).setEnabled(true);
            findViewById(R.id.line1).setEnabled(true);
        } else {
            setTitle("绑定新手机号");
            findViewById(R.id.step3).setEnabled(true);
            findViewById(R.id.line2).setEnabled(true);
            nextStep.setText("绑定");
        }

        TextView textView1 = findViewById(R.id.tv_phone_number);

        TextView btnException = findViewById(R.id.btn_exception);

        String text1;
        String text2;
        int gone;

        // Old-phone mode hides the SMS-code group, and new-phone mode hides the password group;
        // text1 is the link label, text2 the prompt.
        if (isOldPhone) {
            text1 = "忘记密码";
            text2 = "请验证原密码";
            gone = R.id.g_code;
        } else {
            text2 = "将验证码发送至：" + MoneyUtils.maskPhone(phoneNo);
            text1 = btnException.getText().toString();
            gone = R.id.g_pwd;
        }

        findViewById(gone).setVisibility(View.GONE);

        textView1.setText(text2);
        // Colors the last four characters of the link label; for the old-phone label, which is
        // four characters long, that is the whole text.
        SpannableString ss = new SpannableString(text1);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_third)),
                text1.length() - 4, text1.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        btnException.setText(ss);

        btnException.setOnClickListener(this);

        ScrollView scrollRoot = findViewById(R.id.scrollroot);

        if (isOldPhone) {
            pwdInput = findViewById(R.id.et_pwd);
            pwdInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Six characters is the minimum that verifyNewPassword's pattern accepts.
                    nextStep.setEnabled(charSequence.length() >= 6);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            hidePwdIcon = findViewById(R.id.hide_pwd);
            hidePwdIcon.setOnClickListener(this);
        } else {
            codeInput = findViewById(R.id.et_code);
            codeInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Four characters enable binding; the code is not checked locally beyond that.
                    nextStep.setEnabled(charSequence.length() >= 4);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            getCodeButton = findViewById(R.id.btn_get_code);
            getCodeButton.setOnClickListener(this);

            // Sends the first code as soon as the new-phone step opens, without waiting for a tap.
            PhoneVerifyHelper.sendVerifyCode(this, phoneNo, null, getCodeButton, codeInput);
        }
        nextStep.setOnClickListener(this);
        adjustScrollForKeyboard(R.id.rootview, scrollRoot, nextStep);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_next_step:
                if (isOldPhone) {
                    //发送请求 判断密码是否正确
                    verifyNewPassword();
                } else {
                    // Binds the new number for the current user using the code exactly as typed.
                    PhoneVerifyHelper.bindNewPhone(this, JZApp.getCurrentUser().getUserId(),
                            phoneNo, codeInput.getText().toString(), null);
                }
                break;
            case R.id.btn_exception:
                fetchQqGroupInfo();
                break;
            case R.id.hide_pwd:
                // A null transformation shows the password as plain text; the custom method masks
                // it again.
                if (pwdHidden) {
                    pwdInput.setTransformationMethod(null);
                    hidePwdIcon.setImageResource(R.drawable.ic_eye_open);
                } else {
                    pwdInput.setTransformationMethod(new HidePasswordTransformationMethod());
                    hidePwdIcon.setImageResource(R.drawable.ic_eye_close);
                }
                // Puts the cursor back at the end after the transformation changes.
                pwdInput.setSelection(pwdInput.length());
                this.pwdHidden = !pwdHidden;
                break;
            case R.id.btn_get_code:
                PhoneVerifyHelper.sendVerifyCode(this, phoneNo, null, getCodeButton, codeInput);
                break;
        }
    }

    /**
     * Checks the network first. In old-phone mode it opens the login screen with the current
     * mobile number; otherwise it fetches the about-us data and joins its QQ group.
     */
    private void fetchQqGroupInfo() {
        if (!MoneyUtils.isNetworkConnected(this)) {
            showToast(R.string.network_not_connected);
            return;
        }
        if (isOldPhone) {
            startActivity(LoginsActivity.getStartIntent(this, JZApp.getCurrentUser().getMobileNo(), 3));
            return;
        }
        showLoading();
        JZApp.getJzNetApi().fetchAboutUs("YOUR_APP_ID", SpUtils.getString(this, "accessToken"))
                .compose(JZApp.<ApiResponse<AboutUsData>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<AboutUsData>>() {
                    @Override
                    public void accept(ApiResponse<AboutUsData> aboutUsDataApiResponse) throws Exception {
                        // A non-empty group key from the server is cached; when it is missing, the
                        // cached key is used. A response that is not successful joins nothing.
                        if (aboutUsDataApiResponse.isSuccess()) {
                            AboutUsData data = aboutUsDataApiResponse.getData();
                            String qqKey = data != null ? data.getQqGroup() : null;
                            if (data != null && !TextUtils.isEmpty(qqKey)) {
                                SpUtils.putString(getContext(), "SP_JOIN_QQ_GROUP_KEY", qqKey);
                            } else {
                                qqKey = SpUtils.getString(getContext(), "SP_JOIN_QQ_GROUP_KEY");
                            }
                            MoneyUtils.joinQqGroup(getContext(), qqKey);
                        }
                        hideLoading();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        hideLoading();
                        logger.d("getDataAboutUs failed->", throwable);
                    }
                });
    }

    /**
     * The explicit length check runs first so that an over-long password gets its own message.
     */
    private void verifyNewPassword() {
        String pwd = pwdInput.getText().toString();
        //密码长度不可超过15位
        if (pwd.length() > 15) {
            showToast("密码长度不可超过15位哦");
            return;
        }

        // Requires 6–15 letters or digits with at least one of each: "abc123" passes, while
        // "123456" and "abcdef" fail.
        if (!pwd.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,15}$")) {
            showToast(R.string.reg_pwd_error);
            return;
        }
        //密码加密
        String reqPwdStr = MoneyUtils.encrypt(pwd.trim() + SITE_SALT, false);

        showLoading();

        addDisposable(JZApp.getJzNetApi().checkSmsCode(phoneNo, reqPwdStr, "1")
                .compose(JZApp.<ApiResponse>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse>() {
                    @Override
                    public void accept(ApiResponse apiResponse) throws Exception {
                        // Only a successful check moves on to the new-phone step; otherwise the
                        // server's message is shown and the user stays here.
                        if (apiResponse.isSuccess()) {
                            startActivity(new Intent(getContext(), CheckNewPhoneActivity.class));
                        } else {
                            showToast(apiResponse.getMessage());
                        }
                        hideLoading();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("checkSmsCode failed! ", throwable);
                        showToast("网络错误!");
                        hideLoading();
                    }
                }));
    }

    @Override
    protected void onDestroy() {
        // Releases PhoneVerifyHelper before the base class tears down the activity.
        PhoneVerifyHelper.release();
        super.onDestroy();
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected boolean isStatusBarTinted() {
        return false;
    }
}
