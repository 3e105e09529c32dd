package pl.pzienowicz.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * Stand-in for AutoScrollViewPager (no registry serves it), written from the app's calls: a
 * ViewPager that moves to the next page every interval, its page animation slowed by the scroll
 * duration factor, back to the first page after the last one (animated only with border
 * animation). A finger on the pager holds the scrolling; it stops when the pager leaves the window.
 */
public class AutoScrollViewPager extends ViewPager {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mInterval = 1500;
    private double mScrollDurationFactor = 1;
    private boolean mBorderAnimation = true;
    private boolean mAutoScroll;

    private final Runnable mScrollNext = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            if (count > 1) {
                int next = getCurrentItem() + 1;
                if (next >= count) {
                    setCurrentItem(0, mBorderAnimation);
                } else {
                    setCurrentItem(next, true);
                }
            }
            mHandler.postDelayed(this, mInterval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
        installScroller();
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        installScroller();
    }

    public void startAutoScroll(int delayTimeInMills) {
        mAutoScroll = true;
        mHandler.removeCallbacks(mScrollNext);
        mHandler.postDelayed(mScrollNext, delayTimeInMills);
    }

    public void setInterval(long interval) {
        mInterval = interval;
    }

    public void setScrollDurationFactor(double scrollFactor) {
        mScrollDurationFactor = scrollFactor;
    }

    public void setBorderAnimation(boolean borderAnimation) {
        mBorderAnimation = borderAnimation;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mAutoScroll) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                mHandler.removeCallbacks(mScrollNext);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mHandler.removeCallbacks(mScrollNext);
                mHandler.postDelayed(mScrollNext, mInterval);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAutoScroll) {
            mHandler.removeCallbacks(mScrollNext);
            mHandler.postDelayed(mScrollNext, mInterval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mScrollNext);
        super.onDetachedFromWindow();
    }

    // ViewPager keeps its page animation Scroller private; a Scroller that stretches each
    // animation by the factor takes its place.
    private void installScroller() {
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new FactorScroller(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class FactorScroller extends Scroller {

        FactorScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * mScrollDurationFactor));
        }
    }
}
