package com.wr.compassvault.fingerprint;

import android.hardware.fingerprint.FingerprintManager;

/**
 * Receives fingerprint events. The first set is what FingerprintHandler reports; the second set is
 * the authentication callback form. Each screen overrides the set it uses, so every method has an
 * empty default.
 */
public interface FingerprintCallback {
    default void onFingerprintStart() {}

    default void onFingerprintSucceeded(FingerprintManager.CryptoObject cryptoObject) {}

    // errorCode 456: a finger was read but not recognised
    default void onFingerprintError(int errorCode, String errorMessage) {}

    default void onFingerprintStop() {}

    // No fingerprint hardware, or no fingerprint enrolled
    default void onFingerprintDisabled() {}

    default void onAuthenticationSucceeded(FingerprintManager.CryptoObject cryptoObject) {}

    default void onCancel() {}

    default void onError(int errorCode, String errString) {}

    default void onHelp() {}

    default void onFailed() {}
}
