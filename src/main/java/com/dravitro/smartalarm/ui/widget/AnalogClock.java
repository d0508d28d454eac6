/*
 * Draws an analog dial from drawables set in XML: a face, hour and minute hands, and an alarm hand
 * shown only when setAlarm asks for it. While attached, the view listens for minute ticks, time
 * changes and time-zone changes. Each broadcast runs updateTime, which turns the current and alarm
 * times into hand positions, and then invalidate. updateTime and onSizeChanged set needsUpdate,
 * and the next onDraw uses it to recompute drawable bounds once.
 */
package com.dravitro.smartalarm.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import com.dravitro.smartalarm.ResourceIds;
import com.dravitro.smartalarm.provider.domain.Alarm;

import java.util.TimeZone;

/**
 * This widget display an analogic clock with hands for hours and
 * minutes and an optional alarm hand.
 */
public class AnalogClock extends View {

    private Time currentTime;
    private Time alarmTime;
    private final Context context;
    /**
     * True between registration in onAttachedToWindow and removal in onDetachedFromWindow, so the
     * receiver is never registered or unregistered twice.
     */
    private boolean registered;
    private boolean needsUpdate;

    private Drawable faceDrawable = null;
    private Drawable minuteHand;
    private Drawable hourHand;
    private Drawable alarmHand;

    private String timeZoneId;
    private boolean alarmHandHidden = true;

    /**
     * Intrinsic face size used by onMeasure; both stay 0 when there is no face drawable.
     */
    private int dialWidth;
    private int dialHeight;

    /**
     * Kept in clock units, not degrees: minutes run 0-59 and hours carry a fraction, and onDraw
     * converts them.
     */
    private float minuteAngle;
    private float hourAngle;
    private float alarmAngle;

    private final Handler handler = new Handler();

    public AnalogClock(Context context) {
        this(context, null);
    }

    public AnalogClock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnalogClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.context.getResources();
        // Indices 0 to 3 hold the face, hour, minute and alarm drawables; a missing one stays null
        // and is skipped when drawing.
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.AnalogClock, defStyle, 0);
        if (a != null) {
            try {
                faceDrawable = a.getDrawable(0);
                hourHand = a.getDrawable(1);
                minuteHand = a.getDrawable(2);
                alarmHand = a.getDrawable(3);
            } finally {
                a.recycle();
            }
        }
        currentTime = new Time();
        alarmTime = new Time();
        if (faceDrawable != null) {
            dialWidth = faceDrawable.getIntrinsicWidth();
            dialHeight = faceDrawable.getIntrinsicHeight();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            Context context = getContext();
            if (!registered && context != null) {
                registered = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_TIME_TICK);
                filter.addAction(Intent.ACTION_TIME_CHANGED);
                filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
                context.registerReceiver(timeZoneReceiver, filter, null, handler);
            }
            // A fresh Time in the default zone drops any zone set by an earlier time-zone
            // broadcast.
            currentTime = new Time();
            // Make sure we update to the current time
            updateTime();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isInEditMode() && registered) {
            Context context = getContext();
            if (context != null) {
                context.unregisterReceiver(timeZoneReceiver);
            }
            registered = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        float scale = 1.0f;

        // Scale only ever shrinks: a 200x200 face with an at-most width of 150 and an unspecified
        // height gives 0.75, so 150x150 is requested.
        if (widthMode != MeasureSpec.UNSPECIFIED && widthSize < dialWidth) {
            scale = widthSize / (float) dialWidth;
        }
        if (heightMode != MeasureSpec.UNSPECIFIED && heightSize < dialHeight) {
            float scaleH = heightSize / (float) dialHeight;
            if (scaleH < scale) {
                scale = scaleH;
            }
        }

        setMeasuredDimension(
                resolveSizeAndState((int) (dialWidth * scale), widthMeasureSpec, 0),
                resolveSizeAndState((int) (dialHeight * scale), heightMeasureSpec, 0)
                );
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        needsUpdate = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Copied to a local so the flag is cleared up front while this pass still resets the
        // bounds.
        boolean updated = needsUpdate;
        if (updated) {
            needsUpdate = false;
        }

        int availableWidth = getWidth();
        int availableHeight = getHeight();

        int dx = availableWidth / 2;
        int dy = availableHeight / 2;

        final Drawable face = faceDrawable;

        // Without a face drawable nothing is drawn; both the dial size and the drawing come from it.
        if (face == null) {
            return;
        }
        int dialWidth = face.getIntrinsicWidth();
        int dialHeight = face.getIntrinsicHeight();

        boolean scaled = false;

        // When the view is smaller than the face, the canvas is scaled about its centre by the
        // tighter ratio, e.g. 0.5 for a 100x150 view and a 200x200 face.
        if (availableWidth < dialWidth || availableHeight < dialHeight) {
            scaled = true;
            float scale = Math.min((float) availableWidth / (float) dialWidth,
                    (float) availableHeight / (float) dialHeight);
            canvas.save();
            canvas.scale(scale, scale, dx, dy);
        }

        if (updated) {
            // The bounds centre the intrinsic size on the view and persist until the next updated
            // pass.
            face.setBounds(dx - (dialWidth / 2), dy - (dialHeight / 2),
                    dx + (dialWidth / 2), dy + (dialHeight / 2));
        }
        face.draw(canvas);

        // Twelve hour units span 360 degrees: at 3:30 hourAngle is 3.5, giving 105 degrees, and 30
        // minutes give 180.
        drawHand(canvas, hourHand, dx, dy, hourAngle / 12.0f * 360.0f, updated);

        drawHand(canvas, minuteHand, dx, dy, minuteAngle / 60.0f * 360.0f, updated);

        if (!alarmHandHidden) {
            // The alarm hour runs 0-23, so 14:00 gives 420 degrees, which rotates the same as 60.
            drawHand(canvas, alarmHand, dx, dy, alarmAngle / 12.0f * 360.0f, updated);
        }

        if (scaled) {
            canvas.restore();
        }
    }


    /**
     * Rotates about the centre so that a drawable laid out for twelve o'clock points at the given
     * angle; save and restore keep the rotation from carrying over to the next hand.
     */
    private void drawHand(Canvas canvas, Drawable drawable, int centerX, int centerY, float degrees,
                          boolean needsUpdate) {
        if (drawable == null) {
            return;
        }
        canvas.save();
        canvas.rotate(degrees, centerX, centerY);
        if (needsUpdate) {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            drawable.setBounds(centerX - (width / 2), centerY - (height / 2),
                    centerX + (width / 2), centerY + (height / 2));
        }
        drawable.draw(canvas);
        canvas.restore();
    }

    private void updateTime() {
        // setToNow fills in the present moment in the Time's own zone; a set timeZoneId then
        // converts both times into that zone.
        currentTime.setToNow();

        if (timeZoneId != null) {
            currentTime.switchTimezone(timeZoneId);
            alarmTime.switchTimezone(timeZoneId);
        }

        minuteAngle = currentTime.minute;

        hourAngle = currentTime.hour + minuteAngle / 60.0f;

        // alarmAngle is derived only here, so an alarm passed to setAlarm shows after the next
        // tick, attach or setTimeZone call.
        alarmAngle = alarmTime.hour + (alarmTime.minute / 60.0f);

        needsUpdate = true;

        updateDescription(currentTime);
    }

    private void updateDescription(Time time) {
        String contentDescription = DateUtils.formatDateTime(context, time.toMillis(false),
                DateUtils.FORMAT_SHOW_TIME);
        setContentDescription(contentDescription);
    }

    /**
     * A null id skips the zone switch; the angles update at once, but no redraw is requested here.
     */
    public void setTimeZone(String id) {
        timeZoneId = id;
        updateTime();
    }

    /**
     * A null alarm always hides the hand; otherwise hideAlarm decides whether it is shown.
     */
    public void setAlarm(Alarm alarm, boolean hideAlarm) {
        if (alarm != null) {
            alarmHandHidden = hideAlarm;
            alarmTime = alarm.getNextAlarmTime();
        } else {
            alarmHandHidden = true;
        }
    }

    /**
     * A zone change rebuilds currentTime in the zone named by the broadcast's extra; every action
     * then runs the posted update and redraw.
     */
    private final BroadcastReceiver timeZoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                String zone = intent.getStringExtra("time-zone");
                currentTime = new Time(TimeZone.getTimeZone(zone).getID());
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateTime();
                    invalidate();
                }
            });
        }
    };

}
