package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineChart (no registry serves it), written from the app's calls.
 * It draws each series as a line through its points over a grid, with x labels (from the axis
 * formatter, one whole step apart at least) and y labels on the enabled sides, the highlight lines
 * of the selected value, and supports drag and zoom of the visible part. The x axis runs from its
 * minimum (or the lowest x) to the highest x; the y axis from its minimum (or just below the
 * lowest y) to just above the highest y. Values are plotted against the left axis; the right axis
 * repeats its scale.
 */
public class LineChart extends Chart<LineData> {

    /**
     * Zoom stops at 20 times in this stub, unlike MPAndroidChart, whose viewport by default sets
     * no upper limit on scale.
     */
    private static final float MAX_SCALE = 20f;

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    /**
     * The grid background is drawn by default in this stub, unlike MPAndroidChart, where it is off
     * until setDrawGridBackground(true).
     */
    private boolean mDrawGridBackground = true;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom;

    // Zoom factors (1 shows everything) and the distance, in values, from the lowest value of
    // the axis to the lowest one visible.
    private float mScaleX = 1f;
    private float mScaleY = 1f;
    private float mOffsetX;
    private float mOffsetY;

    // Worked out by computeLayout().
    private final RectF mContent = new RectF();
    private float mFullMinX;
    private float mFullSpanX;
    private float mLabelMinX;
    private float mLabelMaxX;
    private float mFullMinY;
    private float mFullSpanY;
    private float mYStep;
    private int mYDigits;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    private void computeLayout() {
        mLabelMinX = mXAxis.hasAxisMinimum() ? mXAxis.getAxisMinimum() : mData.getXMin();
        mLabelMaxX = Math.max(mLabelMinX, mData.getXMax());
        if (mLabelMaxX > mLabelMinX) {
            mFullMinX = mLabelMinX;
            mFullSpanX = mLabelMaxX - mLabelMinX;
        } else {
            mFullMinX = mLabelMinX - 0.5f;
            mFullSpanX = 1f;
        }

        float yMin = mData.getYMin();
        float yMax = mData.getYMax();
        float space = yMax > yMin ? (yMax - yMin) * 0.1f : Math.max(Math.abs(yMax) * 0.1f, 1f);
        float bottom = mAxisLeft.hasAxisMinimum() ? mAxisLeft.getAxisMinimum() : yMin - space;
        float top = Math.max(yMax + space, bottom + space);
        mFullMinY = bottom;
        mFullSpanY = top - bottom;
        clampViewport();

        mYStep = niceStep(visSpanY(), 6, 0f);
        mYDigits = mYStep >= 1 ? 0 : (int) Math.ceil(-Math.log10(mYStep));
        mTextPaint.setTextSize(10 * mDensity);
        float leftWidth = 0;
        float rightWidth = 0;
        for (float v : yLabelValues()) {
            leftWidth = Math.max(leftWidth, mTextPaint.measureText(mAxisLeft.getFormattedLabel(v, mYDigits)));
            rightWidth = Math.max(rightWidth, mTextPaint.measureText(mAxisRight.getFormattedLabel(v, mYDigits)));
        }
        float pad = 8 * mDensity;
        float labelHeight = 10 * mDensity * 1.3f;
        boolean xLabelsTop = mXAxis.isEnabled() && mXAxis.getPosition() == XAxis.XAxisPosition.TOP;
        boolean xLabelsBottom = mXAxis.isEnabled() && mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float left = getPaddingLeft() + pad + (mAxisLeft.isEnabled() ? leftWidth + 4 * mDensity : 0);
        float right = getWidth() - getPaddingRight() - pad - (mAxisRight.isEnabled() ? rightWidth + 4 * mDensity : 0);
        float topEdge = getPaddingTop() + pad + (xLabelsTop ? labelHeight : 0);
        float bottomEdge = getHeight() - getPaddingBottom() - legendHeight() - pad - (xLabelsBottom ? labelHeight : 0);
        mContent.set(left, topEdge, Math.max(left + 1, right), Math.max(topEdge + 1, bottomEdge));
    }

    private void clampViewport() {
        mOffsetX = Math.max(0, Math.min(mOffsetX, mFullSpanX - visSpanX()));
        mOffsetY = Math.max(0, Math.min(mOffsetY, mFullSpanY - visSpanY()));
    }

    private float visSpanX() {
        return mFullSpanX / mScaleX;
    }

    private float visSpanY() {
        return mFullSpanY / mScaleY;
    }

    private float visMinX() {
        return mFullMinX + mOffsetX;
    }

    private float visMinY() {
        return mFullMinY + mOffsetY;
    }

    private float pixelX(float x) {
        return mContent.left + (x - visMinX()) / visSpanX() * mContent.width();
    }

    private float pixelY(float y) {
        float fraction = (y - visMinY()) / visSpanY();
        if (mAxisLeft.isInverted()) {
            return mContent.top + fraction * mContent.height();
        }
        return mContent.bottom - fraction * mContent.height();
    }

    private float[] yLabelValues() {
        return steps(visMinY(), visMinY() + visSpanY(), mYStep);
    }

    private float[] xLabelValues() {
        int count = Math.max(2, (int) (mContent.width() / (56 * mDensity)));
        float step = niceStep(visSpanX(), count, 1f);
        float low = Math.max(visMinX(), mLabelMinX);
        float high = Math.min(visMinX() + visSpanX(), mLabelMaxX);
        return steps(low, high, step);
    }

    private static float[] steps(float low, float high, float step) {
        if (high < low || step <= 0) {
            return new float[0];
        }
        double first = Math.ceil(low / step - 1e-4) * step;
        int count = (int) Math.floor((high - first) / step + 1e-4) + 1;
        float[] values = new float[Math.max(0, count)];
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) (first + i * step);
        }
        return values;
    }

    private static float niceStep(float range, int count, float minStep) {
        if (range <= 0 || count <= 0) {
            return Math.max(minStep, 1f);
        }
        double raw = range / count;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double normal = raw / magnitude;
        double step = (normal <= 1 ? 1 : normal <= 2 ? 2 : normal <= 5 ? 5 : 10) * magnitude;
        return (float) Math.max(step, minStep);
    }

    @Override
    protected void drawData(Canvas canvas) {
        computeLayout();
        int gridColor = Color.rgb(220, 220, 220);
        int axisColor = Color.GRAY;
        float labelSize = 10 * mDensity;
        mTextPaint.setTextSize(labelSize);
        mTextPaint.setColor(Color.DKGRAY);

        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(mContent, mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1);

        if (mXAxis.isEnabled()) {
            boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
            float labelY = bottom ? mContent.bottom + 4 * mDensity + labelSize : mContent.top - 4 * mDensity;
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            for (float v : xLabelValues()) {
                float x = pixelX(v);
                mPaint.setColor(gridColor);
                canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
                String label = mXAxis.getFormattedLabel(v, 0);
                float labelX = x;
                if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                    float half = mTextPaint.measureText(label) / 2;
                    labelX = Math.max(mContent.left + half, Math.min(labelX, mContent.right - half));
                }
                canvas.drawText(label, labelX, labelY, mTextPaint);
            }
            mPaint.setColor(axisColor);
            float axisY = bottom ? mContent.bottom : mContent.top;
            canvas.drawLine(mContent.left, axisY, mContent.right, axisY, mPaint);
        }
        if (mAxisLeft.isEnabled() || mAxisRight.isEnabled()) {
            for (float v : yLabelValues()) {
                float y = pixelY(v);
                mPaint.setColor(gridColor);
                canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
                if (mAxisLeft.isEnabled()) {
                    mTextPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(mAxisLeft.getFormattedLabel(v, mYDigits), mContent.left - 4 * mDensity, y + labelSize / 3, mTextPaint);
                }
                if (mAxisRight.isEnabled()) {
                    mTextPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(mAxisRight.getFormattedLabel(v, mYDigits), mContent.right + 4 * mDensity, y + labelSize / 3, mTextPaint);
                }
            }
            mPaint.setColor(axisColor);
            if (mAxisLeft.isEnabled()) {
                canvas.drawLine(mContent.left, mContent.top, mContent.left, mContent.bottom, mPaint);
            }
            if (mAxisRight.isEnabled()) {
                canvas.drawLine(mContent.right, mContent.top, mContent.right, mContent.bottom, mPaint);
            }
        }

        canvas.save();
        canvas.clipRect(mContent);
        List<LineDataSet> sets = mData.getDataSets();
        for (LineDataSet set : sets) {
            List<Entry> entries = set.getEntries();
            int count = visibleCount(entries.size());
            Path path = new Path();
            for (int i = 0; i < count; i++) {
                Entry e = entries.get(i);
                if (i == 0) {
                    path.moveTo(pixelX(e.getX()), pixelY(e.getY()));
                } else {
                    path.lineTo(pixelX(e.getX()), pixelY(e.getY()));
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(set.getLineWidth() * mDensity);
            mPaint.setColor(set.getColor(0));
            canvas.drawPath(path, mPaint);

            mPaint.setStyle(Paint.Style.FILL);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setTextSize(set.getValueTextSize() * mDensity);
            mTextPaint.setColor(set.getValueTextColor());
            for (int i = 0; i < count; i++) {
                Entry e = entries.get(i);
                float x = pixelX(e.getX());
                float y = pixelY(e.getY());
                mPaint.setColor(set.getCircleColor());
                // The circle and its hole have fixed radii of 4 and 2 dp in this stub, where
                // MPAndroidChart takes both radii from the data set's circle settings.
                canvas.drawCircle(x, y, 4 * mDensity, mPaint);
                mPaint.setColor(Color.WHITE);
                canvas.drawCircle(x, y, 2 * mDensity, mPaint);
                if (set.isDrawValuesEnabled()) {
                    canvas.drawText(set.getValueFormatter().getFormattedValue(e.getY()), x, y - 7 * mDensity, mTextPaint);
                }
            }
        }
        if (mHighlighted != null) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(1 * mDensity);
            mPaint.setColor(Color.rgb(255, 187, 115));
            for (Highlight h : mHighlighted) {
                Entry e = getEntryForHighlight(h);
                float[] pos = e == null ? null : getMarkerPosition(h, e);
                if (pos != null) {
                    canvas.drawLine(pos[0], mContent.top, pos[0], mContent.bottom, mPaint);
                    canvas.drawLine(mContent.left, pos[1], mContent.right, pos[1], mPaint);
                }
            }
        }
        canvas.restore();
    }

    @Override
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        for (LineDataSet set : mData.getDataSets()) {
            labels.add(set.getLabel());
            colors.add(set.getColor(0));
        }
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        computeLayout();
        Highlight nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        List<LineDataSet> sets = mData.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            List<Entry> entries = sets.get(s).getEntries();
            int count = visibleCount(entries.size());
            for (int i = 0; i < count; i++) {
                Entry e = entries.get(i);
                float px = pixelX(e.getX());
                if (px < mContent.left - 1 || px > mContent.right + 1) {
                    continue;
                }
                double distance = Math.hypot(px - x, pixelY(e.getY()) - y);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = new Highlight(e.getX(), e.getY(), s);
                }
            }
        }
        return nearest;
    }

    @Override
    protected Entry getEntryForHighlight(Highlight h) {
        if (mData == null || h.getDataSetIndex() < 0 || h.getDataSetIndex() >= mData.getDataSets().size()) {
            return null;
        }
        Entry match = null;
        for (Entry e : mData.getDataSets().get(h.getDataSetIndex()).getEntries()) {
            if (e.getX() == h.getX()) {
                if (e.getY() == h.getY()) {
                    return e;
                }
                if (match == null) {
                    match = e;
                }
            }
        }
        return match;
    }

    @Override
    protected float[] getMarkerPosition(Highlight h, Entry e) {
        List<Entry> entries = mData.getDataSets().get(h.getDataSetIndex()).getEntries();
        if (entries.indexOf(e) >= visibleCount(entries.size())) {
            return null;
        }
        float x = pixelX(e.getX());
        float y = pixelY(e.getY());
        if (x < mContent.left - 1 || x > mContent.right + 1 || y < mContent.top - 1 || y > mContent.bottom + 1) {
            return null;
        }
        return new float[]{x, y};
    }

    @Override
    public ChartTouchListener.ChartGesture dragBy(MotionEvent e, float dx, float dy) {
        if (!mDragEnabled) {
            return null;
        }
        computeLayout();
        mOffsetX -= dx / mContent.width() * visSpanX();
        mOffsetY += (mAxisLeft.isInverted() ? -dy : dy) / mContent.height() * visSpanY();
        clampViewport();
        invalidate();
        return ChartTouchListener.ChartGesture.DRAG;
    }

    @Override
    public float[] zoomBy(ScaleGestureDetector detector) {
        if (!mScaleEnabled) {
            return null;
        }
        float scaleX = detector.getScaleFactor();
        float scaleY = scaleX;
        if (!mPinchZoom) {
            // Without pinch zoom each axis follows the spread of the fingers along it.
            scaleX = spanRatio(detector.getCurrentSpanX(), detector.getPreviousSpanX());
            scaleY = spanRatio(detector.getCurrentSpanY(), detector.getPreviousSpanY());
        }
        zoom(scaleX, scaleY, detector.getFocusX(), detector.getFocusY());
        return new float[]{scaleX, scaleY};
    }

    @Override
    public float[] zoomIn(float x, float y) {
        if (!mScaleEnabled) {
            return null;
        }
        zoom(1.4f, 1.4f, x, y);
        return new float[]{1.4f, 1.4f};
    }

    private float spanRatio(float current, float previous) {
        return previous > 10 * mDensity && current > 10 * mDensity ? current / previous : 1f;
    }

    // Zooms about the pixel (px, py), which keeps showing the same values.
    private void zoom(float scaleX, float scaleY, float px, float py) {
        computeLayout();
        float fx = Math.max(0, Math.min(1, (px - mContent.left) / mContent.width()));
        float fy = Math.max(0, Math.min(1, mAxisLeft.isInverted()
                ? (py - mContent.top) / mContent.height() : (mContent.bottom - py) / mContent.height()));
        float valueX = visMinX() + fx * visSpanX();
        float valueY = visMinY() + fy * visSpanY();
        mScaleX = Math.max(1f, Math.min(MAX_SCALE, mScaleX * scaleX));
        mScaleY = Math.max(1f, Math.min(MAX_SCALE, mScaleY * scaleY));
        mOffsetX = valueX - mFullMinX - fx * visSpanX();
        mOffsetY = valueY - mFullMinY - fy * visSpanY();
        clampViewport();
        invalidate();
    }
}
