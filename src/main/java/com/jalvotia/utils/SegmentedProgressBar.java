package com.jalvotia.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A bar split into equal divisions, numbered from 0 on the left. Enabled divisions are drawn in
 * the progress colour, disabled ones in the disabled colour and the rest in a light grey, with an
 * optional divider between divisions.
 */
public class SegmentedProgressBar extends View {

    public int divisions = 1;
    public List<Integer> enabledDivisions = new ArrayList<>();
    public List<Integer> disabledDivisions = new ArrayList<>();
    public boolean dividerEnabled = true;
    public int dividerWidth = 1;
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint disabledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SegmentedProgressBar(Context context) {
        this(context, null);
    }

    public SegmentedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint.setColor(Color.rgb(0x4C, 0xAF, 0x50));
        disabledPaint.setColor(Color.rgb(0xE5, 0x39, 0x35));
        emptyPaint.setColor(Color.rgb(0xE0, 0xE0, 0xE0));
        dividerPaint.setColor(Color.WHITE);
    }

    public void setDivisions(int divisions) {
        this.divisions = divisions;
        invalidate();
    }

    public void setEnabledDivisions(List<Integer> enabledDivisions) {
        this.enabledDivisions = enabledDivisions != null ? enabledDivisions : new ArrayList<>();
        invalidate();
    }

    public void setDisabledDivisions(List<Integer> disabledDivisions) {
        this.disabledDivisions = disabledDivisions != null ? disabledDivisions : new ArrayList<>();
        invalidate();
    }

    public void setDividerEnabled(boolean dividerEnabled) {
        this.dividerEnabled = dividerEnabled;
        invalidate();
    }

    public void setDividerWidth(int dividerWidth) {
        this.dividerWidth = dividerWidth;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerPaint.setColor(color);
        invalidate();
    }

    public void setProgressBarColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setProgressBarDisabledColor(int color) {
        disabledPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        if (divisions <= 0 || width <= 0) {
            return;
        }
        float divider = dividerEnabled ? dividerWidth : 0;
        float segmentWidth = (width - divider * (divisions - 1)) / divisions;
        for (int i = 0; i < divisions; i++) {
            float start = left + i * (segmentWidth + divider);
            Paint paint = emptyPaint;
            if (enabledDivisions.contains(i)) {
                paint = progressPaint;
            } else if (disabledDivisions.contains(i)) {
                paint = disabledPaint;
            }
            canvas.drawRect(start, top, start + segmentWidth, bottom, paint);
            if (divider > 0 && i < divisions - 1) {
                canvas.drawRect(start + segmentWidth, top, start + segmentWidth + divider, bottom, dividerPaint);
            }
        }
    }
}
