/*
 * Holds one alarm's schedule and state as a mutable value, together with three nested settings
 * groups, and converts it between a database cursor, a Parcel, a byte array and ContentValues. A
 * cursor row or a parcel fills every field through the matching constructor. writeToParcel writes
 * the same fields in the same order, and toBytes and fromBytes wrap that parcel form in a byte
 * array. getChangedValues compares an edited copy with a second alarm so that only the changed
 * columns are written back. The time helpers work out the next ring time or today's ring time from
 * hour and minutes, and a future snooze time takes precedence.
 */
package com.dravitro.smartalarm.provider.domain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.dravitro.smartalarm.SmartAlarmMusic;
import com.dravitro.smartalarm.constants.AlarmState;
import com.dravitro.smartalarm.constants.ClockFace;
import com.dravitro.smartalarm.constants.RingtoneSource;
import com.dravitro.smartalarm.provider.query.AlarmContract;
import com.dravitro.smartalarm.util.ContentValuesHelper;
import com.dravitro.smartalarm.util.CursorHelper;
import com.dravitro.smartalarm.util.ParcelUtils2;

/**
 * Equality covers every field, including the three nested groups. hashCode uses the same fields,
 * and the two Time fields are compared with Time.compare in equals.
 */
public class Alarm implements Parcelable {
    public static final Creator<Alarm> CREATOR = new AlarmCreator();
    /**
     * The three nested groups are final references. The copy constructor gives each copy its own
     * instances, so editing a copy's groups leaves the original untouched.
     */
    public final WakeUp wakeUp;
    public final ChillOut chillOut;
    public final SleepMode sleepMode;
    public long alarmId;
    public long sleepRecordId;
    public AlarmState state;
    public int hour;
    public int minutes;
    public ClockFace currentWatch = ClockFace.ANALOG;
    /**
     * Both Time fields are final, and the constructors fill them in place with set. A copy
     * therefore duplicates their values rather than sharing the objects.
     */
    public final Time dateStarted = new Time();
    public final Time dateSnoozed = new Time();

    /**
     * Reads columns by their alarm_-prefixed names. getColumnIndexOrThrow makes a missing column
     * throw IllegalArgumentException instead of reading a wrong index.
     */
    public Alarm(Cursor cursor) {
        alarmId = cursor.getLong(cursor.getColumnIndexOrThrow("alarm__id"));
        sleepRecordId = cursor.getLong(cursor.getColumnIndexOrThrow("alarm_sleep_record_id"));
        state = CursorHelper.getEnum(cursor, "alarm_state", AlarmState.values());
        hour = cursor.getInt(cursor.getColumnIndexOrThrow("alarm_hour"));
        minutes = cursor.getInt(cursor.getColumnIndexOrThrow("alarm_minutes"));
        currentWatch = CursorHelper.getEnum(cursor, "alarm_current_watch", ClockFace.values());
        dateStarted.set(CursorHelper.getTime(cursor, "alarm_date_started"));
        dateSnoozed.set(CursorHelper.getTime(cursor, "alarm_date_snoozed"));
        wakeUp = new WakeUp(cursor);
        chillOut = new ChillOut(cursor);
        sleepMode = new SleepMode(cursor);
    }

    /**
     * Must read values in exactly the order writeToParcel writes them: ids, state, hour, minutes,
     * clock face, the two times, then wakeUp, chillOut and sleepMode. Any mismatch shifts every
     * later read.
     */
    public Alarm(Parcel parcel) {
        alarmId = parcel.readLong();
        sleepRecordId = parcel.readLong();
        state = ParcelUtils2.readEnum(parcel, AlarmState.values());
        hour = parcel.readInt();
        minutes = parcel.readInt();
        currentWatch = ParcelUtils2.readEnum(parcel, ClockFace.values());
        dateStarted.set(ParcelUtils2.readTime(parcel));
        dateSnoozed.set(ParcelUtils2.readTime(parcel));
        wakeUp = new WakeUp(parcel);
        chillOut = new ChillOut(parcel);
        sleepMode = new SleepMode(parcel);
    }

    /**
     * Copies every field. Each nested group gets a new instance, and the times are copied by
     * value.
     */
    public Alarm(Alarm alarm) {
        alarmId = alarm.alarmId;
        sleepRecordId = alarm.sleepRecordId;
        state = alarm.state;
        hour = alarm.hour;
        minutes = alarm.minutes;
        currentWatch = alarm.currentWatch;
        dateStarted.set(alarm.dateStarted);
        dateSnoozed.set(alarm.dateSnoozed);
        wakeUp = new WakeUp(alarm.wakeUp);
        chillOut = new ChillOut(alarm.chillOut);
        sleepMode = new SleepMode(alarm.sleepMode);
    }

    /**
     * Rebuilds an alarm from bytes produced by toBytes. The bytes are loaded into a pooled Parcel,
     * and the parcel is recycled once the new Alarm has read its values out.
     */
    public static Alarm fromBytes(byte[] bytes) {
        Parcel obtain = Parcel.obtain();
        obtain.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the read position at the end of the data, so it is rewound before the
        // constructor reads.
        obtain.setDataPosition(0);
        Alarm alarm = CREATOR.createFromParcel(obtain);
        obtain.recycle();
        return alarm;
    }

    /**
     * Returns the next minute at which the alarm should ring. The current time is cut to whole
     * minutes, and a snooze time later than that wins outright; the dateSnoozed instance itself is
     * returned, so changing the result changes this alarm. Otherwise a ring time at or before the
     * current minute moves to tomorrow. For example, at 07:30 an alarm for 07:15 or 07:30 gives
     * tomorrow, while one for 08:00 gives today at 08:00.
     */
    public Time getNextAlarmTime() {
        Time time = new Time();
        time.setToNow();
        time.second = 0;
        time.normalize(false);
        if (dateSnoozed.after(time)) {
            time = dateSnoozed;
        } else {
            int currHour = time.hour;
            int currMinute = time.minute;
            if (hour < currHour || (hour == currHour && minutes <= currMinute)) {
                // Adding a day in milliseconds lets Time carry the date across month and year
                // ends. Hour and minute are overwritten next, so any hour shift from a
                // daylight-saving change is discarded, and normalize recomputes the remaining
                // fields.
                time.set(time.toMillis(false) + DateUtils.DAY_IN_MILLIS);
            }
            time.hour = hour;
            time.minute = minutes;
            time.normalize(false);
        }
        return time;
    }

    /**
     * Like getNextAlarmTime but never rolls over to tomorrow. With no future snooze it returns
     * today's date at the alarm's hour and minute even if that moment has passed; at 09:00, an
     * alarm for 07:15 returns today at 07:15.
     */
    public Time getAlarmTimeToday() {
        Time time = new Time();
        time.setToNow();
        time.second = 0;
        time.normalize(false);
        // As in getNextAlarmTime, a future snooze returns the dateSnoozed instance itself.
        if (dateSnoozed.after(time)) {
            time = dateSnoozed;
        } else {
            time.hour = hour;
            time.minute = minutes;
            time.normalize(false);
        }
        return time;
    }

    public Uri getUri() {
        return AlarmContract.uriForId(alarmId);
    }

    /**
     * Flattens the output of writeToParcel into a byte array that fromBytes can read back, then
     * recycles the pooled Parcel.
     */
    public byte[] toBytes() {
        Parcel obtain = Parcel.obtain();
        writeToParcel(obtain, 0);
        obtain.setDataPosition(0);
        byte[] bytes = obtain.marshall();
        obtain.recycle();
        return bytes;
    }

    /**
     * True while less than SmartAlarmMusic.DEFAULT_DURATION_MS has passed since dateStarted. A
     * dateStarted in the future gives a negative difference and also counts as recent.
     */
    public boolean wasStartedRecently() {
        Time time = new Time();
        time.setToNow();
        boolean recent = time.toMillis(false) - this.dateStarted.toMillis(false) < SmartAlarmMusic.DEFAULT_DURATION_MS;
        return recent;
    }

    /**
     * Builds ContentValues holding only the columns in which this alarm differs from the argument;
     * equal alarms give an empty set. For example, if only hour changed from 7 to 8, the result is
     * just hour=8. The column names here have no alarm_ prefix, unlike the names read from a
     * cursor.
     */
    public ContentValues getChangedValues(Alarm alarm) {
        ContentValues cv = new ContentValues();
        if (alarmId != alarm.alarmId) {
            // An id of 0 is stored as null rather than 0.
            cv.put("_id", alarmId == 0 ? null : alarmId);
        }
        if (sleepRecordId != alarm.sleepRecordId) {
            cv.put("sleep_record_id", sleepRecordId);
        }
        if (state != alarm.state) {
            ContentValuesHelper.putEnum(cv, "state", state);
        }
        if (hour != alarm.hour) {
            cv.put("hour", hour);
        }
        if (minutes != alarm.minutes) {
            cv.put("minutes", minutes);
        }
        if (currentWatch != alarm.currentWatch) {
            ContentValuesHelper.putEnum(cv, "current_watch", currentWatch);
        }
        // Times are compared by value, because != on the Time fields would compare object
        // references.
        if (Time.compare(dateStarted, alarm.dateStarted) != 0) {
            ContentValuesHelper.putTime(cv, "date_started", dateStarted);
        }
        if (Time.compare(dateSnoozed, alarm.dateSnoozed) != 0) {
            ContentValuesHelper.putTime(cv, "date_snoozed", dateSnoozed);
        }
        // Each nested group adds its own column differences only when its equals reports a change,
        // and writes into the same ContentValues. WakeUp uses getWakeUpChangedValues, which writes
        // the wake_up_ columns rather than the inherited chill_out_ ones.
        if (!wakeUp.equals(alarm.wakeUp)) {
            wakeUp.getWakeUpChangedValues(cv, alarm.wakeUp);
        }
        if (!chillOut.equals(alarm.chillOut)) {
            chillOut.getChangedValues(cv, alarm.chillOut);
        }
        if (!sleepMode.equals(alarm.sleepMode)) {
            sleepMode.putChanges(cv, alarm.sleepMode);
        }
        return cv;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the wire format that Alarm(Parcel) reads back. sleepMode's
     * writeToParcel takes no flags argument.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(alarmId);
        parcel.writeLong(sleepRecordId);
        ParcelUtils2.writeEnum(parcel, state);
        parcel.writeInt(hour);
        parcel.writeInt(minutes);
        ParcelUtils2.writeEnum(parcel, currentWatch);
        ParcelUtils2.writeTime(parcel, dateStarted);
        ParcelUtils2.writeTime(parcel, dateSnoozed);
        wakeUp.writeToParcel(parcel, flags);
        chillOut.writeToParcel(parcel, flags);
        sleepMode.writeToParcel(parcel);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Alarm{");
        sb.append("wakeUp=").append(wakeUp);
        sb.append(", chillOut=").append(chillOut);
        sb.append(", sleepMode=").append(sleepMode);
        sb.append(", id=").append(alarmId);
        sb.append(", sleepRecordId=").append(sleepRecordId);
        sb.append(", state=").append(state);
        sb.append(", hour=").append(hour);
        sb.append(", minutes=").append(minutes);
        sb.append(", currentWatch=").append(currentWatch);
        sb.append(", dateStarted=").append(dateStarted);
        sb.append(", dateSnoozed=").append(dateSnoozed);
        sb.append('}');
        return sb.toString();
    }

    /**
     * An identical reference gives true. Otherwise the first differing field, nested groups
     * included, returns false at once.
     */
    @Override
    public boolean equals(Object o) {
        boolean equal = true;
        if (this != o) {
            if (!(o instanceof Alarm)) {
                equal = false;
            } else {
                Alarm alarm = (Alarm) o;
                if (state != alarm.state) return false;
                if (hour != alarm.hour) return false;
                if (alarmId != alarm.alarmId) return false;
                if (sleepRecordId != alarm.sleepRecordId) return false;
                if (minutes != alarm.minutes) return false;
                if (!chillOut.equals(alarm.chillOut)) return false;
                if (currentWatch != alarm.currentWatch) return false;
                if (Time.compare(dateSnoozed, alarm.dateSnoozed) != 0) return false;
                if (Time.compare(dateStarted, alarm.dateStarted) != 0) return false;
                if (!sleepMode.equals(alarm.sleepMode)) return false;
                if (!wakeUp.equals(alarm.wakeUp)) return false;
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        int result = wakeUp.hashCode();
        result = 31 * result + chillOut.hashCode();
        result = 31 * result + sleepMode.hashCode();
        result = 31 * result + (int) (alarmId ^ (alarmId >>> 32));
        result = 31 * result + (int) (sleepRecordId ^ (sleepRecordId >>> 32));
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + hour;
        result = 31 * result + minutes;
        result = 31 * result + (currentWatch != null ? currentWatch.hashCode() : 0);
        // Times are hashed through their millisecond value, so two Time objects holding the same
        // instant give the same hash.
        result = 31 * result + Long.valueOf(dateStarted.toMillis(false)).hashCode();
        result = 31 * result + Long.valueOf(dateSnoozed.toMillis(false)).hashCode();
        return result;
    }

    /**
     * Serves CREATOR and fromBytes. createFromParcel delegates to Alarm(Parcel), which reads from
     * the parcel's current position.
     */
    private static class AlarmCreator implements Creator<Alarm> {
        @Override
        public Alarm createFromParcel(Parcel parcel) {
            return new Alarm(parcel);
        }

        @Override
        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    }

    /**
     * Reuses ChillOut's track, source type and duration fields for the wake-up sound and adds
     * vibrate. Its parcel form is the ChillOut fields followed by vibrate.
     */
    public static class WakeUp extends ChillOut {
        public boolean vibrate;

        public WakeUp(WakeUp wakeUp) {
            super(wakeUp);
            vibrate = wakeUp.vibrate;
        }

        public WakeUp(Cursor cursor) {
            super(cursor);
            // super(cursor) has already filled every field from the chill_out columns. The lines
            // below replace them with the wake-up columns, and enabled is set to true, so a
            // wake-up read from a cursor is always enabled whatever the chill-out flag says.
            this.enabled = true;
            this.musicTrackId = cursor.getLong(cursor.getColumnIndexOrThrow("alarm_wake_up_music_track_id"));
            musicTrackUri = CursorHelper.getUri(cursor, "alarm_wake_up_music_track_uri");
            musicType = RingtoneSource.fromId(CursorHelper.getInt(cursor, "alarm_wake_up_music_track_type"));
            this.duration = cursor.getInt(cursor.getColumnIndexOrThrow("alarm_wake_up_window"));
            // Stored as an integer; only the value 1 reads as true.
            this.vibrate = cursor.getInt(cursor.getColumnIndexOrThrow("alarm_wake_up_vibrate")) == 1;
        }

        /**
         * ChillOut(Parcel) consumes the shared fields first, so vibrate must be the last value
         * written by writeToParcel below.
         */
        public WakeUp(Parcel parcel) {
            super(parcel);
            this.vibrate = parcel.readInt() == 1;
        }

        /**
         * Writes only the wake_up_ columns that differ from other. enabled is neither compared nor
         * written here.
         */
        public void getWakeUpChangedValues(ContentValues cv, WakeUp other) {
            if (this.musicTrackId != other.musicTrackId) {
                cv.put("wake_up_music_track_id", this.musicTrackId);
            }
            // Null-aware URI comparison: a change between null and a URI counts as a difference,
            // and two nulls do not.
            if ((this.musicTrackUri != null ? !this.musicTrackUri.equals(other.musicTrackUri) : other.musicTrackUri != null)) {
                ContentValuesHelper.putUri(cv, "wake_up_music_track_uri", this.musicTrackUri);
            }
            if (musicType != other.musicType) {
                cv.put("wake_up_music_track_type", musicType.getId());
            }
            if (this.duration != other.duration) {
                cv.put("wake_up_window", this.duration);
            }
            if (this.vibrate != other.vibrate) {
                cv.put("wake_up_vibrate", this.vibrate ? 1 : 0);
            }
        }

        /**
         * Appends vibrate as 1 or 0 after the ChillOut fields, matching WakeUp(Parcel).
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.vibrate ? 1 : 0);
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer("WakeUp{");
            sb.append("vibrate=").append(vibrate);
            sb.append('}');
            return sb.toString();
        }

        /**
         * The other object must be a WakeUp and pass ChillOut.equals before vibrate is compared.
         */
        @Override
        public boolean equals(Object o) {
            boolean equal = true;
            if (this != o) {
                if (!(o instanceof WakeUp)) {
                    equal = false;
                } else if (!super.equals(o)) {
                    equal = false;
                } else {
                    WakeUp wakeUp = (WakeUp) o;
                    if (vibrate != wakeUp.vibrate) equal = false;
                }
            }
            return equal;
        }

        @Override
        public int hashCode() {
            // Extends the ChillOut hash with vibrate, matching the fields that equals compares.
            int result = super.hashCode();
            result = 31 * result + (vibrate ? 1 : 0);
            return result;
        }
    }

    /**
     * Holds one music setting: whether it is on, which track (by id and playable URI), the track's
     * source type and a duration. A track id of 0 means no track, as isSilent shows.
     */
    public static class ChillOut {
        public long musicTrackId;
        public Uri musicTrackUri;
        public RingtoneSource musicType;
        public int duration;
        public boolean enabled;

        public ChillOut(ChillOut chillOut) {
            enabled = chillOut.enabled;
            musicTrackId = chillOut.musicTrackId;
            musicTrackUri = chillOut.musicTrackUri;
            musicType = chillOut.musicType;
            duration = chillOut.duration;
        }

        public ChillOut(Cursor cursor) {
            // Any non-zero stored value counts as enabled.
            enabled = cursor.getInt(cursor.getColumnIndexOrThrow("alarm_chill_out_music_enabled")) != 0;
            musicTrackId = cursor.getLong(cursor.getColumnIndexOrThrow("alarm_chill_out_music_track_id"));
            musicTrackUri = CursorHelper.getUri(cursor, "alarm_chill_out_music_track_uri");
            musicType = RingtoneSource.fromId(CursorHelper.getInt(cursor, "alarm_chill_out_music_track_type"));
            duration = cursor.getInt(cursor.getColumnIndexOrThrow("alarm_chill_out_duration"));
        }

        public ChillOut(Parcel parcel) {
            enabled = parcel.readInt() != 0;
            musicTrackId = parcel.readLong();
            // The URI is written with ParcelUtils2.writeParcelable, so it must be read with the
            // matching helper and Uri.CREATOR to keep the parcel in step.
            musicTrackUri = ParcelUtils2.readParcelable(parcel, Uri.CREATOR);
            // The source type is stored as its id, not as its enum ordinal, and is mapped back
            // with RingtoneSource.fromId.
            musicType = RingtoneSource.fromId(parcel.readInt());
            duration = parcel.readInt();
        }

        /**
         * True when there is no track (id 0) or the setting is switched off.
         */
        public boolean isSilent() {
            return musicTrackId == 0 || !enabled;
        }

        /**
         * Sets the track id and play URI from the track and always marks the source as
         * APP_INTERNAL. enabled and duration are left unchanged.
         */
        public void setTrack(Context context, MusicTrack track) {
            musicTrackId = track.trackId;
            musicTrackUri = track.getPlayUri(context);
            musicType = RingtoneSource.APP_INTERNAL;
        }

        public void getChangedValues(ContentValues cv, ChillOut other) {
            if (enabled != other.enabled) {
                // enabled is stored here as a boolean, whereas the parcel form and the wake-up
                // vibrate column use 1 and 0.
                cv.put("chill_out_music_enabled", enabled);
            }
            if (this.musicTrackId != other.musicTrackId) {
                cv.put("chill_out_music_track_id", this.musicTrackId);
            }
            if ((this.musicTrackUri != null ? !this.musicTrackUri.equals(other.musicTrackUri) : other.musicTrackUri != null)) {
                ContentValuesHelper.putUri(cv, "chill_out_music_track_uri", this.musicTrackUri);
            }
            if (musicType != other.musicType) {
                cv.put("chill_out_music_track_type", musicType.getId());
            }
            if (this.duration != other.duration) {
                cv.put("chill_out_duration", this.duration);
            }
        }

        /**
         * Order: enabled as 1 or 0, track id, URI, type id, duration. ChillOut(Parcel) reads in
         * the same order, and WakeUp appends vibrate after it.
         */
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(this.enabled ? 1 : 0);
            parcel.writeLong(this.musicTrackId);
            ParcelUtils2.writeParcelable(parcel, flags, this.musicTrackUri);
            parcel.writeInt(this.musicType.getId());
            parcel.writeInt(this.duration);
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("ChillOut{");
            sb.append("enabled=").append(enabled);
            sb.append("musicTrackId=").append(musicTrackId);
            sb.append(", musicTrackUri=").append(musicTrackUri);
            sb.append(", musicType=").append(musicType);
            sb.append(", duration=").append(duration);
            sb.append('}');
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            boolean equal = true;
            if (this != o) {
                if (!(o instanceof ChillOut)) {
                    equal = false;
                } else {
                    ChillOut chillOut = (ChillOut) o;
                    if (enabled != chillOut.enabled) return false;
                    if (duration != chillOut.duration) return false;
                    if (musicTrackId != chillOut.musicTrackId) return false;
                    if (!musicType.equals(chillOut.musicType)) return false;
                    // The final check is true only when the URIs match, and two nulls count as a
                    // match.
                    return !(musicTrackUri != null ? !musicTrackUri.equals(chillOut.musicTrackUri) : chillOut.musicTrackUri != null);
                }
            }
            return equal;
        }

        /**
         * Combines the same five fields that equals compares.
         */
        @Override
        public int hashCode() {
            int result = (int) (musicTrackId ^ (musicTrackId >>> 32));
            result = 31 * result + (musicTrackUri != null ? musicTrackUri.hashCode() : 0);
            result = 31 * result + musicType.hashCode();
            result = 31 * result + duration;
            result = 31 * result + (enabled ? 1 : 0);
            return result;
        }

    }
}
