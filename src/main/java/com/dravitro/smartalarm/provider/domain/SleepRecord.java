/*
 * Represents one night's sleep tied to an alarm: start and end times, four count-and-duration
 * summaries for deep, light and awake phases and noise, and a share URL with its sync status. A
 * record is started from an alarm, loaded from a cursor row or rebuilt from a parcel. It is
 * written back through toContentValues or writeToParcel, where each summary writes its own values.
 * Duration and efficiency are computed from the times and summaries rather than stored.
 */
package com.dravitro.smartalarm.provider.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import com.dravitro.smartalarm.util.ContentValuesHelper;
import com.dravitro.smartalarm.util.CursorHelper;
import com.dravitro.smartalarm.util.ParcelUtils2;
import com.dravitro.smartalarm.provider.query.SleepRecordTable;

public class SleepRecord implements Parcelable {

    /**
     * Both times are final objects, so the constructors copy into them with set instead of
     * replacing them; anyone changing the times mutates these instances.
     */
    public final Time startDate = new Time();
    public final DeepPhases deepPhases;
    public final LightPhases lightPhases;
    public final AwakePhases awakePhases;
    public final Noise noise;
    public final Time endDate = new Time();
    public long id;
    public long alarmId;

    /**
     * Starts an empty record: the end equals the start, so getDurationSeconds gives 0 until
     * endDate moves. All summaries are zero, there is no share URL and the status is NONE. id
     * stays 0 until it is assigned.
     */
    public SleepRecord(Alarm alarm, Time startDate) {
        this.alarmId = alarm.alarmId;
        this.startDate.set(startDate);
        this.endDate.set(startDate);
        this.deepPhases = new DeepPhases();
        this.lightPhases = new LightPhases();
        this.awakePhases = new AwakePhases();
        this.noise = new Noise();
        this.shareUrl = null;
        this.shareUrlStatus = SyncStatus.NONE;
    }

    /**
     * Reads prefixed column names. The share status code must be a valid SyncStatus ordinal,
     * because fromCode indexes the values array with it.
     */
    public SleepRecord(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("sleep_record__id"));
        alarmId = cursor.getLong(cursor.getColumnIndexOrThrow("sleep_record_alarm_id"));
        startDate.set(CursorHelper.getTime(cursor, "sleep_record_start_date"));
        endDate.set(CursorHelper.getTime(cursor, "sleep_record_end_date"));

        deepPhases = new DeepPhases(cursor);
        lightPhases = new LightPhases(cursor);
        awakePhases = new AwakePhases(cursor);
        noise = new Noise(cursor);

        shareUrl = CursorHelper.getString(cursor, "sleep_record_share_url");
        shareUrlStatus = SyncStatus.fromCode(CursorHelper.getInt(cursor, "sleep_record_share_url_status"));
    }

    /**
     * Reads in exactly the order writeToParcel writes, and each summary consumes its three ints in
     * turn. Adding a field to one side only shifts everything after it.
     */
    public SleepRecord(Parcel source) {
        id = source.readLong();
        alarmId = source.readLong();
        startDate.set(ParcelUtils2.readTime(source));
        endDate.set(ParcelUtils2.readTime(source));

        deepPhases = new DeepPhases(source);
        lightPhases = new LightPhases(source);
        awakePhases = new AwakePhases(source);
        noise = new Noise(source);

        shareUrl = source.readString();
        shareUrlStatus = SyncStatus.fromCode(source.readInt());
    }

    public Uri getUri() {
        return SleepRecordTable.getItemUri(id);
    }

    /**
     * Returns truncated whole seconds, or 0 when the end is not after the start. For example,
     * 23:00 to 07:00 the next day gives 28,800.
     */
    public long getDurationSeconds() {
        long diffMillis = endDate.toMillis(false) - startDate.toMillis(false);
        if (diffMillis > 0) {
            return diffMillis / 1000;
        }
        return 0;
    }

    /**
     * Sums the three phase kinds and leaves noise out. For example, 10,000 deep, 15,000 light and
     * 1,800 awake seconds give 26,800.
     */
    public long getPhaseDurationSum() {
        return deepPhases.durationSeconds + awakePhases.durationSeconds + lightPhases.durationSeconds;
    }

    /**
     * Share of the record not spent awake. For example, 28,800 s total with 1,800 s awake gives
     * 27,000 / 28,800 = 0.9375. With no phase seconds the result is 0. A zero total yields
     * negative infinity, which Math.max turns into 0.
     */
    public float getSleepEfficiency() {
        if (getPhaseDurationSum() > 0) {
            long totalDuration = getDurationSeconds();
            return Math.max(0, (float) (totalDuration - awakePhases.durationSeconds) / totalDuration);
        } else {
            return 0;
        }
    }

    /**
     * Writes unprefixed column names, and an id of 0 goes out as null so the row counts as new.
     * Each summary adds its own count and duration pair.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", id == 0 ? null : id);
        values.put("alarm_id", alarmId);
        ContentValuesHelper.putTime(values, "start_date", startDate);
        ContentValuesHelper.putTime(values, "end_date", endDate);
        deepPhases.putValues(values);
        lightPhases.putValues(values);
        awakePhases.putValues(values);
        noise.putValues(values);
        values.put("share_url", shareUrl);
        values.put("share_url_status", shareUrlStatus.getCode());
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(alarmId);
        ParcelUtils2.writeTime(dest, startDate);
        ParcelUtils2.writeTime(dest, endDate);

        deepPhases.writeToParcel(dest);
        lightPhases.writeToParcel(dest);
        awakePhases.writeToParcel(dest);
        noise.writeToParcel(dest);

        dest.writeString(shareUrl);
        dest.writeInt(shareUrlStatus.getCode());
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("SleepRecord{");
        sb.append("startDate=").append(startDate);
        sb.append(", deepPhases=").append(deepPhases);
        sb.append(", lightPhases=").append(lightPhases);
        sb.append(", awakePhases=").append(awakePhases);
        sb.append(", noise=").append(noise);
        sb.append(", endDate=").append(endDate);
        sb.append(", id=").append(id);
        sb.append(", alarmId=").append(alarmId);
        sb.append(", shareUrl=").append(shareUrl);
        sb.append(", shareUrlStatus=").append(shareUrlStatus);
        sb.append('}');
        return sb.toString();
    }

    /**
     * A new record starts with no URL and with status NONE.
     */
    public String shareUrl;
    public SyncStatus shareUrlStatus;

    public static final Creator<SleepRecord> CREATOR = new Creator<SleepRecord>() {
        @Override
        public SleepRecord createFromParcel(Parcel source) {
            return new SleepRecord(source);
        }

        @Override
        public SleepRecord[] newArray(int size) {
            return new SleepRecord[size];
        }
    };

    /**
     * Persisted by ordinal in both rows and parcels, so reordering or inserting constants changes
     * how stored codes are read back.
     */
    public enum SyncStatus {
        NONE,
        IN_PROGRESS,
        DONE,
        ERROR_NO_CONNECTION,
        ERROR_INVALID_RESPONSE;

        /**
         * A code outside 0 to 4 throws ArrayIndexOutOfBoundsException. For example, 2 maps to
         * DONE.
         */
        public static SyncStatus fromCode(int code) {
            return values()[code];
        }

        public int getCode() {
            return ordinal();
        }
    }

    /**
     * Each summary subclass supplies only two column names. As a result maxDurationSeconds is
     * never read from or written to rows and is 0 when loaded from a cursor, though parcels still
     * carry it.
     */
    public static class DeepPhases extends SleepSummary {

        public DeepPhases() {
        }

        public DeepPhases(Cursor cursor) {
            super(cursor, new String[]{
                    "sleep_record_deep_phases_count", "sleep_record_deep_phases_duration"});
        }

        public DeepPhases(Parcel source) {
            super(source);
        }

        public void putValues(ContentValues values) {
            super.putValues(values, new String[]{"deep_phases_count", "deep_phases_duration"});
        }

    }

    public static class LightPhases extends SleepSummary {

        public LightPhases() {
        }

        public LightPhases(Cursor cursor) {
            super(cursor, new String[]{
                    "sleep_record_light_phases_count", "sleep_record_light_phases_duration"});
        }

        public LightPhases(Parcel source) {
            super(source);
        }

        public void putValues(ContentValues values) {
            super.putValues(values, new String[]{"light_phases_count", "light_phases_duration"});
        }

    }

    public static class AwakePhases extends SleepSummary {

        public AwakePhases() {
        }

        public AwakePhases(Cursor cursor) {
            super(cursor, new String[]{
                    "sleep_record_awake_phases_count", "sleep_record_awake_phases_duration"});
        }

        public AwakePhases(Parcel source) {
            super(source);
        }

        public void putValues(ContentValues values) {
            super.putValues(values, new String[]{"awake_phases_count", "awake_phases_duration"});
        }

    }

    public static class Noise extends SleepSummary {

        public Noise() {
        }

        public Noise(Cursor cursor) {
            super(cursor, new String[]{
                    "sleep_record_noise_count", "sleep_record_noise_duration"});
        }

        public Noise(Parcel source) {
            super(source);
        }

        public void putValues(ContentValues values) {
            super.putValues(values, new String[]{"noise_count", "noise_duration"});
        }
    }
}
