// Stand-in for an ad SDK (no ad server here): it answers as a network with no fill would.
package com.tapdaq.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMInitListener;

public class Tapdaq {
    private static final Tapdaq instance = new Tapdaq();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static Tapdaq getInstance() {
        return instance;
    }

    public TapdaqConfig config() {
        return new TapdaqConfig();
    }

    /**
     * Always reports failure, even with a valid app id and key, whereas the real SDK can
     * initialise successfully.
     */
    public void initialize(Activity activity, String appId, String clientKey, TapdaqConfig config, TMInitListener listener) {
        main.post(() -> listener.didFailToInitialise(new TMAdError("No ad server")));
    }

    public void loadVideo(Activity activity, String placement, TMAdListener listener) {
        main.post(() -> listener.didFailToLoad(new TMAdError("No fill")));
    }

    public void showVideo(Activity activity, String placement, TMAdListener listener) {
        main.post(() -> listener.didFailToLoad(new TMAdError("No fill")));
    }
}
