package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's YAxis (no registry serves the library), written from the app's
 * calls: a value axis at the left or right of the plot, optionally upside down.
 */
public class YAxis extends AxisBase {

    private boolean inverted;

    public void setInverted(boolean enabled) {
        inverted = enabled;
    }

    public boolean isInverted() {
        return inverted;
    }
}
