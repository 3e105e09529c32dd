/*
 * Text view that measures normally, then squares itself to the larger of its measured width and
 * height, so a 40 by 60 measurement becomes 60 by 60.
 */
package com.jalvotia.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class SquareTextView extends AppCompatTextView {
    public SquareTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        final int measuredHeight = getMeasuredHeight();
        measuredWidth = measuredWidth > measuredHeight? measuredWidth : measuredHeight;
        setMeasuredDimension(measuredWidth, measuredWidth);
    }
}
