/*
 * init stores the application context so that check can start the service from code that has no
 * context; start queues the work on the IntentService thread. onHandleIntent builds a fingerprint
 * of user id, name and signature and compares it with the one saved in shared preferences after
 * the last accepted upload. It calls uploadSignature only when the two differ.
 */
package com.lormevio.accounting.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.SpUtils;

/**
 * Sends the signed-in user's nickname and signature to the server when they differ from what was
 * last sent from this device.
 */
public class SignatureService extends IntentService {

    private static final String SP_SENT_SIGNATURE = "SP_SENT_SIGNATURE";
    /**
     * Holds the application context, so the static field keeps no activity alive. It stays null
     * until init runs.
     */
    private static Context appContext;
    private final Logger logger = new Logger("SignatureService");

    public SignatureService() {
        super("SignatureService");
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Starts a send with the context init was given.
     */
    public static void check() {
        // Before init has run, check does nothing.
        if (appContext != null) {
            start(appContext);
        }
    }

    public static void start(Context context) {
        context.startService(new Intent(context, SignatureService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        User user = JZApp.getCurrentUser();
        String signature = user.getUserSignature();
        String realName = user.getRealName();
        // Newlines separate the parts, so a change to any one of them, or a switch of user, gives
        // a different fingerprint.
        String sent = user.getUserId() + "\n" + realName + "\n" + signature;
        // Nothing is sent for an unregistered user, for an empty name or signature, or when the
        // fingerprint matches the last accepted send.
        if (!user.isUserRegistered() || TextUtils.isEmpty(signature) || TextUtils.isEmpty(realName)
                || sent.equals(SpUtils.getString(this, SP_SENT_SIGNATURE))) {
            return;
        }
        try {
            ApiResponse<Object> response = JZApp.getJzNetApi().uploadSignature(realName, signature, user.getUserId()).blockingGet();
            if (response.isSuccess()) {
                // The fingerprint is saved only on success, so a refused or failed upload is tried
                // again on the next start.
                SpUtils.putString(this, SP_SENT_SIGNATURE, sent);
            } else {
                logger.error("uploadSignature refused: code=%d, desc=%s", response.getCode(), response.getDesc());
            }
        } catch (RuntimeException e) {
            // blockingGet rethrows network errors as runtime exceptions; this catch logs them and
            // leaves the saved fingerprint unchanged.
            logger.error("uploadSignature failed", e);
        }
    }
}
