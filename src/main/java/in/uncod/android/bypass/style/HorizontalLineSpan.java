/*
 * Replaces a span's text with a filled horizontal bar: getSize reserves the line's height and
 * claims maximal width, then draw paints the bar centered vertically.
 */
package in.uncod.android.bypass.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class HorizontalLineSpan extends ReplacementSpan {
    private Paint mPaint = new Paint();
    private int mLineHeight;
    private int mTopBottomPadding;

    public HorizontalLineSpan(int lineColor, int lineHeight, int topBottomPadding) {
        this.mPaint.setColor(lineColor);
        this.mLineHeight = lineHeight;
        this.mTopBottomPadding = topBottomPadding;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        // When metrics are requested, ascent reserves lineHeight plus padding above the baseline,
        // with nothing below.
        if (fontMetricsInt != null) {
            fontMetricsInt.ascent = -mLineHeight - mTopBottomPadding;
            fontMetricsInt.descent = 0;
            fontMetricsInt.top = fontMetricsInt.ascent;
            fontMetricsInt.bottom = 0;
        }
        return Integer.MAX_VALUE;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // With top 0, bottom 20 and lineHeight 4, the bar spans 8 to 12.
        int height = (top + bottom) / 2;
        canvas.drawRect(x, height - mLineHeight / 2, Integer.MAX_VALUE, height + mLineHeight / 2, this.mPaint);
    }
}
