package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineDataSet (no registry serves the library), written from the
 * app's calls: a line series with its line width (dp) and point colour.
 */
public class LineDataSet extends DataSet<Entry> {

    private int circleColor = Color.rgb(140, 234, 255);
    private float lineWidth = 1f;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
