/*
 * Shows either the current time or a countdown to the next alarm in a text view, beside a
 * CircleClockView. Tapping switches between the two modes once an alarm time is known. While
 * attached, a runnable that reposts itself every minute and the system time broadcasts both call
 * updateTime, which passes the hour and minute to the circle and rewrites the text. The child
 * views are looked up in onFinishInflate, so the layout must supply them before anything else
 * runs.
 */
package com.dravitro.smartalarm.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.util.TimeFormatter;

import java.util.TimeZone;

public class DigitalClockView extends FrameLayout {

    /**
     * 1 shows the clock time and 2 shows the time left until alarmTime; mode 2 reads alarmTime, so
     * alarmTime must be non-null whenever mode is 2.
     */
    private int mode = 1;

    private Time currentTime = new Time();
    private Time alarmTime;

    private CircleClockView clockView;
    private TextView alarmTimeView;
    private TextView alarmDescriptionView;

    private boolean registered;

    public DigitalClockView(Context context) {
        super(context);
    }

    public DigitalClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DigitalClockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        clockView = findViewById(R.id.timer_time);
        alarmTimeView = findViewById(R.id.alarm_time);
        alarmDescriptionView = findViewById(R.id.alarm_time_description);
        alarmDescriptionView.setVisibility(GONE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alarmTime != null) {
                    mode = mode == 1 ? 2 : 1;
                    alarmDescriptionView.setVisibility(mode == 2 ? VISIBLE : GONE);
                    updateTime();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Context context = getContext();
        if (!registered && context != null) {
            registered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            // Broadcasts are delivered on the handler's thread, the thread that built the view.
            context.registerReceiver(timeReceiver, filter, null, handler);
        }
        currentTime = new Time();
        updateTime();
        // Starts the minute loop; each run reposts itself 60 seconds later until
        // onDetachedFromWindow removes it.
        post(tickRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (registered) {
            Context context = getContext();
            if (context != null) {
                context.unregisterReceiver(timeReceiver);
            }
            removeCallbacks(tickRunnable);
            registered = false;
        }
    }

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            updateTime();
            invalidate();
            postDelayed(tickRunnable, 60000);
        }
    };

    private final Handler handler = new Handler();

    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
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

    /**
     * hideAlarm clears alarmTime and falls back to mode 1, after which taps no longer toggle; a
     * shown alarm switches to countdown mode. In both cases the circle receives the alarm time
     * (null clears its dot and preview) and the start time. A null alarm leaves alarmTime and the
     * circle's marks unchanged.
     */
    public void setAlarm(Alarm alarm, boolean hideAlarm, int previewMin) {
        if (alarm != null) {
            if (hideAlarm) {
                mode = 1;
                alarmTime = null;
                alarmDescriptionView.setVisibility(GONE);
            } else {
                mode = 2;
                alarmTime = alarm.getNextAlarmTime();
                alarmDescriptionView.setVisibility(VISIBLE);
            }
            clockView.setAlarmTime(alarmTime, previewMin);
            clockView.setStartTime(alarm.dateStarted);
        } else {
            mode = 1;
            alarmDescriptionView.setVisibility(GONE);
        }
        updateTime();
        invalidate();
    }

    private void updateTime() {
        currentTime.setToNow();
        clockView.setCurrentTime(currentTime.hour, currentTime.minute);
        Context context = getContext();
        if (context != null) {
            if (mode == 1) {
                // In mode 1 the hour passes through formatHour, so devices set to 12-hour time see
                // 1 to 12.
                alarmTimeView.setText(context.getString(R.string.time_template, formatHour(context, currentTime.hour), currentTime.minute));
            } else {
                // Seconds until the alarm, using the full dates of both Times: an alarm at 07:00
                // today read at 08:00 gives -3600, which becomes 82800, or 23 hours.
                long diff = (alarmTime.toMillis(false) - currentTime.toMillis(false)) / 1000L;
                // Alarm time already passed today: count to the same time tomorrow.
                if (diff < 0) diff += 86400L;
                TimeFormatter.ElapsedTime alarm = new TimeFormatter.ElapsedTime(diff);
                alarmTimeView.setText(context.getString(R.string.time_template, alarm.hours, alarm.minutes));
            }
        }
    }


    /**
     * Converts a 0-23 hour for 12-hour display: 0 becomes 12, 13 becomes 1 and 12 stays 12; in
     * 24-hour mode the hour is returned unchanged.
     */
    private int formatHour(Context context, int hour) {
        if (!DateFormat.is24HourFormat(context)) {
            if (hour >= 12) {
                if (hour > 12) hour -= 12;
            } else if (hour == 0) hour = 12;
        }
        return hour;
    }
}
