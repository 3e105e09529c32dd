/*
 * Small view helpers tied to one context: dp to pixel conversion, the app icon as a bitmap, colour
 * parsing with a fallback, and looking up the host app's resources by name. Failures are logged
 * and give a default instead of throwing, apart from a bad default colour.
 */
package com.welmetix.welmetix.utilities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.welmetix.welmetix.internal.NVLogger;

public class UIUtils {
    public final String TAG = "NV-UU";
    public Context context;

    public UIUtils(Context context) {
        this.context = context;
    }

    public int dpToPx(int dp) {
        // Rounds to the nearest pixel; for example, 10 dp at density 2.75 gives 27.5, which rounds
        // to 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The launcher icon of packageName as a bitmap; null when it can't be read.
     */
    public Bitmap getAppIcon(PackageManager pm, String packageName) {
        try {
            Drawable icon = pm.getApplicationIcon(packageName);
            // A bitmap drawable is returned as it is. Any other drawable, such as an adaptive
            // icon, is drawn onto a new canvas at its own size.
            if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
                return ((BitmapDrawable) icon).getBitmap();
            }
            // Drawables with no intrinsic size report -1, and createBitmap rejects sizes below 1,
            // so each side is at least 1 pixel.
            int w = Math.max(icon.getIntrinsicWidth(), 1);
            int h = Math.max(icon.getIntrinsicHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, w, h);
            icon.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
            return null;
        }
    }

    /**
     * Parses colour (e.g. "#FF0000", with or without "#"); defaultColour when it can't.
     */
    public int getColour(String colour, String defaultColour) {
        try {
            if (colour != null && !colour.isEmpty()) {
                // "FF0000" and "#FF0000" both parse; named colours such as "red" work too, since
                // Color.parseColor accepts them.
                return Color.parseColor(colour.startsWith("#") ? colour : "#" + colour);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
        // The default is parsed outside the try, so it must be a valid colour string or this
        // throws.
        return Color.parseColor(defaultColour);
    }

    /**
     * The host app's string resource resName, or defaultValue when it has none.
     */
    public String getString(String resName, String defaultValue) {
        int id = context.getResources().getIdentifier(resName, "string", context.getPackageName());
        // getIdentifier returns 0 when the host app has no resource of that name and type.
        if (id != 0) {
            return context.getString(id);
        }
        return defaultValue;
    }

    /**
     * The id of the host app's integer resource resName, 0 when it has none.
     */
    public int checkForIntegerResource(String resName) {
        return context.getResources().getIdentifier(resName, "integer", context.getPackageName());
    }
}
