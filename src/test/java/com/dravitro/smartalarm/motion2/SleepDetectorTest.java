/*
 * Drives SleepDetector with made-up movement levels and checks which sleep callbacks it fires.
 * Every callback is recorded as a "name@time" string in one list, so assertions check both the
 * order and the timestamps. feed moves a shared clock forward before each process call.
 */
package com.dravitro.smartalarm.motion2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SleepDetectorTest {

    private final List<String> events = new ArrayList<>();
    private final SleepDetector detector = new SleepDetector();
    private long when;

    private final SleepDetector.Callback callback = new SleepDetector.Callback() {
        @Override
        public void onSleepStart(long time) {
            events.add("start@" + time);
        }

        @Override
        public void onSleepEnd(long time) {
            events.add("end@" + time);
        }

        @Override
        public void onAlarmTrigger(long time) {
            events.add("alarm@" + time);
        }
    };

    /**
     * Each sample's time is 600 later than the one before, so after feed `when` holds the last
     * sample's time; 300 samples from zero end at 180000.
     */
    private void feed(int samples, float level, boolean flag) {
        for (int i = 0; i < samples; i++) {
            when += 600;
            detector.process(level, when, flag, callback);
        }
    }

    @Test
    public void steadyLevelsReportNothing() {
        feed(1000, 0.1f, false);
        assertEquals(0, events.size());
    }

    @Test
    public void aRisingBlockEndsSleepAndAFlagStartsItAgain() {
        feed(300, 0.1f, false);
        feed(100, 2f, false);
        assertEquals(1, events.size());
        assertEquals("end@" + when, events.get(0));

        // Read before feeding, because feed moves `when`; the one flagged sample gets exactly this
        // time.
        long flagged = when + 600;
        feed(1, 2f, true);
        assertEquals("start@" + flagged, events.get(events.size() - 1));
    }
}
