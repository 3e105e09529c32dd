package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.Locale;

/**
 * Stand-in for MPAndroidChart's axis base (no registry serves the library), written from the
 * app's calls: an axis with an optional fixed minimum and a label formatter.
 */
public abstract class AxisBase extends ComponentBase {

    private float axisMinimum = Float.NaN;
    private IAxisValueFormatter valueFormatter;

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public boolean hasAxisMinimum() {
        return !Float.isNaN(axisMinimum);
    }

    /**
     * Returns NaN until a minimum is set. MPAndroidChart's axis instead reports the minimum it
     * computed from the data.
     */
    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** The formatter's label for value, or the number with digits decimals when none is set. */
    public String getFormattedLabel(float value, int digits) {
        if (valueFormatter != null) {
            return valueFormatter.getFormattedValue(value, this);
        }
        return String.format(Locale.US, "%." + digits + "f", value);
    }
}
