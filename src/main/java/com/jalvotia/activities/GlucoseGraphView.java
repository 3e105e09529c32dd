/*
 * Plots stored glucose readings for one meal type as a line chart, one x position per calendar
 * day. onCreateView reads the meal type from the "value" argument, configures the chart and axes,
 * then loads the matching GlucoseGraph rows ordered by date. It walks a day-by-day window that
 * starts five days before the first reading, adding a point on days with a reading and a
 * "day-month" label on every day. The x-axis formatter looks these labels up by position. The
 * fragment is also the chart's gesture and selection listener, but only gesture end does anything.
 */
package com.jalvotia.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.jalvotia.controllers.R;
import com.jalvotia.models.tos.GlucoseGraph;
import com.jalvotia.utils.MyMarkerView;
import com.jalvotia.utils.Utility;

import org.apache.commons.lang3.time.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GlucoseGraphView extends Fragment implements
        OnChartGestureListener, OnChartValueSelectedListener {

    public LineChart lineChart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = getActivity().getLayoutInflater().inflate(
                R.layout.fragment_weight_chart, container, false);
        String mealType = "";
        Bundle bd = getArguments();
        if (bd != null) {
            mealType = bd.getString("value");
        }

        lineChart = root.findViewById(R.id.chart);

        lineChart.setOnChartGestureListener(this);

        lineChart.setOnChartValueSelectedListener(this);
        lineChart.setDrawGridBackground(false);

        lineChart.getDescription().setEnabled(false);
        // enable touch gestures
        lineChart.setTouchEnabled(true);

        // enable scaling and dragging
        lineChart.setDragEnabled(true);
        lineChart.setScaleEnabled(true);
        lineChart.setPinchZoom(true);
        // create a custom MarkerView (extend MarkerView) and specify the layout
        // to use for it
        MarkerView mv = new MyMarkerView(getActivity(), R.layout.custom_marker_view);
        // The marker is tied to the chart so it can keep itself inside the chart's bounds.
        mv.setChartView(lineChart); // For bounds control
        lineChart.setMarker(mv); // Set the marker to the chart
        lineChart.animateX(2000);
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setAvoidFirstLastClipping(false);
        // x starts at 0 because position 0 is the first day of the window.
        xAxis.setAxisMinimum(0f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setInverted(false);
        // Both y axes start at 30 rather than at the lowest reading.
        leftAxis.setAxisMinimum(30f);
        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setEnabled(true);
        rightAxis.setAxisMinimum(30f);

        ArrayList<Entry> yValues = new ArrayList<Entry>();
        final ArrayList<String> xLabels = new ArrayList<String>();
        // Rows are filtered on the MEAL_TYPE column and sorted by DATE_VALUE, so index 0 is the
        // earliest reading.
        List<GlucoseGraph> list = Select.from(GlucoseGraph.class)
                .where(Condition.prop("MEAL_TYPE").eq(mealType))
                .orderBy("DATE_VALUE").list();
        // With no rows, the chart is left without data.
        if (list != null && list.size() > 0) {
            int lastElement = list.size() - 1;
            // period is in whole days; a period of 0 or less keeps round at 1.
            long period = Utility.getDateDiff(
                    list.get(lastElement).dateValue, list.get(0)
                            .dateValue, TimeUnit.DAYS);
            long round = 1;
            if (period > 0) {
                round = period;
            }
            // The window is 11 days plus the rounded period. For example, a period of 3 gives 14
            // days at x 0 to 13, and the first reading, five days in, lands at x 5.
            long maxSeven = 11 + round;
            Calendar cl = Calendar.getInstance();
            cl.setTime(list.get(0).dateValue);
            cl.add(Calendar.DATE, -5);
            for (int x = 0; x < maxSeven; x++) {
                for (int y = 0; y < list.size(); y++) {
                    // Dates are compared by calendar day, ignoring time of day, and only the
                    // first match for each day is plotted.
                    if (list.get(y).dateValue != null && DateUtils.isSameDay(cl.getTime(), list.get(y).dateValue)) {
                        yValues.add(new Entry(x, list.get(y).glucoseValue
                                .floatValue()));
                        break;
                    }
                }
                // A label is added for every day, with or without a reading, so each label's index
                // equals its x position.
                Date date = cl.getTime();
                int day_value = Utility.getDayofMonth(date);
                int month_value = Utility.getMonth(date);
                xLabels.add(day_value + "-" + Utility.montharr[month_value]);
                cl.add(Calendar.DATE, 1);
            }

            // Values are not drawn on points, so readings appear only through the marker.
            LineDataSet set1 = new LineDataSet(yValues, " Your Glucose graph");
            set1.setColor(getActivity().getResources().getColor(
                    R.color.actionbar_text));
            set1.setCircleColor(getActivity().getResources().getColor(
                    R.color.yellow));
            set1.setLineWidth(1.5f);
            set1.setDrawValues(false);
            xAxis.setValueFormatter(new IAxisValueFormatter() {

                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // The axis value is truncated to an int and used as an index into the
                    // one-label-per-day list.
                    int pos = (int) value;
                    return xLabels.get(pos);
                }
            });

            LineData data = new LineData(set1);
            lineChart.setData(data);

            Legend l = lineChart.getLegend();
            l.setForm(Legend.LegendForm.LINE);
            lineChart.invalidate();

        }

        return root;
    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

        // Clears any highlight after drags, scales and other gestures, so only a single tap leaves
        // a marker showing.
        if (lastPerformedGesture != ChartTouchListener.ChartGesture.SINGLE_TAP) {
            lineChart.highlightValues(null);
        }
    }

    @Override
    public void onChartLongPressed(MotionEvent me) {

    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {

    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {

    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX,
                             float velocityY) {

    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {

    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
    }

    @Override
    public void onNothingSelected() {

    }
}
