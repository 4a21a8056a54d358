/*
 * Draws a 24 dp icon as plain round-capped lines in one colour: three bars by default, or an
 * arrow, cross or tick chosen by setIconState, mirrored about the centre when right-to-left is on.
 * Each setter redraws at once, and nothing animates between states.
 */
package com.balysv.materialmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * Stand-in for the material-menu library's drawable, which no registry serves: draws the burger
 * (three bars) or the back arrow in one colour, mirrored when right-to-left is on.
 */
public class MaterialMenuDrawable extends Drawable {
    public enum Stroke {
        REGULAR(3), THIN(2), EXTRA_THIN(1);

        final int dip;

        Stroke(int dip) {
            this.dip = dip;
        }
    }

    public enum IconState {
        BURGER, ARROW, X, CHECK
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    private IconState state = IconState.BURGER;
    private boolean rtl;

    public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
        float density = context.getResources().getDisplayMetrics().density;
        size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());
        paint.setColor(color);
        paint.setStrokeWidth(stroke.dip * density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setIconState(IconState state) {
        this.state = state;
        invalidateSelf();
    }

    public void setRTLEnabled(boolean rtlEnabled) {
        rtl = rtlEnabled;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        float w = getBounds().width();
        float h = getBounds().height();
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        if (rtl) {
            canvas.scale(-1, 1, w / 2, h / 2);
        }
        float left = w * 0.2f;
        float right = w * 0.8f;
        switch (state) {
            case ARROW:
                canvas.drawLine(left, h / 2, right, h / 2, paint);
                canvas.drawLine(left, h / 2, w / 2, h * 0.2f, paint);
                canvas.drawLine(left, h / 2, w / 2, h * 0.8f, paint);
                break;
            case X:
                canvas.drawLine(left, h * 0.2f, right, h * 0.8f, paint);
                canvas.drawLine(left, h * 0.8f, right, h * 0.2f, paint);
                break;
            case CHECK:
                canvas.drawLine(left, h / 2, w * 0.4f, h * 0.7f, paint);
                canvas.drawLine(w * 0.4f, h * 0.7f, right, h * 0.3f, paint);
                break;
            default:
                for (float y : new float[]{0.3f, 0.5f, 0.7f}) {
                    canvas.drawLine(left, h * y, right, h * y, paint);
                }
        }
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
