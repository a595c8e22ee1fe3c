/*
 * Feeds every touch to a ScaleGestureDetector. The cumulative zoom is kept in scale and the
 * transform in zoomMatrix. At scale 1 the view uses FIT_CENTER; once zoomed, it copies the fitted
 * matrix and switches to MATRIX so that later pinches compose onto it.
 */
package com.wr.compassvault.views;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that zooms with a pinch, between its fitted size and four times that, around the
 * pinch's focus.
 */
public class ZoomImageView extends AppCompatImageView {

    private final ScaleGestureDetector scaleDetector;
    private final Matrix zoomMatrix = new Matrix();
    private float scale = 1f;

    public ZoomImageView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the cumulative scale and turns it back into a step. At scale 3.5, a pinch
                // factor of 1.5 would reach 5.25, so it is capped at 4 and the step becomes 4 /
                // 3.5 ≈ 1.14.
                float factor = Math.max(1f, Math.min(4f, scale * detector.getScaleFactor())) / scale;
                scale *= factor;
                // Back at the fitted size, FIT_CENTER takes over again and the old matrix no
                // longer applies.
                if (scale == 1f) {
                    setScaleType(ScaleType.FIT_CENTER);
                    return true;
                }
                if (getScaleType() != ScaleType.MATRIX) {
                    // On the first zoom step, the image matrix is still the fitted one, so zooming
                    // starts from what is on screen.
                    zoomMatrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(zoomMatrix);
                return true;
            }
        });
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // A zoomed page keeps the touch, so the pager does not swipe while pinching.
        if (scale > 1f || event.getPointerCount() > 1) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Always consumes the event, so the detector keeps receiving the rest of the gesture.
        return true;
    }
}
