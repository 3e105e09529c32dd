/*
 * Callback interface with one method that receives a string on completion.
 */
package com.welmetix.welmetix.interfaces;

import androidx.annotation.Keep;

@Keep
public interface OnReviewCompleteListener {
    @Keep
    void onComplete(String task);
}
