/*
 * Turns sensor readings into movement levels and sleep phase events. Accelerometer and
 * magnetometer readings go through a linear acceleration estimator, while linear acceleration
 * readings skip it. Every path ends in analyze, which feeds a smoothing buffer and, when the
 * buffer yields a result, sums the three smoothed axes. The sum picks one of five level callbacks
 * and is also passed to the sleep tracker, whose events are forwarded to the phase listener. All
 * entry points are synchronized on the instance because the estimator, buffer and tracker state is
 * shared between them.
 */
package com.dravitro.smartalarm.motion;

import android.hardware.Sensor;

import com.dravitro.smartalarm.motion2.AxisSmoother;
import com.dravitro.smartalarm.motion2.LinearAccelerationEstimator;
import com.dravitro.smartalarm.motion2.SleepDetector;

public class MotionDetector {

    private final LinearAccelerationEstimator filter;
    private final AxisSmoother buffer;
    private final SleepDetector tracker;
    private SleepPhaseListener phaseListener;
    private LevelListener levelListener;
    /**
     * Для отладочных целей, возможность извлечать сырые данные сенсоров
     */
    private SensorDataListener rawListener;

    /**
     * @param levelGroupSize размер скользящего фильтра
     */
    public MotionDetector(int levelGroupSize) {
        this.filter = new LinearAccelerationEstimator();
        // levelGroupSize sets the smoothing window; SleepRecorder uses 128 for sleep recording and
        // 16 for the placement test.
        this.buffer = new AxisSmoother(levelGroupSize);
        this.tracker = new SleepDetector();
    }

    /**
     * Слушатель обнаружения фаз сна.
     */
    public void setPhaseListener(SleepPhaseListener listener) {
        this.phaseListener = listener;
    }

    /**
     * Слушатель обнаружения уровня.
     */
    public void setLevelListener(LevelListener listener) {
        this.levelListener = listener;
    }

    /**
     * Слушатель сырых данных.
     */
    public void setRawListener(SensorDataListener listener) {
        this.rawListener = listener;
    }

    public synchronized void onAccelerometer(float[] a, long t) {
        if (rawListener != null) {
            // The raw listener sees the unfiltered reading before any processing.
            rawListener.onSample(Sensor.TYPE_ACCELEROMETER, a, t);
        }
        filter.setAccelerometer(a);
        // Until the estimator reports ready, readings only update its state. After that, each new
        // accelerometer or magnetometer reading triggers a fresh analysis.
        if (filter.isReady()) {
            float[] linear = filter.computeLinearAcceleration();
            analyze(linear, t);
        }
    }

    public synchronized void onMagneticField(float[] m, long t) {
        if (rawListener != null) {
            rawListener.onSample(Sensor.TYPE_MAGNETIC_FIELD, m, t);
        }
        filter.setMagnetometer(m);
        if (filter.isReady()) {
            float[] linear = filter.computeLinearAcceleration();
            analyze(linear, t);
        }
    }

    public synchronized void onLinearAcceleration(float[] x, long t) {
        if (rawListener != null) {
            rawListener.onSample(Sensor.TYPE_LINEAR_ACCELERATION, x, t);
        }
        analyze(x, t);
    }

    public synchronized void onFallbackAcceleration(float[] g, long t) {
        if (rawListener != null) {
            // The type is negated so raw logs can tell the fallback sensor apart from the default
            // linear acceleration sensor, which is logged with the positive type.
            rawListener.onSample(-Sensor.TYPE_LINEAR_ACCELERATION, g, t);
        }
        analyze(g, t);
    }

    public synchronized void analyze(float[] lv, long t) {
        // When addSample returns false nothing else happens; only a true result leads to reading
        // the smoothed triple.
        if (buffer.addSample(lv)) {
            float[] moveMagArray = buffer.getSmoothed();
            float sum = moveMagArray[0] + moveMagArray[1] + moveMagArray[2];
            // Movement means a sum above 0.3, which matches levels 4 and 5 below. For example,
            // smoothed values 0.05, 0.04 and 0.02 sum to 0.11, giving level 3 with move false.
            boolean move = sum > 0.3f;
            if (levelListener != null) {
                if (sum <= 0.03f) {
                    levelListener.onLevel1();
                } else if (sum <= 0.1f) {
                    levelListener.onLevel2();
                } else if (sum <= 0.3f) {
                    levelListener.onLevel3();
                } else if (sum <= 0.6f) {
                    levelListener.onLevel4();
                } else {
                    levelListener.onLevel5();
                }
            }
            if (phaseListener != null) {
                // A new callback object is built for each analysis. The tracker's start, end and
                // alarm-trigger events map to onAwake, onLight and onDeep respectively.
                tracker.process(sum, t, move, new SleepDetector.Callback() {
                    @Override
                    public void onSleepStart(long t) {
                        phaseListener.onAwake(t);
                    }

                    @Override
                    public void onSleepEnd(long t) {
                        phaseListener.onLight(t);
                    }

                    @Override
                    public void onAlarmTrigger(long t) {
                        phaseListener.onDeep(t);
                    }
                });
            }
        }
    }

    public interface SleepPhaseListener {
        /**
         * Обнаружена фаза бодрствования.
         */
        public void onAwake(long t);

        /**
         * Обнаружена фаза лёгкого сна.
         */
        public void onLight(long t);

        /**
         * Обнаружена фаза глубокого сна.
         */
        public void onDeep(long t);
    }

    /**
     * Exactly one of these is called for each smoothed sample, chosen by the summed-movement cut
     * points in analyze.
     */
    public interface LevelListener {

        void onLevel1();

        void onLevel2();

        void onLevel3();

        void onLevel4();

        void onLevel5();
    }

    /**
     * Для отладочных целей, возможность извлечать сырые данные сенсоров
     */
    public interface SensorDataListener {

        void onSample(int sensorType, float[] data, long timeInMillis);
    }
}
