package com.wr.compassvault.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * Tells whether fingerprint unlock can be offered on this device.
 */
public class FingerprintHelper {
    public static FingerprintHelper getInstance(Context context, FingerprintCallback callback) {
        return new FingerprintHelper();
    }

    /**
     * True when the device has fingerprint hardware and at least one fingerprint is enrolled;
     * always false below API 23.
     */
    public boolean isFingerprintRegistered(Context context) {
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }
}
