package com.triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for SeekArc (no registry serves it), written from the app's calls: a seek control on
 * a 270-degree arc that opens at the bottom, from 0 to max (10 unless the layout gives "max").
 * It draws its progress and thumb, and a touch on the arc moves the progress and is reported to
 * the OnSeekArcChangeListener.
 */
public class SeekArc extends View {

    /**
     * The arc is fixed here, starting at 135 degrees (lower left) and sweeping 270. In SeekArc,
     * the start angle, sweep and rotation come from layout attributes.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    /**
     * This defaults to 10 here, while SeekArc defaults its max to 100.
     */
    private int mMax = 10;
    private int mProgress;
    private OnSeekArcChangeListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    private final float mDensity;

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        if (attrs != null) {
            // Only an attribute named max is read, from any namespace. SeekArc reads its own
            // styled attributes (sweep angle, rotation, colours, thumb and more), and all of those
            // are ignored here.
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("max".equals(attrs.getAttributeName(i))) {
                    mMax = attrs.getAttributeIntValue(i, mMax);
                }
            }
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float inset = 12 * mDensity;
        float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom()) - 2 * inset;
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2;
        mArcRect.set(left, top, left + size, top + size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float progressSweep = mMax > 0 ? SWEEP_ANGLE * mProgress / mMax : 0;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4 * mDensity);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawArc(mArcRect, START_ANGLE, SWEEP_ANGLE, false, mPaint);
        mPaint.setColor(Color.rgb(0, 150, 136));
        canvas.drawArc(mArcRect, START_ANGLE, progressSweep, false, mPaint);

        double thumbAngle = Math.toRadians(START_ANGLE + progressSweep);
        float radius = mArcRect.width() / 2;
        float thumbX = mArcRect.centerX() + (float) (radius * Math.cos(thumbAngle));
        float thumbY = mArcRect.centerY() + (float) (radius * Math.sin(thumbAngle));
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.rgb(0, 121, 107));
        canvas.drawCircle(thumbX, thumbY, 10 * mDensity, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                seekTo(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                seekTo(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void seekTo(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(y - mArcRect.centerY(), x - mArcRect.centerX()));
        double fromStart = ((angle - START_ANGLE) % 360 + 360) % 360;
        if (fromStart > SWEEP_ANGLE) {
            // In the gap below the arc: the nearer end wins.
            fromStart = fromStart > SWEEP_ANGLE + (360 - SWEEP_ANGLE) / 2 ? 0 : SWEEP_ANGLE;
        }
        int progress = (int) Math.round(fromStart / SWEEP_ANGLE * mMax);
        if (progress != mProgress) {
            mProgress = progress;
            invalidate();
            if (mListener != null) {
                mListener.onProgressChanged(this, progress, true);
            }
        }
    }
}
