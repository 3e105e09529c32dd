package com.github.mikephil.charting.utils;

/**
 * Stand-in for MPAndroidChart's point (no registry serves the library), written from the app's
 * calls: an x/y pair in pixels.
 */
public class MPPointF {

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
