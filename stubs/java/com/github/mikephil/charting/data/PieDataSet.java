package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.MPPointF;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's PieDataSet (no registry serves the library), written from the
 * app's calls: the slices of a pie, and how far (dp) a selected slice moves out. The app's entries
 * carry no icons, so the icon settings are only kept.
 */
public class PieDataSet extends DataSet<PieEntry> {

    private float selectionShift = 12f;
    private boolean drawIcons = true;
    private MPPointF iconsOffset = new MPPointF(0, 0);

    public PieDataSet(List<PieEntry> entries, String label) {
        super(entries, label);
    }

    public void setSelectionShift(float shift) {
        selectionShift = shift;
    }

    public float getSelectionShift() {
        return selectionShift;
    }

    public void setDrawIcons(boolean enabled) {
        drawIcons = enabled;
    }

    public void setIconsOffset(MPPointF offset) {
        iconsOffset = offset;
    }
}
