/*
 * Signs a user in with a phone number and an SMS code. The code button goes to PhoneVerifyHelper.
 * The login button calls the login API, and in map, before the subscriber sees the response, a
 * successful login is stored and made the current user. The subscriber then posts a LoginEvent,
 * starts a sync, keeps any pending Uri and opens MainActivity on MainFragment. onDestroy releases
 * the helper's resend countdown, which refers to this screen's button.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.dao.UserDao;
import com.lormevio.accounting.event.LoginEvent;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.LoginData;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.SpUtils;

import java.util.Collections;

/**
 * The sign-in screen: a phone and the SMS code sent to it (PARAM_MOBILE prefills the phone). The
 * server gives the registered user, who becomes the current one and is synced; then the main
 * screen opens, and the Intent's data, a screen to open after the sign-in, is handed on to it.
 */
public class LoginsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Key of the phone number that prefills the input.
     */
    private static final String EXTRA_MOBILE = "PARAM_MOBILE";
    private static final String EXTRA_TYPE = "PARAM_TYPE";

    private EditText phoneInput;
    private EditText codeInput;
    /**
     * Disabled and relabelled by PhoneVerifyHelper while a resend wait runs.
     */
    private TextView getCodeButton;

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
        // Passes no phone prefill and type 0, and carries only the Uri.
        return getStartIntent(context, null, 0).setData(uri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logins);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.record_login);
        phoneInput = findViewById(R.id.et_phone);
        phoneInput.setText(getIntent().getStringExtra(EXTRA_MOBILE));
        codeInput = findViewById(R.id.et_code);
        getCodeButton = findViewById(R.id.btn_get_code);
        getCodeButton.setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons need a non-empty trimmed number. An empty one shows a toast, and nothing is
        // sent.
        final String phone = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            showToast("获取手机号失败!");
            return;
        }
        if (v.getId() == R.id.btn_get_code) {
            // No onSent callback is given, because the helper already moves focus to codeInput
            // once a code is sent.
            PhoneVerifyHelper.sendVerifyCode(this, phone, null, getCodeButton, codeInput);
            return;
        }
        // The loading indicator is hidden in the response consumer. A thrown error goes to the
        // base activity's onNetworkError.
        showLoading();
        addDisposable(JZApp.getJzNetApi().login(phone, codeInput.getText().toString().trim())
                .map(new Function<ApiResponse<LoginData>, ApiResponse<LoginData>>() {
                    @Override
                    public ApiResponse<LoginData> apply(ApiResponse<LoginData> response) throws Exception {
                        // Only a successful response is stored. A refused one passes through
                        // unchanged, so the subscriber still shows its message.
                        if (response.isSuccess()) {
                            signIn(response.getData(), phone);
                        }
                        return response;
                    }
                })
                .compose(JZApp.<ApiResponse<LoginData>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<LoginData>>() {
                    @Override
                    public void accept(ApiResponse<LoginData> response) throws Exception {
                        hideLoading();
                        showToast(response.getMessage());
                        if (response.isSuccess()) {
                            onSignedIn(response.getData().getUser().getUserId());
                        }
                    }
                }, onNetworkError()));
    }

    /**
     * Stores the registered user and the settings the sync and the merge prompt read, and makes
     * the user the current one.
     */
    private void signIn(LoginData data, String phone) {
        UserDao userDao = DaoProvider.getInstance().getUserDao();
        String userId = data.getUser().getUserId();
        // The single user goes through the DAO's iterator-based merge.
        userDao.mergeUsers(this, Collections.singletonList(data.getUser()).iterator());
        // The keys are string literals, so any reader must use the same spelling.
        SpUtils.putString(this, "userId", userId);
        SpUtils.putString(this, "appId", data.getAppId());
        SpUtils.putString(this, "accessToken", data.getAccessToken());
        SpUtils.putString(this, "SP_LAST_LOGIN_TYPE", "mobile");
        SpUtils.putString(this, "SP_LAST_LOGIN_NAME", phone);
        // blockingGet waits for the stored row, so the current user is the merged record read back
        // rather than the server's object.
        JZApp.setCurrentUser(userDao.findUser(this, userId).blockingGet());
    }

    private void onSignedIn(String userId) {
        // Posted after signIn has set the current user, so listeners get the new one.
        JZApp.getEBus().post(new LoginEvent(JZApp.getCurrentUser()));
        SyncService.startSync(this, true, userId);
        // The Uri set by getStartIntentWithUri is kept on JZApp rather than passed in the main
        // screen's Intent.
        if (getIntent().getData() != null) {
            JZApp.setPendingUri(getIntent().getData());
        }
        // The extra "fragment" names MainFragment, and a boolean extra keyed by this class's name
        // is set to true.
        startActivity(new Intent(this, MainActivity.class)
                .putExtra("fragment", MainFragment.class.getName())
                .putExtra(LoginsActivity.class.getName(), true));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the resend countdown so its timer no longer updates this screen's button.
        PhoneVerifyHelper.release();
        super.onDestroy();
    }
}
