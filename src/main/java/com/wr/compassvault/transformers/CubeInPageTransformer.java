/*
 * Rotates each page about the edge it shares with its neighbour, by up to 90 degrees, with a
 * camera distance of twenty page widths.
 */
package com.wr.compassvault.transformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Turns the pages like the inner faces of a cube.
 */
public class CubeInPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        page.setCameraDistance(20 * page.getWidth());
        // A page to the right hinges on its left edge and the others on their right edge, so
        // adjacent pages meet at the same edge.
        page.setPivotX(position > 0 ? 0 : page.getWidth());
        page.setPivotY(page.getHeight() / 2f);
        // Pages outside -1 to 1 are reset to 0 degrees; at position 0.5 a page turns -45 degrees.
        page.setRotationY(position <= -1 || position >= 1 ? 0 : -90f * position);
    }
}
