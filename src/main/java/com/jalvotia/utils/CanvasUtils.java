package com.jalvotia.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class CanvasUtils {

    public enum TextVertAlign{
        Top,
        Middle,
        Baseline,
        Bottom,
        Custom
    }
    
    /**
     * Draw with reference to the alignment <br/>
     *
     * @param c2d canvas to draw on
     * @param x horizontal reference position
     * @param y vertical reference position
     * @param text text to draw
     * @param paint paint used for drawing and measuring
     * @param horizontalAlign horizontal reference alignment
     * @param verticalAlign vertical alignment
     */
    public static void drawHvAlignedText(Canvas c2d, float x, float y, String text,
                                  Paint paint, Paint.Align horizontalAlign,
                                  TextVertAlign verticalAlign)
    {
        paint.setTextAlign(horizontalAlign);

        Rect frame = new Rect();
        // The bounds are relative to the baseline, so frame.top is negative for text drawn above
        // it.
        paint.getTextBounds(text, 0, text.length(), frame);
        float yAt = y;
        switch (verticalAlign) {
            case Top:
                // A top of -20 moves the baseline 20 down, which puts the text's top at y.
                yAt -= frame.top;
                break;
            case Middle:
                yAt -= frame.top;
                // height() / 2 is integer division: with top -20 and height 25, the baseline lands
                // at y + 20 - 12 = y + 8.
                yAt -= frame.height() / 2; //center text
                break;
            case Baseline:
                //do nothing
                break;
            case Bottom:
                // This places the bottom of the bounds (top + height) at y.
                yAt -= (frame.height() + frame.top);
                break;
            case Custom:
                // This works like Top, but the text sits one text height further down.
                yAt += frame.height();
                yAt -= frame.top;
                break;
        }

        c2d.drawText(text, x, yAt, paint);
    }
}
