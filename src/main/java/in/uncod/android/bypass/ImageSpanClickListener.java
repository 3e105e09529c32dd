/*
 * Callback receiving the clicked view, its image span and that image's URL.
 */
package in.uncod.android.bypass;

import android.text.style.ImageSpan;
import android.view.View;

public interface ImageSpanClickListener {
    void onImageClicked(View view, ImageSpan span, String imageUrl);
}
