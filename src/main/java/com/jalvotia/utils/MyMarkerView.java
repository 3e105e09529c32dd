/*
 * Each time the chart selects a point, fills the marker's text with the highlighted entry's y
 * value, then lets MarkerView lay out the marker.
 */
package com.jalvotia.utils;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.jalvotia.controllers.R;

import java.text.DecimalFormat;

/**
 * Marker of the weight and glucose charts: shows the selected value, to one decimal, in the
 * layout's tvContent, centred above the point.
 */
public class MyMarkerView extends MarkerView {

    public final TextView tvContent;
    public final DecimalFormat format = new DecimalFormat("#.#");

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        tvContent = findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The pattern drops trailing zeros, so 72.0 shows as 72 and 72.46 as 72.5.
        tvContent.setText(format.format(e.getY()));
        // The text is set first so the base call measures the updated content.
        super.refreshContent(e, highlight);
    }
}
