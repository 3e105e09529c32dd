package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for IndicatorSeekBar (no registry serves it), written from the app's calls: a
 * horizontal seek bar with one tick per whole step from min to max (1 to 10 unless the layout
 * gives "min"/"max"), its value shown above the thumb unless hidden. Touches move the thumb and
 * are reported to the OnSeekChangeListener.
 */
public class IndicatorSeekBar extends View {

    /**
     * The bounds start at 1 and 10 and are read from attributes named min and max in any
     * namespace, whereas the library defaults to 0 and 100 and reads them from isb_min and
     * isb_max.
     */
    private int mMin = 1;
    private int mMax = 10;
    private int mProgress = 1;
    private boolean mHideThumbText;
    private OnSeekChangeListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("min".equals(attrs.getAttributeName(i))) {
                    mMin = attrs.getAttributeIntValue(i, mMin);
                } else if ("max".equals(attrs.getAttributeName(i))) {
                    mMax = attrs.getAttributeIntValue(i, mMax);
                }
            }
        }
        mProgress = mMin;
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13,
                context.getResources().getDisplayMetrics()));
    }

    public void setProgress(float progress) {
        mProgress = clamp(Math.round(progress));
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    public void hideThumbText(boolean hide) {
        mHideThumbText = hide;
        invalidate();
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (48 * mDensity) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = trackLeft();
        float right = trackRight();
        float trackY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) * 0.65f;
        float thumbX = positionOf(mProgress);

        mPaint.setStrokeWidth(3 * mDensity);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawLine(left, trackY, right, trackY, mPaint);
        mPaint.setColor(Color.rgb(0, 150, 136));
        canvas.drawLine(left, trackY, thumbX, trackY, mPaint);
        for (int tick = mMin; tick <= mMax; tick++) {
            float x = positionOf(tick);
            mPaint.setColor(tick <= mProgress ? Color.rgb(0, 150, 136) : Color.GRAY);
            canvas.drawCircle(x, trackY, 2.5f * mDensity, mPaint);
        }
        mPaint.setColor(Color.rgb(0, 121, 107));
        canvas.drawCircle(thumbX, trackY, 9 * mDensity, mPaint);
        if (!mHideThumbText) {
            mPaint.setColor(Color.DKGRAY);
            canvas.drawText(String.valueOf(mProgress), thumbX, trackY - 14 * mDensity, mPaint);
        }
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
                seekTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                seekTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                seekTo(event.getX());
                getParent().requestDisallowInterceptTouchEvent(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void seekTo(float x) {
        float width = trackRight() - trackLeft();
        float fraction = width <= 0 ? 0 : (x - trackLeft()) / width;
        int progress = clamp(Math.round(mMin + fraction * (mMax - mMin)));
        if (progress != mProgress) {
            mProgress = progress;
            invalidate();
            if (mListener != null) {
                mListener.onSeeking(new SeekParams(this, progress, true));
            }
        }
    }

    private float positionOf(int progress) {
        if (mMax <= mMin) {
            return trackLeft();
        }
        return trackLeft() + (trackRight() - trackLeft()) * (progress - mMin) / (float) (mMax - mMin);
    }

    private float trackLeft() {
        return getPaddingLeft() + 12 * mDensity;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - 12 * mDensity;
    }

    private int clamp(int progress) {
        return Math.max(mMin, Math.min(mMax, progress));
    }
}
