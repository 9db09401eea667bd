/*
 * Static helpers for screens that check a phone number. sendVerifyCode asks the server for an SMS
 * code and starts a countdown on the code button. bindNewPhone sends the number and code, and on
 * success saves the number on the current user and reopens ChangeBindActivity. A single static
 * countDown holds at most one timer, and release cancels it when the screen owning the button goes
 * away. Every request is added to the calling activity's disposables.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.os.CountDownTimer;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dao.DaoProvider;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.LoginEvent;
import com.lormevio.accounting.net.ApiResponse;

/**
 * Sends the SMS code to a phone number and binds the number to a user with that code. After a
 * code is sent, its button waits a minute before it sends again; release ends the wait.
 */
public final class PhoneVerifyHelper {

    /**
     * 60000 ms. With the 1000 ms tick, the label counts down in whole seconds.
     */
    private static final long RESEND_WAIT_MS = 60 * 1000;

    /**
     * Only one countdown exists at a time, and a new one replaces the last. It keeps its button
     * until it is cancelled or finishes.
     */
    private static CountDownTimer countDown;

    private PhoneVerifyHelper() {
    }

    public static void sendVerifyCode(final BaseActivity activity, String phoneNo, final Runnable onSent,
                                      final TextView codeButton, final EditText codeInput) {
        // Disabled before the request, so a second tap cannot send again. It is enabled again on a
        // refused or failed request, or when the countdown ends.
        codeButton.setEnabled(false);
        activity.addDisposable(JZApp.getJzNetApi().sendSmsCode(phoneNo)
                .compose(JZApp.<ApiResponse<Object>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<Object>>() {
                    @Override
                    public void accept(ApiResponse<Object> response) throws Exception {
                        activity.showToast(response.getMessage());
                        // A refused request shows the server's message, starts no countdown and
                        // does not run onSent.
                        if (!response.isSuccess()) {
                            codeButton.setEnabled(true);
                            return;
                        }
                        codeInput.requestFocus();
                        startCountDown(codeButton);
                        // onSent is optional, and null skips it.
                        if (onSent != null) {
                            onSent.run();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        activity.showToast(R.string.user_network_error);
                        codeButton.setEnabled(true);
                    }
                }));
    }

    private static void startCountDown(final TextView codeButton) {
        // Any running countdown is cancelled first, so two timers never write to a button.
        release();
        countDown = new CountDownTimer(RESEND_WAIT_MS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: with 42500 ms left, integer division puts 42 into the label.
                codeButton.setText(codeButton.getContext().getString(R.string.user_resend_code, millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                codeButton.setText(R.string.user_get_code);
                codeButton.setEnabled(true);
            }
        }.start();
    }

    /**
     * On success the number is saved as the current user's and the bind screen opens again with
     * it; a refused code leaves the screen as it is, with the server's message.
     */
    public static void bindNewPhone(final BaseActivity activity, String userId, final String phoneNo, String code,
                                    final Runnable onBound) {
        // The loading indicator is hidden when a response arrives. A thrown error goes to the
        // activity's onNetworkError.
        activity.showLoading();
        activity.addDisposable(JZApp.getJzNetApi().bindPhone(userId, phoneNo, code)
                .compose(JZApp.<ApiResponse<Object>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<Object>>() {
                    @Override
                    public void accept(ApiResponse<Object> response) throws Exception {
                        activity.hideLoading();
                        activity.showToast(response.getMessage());
                        // Only a successful bind stores the number locally.
                        if (response.isSuccess()) {
                            saveMobileNo(activity, phoneNo, onBound);
                        }
                    }
                }, activity.onNetworkError()));
    }

    private static void saveMobileNo(final BaseActivity activity, String phoneNo, final Runnable onBound) {
        final User user = JZApp.getCurrentUser();
        // The in-memory current user is changed first, then written through updateUser.
        user.setMobileNo(phoneNo);
        activity.addDisposable(DaoProvider.getInstance().getUserDao().updateUser(activity, user)
                .compose(JZApp.<Long>workerSThreadChange())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long rows) throws Exception {
                        // The LoginEvent carries the updated user, and onBound runs before the
                        // screen switches.
                        JZApp.getEBus().post(new LoginEvent(user));
                        if (onBound != null) {
                            onBound.run();
                        }
                        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing ChangeBindActivity and
                        // drops the screens above it, and the calling activity also finishes.
                        activity.startActivity(new Intent(activity, ChangeBindActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        activity.finish();
                    }
                }));
    }

    public static void release() {
        // Does nothing when no countdown is running. Setting the field to null lets a later
        // startCountDown begin afresh.
        if (countDown != null) {
            countDown.cancel();
            countDown = null;
        }
    }
}
