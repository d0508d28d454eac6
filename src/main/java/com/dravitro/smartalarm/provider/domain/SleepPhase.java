/*
 * Represents one timed phase of a sleep record, with a phase type and start and end times. A phase
 * is created when it starts, filled from a cursor row, or rebuilt from a parcel. Its duration
 * feeds the timeline segment, and toContentValues turns it back into a row using unprefixed column
 * names.
 */
package com.dravitro.smartalarm.provider.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import com.dravitro.smartalarm.constants.SleepPhaseType;
import com.dravitro.smartalarm.util.ContentValuesHelper;
import com.dravitro.smartalarm.util.CursorHelper;
import com.dravitro.smartalarm.util.ParcelUtils2;
import com.dravitro.smartalarm.provider.query.SleepPhaseTable;
import com.dravitro.smartalarm.ui.widget.graph.Timeline;

public class SleepPhase implements Parcelable {

    public long id;
    public long sleepRecordId;
    public SleepPhaseType type;
    public Time startDate;
    public Time endDate;

    /**
     * Stores the given id as sleepRecordId, while id stays 0 and endDate stays null. endDate has
     * to be set before getDurationSeconds or createTimelineEntry, because both dereference it.
     */
    public SleepPhase(long alarmId, SleepPhaseType type, long startDateMillis) {
        this.sleepRecordId = alarmId;
        this.type = type;
        this.startDate = new Time();
        startDate.set(startDateMillis);
    }

    public SleepPhase(Cursor cursor) {
        id = CursorHelper.getLong(cursor, "sleep_phase__id");
        sleepRecordId = CursorHelper.getInt(cursor, "sleep_phase_sleep_record_id");
        type = CursorHelper.getEnum(cursor, "sleep_phase_type", SleepPhaseType.values());
        startDate = CursorHelper.getTime(cursor, "sleep_phase_start_date");
        endDate = CursorHelper.getTime(cursor, "sleep_phase_end_date");
    }

    public SleepPhase(Parcel source) {
        id = source.readLong();
        sleepRecordId = source.readLong();
        type = ParcelUtils2.readEnum(source, SleepPhaseType.values());
        startDate = ParcelUtils2.readTime(source);
        endDate = ParcelUtils2.readTime(source);
    }

    /**
     * Returns whole seconds from start to end, truncated. For example, 22:00 to 23:30 is 5,400,000
     * ms, which gives 5,400. An end at or before the start gives 0 rather than a negative value.
     */
    public long getDurationSeconds() {
        long diffMillis = endDate.toMillis(false) - startDate.toMillis(false);
        if (diffMillis > 0) {
            return diffMillis / 1000;
        }
        return 0;
    }

    public Timeline.Segment createTimelineEntry(Context context) {
        return type.createSegment(context, startDate.toMillis(false), getDurationSeconds());
    }

    public Uri getUri() {
        return SleepPhaseTable.getItemUri(id);
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // An id of 0 is written as null, which treats the phase as not yet stored; any other id is
        // kept.
        values.put("_id", id == 0 ? null : id);
        values.put("sleep_record_id", sleepRecordId);
        ContentValuesHelper.putEnum(values, "type", type);
        ContentValuesHelper.putTime(values, "start_date", startDate);
        ContentValuesHelper.putTime(values, "end_date", endDate);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(sleepRecordId);
        ParcelUtils2.writeEnum(dest, type);
        ParcelUtils2.writeTime(dest, startDate);
        ParcelUtils2.writeTime(dest, endDate);
    }

    public static final Creator<SleepPhase> CREATOR = new Creator<SleepPhase>() {
        @Override
        public SleepPhase createFromParcel(Parcel source) {
            return new SleepPhase(source);
        }

        @Override
        public SleepPhase[] newArray(int size) {
            return new SleepPhase[size];
        }
    };
}
