/*
 * Glide bitmap transformation that rotates each decoded image by a fixed angle given at
 * construction.
 */
package com.wr.compassvault.CompassUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

public class RotateTransformation extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {
    private float degrees = 0.0f;

    public RotateTransformation(Context con, float r) {
        super(con);
        this.degrees = r;
    }

    @Override
    protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Matrix matrix = new Matrix();
        matrix.postRotate(this.degrees);
        // Builds a new filtered bitmap from the whole source through the rotation matrix and
        // ignores outWidth and outHeight.
        return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, true);
    }

    @Override
    public String getId() {
        // The cache key includes the angle, so images rotated differently are cached apart: 90f
        // gives "rotate90.0".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("rotate");
        stringBuilder.append(this.degrees);
        return stringBuilder.toString();
    }
}
