package com.wr.compassvault.transformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Slide transition where the leaving and entering pages move at half the swipe speed.
 */
public class ParallaxPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1 || position >= 1) {
            page.setTranslationX(0);
        } else {
            page.setTranslationX(-position * page.getWidth() / 2f);
        }
    }
}
