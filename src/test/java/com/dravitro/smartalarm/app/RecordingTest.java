package com.dravitro.smartalarm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.net.Uri;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.dravitro.smartalarm.constants.SleepPhaseType;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.domain.SleepPhase;
import com.dravitro.smartalarm.provider.query.AlarmContract;
import com.dravitro.smartalarm.provider.query.SleepPhaseTable;
import com.dravitro.smartalarm.provider.query.SleepSoundTable;
import com.dravitro.smartalarm.sync.SyncSupport;
import com.dravitro.smartalarm.ui.HomeSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

/**
 * Sleep recording as a started session runs it: motion from the sensor and noise from the
 * microphone.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private Application app;
    private ContentResolver resolver;
    private SensorManager sensors;
    private Sensor motion;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        SyncSupport.server(app);
        Device.setUp();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        motion = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensors).addSensor(motion);
    }

    @After
    public void tearDown() throws Exception {
        ShadowAudioRecord.clearSource();
        SyncSupport.resetBackend();
    }

    /** Sets the first alarm to ring in the given minutes, with or without noise recording, and starts its session. */
    private Alarm session(int minutes, boolean noise) throws Exception {
        Alarm alarm = AlarmContract.queryAlarms(resolver, AlarmContract.contentUri).get(0);
        Time ring = new Time();
        ring.set(System.currentTimeMillis() + minutes * DateUtils.MINUTE_IN_MILLIS);
        ContentValues values = new ContentValues();
        values.put("hour", ring.hour);
        values.put("minutes", ring.minute);
        values.put("sleep_mode_noise", noise ? 1 : 0);
        resolver.update(alarm.getUri(), values, null, null);
        app.startService(AlarmEnableService.createIntent(app, AlarmContract.queryById(resolver, alarm.alarmId)));
        Device.runServices();
        return AlarmContract.queryById(resolver, alarm.alarmId);
    }

    /** Moves the phone for the given number of motion levels (128 samples each). */
    private void move(int levels, float amplitude) {
        for (int i = 0; i < levels * 128; i++) {
            float x = (i / 64) % 2 == 0 ? 0f : amplitude;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(motion, new float[]{x, 0f, 0f}).build());
        }
    }

    private List<SleepPhaseType> phases(Alarm alarm) throws Exception {
        Thread.sleep(500);
        HomeSupport.settle();
        final List<SleepPhaseType> types = new ArrayList<>();
        SleepPhaseTable.forEachPhase(resolver, SleepPhaseTable.getRecordPhasesUri(alarm.sleepRecordId),
                new SleepPhaseTable.SleepPhaseConsumer() {
                    @Override
                    public void accept(SleepPhase phase) {
                        types.add(phase.type);
                    }
                });
        return types;
    }

    @Test
    public void motionIsTurnedIntoPhasesOfTheRecord() throws Exception {
        Alarm alarm = session(120, false);
        move(300, 0.05f);
        move(100, 0.25f);
        List<SleepPhaseType> types = phases(alarm);
        assertEquals(SleepPhaseType.SLEEP_PHASE_AWAKE, types.get(0));
        assertEquals(SleepPhaseType.SLEEP_PHASE_LIGHT, types.get(types.size() - 1));
        // Far from the alarm, a light phase does not wake.
        assertEquals(alarm.getNextAlarmTime().toMillis(false), Device.nextAlarm().triggerAtTime);
    }

    @Test
    public void aLightPhaseInsideTheWakeUpWindowRingsEarly() throws Exception {
        Alarm alarm = session(5, false);
        move(300, 0.05f);
        move(100, 0.25f);
        phases(alarm);
        long early = Device.nextAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue("rings in about 20 s, not in 5 min: " + early, early > 0 && early <= 20_000);
    }

    @Test
    public void noiseIsCutIntoStoredSoundClips() throws Exception {
        final long start = System.currentTimeMillis();
        // Quiet for a second, loud for four, then quiet again.
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                return new ShadowAudioRecord.AudioRecordSource() {
                    private int sample;

                    @Override
                    public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                        long t = System.currentTimeMillis() - start;
                        int amplitude = t > 1000 && t < 5000 ? 8000 : 20;
                        for (int i = offset; i + 1 < offset + size; i += 2) {
                            short value = (short) ((sample++ % 2 == 0 ? 1 : -1) * amplitude);
                            buffer[i] = (byte) value;
                            buffer[i + 1] = (byte) (value >> 8);
                        }
                        try {
                            Thread.sleep(size / 88);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        return size;
                    }
                };
            }
        });
        Alarm alarm = session(120, true);
        Thread.sleep(8000);
        HomeSupport.settle();
        Cursor sounds = resolver.query(SleepSoundTable.CONTENT_URI, null, "sleep_sound.sleep_record_id=?",
                new String[]{String.valueOf(alarm.sleepRecordId)}, null);
        assertEquals(1, sounds.getCount());
        sounds.moveToFirst();
        String path = null;
        for (String column : sounds.getColumnNames()) {
            String value = sounds.getString(sounds.getColumnIndex(column));
            if (value != null && value.endsWith(".wav")) {
                path = value;
            }
        }
        sounds.close();
        assertTrue(path, new java.io.File(Uri.parse(path).getPath()).length() > 44);
    }
}
