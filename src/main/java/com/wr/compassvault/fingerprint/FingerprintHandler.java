/*
 * Wraps FingerprintManager authentication for one activity. create builds the handler; start
 * checks hardware and enrolment and begins listening with a fresh CancellationSignal; stop cancels
 * that signal. The system's AuthenticationCallback events are translated into
 * FingerprintCallback's onFingerprint methods. The cancellationSignal field marks whether a
 * session is active, and both stop and onAuthenticationError read it.
 */
package com.wr.compassvault.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * Listens for a fingerprint between start() and stop() and reports the outcome to the callback.
 * Needs API 23.
 */
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
    /**
     * Sent through onFingerprintError so that screens handle a mismatch on the same path as system
     * errors.
     */
    public static final int ERROR_NOT_RECOGNIZED = 456;

    private final Activity activity;
    private final FingerprintCallback callback;
    private CancellationSignal cancellationSignal;

    private FingerprintHandler(Activity activity, FingerprintCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public static FingerprintHandler create(Activity activity, FingerprintCallback callback) {
        return new FingerprintHandler(activity, callback);
    }

    /**
     * Starts listening. Without hardware or an enrolled fingerprint, onFingerprintDisabled is
     * called instead.
     */
    public void start() {
        FingerprintManager manager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        if (manager == null || !manager.isHardwareDetected() || !manager.hasEnrolledFingerprints()) {
            callback.onFingerprintDisabled();
            return;
        }
        cancellationSignal = new CancellationSignal();
        // There is no CryptoObject and no Handler, so the result carries a null crypto object and
        // callbacks arrive on the main looper.
        manager.authenticate(null, cancellationSignal, 0, this, null);
        // Reported only after authenticate has been called.
        callback.onFingerprintStart();
    }

    public void stop() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            // Clearing the signal makes a second stop do nothing and marks the session as over for
            // onAuthenticationError.
            cancellationSignal = null;
            callback.onFingerprintStop();
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        callback.onFingerprintSucceeded(result.getCryptoObject());
    }

    @Override
    public void onAuthenticationFailed() {
        // A failed attempt does not end the session; the sensor keeps listening and only the
        // callback is told.
        callback.onFingerprintError(ERROR_NOT_RECOGNIZED, "Fingerprint not recognized");
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // Cancelling through stop makes the system report a cancel error. Because stop has already
        // cleared the signal, that error is not forwarded.
        if (cancellationSignal != null) {
            callback.onFingerprintError(errorCode, String.valueOf(errString));
        }
    }
}
