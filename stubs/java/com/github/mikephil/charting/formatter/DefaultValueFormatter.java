package com.github.mikephil.charting.formatter;

import java.util.Locale;

/**
 * Stand-in for MPAndroidChart's DefaultValueFormatter (no registry serves the library), written
 * from the app's calls: a value with the given number of decimals.
 */
public class DefaultValueFormatter {

    private final int digits;

    public DefaultValueFormatter(int digits) {
        this.digits = Math.max(0, digits);
    }

    public String getFormattedValue(float value) {
        // There is no thousands grouping here, unlike the DecimalFormat pattern that
        // MPAndroidChart's formatter uses.
        return String.format(Locale.US, "%." + digits + "f", value);
    }
}
