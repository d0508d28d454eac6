/*
 * Holds a count, a total duration and a maximum duration for one kind of sleep event. It can be
 * read from a cursor or parcel and written to ContentValues or a parcel. Callers pass in the
 * column names, and addPhase accumulates phases one at a time.
 */
package com.dravitro.smartalarm.provider.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

public class SleepSummary {

    public int count;
    public int durationSeconds;
    public int maxDurationSeconds;

    public SleepSummary() {
        this(0, 0, 0);
    }

    public SleepSummary(int count, int durationSeconds, int maxDurationSeconds) {
        this.count = count;
        this.durationSeconds = durationSeconds;
        this.maxDurationSeconds = maxDurationSeconds;
    }

    /**
     * columns holds count then duration, with an optional third entry for the maximum; with two
     * entries the maximum is 0.
     */
    public SleepSummary(Cursor cursor, String[] columns) {
        count = cursor.getInt(cursor.getColumnIndexOrThrow(columns[0]));
        durationSeconds = cursor.getInt(cursor.getColumnIndexOrThrow(columns[1]));
        if (columns.length == 3) {
            maxDurationSeconds = cursor.getInt(cursor.getColumnIndexOrThrow(columns[2]));
        } else {
            maxDurationSeconds = 0;
        }
    }

    public SleepSummary(Parcel source) {
        count = source.readInt();
        durationSeconds = source.readInt();
        maxDurationSeconds = source.readInt();
    }

    public void putValues(ContentValues values, String[] columns) {
        values.put(columns[0], count);
        values.put(columns[1], durationSeconds);
        if (columns.length == 3) {
            values.put(columns[2], maxDurationSeconds);
        }
    }

    public void writeToParcel(Parcel dest) {
        dest.writeInt(count);
        dest.writeInt(durationSeconds);
        dest.writeInt(maxDurationSeconds);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("SleepSummary{");
        sb.append("count=").append(count);
        sb.append(", durationSeconds=").append(durationSeconds);
        sb.append(", maxDurationSeconds=").append(maxDurationSeconds);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Clears the count and the total but keeps maxDurationSeconds.
     */
    public void reset() {
        count = 0;
        durationSeconds = 0;
    }

    /**
     * Adds one to the count and adds the phase's clamped seconds to the total, so a 5,400-second
     * phase on top of 3,600 gives 9,000. The compound assignment narrows the long result to int.
     */
    public void addPhase(SleepPhase phase) {
        count++;
        durationSeconds += phase.getDurationSeconds();
    }
}
