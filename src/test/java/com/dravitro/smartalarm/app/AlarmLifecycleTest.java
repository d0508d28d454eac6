/*
 * Drives whole alarm sessions through the UI and through the services that Device runs: starting a
 * session from the alarm screen, letting its alarm fire, then stopping it, snoozing, cancelling
 * the snooze or leaving the alert ringing. After each step the tests run the started services and
 * settle the UI. They then re-read the session's alarm to check its state, the scheduled
 * AlarmManager alarm, the ringing sound, the notification and the fragment shown. current() and
 * ring() rely on startSession having set currentId first.
 */
package com.dravitro.smartalarm.app;

import static com.dravitro.smartalarm.ui.HomeSupport.pastTutorial;
import static com.dravitro.smartalarm.ui.HomeSupport.settle;
import static com.dravitro.smartalarm.ui.HomeSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.format.DateUtils;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.dravitro.smartalarm.constants.AlarmState;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.query.AlarmContract;
import com.dravitro.smartalarm.ui.AlertActivity;
import com.dravitro.smartalarm.ui.HomeActivity;
import com.dravitro.smartalarm.ui.fragment.AlarmPagerFragment;
import com.dravitro.smartalarm.ui.fragment.AlertFragment;
import com.dravitro.smartalarm.ui.fragment.WatchFragment;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class AlarmLifecycleTest extends DeviceTest {


    /**
     * Queries afresh on every call, so each check sees what the services last wrote rather than an
     * alarm read before.
     */
    private Alarm current() {
        return AlarmContract.queryById(app.getContentResolver(), currentId);
    }

    /**
     * Stays zero until startSession finds an enabled alarm, which is what its assertion tests for.
     */
    private long currentId;

    /** Starts a session from the alarm screen, as the user does. */
    private HomeActivity startSession() throws Exception {
        HomeActivity activity = pastTutorial();
        // The cast fails the test unless the alarm pager is the fragment on screen after the
        // tutorial.
        AlarmPagerFragment pager = (AlarmPagerFragment) shown(activity);
        activity.findViewById(R.id.action_start).performClick();
        // The start button starts services; running them before settling lets their database and
        // alarm changes reach the UI.
        Device.runServices();
        settle();
        // If more than one alarm is enabled, the last one listed wins.
        for (Alarm alarm : AlarmContract.queryAlarms(app.getContentResolver(), AlarmContract.contentUri)) {
            if (alarm.state == AlarmState.ENABLED) {
                currentId = alarm.alarmId;
            }
        }
        assertTrue("a session started", currentId != 0);
        return activity;
    }

    @Test
    public void startASessionAndStopIt() throws Exception {
        HomeActivity activity = startSession();
        Alarm alarm = current();
        // A positive sleepRecordId means the session opened a sleep record.
        assertTrue(alarm.sleepRecordId > 0);
        assertNotNull(Device.nextAlarm());
        assertNotNull("recording runs", shadowOf(Device.service(RecordService.class)).getLastForegroundNotification());
        assertTrue(shown(activity) instanceof WatchFragment);

        activity.findViewById(R.id.action_stop).performClick();
        Device.runServices();
        settle();
        // Stopping a session returns the alarm to NONE, unlike dismissing a ringing alarm, which
        // ends in SHARED.
        assertEquals(AlarmState.NONE, current().state);
        assertTrue("recording stopped", shadowOf(Device.service(RecordService.class)).isForegroundStopped());
        assertNull(Device.nextAlarm());
        assertTrue(shown(activity) instanceof AlarmPagerFragment);
    }

    /** The sound the wake-up service plays. */
    private static DataSource playing() {
        // The service's private player field is read by reflection, and the assertion requires the
        // track to be playing at that moment.
        MediaPlayer player = ReflectionHelpers.getField(Device.service(WakeUpMusicService.class), "player");
        assertTrue(player.isPlaying());
        return shadowOf(player).getDataSource();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The session's notification is the one posted under id 101; this returns null once it is
        // cancelled.
        return shadowOf(manager).getNotification(101);
    }

    private HomeActivity ring() throws Exception {
        HomeActivity activity = startSession();
        Device.fireAlarm();
        settle();
        assertEquals(AlarmState.FIRED, current().state);
        return activity;
    }

    @Test
    public void theAlarmFiresAndStopDismissesIt() throws Exception {
        HomeActivity activity = ring();
        assertEquals(DataSource.toDataSource(app, current().wakeUp.musicTrackUri), playing());
        assertNotNull(notification());
        // Ringing also launches AlertActivity, besides switching the home screen to AlertFragment.
        assertEquals(AlertActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shown(activity) instanceof AlertFragment);

        activity.findViewById(R.id.action_stop).performClick();
        settle();
        Device.runServices();
        // Dismissing a ringing alarm leaves it in SHARED, with the wake-up service destroyed and
        // the notification gone.
        assertEquals(AlarmState.SHARED, current().state);
        assertNull(Device.service(WakeUpMusicService.class));
        assertNull(notification());
    }

    @Test
    public void anAlarmWhoseTrackHasNoSoundRingsTheDefaultAlarmSound() throws Exception {
        ContentValues values = new ContentValues();
        // A null track uri must make the wake-up service fall back to the system default alarm
        // sound.
        values.putNull("wake_up_music_track_uri");
        // The session is started through Device.session, so currentId stays unset and this test
        // never reads current().
        Device.session(5, values);
        Device.fireAlarm();
        settle();
        assertEquals(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI), playing());
    }

    @Test
    public void snoozeRingsAgainAndItsCancellationEndsTheAlarm() throws Exception {
        HomeActivity activity = ring();
        long tapped = System.currentTimeMillis();
        activity.findViewById(R.id.action_snooze).performClick();
        settle();
        Device.runServices();
        Alarm snoozed = current();
        assertEquals(AlarmState.SNOOZED, snoozed.state);
        // Ten minutes after the tap, with the seconds dropped.
        long snoozedAt = snoozed.dateSnoozed.toMillis(false);
        // The snooze time is ten minutes after the tap with seconds dropped, so it lies just over
        // nine minutes after tapped. For example, a tap at 07:00:45 snoozes to 07:10:00, which is
        // 9 min 15 s later. The upper bound leaves room for the test's own running time.
        assertTrue(snoozedAt > tapped + 9 * DateUtils.MINUTE_IN_MILLIS
                && snoozedAt <= System.currentTimeMillis() + 10 * DateUtils.MINUTE_IN_MILLIS);
        // The AlarmManager alarm is rescheduled to exactly the snooze time.
        assertEquals(snoozed.dateSnoozed.toMillis(false), Device.nextAlarm().triggerAtTime);
        assertNull(Device.service(WakeUpMusicService.class));

        // The snoozed alarm rings again when its time comes and goes back to FIRED.
        Device.fireAlarm();
        assertEquals(AlarmState.FIRED, current().state);
        activity.findViewById(R.id.action_snooze).performClick();
        settle();
        Device.runServices();

        // Cancelling the second snooze through its broadcast ends the alarm as a dismissal would:
        // SHARED, nothing scheduled and no notification.
        app.sendBroadcast(CancelSnoozeReceiver.createCancelSnoozeIntent(app, current()));
        settle();
        Device.runServices();
        assertEquals(AlarmState.SHARED, current().state);
        assertNull(Device.nextAlarm());
        assertNull(notification());
    }

    @Test
    public void anAlertNobodyStopsIsSilencedWithAMissedNotification() throws Exception {
        ring();
        // Idling the main looper for the wake-up duration runs whatever falls due in that time, as
        // if nobody touched the phone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(current().wakeUp.duration));
        settle();
        Device.runServices();
        assertEquals(AlarmState.SHARED, current().state);
        assertNull(Device.service(WakeUpMusicService.class));
        // The missed notification replaces the ongoing one and can be cleared.
        assertTrue((notification().flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }
}
