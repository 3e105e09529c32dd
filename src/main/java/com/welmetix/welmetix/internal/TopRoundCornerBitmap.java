/*
 * Builds a copy of a bitmap with its two top corners rounded. A mask is drawn into a new ARGB_8888
 * bitmap of the same size, then the source is drawn through it with SRC_IN, so only pixels under
 * the mask survive. The radius is 8 dp converted by UIUtils.
 */
package com.welmetix.welmetix.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.welmetix.welmetix.utilities.UIUtils;

/**
 * Rounds the two top corners of notification-centre media, so it sits flush in its card.
 */
public class TopRoundCornerBitmap {
    public Context context;

    public TopRoundCornerBitmap(Context context) {
        this.context = context;
    }

    /**
     * Returns null for a null bitmap. The bottom corners stay square.
     */
    public Bitmap getRoundedTopLeftCornerBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Without a context the radius is taken as 8 pixels.
        float radius = context != null ? new UIUtils(context).dpToPx(8) : 8;

        // ARGB_8888 gives the output an alpha channel, so the cut-away corners come out
        // transparent.
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // A rounded rectangle for the whole image, then a plain one over its lower half.
        canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
        // This rectangle fills back the bottom corners that the rounded rectangle trimmed. For an
        // image 200 pixels tall it covers y 100 to 200, leaving only the top rounding.
        canvas.drawRect(new RectF(0, h / 2f, w, h), paint);

        // From here on, SRC_IN keeps source pixels only where the mask already has alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(0, 0, w, h), new Rect(0, 0, w, h), paint);
        return output;
    }
}
