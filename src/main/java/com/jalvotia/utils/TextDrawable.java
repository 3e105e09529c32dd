package com.jalvotia.utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * Draws a short label, such as a unit ("kgs."), as a compound drawable inside a field. Its size is
 * the size of the text, and the text is placed in its bounds by the given alignment.
 */
public class TextDrawable extends Drawable {

    public final String text;
    public final Paint paint;
    public final Rect textBounds = new Rect();

    public TextDrawable(String text, Paint.Align align) {
        this.text = text;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                Resources.getSystem().getDisplayMetrics()));
        paint.setTextAlign(align);
        paint.getTextBounds(text, 0, text.length(), textBounds);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float x;
        if (paint.getTextAlign() == Paint.Align.RIGHT) {
            x = bounds.right;
        } else if (paint.getTextAlign() == Paint.Align.CENTER) {
            x = bounds.exactCenterX();
        } else {
            x = bounds.left;
        }
        // Vertically centred on the bounds, whatever the text's ascent.
        float y = bounds.exactCenterY() - textBounds.exactCenterY();
        canvas.drawText(text, x, y, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) Math.ceil(paint.measureText(text));
    }

    @Override
    public int getIntrinsicHeight() {
        return textBounds.height();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
