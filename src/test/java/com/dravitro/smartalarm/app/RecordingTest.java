/*
 * Feeds a running session with synthetic sensor and microphone input, then checks what the
 * recording writes. It covers sleep phases, an early alarm when a light phase falls inside the
 * wake-up window, stored WAV clips, and the placement test screen's motion levels. Motion events
 * go straight to the listeners of a linear-acceleration sensor added in setUp, and audio comes
 * from an AudioRecordSource provider installed per test. The tests sleep in real time before
 * settling, giving the recording time to store its results before the provider is read.
 */
package com.dravitro.smartalarm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.media.SoundPool;
import android.net.Uri;
import android.widget.ImageView;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.dravitro.smartalarm.constants.SleepPhaseType;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.domain.SleepPhase;
import com.dravitro.smartalarm.provider.query.AlarmContract;
import com.dravitro.smartalarm.provider.query.SleepPhaseTable;
import com.dravitro.smartalarm.provider.query.SleepSoundTable;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.ui.HomeActivity;
import com.dravitro.smartalarm.ui.HomeSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Sleep recording as a started session runs it: motion from the sensor and noise from the
 * microphone.
 */
public class RecordingTest extends DeviceTest {

    private ContentResolver resolver;
    private SensorManager sensors;
    private Sensor motion;

    @Before
    public void setUp() throws Exception {
        resolver = app.getContentResolver();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The sensor is registered with the shadow manager, so the app's listeners can attach to
        // it and receive the events sent below.
        motion = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensors).addSensor(motion);
    }

    @After
    public void tearDown() throws Exception {
        // The source provider is static, so it is cleared after each test to keep the loud-noise
        // source out of later tests.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Only sleep_mode_noise is set; it decides whether the microphone is recorded besides motion.
     */
    private Alarm session(int minutes, boolean noise) throws Exception {
        ContentValues values = new ContentValues();
        values.put("sleep_mode_noise", noise ? 1 : 0);
        return Device.session(minutes, values);
    }

    /** Moves the phone for the given number of motion levels (128 samples each). */
    private void move(int levels, float amplitude) {
        // Each level is one period of a square wave in x: samples 0 to 63 read 0 and samples 64 to
        // 127 read the amplitude, so 300 levels send 38,400 events.
        for (int i = 0; i < levels * 128; i++) {
            float x = (i / 64) % 2 == 0 ? 0f : amplitude;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(motion, new float[]{x, 0f, 0f}).build());
        }
    }

    private List<SleepPhaseType> phases(Alarm alarm) throws Exception {
        // Half a second of real time, followed by settling, lets the recording store its phases
        // before they are read back in order.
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
        // A long weak stretch followed by stronger motion: the record must begin with an awake
        // phase and end with a light one.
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
        // With the alarm five minutes away, the same motion moves the alarm to within 20 seconds
        // from now.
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
                        // The amplitude follows the time elapsed since start: 8000 between 1 s and
                        // 5 s, and 20 otherwise.
                        long t = System.currentTimeMillis() - start;
                        int amplitude = t > 1000 && t < 5000 ? 8000 : 20;
                        // Writes 16-bit little-endian samples of alternating sign; the i + 1 bound
                        // leaves a trailing odd byte unwritten.
                        for (int i = offset; i + 1 < offset + size; i += 2) {
                            short value = (short) ((sample++ % 2 == 0 ? 1 : -1) * amplitude);
                            buffer[i] = (byte) value;
                            buffer[i + 1] = (byte) (value >> 8);
                        }
                        try {
                            // Paces reads like a real device: a 4400-byte read sleeps 50 ms.
                            Thread.sleep(size / 88);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        return size;
                    }
                };
            }
        });
        // The provider is set before the session starts, so the recording's AudioRecord uses it.
        Alarm alarm = session(120, true);
        // Eight seconds covers the quiet lead-in, the four loud seconds and some quiet after them.
        Thread.sleep(8000);
        HomeSupport.settle();
        Cursor sounds = resolver.query(SleepSoundTable.CONTENT_URI, null, "sleep_sound.sleep_record_id=?",
                new String[]{String.valueOf(alarm.sleepRecordId)}, null);
        // The single loud burst must produce exactly one stored clip for this record.
        assertEquals(1, sounds.getCount());
        sounds.moveToFirst();
        String path = null;
        // The clip's path is any column value ending in .wav; if several columns match, the last
        // one wins.
        for (String column : sounds.getColumnNames()) {
            String value = sounds.getString(sounds.getColumnIndex(column));
            if (value != null && value.endsWith(".wav")) {
                path = value;
            }
        }
        sounds.close();
        // Uri.parse followed by getPath extracts the file path from either a file uri or a plain
        // path before the length is checked.
        assertTrue(path, new java.io.File(Uri.parse(path).getPath()).length() > 44);
    }

    @Test
    public void thePlacementTestShowsAndSoundsTheMotionLevel() throws Exception {
        // Reaches the test screen the way the user does, through settings and then openTestScreen,
        // and runs whatever the screen starts.
        HomeActivity activity = HomeSupport.pastTutorial();
        activity.findViewById(R.id.menu_settings).performClick();
        HomeSupport.settle();
        activity.openTestScreen();
        HomeSupport.settle();
        Device.runServices();
        // A steady reading, as from a phone lying still: the lowest level only.
        for (int i = 0; i < 16; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(motion, new float[]{1f, 0f, 0f}).build());
        }
        Thread.sleep(300);
        HomeSupport.settle();
        assertEquals(R.drawable.ic_test_active, shadowOf(((ImageView) activity.findViewById(R.id.ic_test_1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_test_norm, shadowOf(((ImageView) activity.findViewById(R.id.ic_test_2)).getDrawable()).getCreatedFromResId());
        // Sharp knocks on the table: the highest level.
        for (int i = 0; i < 64; i++) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(motion, new float[]{i % 8 == 0 ? 5f : 0f, 0f, 0f}).build());
        }
        Thread.sleep(300);
        HomeSupport.settle();
        ImageView top = (ImageView) activity.findViewById(R.id.ic_test_5);
        assertEquals(R.drawable.ic_test_active, shadowOf(top.getDrawable()).getCreatedFromResId());
        // The shown fragment's private SoundPool is read by reflection to check that the level-5
        // sound was played.
        SoundPool sounds = ReflectionHelpers.getField(HomeSupport.shown(activity), "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.placement_sound_level_5));

        // Leaving the screen must unregister every sensor listener.
        activity.onBackPressed();
        HomeSupport.settle();
        Device.runServices();
        assertTrue("the test stopped", shadowOf(sensors).getListeners().isEmpty());
    }
}
