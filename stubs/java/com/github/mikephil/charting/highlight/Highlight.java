package com.github.mikephil.charting.highlight;

/**
 * Stand-in for MPAndroidChart's Highlight (no registry serves the library), written from the
 * app's calls: the selected value, by its x and y and the index of its data set (for a pie, x is
 * the slice index).
 */
public class Highlight {

    private final float x;
    private final float y;
    private final int dataSetIndex;

    public Highlight(float x, float y, int dataSetIndex) {
        this.x = x;
        this.y = y;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
