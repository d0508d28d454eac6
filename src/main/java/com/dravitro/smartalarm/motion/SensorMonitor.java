/*
 * Finds a source of linear acceleration, registers a listener for it on a dedicated handler
 * thread, and hands each reading to a MotionDetector through a single-thread executor. Sensor
 * callbacks arrive on the handler thread, where they are copied and timestamped. They are then
 * queued so the detector processes samples one at a time in arrival order. startSensors must run
 * before stop or stopAsync. Those methods unregister the last registered listener, then either
 * shut down the executor or queue a final task, and quit the thread.
 */
package com.dravitro.smartalarm.motion;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SensorMonitor {

    private final SensorManager sensorManager;
    private HandlerThread thread;
    private ExecutorService executor;
    private SensorEventBase listener;

    public SensorMonitor(Context context) throws SensorException {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Throwing here means sensorManager is non-null in every constructed instance.
        if (sensorManager == null) {
            throw new SensorException("SensorManager is null");
        }
    }

    public Sensor[] startSensors(MotionDetector listener) throws SensorException {
        Log.d(null, "startAsync()");
        // Each start creates a fresh thread and executor, which replace any earlier ones held in
        // the fields.
        thread = new HandlerThread("SensorManagerListener");
        thread.start();
        Looper looper = thread.getLooper();
        // getLooper returns null when the thread is not alive after starting.
        if (looper == null) {
            throw new SensorException("Failure thread starting");
        }
        Handler handler = new Handler(looper);
        executor = Executors.newSingleThreadExecutor();
        // Sources are tried in order: the default linear acceleration sensor, then a Google Inc.
        // version 3 linear acceleration sensor, then accelerometer plus magnetometer. The returned
        // array lists the sensors actually registered.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        SensorEventBase eventListener;
        //Сенсор линейного ускорения доступен
        if (sensor != null) {
            eventListener = new FusedSensorListener(executor, listener);
            boolean enabled = register(sensor, eventListener, handler);
            if (enabled) {
                return new Sensor[] {sensor};
            }
        }
        //Сенсор линейного ускорения по умолчанию недоступен, ищем сенсор Google Inc. версии 3
        Sensor fallbackSensor = null;
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_LINEAR_ACCELERATION);
        // If several sensors match, the last one in the list is used.
        for (Sensor s : sensors) {
            if (s.getVendor().contains("Google Inc.") && s.getVersion() == 3) {
                fallbackSensor = s;
            }
        }
        if (fallbackSensor != null) {
            eventListener = new FallbackSensorListener(executor, listener);
            if (register(fallbackSensor, eventListener, handler)) {
                return new Sensor[] {fallbackSensor};
            }
        }
        //ни подходящий сенсор линейного ускорения, ни его замену не нашли, ищем "ручную компоновку" из акселерометра и магнитного поля
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) {
            throw new SensorException("Accelerometer sensor type not found");
        }
        Sensor magnetFieldSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magnetFieldSensor == null) {
            throw new SensorException("Magnetic field type not found");
        }
        // The same listener object is registered for both sensors, so the single unregister call
        // in stop or stopAsync removes both.
        eventListener = new FusedSensorListener(executor, listener);
        if (!register(sensor, eventListener, handler)) {
            throw new SensorException("Accelerometer sensor type not found");
        }
        if (!register(magnetFieldSensor, eventListener, handler)) {
            throw new SensorException("Magnetic field type not found");
        }
        return new Sensor[] {sensor, magnetFieldSensor};
    }

    public void stop() {
        Log.d(null, "stop()");
        // Only the listener saved by the last register call is unregistered. After shutdown the
        // executor finishes tasks already queued, and onSensorChanged drops any later events.
        sensorManager.unregisterListener(listener);
        executor.shutdown();
        if (thread != null) {
            thread.quit();
            thread = null;
        }
    }

    public void stopAsync(Runnable runnable) {
        Log.d(null, "stopAsync()");
        sensorManager.unregisterListener(listener);
        // если пул потоков ещё не остановлен, runnable выполнится после уже поставленных задач
        if (!executor.isShutdown() && !executor.isTerminated()) {
            executor.submit(runnable);
            // The executor stays open here; in this document it is shut down when the queued
            // finishRecording calls stop.
            if (thread != null) {
                thread.quit();
                thread = null;
            }
        }
    }

    public boolean isRunning() {
        return thread != null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean register(Sensor sensor, SensorEventBase listener, Handler handler) {
        Log.d(null, "registerListener()");
        this.listener = listener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return sensorManager.registerListener(listener, sensor, 10000, 0, handler);
        }
        return sensorManager.registerListener(listener, sensor, 10000, handler);
    }

    private abstract static class SensorEventBase implements SensorEventListener {

        protected final MotionDetector detector;
        protected final ExecutorService executor;

        private SensorEventBase(ExecutorService executor, MotionDetector detector) {
            this.executor = executor;
            this.detector = detector;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events that arrive after shutdown are dropped rather than submitted to a closed
            // executor.
            if (executor.isShutdown() || executor.isTerminated())
                return;
            final int type = event.sensor.getType();
            // The reading is copied because the framework may reuse event.values after the
            // callback returns, and components the event lacks stay 0. The time is wall-clock time
            // at delivery, not the event timestamp.
            final float[] values = {0.0f, 0.0f, 0.0f};
            final long time = System.currentTimeMillis();
            System.arraycopy(event.values, 0, values, 0, event.values.length);
            executor.submit(new Runnable() {

                @Override
                public void run() {
                    dispatch(type, values, time);
                }
            });
        }

        protected abstract void dispatch(int type, float[] values, long time);
    }

    private static final class FusedSensorListener extends SensorEventBase {

        private FusedSensorListener(ExecutorService executor, MotionDetector detector) {
            super(executor, detector);
        }

        @Override
        protected void dispatch(int type, float[] values, long time) {
            // This listener handles all three types, so one instance can serve either the default
            // linear sensor or the accelerometer and magnetometer pair.
            if (type == Sensor.TYPE_ACCELEROMETER) {
                detector.onAccelerometer(values, time);
            } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
                detector.onMagneticField(values, time);
            } else if (type == Sensor.TYPE_LINEAR_ACCELERATION) {
                detector.onLinearAcceleration(values, time);
            }
        }
    }

    private static final class FallbackSensorListener extends SensorEventBase {

        private FallbackSensorListener(ExecutorService executor, MotionDetector detector) {
            super(executor, detector);
        }

        @Override
        protected void dispatch(int type, float[] values, long time) {
            // Only linear acceleration is forwarded, and it goes through the detector's fallback
            // entry point.
            if (type == Sensor.TYPE_LINEAR_ACCELERATION) {
                detector.onFallbackAcceleration(values, time);
            }
        }
    }

}
