package com.dravitro.smartalarm.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dravitro.smartalarm.constants.AlarmState;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.query.AlarmContract;
import com.dravitro.smartalarm.util.AlarmNotifications;

/**
 * Receives the alert that AlarmScheduler sets and makes the alarm ring: the alarm becomes FIRED,
 * recording and chill-out music stop, the wake-up sound starts and the alert notification and
 * screen are shown.
 */
public class AlertReceiver extends BroadcastReceiver {
    private static final String TAG = AlertReceiver.class.getSimpleName();
    private static final String ACTION = "com.dravitro.smartalarm.googleplay.free.action.ALERT";

    /**
     * The alarm travels as bytes: the system reads the extras of alarm intents and knows none of
     * the app's classes.
     */
    private static final String EXTRA_ALARM = "intent.extra.ALARM_BYTES";

    /**
     * Matches every alert intent (filterEquals), so it finds the pending alert to cancel.
     */
    public static Intent createAlertIntent(Context context) {
        return new Intent(context, AlertReceiver.class).setAction(ACTION);
    }

    public static Intent createAlertIntentForAlarm(Context context, Alarm alarm) {
        return createAlertIntent(context).putExtra(EXTRA_ALARM, alarm.toBytes());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        byte[] bytes = intent.getByteArrayExtra(EXTRA_ALARM);
        if (!ACTION.equals(intent.getAction()) || bytes == null) {
            Log.v(TAG, "Unknown intent, bail.");
            return;
        }
        // The stored alarm is the current one; an alert for a session that was stopped meanwhile
        // is dropped.
        Alarm alarm = AlarmContract.queryById(context.getContentResolver(), Alarm.fromBytes(bytes).alarmId);
        if (alarm == null || (alarm.state != AlarmState.ENABLED && alarm.state != AlarmState.SNOOZED)) {
            Log.v(TAG, "Alarm not running, bail.");
            return;
        }
        Alarm fired = new Alarm(alarm);
        fired.state = AlarmState.FIRED;
        context.getContentResolver().update(fired.getUri(), fired.getChangedValues(alarm), null, null);

        context.startService(RecordService.getStopIntent(context));
        context.stopService(ChillOutMusicService.createStopIntent(context));
        context.startService(WakeUpMusicService.getWakeUpIntent(context, fired));
        AlarmNotifications.showAlarmNotification(context, fired);
    }
}
