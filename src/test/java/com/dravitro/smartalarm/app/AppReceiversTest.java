package com.dravitro.smartalarm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.dravitro.smartalarm.constants.AlarmState;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.query.AlarmContract;
import com.dravitro.smartalarm.ui.HomeSupport;

import org.junit.Test;

/**
 * The broadcasts Android sends to the app on boot and on time changes.
 */
public class AppReceiversTest extends DeviceTest {


    private void broadcast(String action) throws Exception {
        app.sendBroadcast(new Intent(action));
        HomeSupport.settle();
        Device.runServices();
    }

    /** A reboot or time change while the session runs: its alert is armed again for its alarm time. */
    private void assertReArmedAfter(String action, Alarm running) throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(Device.nextAlarm().operation);
        broadcast(action);
        assertEquals(AlarmState.ENABLED, AlarmContract.queryById(app.getContentResolver(), running.alarmId).state);
        assertNotNull("re-armed", Device.nextAlarm());
        assertEquals(running.getNextAlarmTime().toMillis(false), Device.nextAlarm().triggerAtTime);
    }

    @Test
    public void bootClosesASessionWhoseAlarmTimeHasPassedAndReArmsOneStillAheadAsTimeChangesDo() throws Exception {
        Alarm passed = Device.session(-1, new ContentValues());
        // It started two minutes ago, before its alarm time.
        ContentValues started = new ContentValues();
        started.put("date_started", passed.dateStarted.toMillis(false) / 1000 - 120);
        app.getContentResolver().update(passed.getUri(), started, null, null);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        Alarm closed = AlarmContract.queryById(app.getContentResolver(), passed.alarmId);
        assertEquals(AlarmState.NONE, closed.state);
        assertEquals(0, closed.sleepRecordId);
        assertNull(Device.nextAlarm());

        // Later today, and overnight: an alarm an hour earlier in the day than the start rings tomorrow.
        assertReArmedAfter(Intent.ACTION_BOOT_COMPLETED, Device.session(120, new ContentValues()));
        assertReArmedAfter(Intent.ACTION_BOOT_COMPLETED, Device.session(-60, new ContentValues()));
        assertReArmedAfter(Intent.ACTION_TIME_CHANGED, Device.session(120, new ContentValues()));
    }
}
