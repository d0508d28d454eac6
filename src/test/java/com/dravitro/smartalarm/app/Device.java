package com.dravitro.smartalarm.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import android.text.format.DateUtils;
import android.text.format.Time;

import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.query.AlarmContract;
import com.dravitro.smartalarm.ui.HomeSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Test support: the device's side of the app's services and alarms. Started services run as
 * Android runs them (one instance per class, stopped by stopService or stopSelf), every media
 * source plays for a minute, and a due alarm's PendingIntent is sent.
 */
public final class Device {

    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    public static void setUp() {
        running.clear();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60_000, 0);
            }
        });
    }

    /** Runs the started services and stops the stopped ones until nothing is left to do. */
    @SuppressWarnings("unchecked")
    public static void runServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int round = 0; round < 5; round++) {
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                if (intent.getComponent() == null) {
                    continue;
                }
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = running.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    running.put(name, controller);
                }
                controller.withIntent(intent).startCommand(0, 1);
            }
            HomeSupport.settle();
            while ((intent = app.getNextStoppedService()) != null) {
                stop(intent.getComponent().getClassName());
            }
            for (String name : running.keySet().toArray(new String[0])) {
                if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                    stop(name);
                }
            }
        }
    }

    public static Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        return controller == null ? null : controller.get();
    }

    private static void stop(String name) {
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** The next alarm the app set, or null. */
    public static ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarms).peekNextScheduledAlarm();
    }

    /** Sends the next alarm's intent, as AlarmManager does when it is due, and runs what it starts. */
    public static void fireAlarm() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(alarm);
        runServices();
    }

    /** Sets the first alarm to ring in the given minutes, with the given changes, and starts its session. */
    public static Alarm session(int minutes, ContentValues values) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        Alarm alarm = AlarmContract.queryAlarms(resolver, AlarmContract.contentUri).get(0);
        Time ring = new Time();
        ring.set(System.currentTimeMillis() + minutes * DateUtils.MINUTE_IN_MILLIS);
        values.put("hour", ring.hour);
        values.put("minutes", ring.minute);
        resolver.update(alarm.getUri(), values, null, null);
        context.startService(AlarmEnableService.createIntent(context, AlarmContract.queryById(resolver, alarm.alarmId)));
        runServices();
        return AlarmContract.queryById(resolver, alarm.alarmId);
    }
}
