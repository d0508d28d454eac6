package com.dravitro.smartalarm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

    @Test
    public void bootClosesASessionWhoseAlarmTimeHasPassedAndTimeChangesReArmTheAlarm() throws Exception {
        Alarm passed = Device.session(-1, new ContentValues());
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        Alarm closed = AlarmContract.queryById(app.getContentResolver(), passed.alarmId);
        assertEquals(AlarmState.NONE, closed.state);
        assertEquals(0, closed.sleepRecordId);
        assertNull(Device.nextAlarm());

        Alarm running = Device.session(120, new ContentValues());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(Device.nextAlarm().operation);
        broadcast(Intent.ACTION_TIME_CHANGED);
        assertNotNull("re-armed", Device.nextAlarm());
        assertEquals(running.getNextAlarmTime().toMillis(false), Device.nextAlarm().triggerAtTime);
    }
}
