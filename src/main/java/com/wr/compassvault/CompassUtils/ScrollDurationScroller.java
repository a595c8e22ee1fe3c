/*
 * A Scroller that multiplies every requested scroll duration by durationFactor, which starts at
 * 1.0.
 */
package com.wr.compassvault.CompassUtils;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScrollDurationScroller extends Scroller {
    private double durationFactor = 1.0;

    public ScrollDurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setDurationFactor(double factor) { durationFactor = factor; }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The int cast truncates the product: a factor of 1.5 on 250 ms gives 375 ms, and 0.5 on
        // 251 ms gives 125 ms.
        super.startScroll(startX, startY, dx, dy, (int)(durationFactor*duration));
    }
}
