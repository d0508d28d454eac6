/*
 * Holds an alarm's sleep mode settings: a mode type, phase and noise flags, and an alarm strategy.
 * An instance comes from a cursor row, from a parcel or as a copy of another. putChanges writes
 * into ContentValues only the columns that differ from an earlier instance. Reads expect column
 * names prefixed with alarm_, while writes use unprefixed sleep_mode_ names.
 */
package com.dravitro.smartalarm.provider.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import com.dravitro.smartalarm.constants.AlarmStrategy;
import com.dravitro.smartalarm.util.ContentValuesHelper;
import com.dravitro.smartalarm.util.CursorHelper;
import com.dravitro.smartalarm.util.ParcelUtils2;

public class SleepMode {

    public com.dravitro.smartalarm.constants.SleepMode type;
    public boolean phase;
    public boolean noise;
    public AlarmStrategy alarmMode;

    public SleepMode() {
    }

    /**
     * Copies field by field and shares the enum values, so a later putChanges against this copy
     * reports exactly the fields changed afterwards.
     */
    public SleepMode(SleepMode from) {
        this.type = from.type;
        this.phase = from.phase;
        this.noise = from.noise;
        this.alarmMode = from.alarmMode;
    }

    public SleepMode(Cursor cursor) {
        type = CursorHelper.getEnum(cursor, "alarm_sleep_mode_type", com.dravitro.smartalarm.constants.SleepMode.values());
        // Flags are stored as integers and only the value 1 counts as true; any other number reads
        // as false.
        phase = cursor.getInt(cursor.getColumnIndexOrThrow("alarm_sleep_mode_phase")) == 1;
        noise = cursor.getInt(cursor.getColumnIndexOrThrow("alarm_sleep_mode_noise")) == 1;
        alarmMode = CursorHelper.getEnum(cursor, "alarm_sleep_mode_alarm_mode", AlarmStrategy.values());
    }

    /**
     * Reads in the same order writeToParcel writes: type, phase, noise, then alarm strategy.
     * Changing one order without the other shifts every later field.
     */
    public SleepMode(Parcel source) {
        type = ParcelUtils2.readEnum(source, com.dravitro.smartalarm.constants.SleepMode.values());
        phase = source.readInt() == 1;
        noise = source.readInt() == 1;
        alarmMode = ParcelUtils2.readEnum(source, AlarmStrategy.values());
    }

    /**
     * True for every strategy except NO_ALARM.
     */
    public boolean isAlarmModeEnabled() {
        return alarmMode != AlarmStrategy.NO_ALARM;
    }

    public boolean isBestPhaseMode() {
        return alarmMode == AlarmStrategy.BEST_PHASE;
    }

    public boolean isPhaseEnabled() {
        return phase;
    }

    public boolean isNoiseEnabled() {
        return noise;
    }

    /**
     * Adds a column only when its value differs from oldValue, so comparing against an unchanged
     * instance adds nothing. Booleans go out as 1 or 0, which the cursor constructor reads back as
     * true or false.
     */
    public void putChanges(ContentValues values, SleepMode oldValue) {
        if (type != oldValue.type) {
            ContentValuesHelper.putEnum(values, "sleep_mode_type", type);
        }
        if (phase != oldValue.phase) {
            values.put("sleep_mode_phase", phase ? 1 : 0);
        }
        if (noise != oldValue.noise) {
            values.put("sleep_mode_noise", noise ? 1 : 0);
        }
        if (alarmMode != oldValue.alarmMode) {
            ContentValuesHelper.putEnum(values, "sleep_mode_alarm_mode", alarmMode);
        }
    }

    public void writeToParcel(Parcel dest) {
        ParcelUtils2.writeEnum(dest, type);
        dest.writeInt(phase ? 1 : 0);
        dest.writeInt(noise ? 1 : 0);
        ParcelUtils2.writeEnum(dest, alarmMode);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SleepMode)) return false;

        SleepMode sleepMode = (SleepMode) o;

        if (noise != sleepMode.noise) return false;
        if (phase != sleepMode.phase) return false;
        if (alarmMode != sleepMode.alarmMode) return false;
        if (type != sleepMode.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + (phase ? 1 : 0);
        result = 31 * result + (noise ? 1 : 0);
        result = 31 * result + alarmMode.hashCode();
        return result;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("SleepMode{");
        sb.append("type=").append(type);
        sb.append(", phase=").append(phase);
        sb.append(", noise=").append(noise);
        sb.append(", alarmMode=").append(alarmMode);
        sb.append('}');
        return sb.toString();
    }
}
