/*
 * Represents a sound clip recorded during sleep: its start time, length in seconds and file path.
 * Instances are only read from a cursor row or a parcel. Every field except id is final, and
 * equality compares all four values.
 */
package com.dravitro.smartalarm.provider.domain;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import com.dravitro.smartalarm.util.CursorHelper;
import com.dravitro.smartalarm.util.ParcelUtils2;
import com.dravitro.smartalarm.provider.query.SleepSoundTable;

import java.io.File;

public class SleepSound implements Parcelable {

    public final Time startDate;
    public final int durationSeconds;
    public final File path;
    public long id;

    /**
     * Reads prefixed columns; the duration column name is camel-cased, unlike the others.
     */
    public SleepSound(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("sleep_sound__id"));
        startDate = CursorHelper.getTime(cursor, "sleep_sound_start_date");
        durationSeconds = cursor.getInt(cursor.getColumnIndexOrThrow("sleep_sound_durationSeconds"));
        path = CursorHelper.getFile(cursor, "sleep_sound_path");
    }

    /**
     * Reads in the order writeToParcel writes: id, start, duration, path.
     */
    public SleepSound(Parcel source) {
        id = source.readLong();
        startDate = ParcelUtils2.readTime(source);
        durationSeconds = source.readInt();
        path = ParcelUtils2.readFile(source);
    }

    public Uri getUri() {
        return SleepSoundTable.getItemUri(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        ParcelUtils2.writeTime(dest, startDate);
        dest.writeInt(durationSeconds);
        ParcelUtils2.writeFile(dest, path);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("SleepSound{");
        sb.append("startDate=").append(startDate);
        sb.append(", durationSeconds=").append(durationSeconds);
        sb.append(", path=").append(path);
        sb.append(", id=").append(id);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Start times are compared with Time.compare rather than by reference, so two Time objects
     * holding the same moment match. A null path equals only a null path.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SleepSound)) return false;

        SleepSound that = (SleepSound) o;

        if (durationSeconds != that.durationSeconds) return false;
        if (id != that.id) return false;
        if (path != null ? !path.equals(that.path) : that.path != null) return false;
        if (Time.compare(startDate, that.startDate) != 0) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the start as epoch milliseconds so it agrees with the time check in equals. The
        // id is folded from 64 to 32 bits by xoring its two halves.
        int result = Long.valueOf(startDate.toMillis(false)).hashCode();
        result = 31 * result + durationSeconds;
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (int) (id ^ (id >>> 32));
        return result;
    }

    public static final Creator<SleepSound> CREATOR = new Creator<SleepSound>() {
        @Override
        public SleepSound createFromParcel(Parcel source) {
            return new SleepSound(source);
        }

        @Override
        public SleepSound[] newArray(int size) {
            return new SleepSound[size];
        }
    };
}
