package com.jalvotia.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvotia.controllers.R;

/**
 * A row of star images. The count is the number of selected stars, from the left. A tap on a star
 * (click rating) or a drag across the row (touch rating) sets the count and tells the listener the
 * previous and the new count; setCount from code does not.
 */
public class RatingBar extends LinearLayout {

    public interface OnRatingChangeListener {
        void onRatingChange(RatingBar ratingBar, int previousCount, int count);
    }

    public int maxCount = 5;
    public int count = 0;
    public boolean clickRating = true;
    public boolean touchRating = true;
    public ImageView[] ratingStar;
    public OnRatingChangeListener onRatingChangeListener;

    public RatingBar(Context context) {
        this(context, null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setClickable(true);
        createStars();
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        if (count > maxCount) {
            count = maxCount;
        }
        createStars();
    }

    public void setCount(int count) {
        this.count = Math.max(0, Math.min(count, maxCount));
        showStars();
    }

    public int getCount() {
        return count;
    }

    public void setClickRating(boolean clickRating) {
        this.clickRating = clickRating;
    }

    public void setTouchRating(boolean touchRating) {
        this.touchRating = touchRating;
    }

    public void setOnRatingChangeListener(OnRatingChangeListener onRatingChangeListener) {
        this.onRatingChangeListener = onRatingChangeListener;
    }

    public ImageView[] getRatingStar() {
        return ratingStar;
    }

    private void createStars() {
        removeAllViews();
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        ratingStar = new ImageView[maxCount];
        for (int i = 0; i < maxCount; i++) {
            ImageView star = new ImageView(getContext());
            star.setPadding(padding, padding, padding, padding);
            final int starCount = i + 1;
            star.setOnClickListener(v -> {
                if (clickRating && isClickable()) {
                    changeCount(starCount);
                }
            });
            ratingStar[i] = star;
            addView(star, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        showStars();
    }

    private void showStars() {
        for (int i = 0; i < ratingStar.length; i++) {
            ratingStar[i].setImageResource(i < count ? R.drawable.start_select : R.drawable.star_unselect);
        }
    }

    private void changeCount(int newCount) {
        int previousCount = count;
        setCount(newCount);
        if (onRatingChangeListener != null) {
            onRatingChangeListener.onRatingChange(this, previousCount, count);
        }
    }

    /**
     * A drag is taken from the stars, so that touch rating follows the finger.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return touchRating && isClickable() && event.getActionMasked() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchRating || !isClickable() || ratingStar.length == 0) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            int newCount = ratingStar.length;
            for (int i = 0; i < ratingStar.length; i++) {
                if (event.getX() < ratingStar[i].getRight()) {
                    newCount = i + 1;
                    break;
                }
            }
            if (event.getX() < ratingStar[0].getLeft()) {
                newCount = 0;
            }
            if (newCount != count) {
                changeCount(newCount);
            }
        }
        return true;
    }
}
