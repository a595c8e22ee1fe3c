package com.wr.compassvault.CompassUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class ViewPagerCustomDuration extends ViewPager {

    private ScrollDurationScroller scroller = null;

    public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    // Replaces the pager's private scroller so the scroll duration can be scaled
    private void initScroller()
    {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Field specialInterpolator = ViewPager.class.getDeclaredField("sInterpolator");
            specialInterpolator.setAccessible(true);

            // get(null) reads a static field. Any lookup or access failure is swallowed and leaves
            // scroller null.
            scroller = new ScrollDurationScroller(getContext(), (Interpolator) specialInterpolator.get(null));
            scrollerField.set(this, scroller);
        }
        catch (Exception e) {}
    }

    // Default is 1
    public void setScrollDurationFactor(double scrollFactor)
    {
        // If initScroller failed, scroller is null and the pager keeps its own duration. A factor
        // of 2.0 doubles each page scroll's duration.
        if (scroller != null) scroller.setDurationFactor(scrollFactor);
    }
}
