package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Stand-in for MPAndroidChart's axis label formatter (no registry serves the library), written
 * from the app's calls.
 */
public interface IAxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);
}
