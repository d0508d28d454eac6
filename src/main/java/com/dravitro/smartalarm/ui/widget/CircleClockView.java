/*
 * Draws a circular clock: a stroked ring with dots at the current time, an optional start time and
 * an optional alarm time, plus arcs from the start to now and over a preview window that ends at
 * the alarm. Each setter turns an hour and minute into a canvas angle with clockAngle, derives arc
 * lengths with arcSweep and posts a redraw. onDraw only places these angles on a circle sized to
 * the view.
 */
package com.dravitro.smartalarm.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import com.dravitro.smartalarm.ResourceIds;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.util.TimeFormatter;

public class CircleClockView extends View {

    private final RectF arcBounds = new RectF();

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint alarmDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint startDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint nowDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float startAngle = 0;
    private float sweepAngle = 0;

    private float nowAngle = 0;
    private float nowDotRadius = 0;

    private float alarmAngle = 0;
    private float alarmDotRadius = 0;

    private float startDotRadius = 0;

    // Maximum dot radius.
    private float maxDotRadius = 0;

    /**
     * Each flag gates one drawn element; the matching angles keep their old values after a flag is
     * cleared, but they are not drawn.
     */
    private boolean hasStartTime = false;
    private boolean hasAlarmTime = false;
    private boolean hasPreview = false;

    /**
     * Both stay at their initial values until setAlarmTime is given a positive preview.
     */
    private float previewStartAngle = 0;
    private float previewSweepAngle = 0;

    public CircleClockView(Context context) {
        this(context, null);
        readAttributes(context, null, 0);
    }

    public CircleClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, R.attr.circleClockStyle);
    }

    public CircleClockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    // Read the attributes provided on xml declaration.
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            // The DigitalClock styleable is read by index: 0 ring width, 1 ring colour, 2 and 3
            // alarm dot radius and colour, 4 start dot radius, 5 sweep colour, 6 and 7 now dot
            // radius and colour. The start dot shares the sweep colour and the preview ring uses
            // the alarm colour.
            TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.DigitalClock, defStyleAttr, 0);
            if (a != null) {
                try {
                    // Main ring.
                    float ringWidth = a.getDimension(0, 0);
                    int ringColor = a.getColor(1, -1);
                    ringPaint.setColor(ringColor);
                    ringPaint.setStrokeWidth(ringWidth);
                    ringPaint.setStyle(Paint.Style.STROKE);
                    // Sweep ring.
                    int sweepColor = a.getColor(5, -1);
                    sweepPaint.setStrokeWidth(ringWidth);
                    sweepPaint.setColor(sweepColor);
                    sweepPaint.setStyle(Paint.Style.STROKE);
                    // Dot on start time angle.
                    startDotRadius = a.getDimension(4, 0);
                    startDotPaint.setColor(sweepColor);
                    // Dot on current time angle.
                    nowDotRadius = a.getDimension(6, 0);
                    int nowDotColor = a.getColor(7, sweepColor);
                    nowDotPaint.setColor(nowDotColor);
                    // Dot on alarm time angle.
                    alarmDotRadius = a.getDimension(2, 0);
                    int alarmDotColor = a.getColor(3, -1);
                    alarmDotPaint.setColor(alarmDotColor);
                    // Preview ring.
                    previewPaint.setStrokeWidth(ringWidth);
                    previewPaint.setColor(alarmDotColor);
                    previewPaint.setStyle(Paint.Style.STROKE);
                } finally {
                    a.recycle();
                }
            }
            // The ring is shrunk by the largest dot radius so that every dot fits inside the view;
            // without attributes this stays 0.
            maxDotRadius = Math.max(alarmDotRadius, Math.max(startDotRadius, nowDotRadius));
        }
        // Initialize now angle.
        Time now = TimeFormatter.now();
        // Places the now dot before the first setCurrentTime call.
        nowAngle = clockAngle(now.hour, now.minute);
        alarmAngle = -1;
        previewStartAngle = -1;
    }

    /**
     * Maps a time to Canvas arc degrees, where 0 is three o'clock and angles run clockwise, so 270
     * is twelve. The hour is folded to 12-hour form and 30 degrees are added per hour: 6:00 gives
     * 450, reduced to 90, and 3:00 gives exactly 360, which is kept and draws like 0.
     */
    private static float clockAngle(final int hour, final int minutes) {
        float motion = 270 + 360 * ((hour > 12 ? hour - 12 : hour) + minutes / 60f) / 12;
        if (motion > 360) {
            motion = motion % 360;
        }
        return motion;
    }

    /**
     * Clockwise distance from start to end, wrapping past 360: from 300 to 30 it gives
     * 360-300+30=90, and equal angles give 0.
     */
    private static float arcSweep(final float startAngle, final float endAngle) {
        float sweep;
        if (startAngle > endAngle) {
            sweep = 360 - startAngle + endAngle;
        } else {
            sweep = endAngle - startAngle;
        }
        return sweep;
    }

    /**
     * Screen y grows downward, so sin and cos here follow the clockwise arc angles, and 270 lands
     * at the top.
     */
    private static float[] pointOnCircle(float angle, int xCenter, int yCenter, float radius) {
        double rad = Math.toRadians(angle);
        return new float[] {
                (float) xCenter + (float)(radius*Math.cos(rad)),
                (float) yCenter + (float)(radius*Math.sin(rad)),
        };
    }

    public void setCurrentTime(final int hour, final int minutes) {
        nowAngle = clockAngle(hour, minutes);
        // The arc from start to now is recomputed only while a start time is set.
        if (hasStartTime) sweepAngle = arcSweep(startAngle, nowAngle);
        postInvalidate();
    }

    public void setStartTime(Time start) {
        if (start != null) {
            hasStartTime = true;
            startAngle = clockAngle(start.hour, start.minute);
            sweepAngle = arcSweep(startAngle, nowAngle);
        } else {
            hasStartTime = false;
        }
        postInvalidate();
    }

    public void setAlarmTime(Time alarm, int previewMin) {
        if (alarm != null) {
            hasAlarmTime = true;
            alarmAngle = clockAngle(alarm.hour, alarm.minute);
            if (previewMin > 0) {
                hasPreview = true;
                Time preview = new Time();
                // The preview starts previewMin minutes before the alarm: an alarm at 7:00 with 30
                // minutes starts at 6:30, giving angles 105 and 120 and a 15 degree arc.
                preview.set(alarm.toMillis(false) - previewMin * 60L * 1000L);
                previewStartAngle = clockAngle(preview.hour, preview.minute);
                previewSweepAngle = arcSweep(previewStartAngle, alarmAngle);
            } else {
                hasPreview = false;
            }
        } else {
            hasAlarmTime = false;
            hasPreview = false;
        }
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        int cx = getWidth()/2 + 1;
        int cy = getHeight()/2;
        // Uses the smaller half-dimension minus the largest dot radius, so the dots on the ring
        // stay within the view.
        float radius = Math.min(cx, cy) - maxDotRadius;
        arcBounds.top = cy - radius;
        arcBounds.bottom = cy + radius;
        arcBounds.left = cx - radius;
        arcBounds.right = cx + radius;

        // Draw ring.
        canvas.drawArc(arcBounds, 0, 360, false, ringPaint);
        // Draw sweep ring.
        if (hasStartTime && startDotRadius > 0) {
            // The start dot is drawn before the arc, so the stroke lies over it; with a zero start
            // dot radius neither the dot nor the arc is drawn.
            float[] pos = pointOnCircle(startAngle, cx, cy, radius);
            canvas.drawCircle(pos[0], pos[1], startDotRadius, startDotPaint);
            canvas.drawArc(arcBounds, startAngle, sweepAngle, false, sweepPaint);
        }
        // Draw dot on now time.
        if (nowDotRadius > 0) {
            float[] pos = pointOnCircle(nowAngle, cx, cy, radius);
            canvas.drawCircle(pos[0], pos[1], nowDotRadius, nowDotPaint);
        }
        // Draw dot on alarm time.
        if (hasAlarmTime && alarmDotRadius > 0) {
            float[] pos = pointOnCircle(alarmAngle, cx, cy, radius);
            canvas.drawCircle(pos[0], pos[1], alarmDotRadius, alarmDotPaint);
        }
        // Draw preview sweep ring.
        if (hasPreview) {
            // Drawn last, so the preview arc covers the ring, the sweep and the dots where they
            // overlap.
            canvas.drawArc(arcBounds, previewStartAngle, previewSweepAngle, false, previewPaint);
        }
    }
}
