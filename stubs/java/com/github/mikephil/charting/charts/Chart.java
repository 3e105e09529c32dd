package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's Chart base (no registry serves the library), written from the
 * app's calls. The View that holds the data, legend, marker, highlights and listeners; it draws
 * the no-data text, the legend and the marker of each highlighted value around what the chart
 * type draws, and hands touches to a ChartTouchListener.
 */
public abstract class Chart<T extends ChartData<?>> extends View {

    protected T mData;
    protected Highlight[] mHighlighted;
    protected float mPhaseX = 1f;
    protected final float mDensity;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The description is held but never drawn in this stub, unlike MPAndroidChart, which draws its
     * text in a corner of the chart when it is enabled.
     */
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final ChartTouchListener mTouchListener;
    private MarkerView mMarker;
    private String mNoDataText = "No chart data available.";
    private boolean mTouchEnabled = true;
    private OnChartValueSelectedListener mSelectionListener;
    private OnChartGestureListener mGestureListener;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mTouchListener = new ChartTouchListener(this);
    }

    public void setData(T data) {
        mData = data;
        mHighlighted = null;
        invalidate();
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    public OnChartGestureListener getOnChartGestureListener() {
        return mGestureListener;
    }

    /** Shows these values as selected, without telling the listener; null clears the selection. */
    public void highlightValues(Highlight[] highs) {
        mHighlighted = highs;
        invalidate();
    }

    /** Draws the data from left to right over the given time. */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(animation -> {
            mPhaseX = (Float) animation.getAnimatedValue();
            invalidate();
        });
        mPhaseX = 0f;
        animator.start();
    }

    /** A tap: selects the value nearest to (x, y) and tells the selection listener. */
    public void selectValueAt(float x, float y) {
        Highlight h = hasData() ? getHighlightByTouchPoint(x, y) : null;
        Entry e = h == null ? null : getEntryForHighlight(h);
        if (e == null) {
            mHighlighted = null;
            if (mSelectionListener != null) {
                mSelectionListener.onNothingSelected();
            }
        } else {
            mHighlighted = new Highlight[]{h};
            if (mSelectionListener != null) {
                mSelectionListener.onValueSelected(e, h);
            }
        }
        invalidate();
    }

    /** A drag by (dx, dy) pixels that ends at e: the gesture it made, or null when it did nothing. */
    public ChartTouchListener.ChartGesture dragBy(MotionEvent e, float dx, float dy) {
        return null;
    }

    /** A pinch: the x and y scale applied, or null when the chart does not zoom. */
    public float[] zoomBy(ScaleGestureDetector detector) {
        return null;
    }

    /** A double tap at (x, y): the x and y scale applied, or null when the chart does not zoom. */
    public float[] zoomIn(float x, float y) {
        return null;
    }

    protected abstract void drawData(Canvas canvas);

    protected abstract void collectLegend(List<String> labels, List<Integer> colors);

    protected abstract Highlight getHighlightByTouchPoint(float x, float y);

    protected abstract Entry getEntryForHighlight(Highlight h);

    /** Where on the view the value of h lies, or null when it is not shown. */
    protected abstract float[] getMarkerPosition(Highlight h, Entry e);

    protected boolean hasData() {
        return mData != null && mData.getEntryCount() > 0;
    }

    /** How many of count entries the running animation shows. */
    protected int visibleCount(int count) {
        return (int) Math.ceil(count * mPhaseX);
    }

    protected float legendHeight() {
        return mLegend.isEnabled() ? 24 * mDensity : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || !hasData()) {
            return super.onTouchEvent(event);
        }
        return mTouchListener.onTouch(this, event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Data with no entries counts as no data here, so the no-data text shows; MPAndroidChart
        // shows that text only when no data object is set.
        if (!hasData()) {
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setTextSize(12 * mDensity);
            mTextPaint.setColor(Color.rgb(247, 189, 51));
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mTextPaint);
            return;
        }
        drawData(canvas);
        if (mLegend.isEnabled()) {
            drawLegend(canvas);
        }
        drawMarkers(canvas);
    }

    private void drawLegend(Canvas canvas) {
        List<String> labels = new ArrayList<String>();
        List<Integer> colors = new ArrayList<Integer>();
        collectLegend(labels, colors);
        float textSize = 10 * mDensity;
        float formSize = 8 * mDensity;
        float x = getPaddingLeft() + 8 * mDensity;
        float centerY = getHeight() - getPaddingBottom() - legendHeight() / 2f;
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setTextSize(textSize);
        mTextPaint.setColor(Color.DKGRAY);
        for (int i = 0; i < labels.size(); i++) {
            mPaint.setColor(colors.get(i));
            if (getLegend().getForm() == Legend.LegendForm.LINE) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(3 * mDensity);
                canvas.drawLine(x, centerY, x + 2 * formSize, centerY, mPaint);
                x += 2 * formSize;
            } else {
                mPaint.setStyle(Paint.Style.FILL);
                canvas.drawRect(x, centerY - formSize / 2, x + formSize, centerY + formSize / 2, mPaint);
                x += formSize;
            }
            x += 4 * mDensity;
            String label = labels.get(i) == null ? "" : labels.get(i);
            canvas.drawText(label, x, centerY + textSize / 3, mTextPaint);
            x += mTextPaint.measureText(label) + 12 * mDensity;
        }
    }

    private void drawMarkers(Canvas canvas) {
        if (mMarker == null || mHighlighted == null) {
            return;
        }
        for (Highlight h : mHighlighted) {
            Entry e = getEntryForHighlight(h);
            float[] pos = e == null ? null : getMarkerPosition(h, e);
            if (pos == null) {
                continue;
            }
            mMarker.refreshContent(e, h);
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            mMarker.measure(unspecified, unspecified);
            mMarker.layout(0, 0, mMarker.getMeasuredWidth(), mMarker.getMeasuredHeight());
            mMarker.draw(canvas, pos[0], pos[1]);
        }
    }
}
