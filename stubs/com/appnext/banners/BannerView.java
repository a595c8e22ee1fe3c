// Stand-in for an ad SDK (no ad server here): it answers as a network with no fill would.
package com.appnext.banners;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.appnext.core.AppnextError;

/** Never fills: a load reports an error to the listener set by then, and the view stays as the caller left it. */
public class BannerView extends FrameLayout {
    private BannerListener listener;

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    public void loadAd(BannerAdRequest request) {
        post(() -> {
            if (listener != null) {
                listener.onError(new AppnextError("No fill"));
            }
        });
    }
}
