/*
 * Asks whether records made while logged out should be merged into the account just logged into,
 * naming the last login type and name from shared preferences. Confirming shows a loading view and
 * starts SyncService.mergeNoLoginUser. The result arrives as a MergeResultEvent on the bus:
 * success toasts and finishes, failure shows a dialog whose button finishes. Cancelling marks the
 * offline sync version as current and closes. The screen also closes on stop, and on a LoginEvent
 * while the current user is not registered.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.LoginEvent;
import com.lormevio.accounting.event.MergeResultEvent;
import com.lormevio.accounting.dialog.ConfirmDialog2;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.sync.UserAccountMerger;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.SpUtils;

public class MergeNoLoginUserDataActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_no_login_user_data);
        // Touching outside does not dismiss the screen, so the user has to pick one of the
        // buttons.
        setFinishOnTouchOutside(false);
        findViewById(R.id.do_sync).setOnClickListener(this);
        findViewById(R.id.cancel_sync).setOnClickListener(this);
        initMessageText();
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof MergeResultEvent) {
                    MergeResultEvent ev = (MergeResultEvent) o;
                    if (ev.success) {
                        showToast("合并成功！");
                    } else {
                        new ConfirmDialog2(getContext())
                                .setMessage("数据合并失败！建议你手动添加未登录的数据到此账户上")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .show();
                        // Returning keeps the activity open until the dialog button finishes it;
                        // success falls through to finish().
                        return;
                    }
                    finish();
                } else if (o instanceof LoginEvent && !JZApp.getCurrentUser().isUserRegistered()) {
                    finish();
                }
            }
        }));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping in any way finishes the activity, so it is never resumed from the back stack.
        finish();
    }

    private void initMessageText() {
        TextView msgText = findViewById(R.id.message_txt);
        String loginType = SpUtils.getString(this, "SP_LAST_LOGIN_TYPE");
        String lastLoginName = SpUtils.getString(this, "SP_LAST_LOGIN_NAME");
        // Stays null for any login type other than the three below; String.format then prints it
        // as "null".
        String loginTypeName = null;
        if ("mobile".equals(loginType)) {
            loginTypeName = "手机号";
            // Only a mobile login name is masked before display.
            lastLoginName = MoneyUtils.maskPhoneNumber(lastLoginName);
        } else if ("qq".equals(loginType)) {
            loginTypeName = "QQ";
        } else if ("wechat".equals(loginType)) {
            loginTypeName = "微信";
        }
        msgText.setText(String.format("是否要将未登录记的账同步到当前登录的%s：%s 账号上？", loginTypeName, lastLoginName));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_sync:
                setToCurrentVersion();
                finish();
                break;
            case R.id.do_sync:
                // The warning content is swapped for the loading view; INVISIBLE keeps its space
                // in the layout.
                findViewById(R.id.merge_loading).setVisibility(View.VISIBLE);
                findViewById(R.id.merge_warning_content).setVisibility(View.INVISIBLE);
                // The merge result comes back later as a MergeResultEvent, handled by the
                // subscriber set up in onCreate.
                SyncService.mergeNoLoginUser(this, JZApp.getCurrentUser().getUserId());
                break;
        }
    }

    @Override
    protected boolean isStatusBarTintEnabled() {
        return false;
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return false;
    }

    private void setToCurrentVersion() {
        // Started just before onClick calls finish(); the result is used only to log when it is
        // not positive.
        UserAccountMerger.updateOfflineSyncVer(getApplicationContext(), JZApp.getCurrentUser()).compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                onVersionSet(integer);
            }

            private void onVersionSet(Integer integer) throws Exception {
                if (integer <= 0) {
                    log.d("setToCurrentVersion failed!");
                }
            }
        });
    }

}
