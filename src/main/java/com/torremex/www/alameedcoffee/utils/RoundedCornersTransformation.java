/*
 * Draws the source bitmap through a clamped shader into a rounded rectangle, inset by margin, on a
 * new same-size bitmap, leaving the corners and the margin band transparent.
 */
package com.torremex.www.alameedcoffee.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

/** Picasso transformation that rounds an image's corners, inset by a margin. */
public class RoundedCornersTransformation implements Transformation {
    private final int radius;
    private final int margin;

    public RoundedCornersTransformation(int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap rounded = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        // With a 100x80 source and margin 4, the shape spans (4,4) to (96,76).
        new Canvas(rounded).drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin), radius, radius, paint);
        // Picasso expects the source to be recycled when a different bitmap is returned.
        source.recycle();
        return rounded;
    }

    @Override
    public String key() {
        // Picasso's cache is keyed on this string, so both settings are part of it.
        return "rounded(" + radius + "," + margin + ")";
    }
}
