/*
 * Callback through which a bitmap download hands its result back.
 */
package com.welmetix.welmetix.interfaces;

import android.graphics.Bitmap;

public interface BitmapAsyncResponse {
    /**
     * result is null when the download failed.
     */
    void processFinish(Bitmap result);
}
