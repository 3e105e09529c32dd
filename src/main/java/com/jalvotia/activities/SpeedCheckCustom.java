/*
 * Draws a gauge whose fill and centre label follow shownSpeed, while speed holds the clamped
 * target. The constructor sets density-scaled defaults, overrides them from XML attributes, and
 * starts with shownSpeed equal to speed, so the first frame needs no animation. setSpeed runs a
 * ValueAnimator from the displayed value to the new target and redraws on each step. onDraw
 * derives all geometry from the current size and padding, so it keeps no layout state. The fields
 * are public, and setting them directly skips the clamping and redraw that setSpeed performs.
 */
package com.jalvotia.activities;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import in.unicodelabs.kdgaugeview.R;

import java.util.Locale;

/**
 * The BMI gauge: a 270 degree dial from minSpeed to maxSpeed, filled up to the value set with
 * setSpeed. Past speed_limit the fill takes the alert colour. The value and its unit are written
 * in the middle. Its attributes are those of the kdgaugeview styleable.
 */
public class SpeedCheckCustom extends View {

    /**
     * Canvas angles run clockwise from three o'clock, so the dial starts at the lower left (135°)
     * and ends at the lower right (405°, that is 45°), leaving a 90° gap at the bottom.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;
    /**
     * Ten divisions of five steps give 51 marks, one at each fiftieth of the sweep.
     */
    private static final int DIVISIONS = 10;
    private static final int SUB_DIVISIONS = 5;

    /**
     * speed is the target after clamping; shownSpeed is what gets drawn and lags behind it while
     * an animation runs.
     */
    public float speed;
    public float shownSpeed;
    public float minSpeed = 0f;
    public float maxSpeed = 40f;
    public float speedLimit = 25f;
    public int animationTime = 1000;
    public String unitOfMeasurement = "BMI";
    public int dialActiveColor = Color.rgb(0x4C, 0xAF, 0x50);
    public int dialInactiveColor = Color.rgb(0xE0, 0xE0, 0xE0);
    public int dialSpeedAlertColor = Color.rgb(0xE5, 0x39, 0x35);
    public int dialSpeedColor = Color.rgb(0x21, 0x21, 0x21);
    public int divisionCircleColor = Color.rgb(0x75, 0x75, 0x75);
    public int subDivisionCircleColor = Color.rgb(0xBD, 0xBD, 0xBD);
    public int speedTextColor = Color.BLACK;
    public int speedLimitTextColor = Color.rgb(0xE5, 0x39, 0x35);
    public int unitOfMeasurementTextColor = Color.DKGRAY;
    public float speedTextSize;
    public float speedLimitTextSize;
    public float unitOfMeasurementTextSize;
    public float speedDialRingWidth;
    public float speedDialRingInnerPadding;

    /**
     * The paints and the rectangle are reused across draws; onDraw resets colour and size before
     * each use because one paint serves several parts.
     */
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();
    /**
     * Kept so that a later setSpeed can cancel the animation still running.
     */
    private ValueAnimator animator;

    public SpeedCheckCustom(Context context) {
        this(context, null);
    }

    public SpeedCheckCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Defaults are computed in pixels for this display before the attributes are read, so they
        // serve as the fallbacks for getDimension.
        speedTextSize = sp(28);
        speedLimitTextSize = sp(12);
        unitOfMeasurementTextSize = sp(14);
        speedDialRingWidth = dp(16);
        speedDialRingInnerPadding = dp(12);
        if (attrs != null) {
            // The TypedArray must be recycled, which the finally block does even if reading an
            // attribute throws.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.kdgaugeview);
            try {
                speed = a.getFloat(R.styleable.kdgaugeview_speed, speed);
                minSpeed = a.getFloat(R.styleable.kdgaugeview_minSpeed, minSpeed);
                maxSpeed = a.getFloat(R.styleable.kdgaugeview_maxSpeed, maxSpeed);
                speedLimit = a.getFloat(R.styleable.kdgaugeview_speed_limit, speedLimit);
                animationTime = a.getInt(R.styleable.kdgaugeview_animationTime, animationTime);
                String unit = a.getString(R.styleable.kdgaugeview_unitOfMeasurement);
                if (unit != null) {
                    unitOfMeasurement = unit;
                }
                dialActiveColor = a.getColor(R.styleable.kdgaugeview_dialActiveColor, dialActiveColor);
                dialInactiveColor = a.getColor(R.styleable.kdgaugeview_dialInactiveColor, dialInactiveColor);
                dialSpeedAlertColor = a.getColor(R.styleable.kdgaugeview_dialSpeedAlertColor, dialSpeedAlertColor);
                dialSpeedColor = a.getColor(R.styleable.kdgaugeview_dialSpeedColor, dialSpeedColor);
                divisionCircleColor = a.getColor(R.styleable.kdgaugeview_divisionCircleColor, divisionCircleColor);
                subDivisionCircleColor = a.getColor(R.styleable.kdgaugeview_subDivisionCircleColor, subDivisionCircleColor);
                speedTextColor = a.getColor(R.styleable.kdgaugeview_speedTextColor, speedTextColor);
                speedLimitTextColor = a.getColor(R.styleable.kdgaugeview_speedLimitTextColor, speedLimitTextColor);
                unitOfMeasurementTextColor = a.getColor(R.styleable.kdgaugeview_unitOfMeasurementTextColor, unitOfMeasurementTextColor);
                speedTextSize = a.getDimension(R.styleable.kdgaugeview_speedTextSize, speedTextSize);
                speedLimitTextSize = a.getDimension(R.styleable.kdgaugeview_speedLimitTextSize, speedLimitTextSize);
                unitOfMeasurementTextSize = a.getDimension(R.styleable.kdgaugeview_unitOfMeasurementTextSize, unitOfMeasurementTextSize);
                speedDialRingWidth = a.getDimension(R.styleable.kdgaugeview_speedDialRingWidth, speedDialRingWidth);
                speedDialRingInnerPadding = a.getDimension(R.styleable.kdgaugeview_speedDialRingInnerPadding, speedDialRingInnerPadding);
            } finally {
                a.recycle();
            }
        }
        // Clamping runs after minSpeed and maxSpeed are read, so a speed of 50 in XML with the
        // default 0 to 40 range starts at 40.
        speed = clamp(speed);
        shownSpeed = speed;
        // ROUND caps round the ends of both arcs, and CENTER alignment lets drawText treat cx as
        // the middle of each string.
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Moves the dial to the value, clamped to the dial's range, in animationTime milliseconds.
     */
    public void setSpeed(float speed) {
        this.speed = clamp(speed);
        if (animator != null) {
            // Cancelling stops the old updates; the new animation starts from shownSpeed, wherever
            // the old one left it, so the needle does not jump.
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(shownSpeed, this.speed);
        // A negative animationTime is treated as 0.
        animator.setDuration(Math.max(0, animationTime));
        animator.addUpdateListener(animation -> {
            shownSpeed = (float) animation.getAnimatedValue();
            // invalidate schedules onDraw, which reads shownSpeed.
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 200dp is the preferred size; resolveSize takes the exact size when one is given and caps
        // the size under AT_MOST.
        int size = (int) dp(200);
        int width = resolveSize(size, widthMeasureSpec);
        int height = resolveSize(size, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The stroke is centred on the arc path, so the ring width comes off the diameter to keep
        // the outer half of the stroke inside the view. A 200x200 content area with a 16 pixel
        // ring gives radius 92, and the stroke reaches 100.
        float diameter = Math.min(width, height) - speedDialRingWidth;
        if (diameter <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float radius = diameter / 2f;
        ringRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        ringPaint.setStrokeWidth(speedDialRingWidth);
        ringPaint.setColor(dialInactiveColor);
        canvas.drawArc(ringRect, START_ANGLE, SWEEP_ANGLE, false, ringPaint);
        // The colour switches only when the value is above speedLimit; a value equal to the limit
        // keeps the active colour.
        ringPaint.setColor(shownSpeed > speedLimit ? dialSpeedAlertColor : dialActiveColor);
        // fraction maps the value onto the sweep: with range 0 to 40, a value of 25 gives 0.625 of
        // 270°, an arc of 168.75°.
        canvas.drawArc(ringRect, START_ANGLE, SWEEP_ANGLE * fraction(shownSpeed), false, ringPaint);

        // Division marks inside the ring, the larger ones at each tenth of the range.
        float markRadius = radius - speedDialRingWidth / 2f - speedDialRingInnerPadding;
        for (int i = 0; i <= DIVISIONS * SUB_DIVISIONS; i++) {
            boolean division = i % SUB_DIVISIONS == 0;
            // Mark i = 25 lands at 135 + 135 = 270°, the top of the dial.
            double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * i / (DIVISIONS * SUB_DIVISIONS));
            circlePaint.setColor(division ? divisionCircleColor : subDivisionCircleColor);
            canvas.drawCircle(cx + (float) (markRadius * Math.cos(angle)), cy + (float) (markRadius * Math.sin(angle)),
                    division ? dp(3) : dp(1.5f), circlePaint);
        }

        // The point of the current value on the ring.
        double speedAngle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * fraction(shownSpeed));
        circlePaint.setColor(dialSpeedColor);
        // The dot's radius is 2dp more than half the ring width, so it stands out past both edges
        // of the ring.
        canvas.drawCircle(cx + (float) (radius * Math.cos(speedAngle)), cy + (float) (radius * Math.sin(speedAngle)),
                speedDialRingWidth / 2f + dp(2), circlePaint);

        textPaint.setColor(speedTextColor);
        textPaint.setTextSize(speedTextSize);
        // Locale.US keeps a dot as the decimal separator whatever the device language; the value's
        // baseline sits at cy.
        canvas.drawText(String.format(Locale.US, "%.1f", shownSpeed), cx, cy, textPaint);
        textPaint.setColor(unitOfMeasurementTextColor);
        textPaint.setTextSize(unitOfMeasurementTextSize);
        // The unit's baseline sits one and a half of its text size below the value's baseline.
        canvas.drawText(unitOfMeasurement, cx, cy + unitOfMeasurementTextSize * 1.5f, textPaint);

        // The limit is written under the gap of the dial.
        textPaint.setColor(speedLimitTextColor);
        textPaint.setTextSize(speedLimitTextSize);
        canvas.drawText(String.format(Locale.US, "%.1f", speedLimit), cx, cy + radius, textPaint);
    }

    private float fraction(float value) {
        // An empty or inverted range returns 0 instead of dividing by zero or by a negative width.
        if (maxSpeed <= minSpeed) {
            return 0f;
        }
        return (value - minSpeed) / (maxSpeed - minSpeed);
    }

    private float clamp(float value) {
        // If minSpeed is above maxSpeed, the result is always minSpeed.
        return Math.max(minSpeed, Math.min(maxSpeed, value));
    }

    private float dp(float value) {
        // Converts using the screen density.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        // Unlike dp, this also follows the user's font scale setting.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }
}
