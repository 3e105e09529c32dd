package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's PieEntry (no registry serves the library), written from the app's
 * calls: one slice value with its label.
 */
public class PieEntry extends Entry {

    private final String label;

    public PieEntry(float value, String label) {
        super(0f, value);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
