/*
 * WebView that claims the touch stream for itself so enclosing containers do not take over its
 * gestures.
 */
package com.jalvotia.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class TouchyWebView extends WebView {
    public TouchyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Stops parent ViewGroups from intercepting the remaining events of this gesture, letting
        // the page scroll inside a scrolling parent.
        requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(ev);
    }


}
