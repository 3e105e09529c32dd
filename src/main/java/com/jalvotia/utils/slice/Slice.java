/*
 * Paints a view's background as one card shape with an optional shadow band around it, drawn by a
 * private Drawable. The constructor reads the screen density and installs that drawable as the
 * view's background. Each setter stores its value and calls invalidateSelf, so the next draw reads
 * the new settings. On each draw, the card area is inset from the bounds by the elevation, a
 * shadow shape filling the bounds is painted, and the card is painted over it, leaving only the
 * outer band visible.
 */
package com.jalvotia.utils.slice;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Gives a view a card background: a filled shape whose corners are rounded by the radius unless
 * shown as a square ("rect"), with a shadow of the elevation's size on the left and right edges
 * and, when asked, on the top and bottom edges. Rows that each get a Slice can so be joined into
 * one card. Radius and elevation are in dp.
 */
public class Slice {

    private static final int SHADOW_COLOR = 0x33000000;

    private final float density;
    private final SliceDrawable drawable = new SliceDrawable();
    private int color = Color.WHITE;
    private float radius;
    private float elevation;
    private boolean leftTopRect;
    private boolean rightTopRect;
    private boolean leftBottomRect;
    private boolean rightBottomRect;
    private boolean topEdgeShadow = true;
    private boolean bottomEdgeShadow = true;

    /**
     * The density is read here because setRadius and setElevation multiply by it. Setting the
     * background replaces any the view already had.
     */
    public Slice(View view) {
        density = view.getResources().getDisplayMetrics().density;
        view.setBackground(drawable);
    }

    public void setColor(int color) {
        this.color = color;
        drawable.invalidateSelf();
    }

    /**
     * For example, 8 dp at density 2 gives a 16-pixel radius.
     */
    public void setRadius(float radius) {
        this.radius = radius * density;
        drawable.invalidateSelf();
    }

    public void setElevation(float elevation) {
        this.elevation = elevation * density;
        drawable.invalidateSelf();
    }

    public void showLeftTopRect(boolean show) {
        leftTopRect = show;
        drawable.invalidateSelf();
    }

    public void showRightTopRect(boolean show) {
        rightTopRect = show;
        drawable.invalidateSelf();
    }

    public void showLeftBottomRect(boolean show) {
        leftBottomRect = show;
        drawable.invalidateSelf();
    }

    public void showRightBottomRect(boolean show) {
        rightBottomRect = show;
        drawable.invalidateSelf();
    }

    public void showTopEdgeShadow(boolean show) {
        topEdgeShadow = show;
        drawable.invalidateSelf();
    }

    public void showBottomEdgeShadow(boolean show) {
        bottomEdgeShadow = show;
        drawable.invalidateSelf();
    }

    private class SliceDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF rect = new RectF();

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The shadow takes the outer band of the bounds; the card is drawn inside it.
            float shadow = elevation;
            // For example, with bounds 0,0,100,50, an elevation of 4 px and the top shadow off,
            // the card is drawn in 4,0,96,46.
            rect.set(bounds.left + shadow, bounds.top + (topEdgeShadow ? shadow : 0),
                    bounds.right - shadow, bounds.bottom - (bottomEdgeShadow ? shadow : 0));
            if (shadow > 0) {
                shadowPaint.setColor(SHADOW_COLOR);
                // Growing the shadow's radius by the shadow width keeps its outer curve in step
                // with the card's corner, and a zero radius keeps both corners square.
                setPath(new RectF(bounds), radius > 0 ? radius + shadow : 0);
                canvas.drawPath(path, shadowPaint);
            }
            // The card is drawn after the shadow so that it covers the shadow everywhere except
            // the outer band.
            setPath(rect, radius);
            paint.setColor(color);
            canvas.drawPath(path, paint);
        }

        private void setPath(RectF area, float cornerRadius) {
            // Both the shadow and the card go through this method, so a corner flagged as rect is
            // square on both shapes.
            float leftTop = leftTopRect ? 0 : cornerRadius;
            float rightTop = rightTopRect ? 0 : cornerRadius;
            float rightBottom = rightBottomRect ? 0 : cornerRadius;
            float leftBottom = leftBottomRect ? 0 : cornerRadius;
            path.reset();
            // addRoundRect takes an x,y radius pair for each corner, clockwise from top-left.
            path.addRoundRect(area, new float[]{leftTop, leftTop, rightTop, rightTop,
                    rightBottom, rightBottom, leftBottom, leftBottom}, Path.Direction.CW);
        }

        @Override
        public void setAlpha(int alpha) {
            // Only the card's paint takes the alpha and the color filter, so the shadow keeps its
            // fixed color.
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Rounded corners and the shadow band leave pixels uncovered, so the drawable cannot
            // report itself as opaque.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
