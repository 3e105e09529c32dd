package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.DefaultValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's data set base (no registry serves the library), written from the
 * app's calls: the entries of one series, its label, colours and value text. The colour list is
 * kept as given, so later changes to it show at the next draw.
 */
public abstract class DataSet<T extends Entry> {

    private final List<T> entries;
    private final String label;
    private List<Integer> colors = new ArrayList<Integer>();
    private boolean drawValues = true;
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 9f;
    private DefaultValueFormatter valueFormatter = new DefaultValueFormatter(1);

    public DataSet(List<T> entries, String label) {
        this.entries = entries == null ? new ArrayList<T>() : entries;
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
    }

    public List<T> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public void setColor(int color) {
        colors = new ArrayList<Integer>();
        colors.add(color);
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public int getColor(int index) {
        // A null or empty colour list gives black in this stub, while MPAndroidChart's getColor
        // takes the index modulo the list size and so throws on an empty or null list.
        if (colors == null || colors.isEmpty()) {
            return Color.BLACK;
        }
        return colors.get(index % colors.size());
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueFormatter(DefaultValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public DefaultValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
