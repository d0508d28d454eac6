/*
 * Arms, re-arms and disarms the single alarm broadcast that goes to AlertReceiver, then publishes
 * the alarm state to the system. setAlarm and snoozeAlarm both go through scheduleAlarm. That
 * method cancels any pending alert, registers a new PendingIntent for the given time, sends the
 * alarm-changed broadcast with true and writes the formatted next-alarm string to system settings.
 * disableAlarmAlert does the reverse: it can cancel the alert, then it broadcasts false and clears
 * the string by passing zero.
 */
package com.dravitro.smartalarm.util;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.dravitro.smartalarm.app.AlertReceiver;
import com.dravitro.smartalarm.provider.domain.Alarm;

public final class AlarmScheduler {

    private static final String logTag = AlarmScheduler.class.getSimpleName();

    private AlarmScheduler() {
    }

    public static void setAlarm(Context context, Alarm alarm) {
        // The trigger time comes from the alarm itself, so a snooze set earlier is replaced by the
        // alarm's next regular time.
        scheduleAlarm(context, alarm, alarm.getNextAlarmTime());
    }

    public static void snoozeAlarm(Context context, Alarm alarm) {
        // abort existing alarms if any then set specific snooze times
        Time nowTime = TimeFormatter.now();
        // set the time to be 20 sec from now
        nowTime.set(nowTime.toMillis(false) + 20000);
        nowTime.normalize(false);
        scheduleAlarm(context, alarm, nowTime);
    }

    /**
     * When cancelAlert is false, the pending broadcast stays armed, and only the broadcast and the
     * settings string are reset.
     */
    public static void disableAlarmAlert(Context context, boolean cancelAlert) {
        Log.v(logTag, "Disable alarm alert");

        // cancel the pending alert if requested
        if (cancelAlert) {
            // FLAG_NO_CREATE returns an existing PendingIntent or null, so nothing new is created
            // just to be cancelled.
            PendingIntent pintent = PendingIntent.getBroadcast(context, 0, AlertReceiver.createAlertIntent(context),
                    PendingIntent.FLAG_NO_CREATE);

            if (pintent != null) {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.cancel(pintent);
            }
        }

        sendAlarmChangedBroadcast(context, false);
        // Zero tells updateNextAlarmString to store an empty string.
        updateNextAlarmString(context, 0);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @SuppressWarnings("deprecation")
    private static void scheduleAlarm(Context context, Alarm alarm, Time alarmTime) {
        Log.v(logTag, "Alarm {id=" + alarm.alarmId +
                " hour=" + alarm.hour + " minutes=" + alarm.minutes +
                "} dateSnoozed=" + alarm.dateSnoozed.format2445() +
                " alarmTime=" + alarmTime.format2445());

        long timeInMillis = alarmTime.toMillis(false);

        // Intent to fire when alarm times out
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // cancel the last one set
        final Intent checkBeforeIntent = AlertReceiver.createAlertIntent(context);
        // The lookup uses the same request code 0 as the registration below, so only one alert is
        // ever armed, and arming a new one first removes the old one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, checkBeforeIntent, PendingIntent
                .FLAG_NO_CREATE);
        if (pendingIntent != null) {
            am.cancel(pendingIntent);
        }

        final Intent intent = AlertReceiver.createAlertIntentForAlarm(context, alarm);
        // FLAG_CANCEL_CURRENT drops any matching PendingIntent before creating this one, so the
        // extras for this alarm replace stale ones.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // From KitKat on, set may deliver late, so setExact is used there to fire at the requested
        // millisecond.
        if (AppUi.isKitKatOrLater()) {
            am.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        }

        sendAlarmChangedBroadcast(context, true);
        updateNextAlarmString(context, timeInMillis);
    }

    /**
     * Tell the system whether or not the Alarm is set via a broadcast.
     *
     * @param enabled true if its on
     */
    private static void sendAlarmChangedBroadcast(Context context, boolean enabled) {
        Intent alarmChanged = new Intent("android.intent.action.ALARM_CHANGED");
        alarmChanged.putExtra("alarmSet", enabled);
        context.sendBroadcast(alarmChanged);
    }

    private static void updateNextAlarmString(Context context, long timeInMillis) {
        // Zero means no alarm and gives an empty string; any other value is formatted as weekday
        // plus time.
        String timeString = timeInMillis == 0 ? "" : TimeFormatter.formatDateTime(context, timeInMillis);
        Settings.System.putString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, timeString);

        Log.v(logTag, "Setting next alarm string in system to " + (TextUtils.isEmpty(timeString) ? "null" : timeString));
    }
}
