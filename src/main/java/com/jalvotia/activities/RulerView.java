/*
 * Draws a horizontally scrolling measuring ruler in milliliters/grams or in cups, with a fixed
 * center line marking the current value. Drags and flings go through a GestureDetector and a
 * Scroller that move the target offset nextX. Each layout pass clamps nextX, copies it to currentX
 * and notifies listeners, and onDraw paints ticks relative to currentX. Positions are pixels at
 * 500 per inch, which is 12.5 px per milliliter and 125 px per cup. createView must run before
 * touches or layout reach the view, since it creates the paints, scroller and gesture detector.
 */
package com.jalvotia.activities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.jalvotia.controllers.R;
import com.jalvotia.utils.CanvasUtils;

import java.util.ArrayList;

public class RulerView extends View {

  /**
   * Notified from onLayout only when the position actually changed.
   */
  public final ArrayList<OnRulerScrollListener> onRulerScrollListeners = new ArrayList<>();
  public Scroller scroller;
  public GestureDetector gestureDetector;


  public Paint centerLinePaint;
  public Paint tickPaint;
  public Paint tickTextPaint;

  /**
   * Cached in onDraw and used by getXFromMilliliters and getXFromCups, so before the first draw it
   * is 0 and the center offset is 0.
   */
  public int width;

  /**
   * Published pixel offset under the center line. Drawing and the value getters read this, not
   * nextX.
   */
  public float currentX;

  /**
   * Pending target offset written by drags and by the scroller, and copied to currentX on layout.
   */
  public float nextX;

  /**
   * With Integer.MAX_VALUE, in practice only the lower clamp at 0 takes effect.
   */
  public int maxX;

  /**
   * A single Runnable instance, so each post of another layout pass hands over the same object.
   */
  public final Runnable requestLayoutRunnable = this::requestLayout;

  public String scaleUnit;

  public Float scaleQty;

  public RulerView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    TypedArray a = context.getTheme().obtainStyledAttributes(
        attributeSet, R.styleable.RulerView, 0, 0);
    try {
      // Reads the unit from styleable index 1 and the quantity from index 0. The quantity defaults
      // to 0 when unset.
      scaleUnit = a.getString(1);
      scaleQty = a.getFloat(0, 0);
    } finally {
      a.recycle();
    }
  }

  public void createView() {
    initView();
  }

  public final void initView() {
    float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
        getResources().getDisplayMetrics());

    centerLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    centerLinePaint.setStrokeWidth(strokeWidth);
    centerLinePaint.setColor(Color.argb(255, 0, 0, 0));
    centerLinePaint.setStyle(Paint.Style.STROKE);

    tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    tickPaint.setStrokeWidth(1);
    tickPaint.setColor(Color.argb(255, 0, 0, 0));

    tickTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    tickTextPaint.setStrokeWidth(1);
    tickTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.tickFontSize));
    tickTextPaint.setColor(Color.argb(255, 0, 0, 0));

    if (scaleUnit != null && (scaleUnit.startsWith("ml") || scaleUnit.startsWith("gm"))) {
      // Converts the quantity into pixels. For example, 250 ml gives 3125 px, which getInches
      // turns into 6.25 inches, and 6.25 × 40 is 250 ml again.
      nextX = scaleQty * 12.5f;
    } else {
      // For example, 2 cups gives 250 px, which is 0.5 inch, and 0.5 × 4 is 2 cups.
      nextX = scaleQty * 125;
    }
    currentX = nextX;

    maxX = Integer.MAX_VALUE;
    scroller = new Scroller(getContext());

    gestureDetector =
        new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
          public boolean onDown(MotionEvent event) {
            return RulerView.this.onDown(event);
          }

          public boolean onFling(MotionEvent startEvent,
              MotionEvent endEvent, float velocityX, float velocityY) {
            return RulerView.this
                .onFling(startEvent, endEvent, velocityX, velocityY);
          }

          public boolean onScroll(MotionEvent startEvent,
              MotionEvent endEvent, float distanceX, float distanceY) {
            synchronized (RulerView.this) {
              // distanceX is positive when the finger moves left, which moves toward larger
              // values. The cast drops the fractional pixels of each step.
              RulerView.this.nextX += (int) distanceX;
            }
            RulerView.this.requestLayout();
            return true;
          }
        });
  }

  public boolean dispatchTouchEvent(MotionEvent event) {
    boolean dispatched = super.dispatchTouchEvent(event);
    // The non-short-circuit | makes the gesture detector see every event even when super already
    // consumed it.
    return gestureDetector.onTouchEvent(event) | dispatched;
  }

  public final boolean onFling(MotionEvent startEvent,
      MotionEvent endEvent, float velocityX, float velocityY) {
    synchronized (RulerView.this) {
      // The velocity is negated so that a leftward fling raises the value. The scroller stays
      // within 0 to maxX.
      scroller.fling((int) nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
    }
    requestLayout();
    return true;
  }

  public final boolean onDown(MotionEvent event) {
    // Touching stops a running fling. Returning true lets the detector go on to report the scroll
    // or fling.
    scroller.forceFinished(true);
    return true;
  }

  /**
   * Layout passes drive the animation. Each takes the scroller position, clamps it to [0, maxX],
   * publishes it as currentX and, when it moved, notifies listeners. Another layout is posted
   * while the scroller runs; once it ends, a redraw.
   */
  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    if (scroller.computeScrollOffset()) {
      // While a fling runs, its position replaces nextX. After it ends, nextX keeps changes made
      // by dragging.
      nextX = scroller.getCurrX();
    }

    if (nextX <= 0) {
      nextX = 0;
      scroller.forceFinished(true);
    }
    if (nextX >= maxX) {
      nextX = maxX;
      scroller.forceFinished(true);
    }

    // Listeners hear of a move only: what they write asks for another layout pass.
    boolean moved = currentX != nextX;
    currentX = nextX;

    if (moved) {
      notifyOnRulerScrollListeners();
    }

    if (!scroller.isFinished()) {
      post(requestLayoutRunnable);
    } else {
      postInvalidate();
    }
  }

  /**
   * Tells all listeners that the ruler has been scrolled.
   */
  public final void notifyOnRulerScrollListeners() {
    for (OnRulerScrollListener listener : onRulerScrollListeners) {
      listener.onRulerScroll();
    }
  }

  // draw ruler lines
  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    this.width = this.getWidth();
    int height = this.getHeight();
    int y = 0;
    // The pixel value at the left edge. For example, with currentX 3125 and width 400 it is 2925,
    // which is 234 ml.
    int curcurX = (int) (currentX - width / 2);
    if (scaleUnit == null || scaleUnit.isEmpty()) {
      return;
    }

    if (scaleUnit.startsWith("ml") || scaleUnit.startsWith("gm")) { // show as milliliters
      float curMilliliters = getMilliliters(curcurX);
      int stopVal = 0;
      // Starts at the whole milliliter at the left edge and steps 1 ml until a tick would lie past
      // the right edge. Negative values are skipped, but val still advances.
      for (float val = (float) Math.floor(curMilliliters); ; val += 1f) {
        // values left of zero get no ticks
        if (val < stopVal) {
          continue;
        }
        int x = getXFromMilliliters(val);
        if (x > width) {
          break;
        }
        // major unit
        if (isRound(val / 10f)) {
          int y1 = height / 2;

          canvas.drawLine(x, y1, x, y1 - (height / 2), tickPaint);
          String text = String.format("%d", (int) val);
          CanvasUtils.drawHvAlignedText(canvas, x + 4, y1, text, tickTextPaint,
                  Paint.Align.CENTER, CanvasUtils.TextVertAlign.Custom);
        }
        else if (isRound(val / 5f)) {
          canvas.drawLine(x, y, x, height / 3, tickPaint);

          int x3a = getXFromMilliliters(val - 2.5f);
          canvas.drawLine(x3a, y, x3a, height / 4, tickPaint);

          int x3b = getXFromMilliliters(val + 2.5f);
          canvas.drawLine(x3b, y, x3b, height / 4, tickPaint);
        }
      }
    } else { // show as cups
      float curCups = getCups(curcurX);
      int stopVal = 0;
      // Steps half a cup at a time. Whole cups get a label, and each half cup gets a third-height
      // tick plus quarter-height ticks 0.25 cup on each side.
      for (float val = (float) Math.floor(curCups); ; val += 0.5f) {
        // values left of zero get no ticks
        if (val < stopVal) {
          continue;
        }
        int x = getXFromCups(val);
        if (x > width) {
          break;
        }
        // major unit
        if (isRound(val)) {
          int y1 = height / 2;
          canvas.drawLine(x, y1, x, y1 - (height / 2), tickPaint);
          String text = String.format("%d", (int) val);

          CanvasUtils.drawHvAlignedText(canvas, x + 4, y1, text, tickTextPaint,
                  Paint.Align.CENTER, CanvasUtils.TextVertAlign.Custom);
        }
        else if (isRound((float) val / 0.5f)) {
          canvas.drawLine(x, y, x, height / 3, tickPaint);

          int x4a = getXFromCups(val - 0.25f);
          canvas.drawLine(x4a, y, x4a, height / 4, tickPaint);

          int x4b = getXFromCups(val + 0.25f);
          canvas.drawLine(x4b, y, x4b, height / 4, tickPaint);
        }
      }
    }

    // center (highlighted) line
    int xCenter = this.width / 2;
    // Drawn after the ticks so the center line lies on top.
    canvas.drawLine(xCenter, 0, xCenter, height, centerLinePaint);
  }


  public final boolean isRound(float val) {
    // Treats values up to 0.001 above a whole number as round. For example, 3.0004 is round but
    // 2.9999 is not.
    return Math.abs((float) Math.floor(val) - val) < 0.001f;
  }

  private float getInches() {
    return getInches(currentX);
  }

  public final int getXFromMilliliters(float milliliters) {
    int xC = this.width / 2;
    float scaleFactor = 12.5f;
    // Maps a value to screen x. With width 400 and currentX 3125 the offset is 2925, so 250 ml
    // maps to 3125 − 2925 = 200, the center.
    return (int) (milliliters * scaleFactor) - (int) (currentX - xC);
  }

  public float getMilliliters() {
    // Rounds the current milliliters to the nearest half. At 250.4 the ceiling half is 250.5, and
    // 250.65 exceeds it, so the result is 250.5. At 250.2, 250.45 does not exceed 250.5, so it
    // floors to 250.
    Float ml = ((float) Math.ceil(getInches() * 40 * 2) / 2f);
    if (Float.valueOf(getInches() * 40) + 0.25f > ml) {
      return ml;
    }
    return ((float) Math.floor(getInches() * 40 * 2) / 2f);
  }

  public final float getMilliliters(float x) {
    return getInches(x) * 40f;
  }

  public final int getXFromCups(float cups) {
    int xC = this.width / 2;
    int scaleFactor = (25 * 5);
    return (int) (cups * scaleFactor) - (int) (currentX - xC);
  }

  public float getCups() {
    // The same rounding in cups to the nearest eighth, with a sixteenth as the threshold. For
    // example, 1.3 cups gives 1.375, because 1.3625 exceeds it.
    Float c = ((float) Math.ceil(getInches() * 4 * 8) / 8f);
    if (Float.valueOf(getInches() * 4) + 0.0625f > c) {
      return c;
    }
    return ((float) Math.floor(getInches() * 4 * 8) / 8f);
  }

  public final float getCups(float x) {
    return getInches(x) * 4f;
  }

  public void addOnRulerScrollListener(OnRulerScrollListener onRulerScrollListener) {
    this.onRulerScrollListeners.add(onRulerScrollListener);
  }

  public void setScaleUnit(String scaleUnit) {
    // Changes only the unit used for drawing and for the x mapping. The layout request lets
    // listeners hear of any pending move.
    this.scaleUnit = scaleUnit;
    invalidate();
    requestLayout();
  }

  public void setScaleQty(Float scaleQty) {
    this.scaleQty = scaleQty;
    invalidate();
    requestLayout();
  }

  public final float getInches(float currentX) {
    float pixelsPerInch = 500;
    // Fixed scale that every unit conversion here builds on.
    return currentX / pixelsPerInch;
  }
}
