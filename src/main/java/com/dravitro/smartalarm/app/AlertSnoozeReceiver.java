/*
 * Handles the snooze action. After checking the action and the alarm extra, it reloads the stored
 * alarm, stops the wake-up sound and writes the alarm back as SNOOZED with a new snooze time. It
 * then schedules the next alert, shows the snoozed notification and broadcasts the intent that
 * finishes the alert screen.
 */
package com.dravitro.smartalarm.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.dravitro.smartalarm.constants.AlarmState;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.query.AlarmContract;
import com.dravitro.smartalarm.ui.AlertActivity;
import com.dravitro.smartalarm.ui.fragment.SettingsFragment;
import com.dravitro.smartalarm.util.AlarmNotifications;
import com.dravitro.smartalarm.util.AlarmScheduler;

/**
 * Snoozes a ringing alarm: the sound stops and the alarm rings again after the snooze duration of
 * the settings.
 */
public class AlertSnoozeReceiver extends BroadcastReceiver {
    private static final String ACTION = "com.dravitro.smartalarm.googleplay.free.action.ALERT_SNOOZE";

    public static Intent createSnoozeIntent(Context context, Alarm alarm) {
        return new Intent(context, AlertSnoozeReceiver.class).setAction(ACTION)
                .putExtra("intent.extra.ALARM", alarm);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Alarm alarm = intent.getParcelableExtra("intent.extra.ALARM");
        if (!ACTION.equals(intent.getAction()) || alarm == null) {
            return;
        }
        // The new state is built from the stored row, not the intent's copy. An alarm deleted in
        // the meantime is ignored.
        Alarm stored = AlarmContract.queryById(context.getContentResolver(), alarm.alarmId);
        if (stored == null) {
            return;
        }
        context.stopService(WakeUpMusicService.getWakeUpIntent(context));
        Alarm snoozed = new Alarm(stored);
        snoozed.state = AlarmState.SNOOZED;
        // Rounded down to the whole minute: with a 10-minute snooze pressed at 07:30:42, the time
        // is set to 07:40:42, and second 0 then gives 07:40:00.
        snoozed.dateSnoozed.set(System.currentTimeMillis()
                + SettingsFragment.getSnoozeDuration(context) * DateUtils.MINUTE_IN_MILLIS);
        snoozed.dateSnoozed.second = 0;
        snoozed.dateSnoozed.normalize(false);
        // The row is written before setAlarm, so when the next alert arrives AlertReceiver finds
        // the state SNOOZED and lets it ring.
        context.getContentResolver().update(snoozed.getUri(), snoozed.getChangedValues(stored), null, null);

        AlarmScheduler.setAlarm(context, snoozed);
        AlarmNotifications.showSnoozedNotification(context, snoozed);
        context.sendBroadcast(AlertActivity.createFinishIntent());
    }
}
