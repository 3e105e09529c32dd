package com.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for CirclePageIndicator (no served version has setGap), written from the app's calls:
 * one circle per page of the ViewPager it is given, in a centred row, the gap apart. The current
 * page is filled with the fill colour; the others are filled with the page colour and ringed in
 * the fill colour, the stroke width wide. It redraws on page changes and adapter data set changes,
 * and a tap on a circle moves the pager to that page.
 */
public class CirclePageIndicator extends View {

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mRadius;
    private float mGap = -1;
    private ViewPager mViewPager;
    private PagerAdapter mAdapter;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    private final ViewPager.SimpleOnPageChangeListener mPageChangeListener =
            new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            invalidate();
        }
    };

    private final ViewPager.OnAdapterChangeListener mAdapterChangeListener =
            new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter oldAdapter,
                                     @Nullable PagerAdapter newAdapter) {
            watchAdapter(newAdapter);
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRadius = 3 * density;
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(0xFFFFFFFF);
        mPagePaint.setStyle(Paint.Style.FILL);
        mPagePaint.setColor(0x00000000);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setColor(0xFFFFFFFF);
        mStrokePaint.setStrokeWidth(density);
    }

    /**
     * A null pager, or one whose adapter is null, is accepted here and the indicator simply draws
     * nothing, whereas the library's setViewPager throws IllegalStateException when the pager has
     * no adapter.
     */
    public void setViewPager(ViewPager view) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
            mViewPager.removeOnAdapterChangeListener(mAdapterChangeListener);
        }
        mViewPager = view;
        if (view != null) {
            view.addOnPageChangeListener(mPageChangeListener);
            view.addOnAdapterChangeListener(mAdapterChangeListener);
        }
        watchAdapter(view == null ? null : view.getAdapter());
    }

    /**
     * Here the fill colour also recolours the rings round the other pages, whereas in the library
     * the ring has its own colour, set through setStrokeColor, and setFillColor changes only the
     * current page's dot.
     */
    public void setFillColor(int fillColor) {
        mFillPaint.setColor(fillColor);
        mStrokePaint.setColor(fillColor);
        invalidate();
    }

    public void setPageColor(int pageColor) {
        mPagePaint.setColor(pageColor);
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        mStrokePaint.setStrokeWidth(strokeWidth);
        requestLayout();
        invalidate();
    }

    public void setRadius(float radius) {
        mRadius = radius;
        requestLayout();
        invalidate();
    }

    /** Space in pixels between the edges of neighbouring circles; the radius until it is set. */
    public void setGap(float gap) {
        mGap = gap;
        requestLayout();
        invalidate();
    }

    private void watchAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        requestLayout();
        invalidate();
    }

    private int getCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    private float getStep() {
        return 2 * mRadius + (mGap < 0 ? mRadius : mGap);
    }

    private float getRowWidth(int count) {
        return count == 0 ? 0 : count * getStep() - (getStep() - 2 * mRadius);
    }

    // Centre of the first circle, the row being centred in the padded width.
    private float getFirstCenterX(int count) {
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + (contentWidth - getRowWidth(count)) / 2 + mRadius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        float stroke = mStrokePaint.getStrokeWidth();
        int width = getPaddingLeft() + getPaddingRight()
                + (int) Math.ceil(getRowWidth(count) + stroke);
        int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(2 * mRadius + stroke);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        int current = mViewPager.getCurrentItem();
        float step = getStep();
        float cx = getFirstCenterX(count);
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float ringRadius = mRadius - mStrokePaint.getStrokeWidth() / 2;
        for (int i = 0; i < count; i++, cx += step) {
            if (i == current) {
                canvas.drawCircle(cx, cy, mRadius, mFillPaint);
            } else {
                canvas.drawCircle(cx, cy, mRadius, mPagePaint);
                if (mStrokePaint.getStrokeWidth() > 0) {
                    canvas.drawCircle(cx, cy, ringRadius, mStrokePaint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = getCount();
        if (count == 0) {
            return super.onTouchEvent(event);
        }
        // A tap here jumps straight to the circle under the finger, whereas the library's tap
        // steps only one page back or forward, by which side of the centre it lands on, and a drag
        // across the library's indicator also drags the pager.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Each circle owns half the gap on either side of it.
            float step = getStep();
            float left = getFirstCenterX(count) - step / 2;
            int page = (int) Math.floor((event.getX() - left) / step);
            if (page >= 0 && page < count) {
                mViewPager.setCurrentItem(page);
                performClick();
            }
        }
        return true;
    }
}
