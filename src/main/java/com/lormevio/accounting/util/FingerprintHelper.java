package com.lormevio.accounting.util;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Wraps FingerprintManager (API 23+, needs USE_FINGERPRINT) for the fingerprint lock.
 */
public class FingerprintHelper {

    /** No fingerprint hardware, too old a system, or no permission. */
    private static final int STATUS_UNSUPPORTED = -1;
    /** Hardware present but no fingerprint enrolled. */
    private static final int STATUS_NOT_ENROLLED = 0;
    private static final int STATUS_READY = 1;

    private CancellationSignal cancellationSignal;

    public static int getStatus(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return STATUS_UNSUPPORTED;
        }
        try {
            FingerprintManager manager = context.getSystemService(FingerprintManager.class);
            if (manager == null || !manager.isHardwareDetected()) {
                return STATUS_UNSUPPORTED;
            }
            return manager.hasEnrolledFingerprints() ? STATUS_READY : STATUS_NOT_ENROLLED;
        } catch (SecurityException e) {
            return STATUS_UNSUPPORTED;
        }
    }

    public static int getFingerState(Context context) {
        return getStatus(context);
    }

    /**
     * Runs onSuccess when an enrolled finger matches. A finger that does not match leaves the
     * sensor listening; an error that ends listening (too many tries, sensor lost) runs onCancel.
     * stopListening ends it without calling either.
     */
    public void startListening(Context context, final Runnable onSuccess, final Runnable onCancel) {
        stopListening();
        if (getStatus(context) != STATUS_READY) {
            onCancel.run();
            return;
        }
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                onSuccess.run();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (!signal.isCanceled()) {
                    onCancel.run();
                }
            }
        }, null);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
