package com.ixtalio.utils;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that cuts the image to a circle as wide as its shorter side.
 */
public class CircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap circle = DayOUtils.getRoundedCornerBitmap(source, Math.min(source.getWidth(), source.getHeight()));
        source.recycle();
        return circle;
    }

    @Override
    public String key() {
        return "circle";
    }
}
