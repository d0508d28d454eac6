/*
 * Checks the action and the alarm extra, then cancels the scheduled alert and hands the alarm to
 * AlertDismissReceiver by broadcast. Unlike the snooze path, it does not reload the alarm from the
 * database.
 */
package com.dravitro.smartalarm.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.util.AlarmScheduler;

/**
 * "Stop" on the snoozed notification: the pending alert is cancelled and the alarm ends as a
 * dismissed one does.
 */
public class CancelSnoozeReceiver extends BroadcastReceiver {
    private static final String ACTION = "com.dravitro.smartalarm.googleplay.free.action.CANCEL_SNOOZE";

    public static Intent createCancelSnoozeIntent(Context context, Alarm alarm) {
        return new Intent(context, CancelSnoozeReceiver.class).setAction(ACTION)
                .putExtra("intent.extra.ALARM", alarm);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Alarm alarm = intent.getParcelableExtra("intent.extra.ALARM");
        if (!ACTION.equals(intent.getAction()) || alarm == null) {
            return;
        }
        // The pending alert is cancelled first, so it cannot fire for this alarm while the dismiss
        // broadcast is still queued.
        AlarmScheduler.disableAlarmAlert(context, true);
        context.sendBroadcast(AlertDismissReceiver.createIntent(context, alarm));
    }
}
