/*
 * Moves a page's full-screen view onto the activity window's decor view and back again.
 * onShowCustomView stores the view, its callback, the requested orientation and the decor view's
 * system UI flags in the public fields. onHideCustomView reads them to remove the view, restore
 * both settings, clear the window's full-screen flag and tell the page through the stored
 * callback. Only one view is held at a time, and a hide with nothing shown does nothing.
 */
package com.jalvotia.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * Chrome client of the app's web views. A page's video that asks for full screen is shown over
 * the whole window, and put back when it leaves full screen.
 */
public class MyWebClient extends WebChromeClient {

    public final Activity activity;
    public View customView;
    public CustomViewCallback customViewCallback;
    public int originalOrientation;
    public int originalSystemUiVisibility;

    public MyWebClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (activity == null) {
            // With no activity there is no window to draw on, so the page is told at once that the
            // view is hidden.
            callback.onCustomViewHidden();
            return;
        }
        // A second request while one is shown replaces nothing; the new view is dismissed.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        // Saved before any change, so the hide path can put back exactly what was there.
        originalOrientation = activity.getRequestedOrientation();
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        originalSystemUiVisibility = decorView.getSystemUiVisibility();
        view.setBackgroundColor(Color.BLACK);
        decorView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Sensor orientation lets the video turn with the device until it is hidden.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onHideCustomView() {
        if (activity == null || customView == null) {
            return;
        }
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.removeView(customView);
        // Clearing it lets the next show request be accepted.
        customView = null;
        decorView.setSystemUiVisibility(originalSystemUiVisibility);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.setRequestedOrientation(originalOrientation);
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
        }
        customViewCallback = null;
    }
}
