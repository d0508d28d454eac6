/*
 * Writes each raw sensor sample it receives as a text line to a temporary file in the app's
 * external cache folder, for debugging. When constructed disabled, open, onSample and close all
 * return at once. Otherwise open must run first to create the writer, onSample appends one line
 * per sample, and close releases the file.
 */
package com.dravitro.smartalarm.motion;

import android.content.Context;
import android.os.Build;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;

/**
 * Сохраняет сырые данные сенсоров во временный файл.
 */
public class DataLogger implements MotionDetector.SensorDataListener {
    private static final String TAG = DataLogger.class.getSimpleName();

    private PrintWriter writer;
    private boolean enabled;

    public DataLogger(boolean enabled) {
        this.enabled = enabled;
    }

    public void open(Context context) {
        if (!enabled) {
            return;
        }
        File saveFolder = context.getExternalCacheDir();
        // Without a writable cache folder the writer stays null, so every later sample is dropped
        // without error.
        if (!(saveFolder != null && saveFolder.canWrite())) {
            return;
        }
        File file = null;
        try {
            String fileName = createFileName(context);
            // createTempFile appends a random number and the .txt suffix to the prefix, so
            // sessions started in the same second still get distinct files. On any failure the
            // error is logged and writer stays null.
            file = File.createTempFile(fileName, ".txt", saveFolder);
            writer = new PrintWriter(file);
        } catch (Exception e) {
            Log.e(TAG, null, e);
        }
    }

    private static String createFileName(Context context) {
        Time now = new Time();
        now.setToNow();
        // The prefix is manufacturer, model and device with spaces removed, then the package name
        // and the local start time, joined by underscores and ending in a dash.
        return String.format("%s_%s_%s_%s-%s-",
                Build.MANUFACTURER.replace(" ", ""),
                Build.MODEL.replace(" ", ""),
                Build.DEVICE.replace(" ", ""),
                context.getPackageName(),
                now.format("%Y-%m-%d_%H-%M-%S")
        );
    }

    public void close() {
        if (!enabled) {
            return;
        }
        if (writer != null) {
            writer.close();
        }
    }

    @Override
    public void onSample(int sensorType, float[] data, long timeInMillis) {
        if (!enabled) {
            return;
        }
        if (writer != null) {
            // One space-separated line per sample holds the sensor type, three values and the time
            // in milliseconds. MotionDetector passes fallback linear acceleration with a negated
            // type.
            writer.println(sensorType + " " + data[0] + " " + data[1] + " " + data[2] + " " + timeInMillis);
        }
    }
}
