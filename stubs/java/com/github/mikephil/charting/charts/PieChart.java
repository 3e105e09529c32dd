package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's PieChart (no registry serves it), written from the app's calls.
 * Slices share maxAngle degrees from rotationAngle (clockwise from three o'clock) in proportion to
 * their values, around a see-through hole of holeRadius percent of the radius; each shows its
 * label and, when enabled, its value. A tapped slice is selected and moves out by the selection
 * shift; a drag turns the pie while rotation is enabled.
 */
public class PieChart extends Chart<PieData> {

    private float mHoleRadius = 50f;
    private float mTransparentCircleRadius = 55f;
    private float mCenterTextSize = 12f;
    private float mMaxAngle = 360f;
    private float mRotationAngle = 270f;
    private boolean mRotationEnabled = true;
    private int mEntryLabelColor = Color.WHITE;
    private float mEntryLabelTextSize = 13f;

    // Worked out by computeLayout().
    private float mCenterX;
    private float mCenterY;
    private float mRadius;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
    }

    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadius = percent;
    }

    /** Kept for a centre text, which the app never sets. */
    public void setCenterTextSize(float size) {
        // The stored size is never read here. MPAndroidChart's PieChart draws its centre text at
        // this size.
        mCenterTextSize = size;
    }

    public void setMaxAngle(float maxAngle) {
        mMaxAngle = maxAngle;
    }

    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    public void setEntryLabelColor(int color) {
        mEntryLabelColor = color;
    }

    public void setEntryLabelTextSize(float size) {
        mEntryLabelTextSize = size;
    }

    private void computeLayout() {
        float shift = mData.getDataSet().getSelectionShift() * mDensity;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom() - legendHeight();
        mCenterX = getPaddingLeft() + width / 2f;
        mCenterY = getPaddingTop() + height / 2f;
        mRadius = Math.max(0, Math.min(width, height) / 2f - shift);
    }

    private float total() {
        float total = 0;
        for (PieEntry e : mData.getDataSet().getEntries()) {
            total += Math.abs(e.getY());
        }
        return total;
    }

    private float sweepOf(PieEntry e, float total) {
        return Math.abs(e.getY()) / total * mMaxAngle * mPhaseX;
    }

    private boolean isHighlighted(int index) {
        if (mHighlighted != null) {
            for (Highlight h : mHighlighted) {
                if (h != null && (int) h.getX() == index) {
                    return true;
                }
            }
        }
        return false;
    }

    private float labelRadius() {
        float hole = mRadius * mHoleRadius / 100f;
        return hole > 0 ? (hole + mRadius) / 2f : mRadius * 0.7f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        computeLayout();
        float total = total();
        if (total <= 0) {
            return;
        }
        PieDataSet set = mData.getDataSet();
        List<PieEntry> entries = set.getEntries();
        // The hole is left unpainted, so whatever lies behind the view shows through.
        // MPAndroidChart instead fills the hole with a hole colour, which is white by default.
        float hole = mRadius * mHoleRadius / 100f;
        Path path = new Path();
        RectF outer = new RectF();
        RectF inner = new RectF();
        mPaint.setStyle(Paint.Style.FILL);
        float angle = mRotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = sweepOf(entries.get(i), total);
            float shift = isHighlighted(i) ? set.getSelectionShift() * mDensity : 0;
            double middle = Math.toRadians(angle + sweep / 2);
            float cx = mCenterX + (float) (shift * Math.cos(middle));
            float cy = mCenterY + (float) (shift * Math.sin(middle));
            outer.set(cx - mRadius, cy - mRadius, cx + mRadius, cy + mRadius);
            path.reset();
            if (hole > 0) {
                inner.set(cx - hole, cy - hole, cx + hole, cy + hole);
                path.arcTo(outer, angle, sweep);
                path.arcTo(inner, angle + sweep, -sweep);
            } else {
                path.moveTo(cx, cy);
                path.arcTo(outer, angle, sweep);
            }
            path.close();
            mPaint.setColor(set.getColor(i));
            canvas.drawPath(path, mPaint);
            angle += sweep;
        }

        if (mTransparentCircleRadius > mHoleRadius) {
            float transparent = mRadius * mTransparentCircleRadius / 100f;
            float ringRadius = (hole + transparent) / 2f;
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(transparent - hole);
            mPaint.setColor(Color.argb(100, 255, 255, 255));
            outer.set(mCenterX - ringRadius, mCenterY - ringRadius, mCenterX + ringRadius, mCenterY + ringRadius);
            canvas.drawArc(outer, mRotationAngle, mMaxAngle * mPhaseX, false, mPaint);
        }

        mTextPaint.setTextAlign(Paint.Align.CENTER);
        float labelSize = mEntryLabelTextSize * mDensity;
        float valueSize = set.getValueTextSize() * mDensity;
        angle = mRotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            PieEntry e = entries.get(i);
            float sweep = sweepOf(e, total);
            double middle = Math.toRadians(angle + sweep / 2);
            float x = mCenterX + (float) (labelRadius() * Math.cos(middle));
            float y = mCenterY + (float) (labelRadius() * Math.sin(middle));
            boolean drawValue = set.isDrawValuesEnabled();
            if (e.getLabel() != null) {
                mTextPaint.setTextSize(labelSize);
                mTextPaint.setColor(mEntryLabelColor);
                canvas.drawText(e.getLabel(), x, drawValue ? y : y + labelSize / 3, mTextPaint);
            }
            if (drawValue) {
                mTextPaint.setTextSize(valueSize);
                mTextPaint.setColor(set.getValueTextColor());
                canvas.drawText(set.getValueFormatter().getFormattedValue(e.getY()), x, y + valueSize + 2 * mDensity, mTextPaint);
            }
            angle += sweep;
        }
    }

    @Override
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        List<PieEntry> entries = mData.getDataSet().getEntries();
        for (int i = 0; i < entries.size(); i++) {
            labels.add(entries.get(i).getLabel());
            colors.add(mData.getDataSet().getColor(i));
        }
    }

    // The angle of the pixel (x, y) around the centre, clockwise from three o'clock.
    private float angleOf(float x, float y) {
        return (float) ((Math.toDegrees(Math.atan2(y - mCenterY, x - mCenterX)) + 360) % 360);
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        computeLayout();
        float total = total();
        double distance = Math.hypot(x - mCenterX, y - mCenterY);
        if (total <= 0 || distance > mRadius || distance < mRadius * mHoleRadius / 100f) {
            return null;
        }
        float fromStart = ((angleOf(x, y) - mRotationAngle) % 360 + 360) % 360;
        List<PieEntry> entries = mData.getDataSet().getEntries();
        float end = 0;
        for (int i = 0; i < entries.size(); i++) {
            end += sweepOf(entries.get(i), total);
            if (fromStart < end) {
                return new Highlight(i, entries.get(i).getY(), 0);
            }
        }
        return null;
    }

    @Override
    protected Entry getEntryForHighlight(Highlight h) {
        List<PieEntry> entries = mData == null ? null : mData.getDataSet().getEntries();
        int index = (int) h.getX();
        return entries == null || index < 0 || index >= entries.size() ? null : entries.get(index);
    }

    @Override
    protected float[] getMarkerPosition(Highlight h, Entry e) {
        float total = total();
        if (total <= 0) {
            return null;
        }
        List<PieEntry> entries = mData.getDataSet().getEntries();
        float angle = mRotationAngle;
        int index = (int) h.getX();
        for (int i = 0; i < index; i++) {
            angle += sweepOf(entries.get(i), total);
        }
        double middle = Math.toRadians(angle + sweepOf(entries.get(index), total) / 2);
        return new float[]{mCenterX + (float) (labelRadius() * Math.cos(middle)),
                mCenterY + (float) (labelRadius() * Math.sin(middle))};
    }

    @Override
    public ChartTouchListener.ChartGesture dragBy(MotionEvent e, float dx, float dy) {
        if (!mRotationEnabled) {
            return null;
        }
        computeLayout();
        float turned = angleOf(e.getX(), e.getY()) - angleOf(e.getX() - dx, e.getY() - dy);
        mRotationAngle = ((mRotationAngle + turned) % 360 + 360) % 360;
        invalidate();
        return ChartTouchListener.ChartGesture.ROTATE;
    }
}
