/*
 * Writes and reads nullable values in an Android Parcel. Most writers first put an int marker, 1
 * for present and 0 for null, and the matching reader checks it before reading the payload. A
 * Parcel has no field names, so reads must come in the same order and with the same types as the
 * writes; one mismatch shifts every later read. Booleans take a single byte, and Time is written
 * as a raw long in which 0 stands for null.
 */
package com.dravitro.crm.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParcelUtils {

    private ParcelUtils() {
        // this class shouldn't be instantiated
    }

    public static void writeBoolean(Parcel parcel, boolean value) {
        parcel.writeByte((byte) (value ? 1 : 0));
    }

    public static boolean readBoolean(Parcel parcel) {
        // Any nonzero byte reads as true, which matches the 1 that writeBoolean writes.
        return parcel.readByte() != 0;
    }

    public static void writeString(Parcel parcel, String value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcel.writeString(value);
        }
    }

    public static String readString(Parcel parcel) {
        // Only a marker of exactly 1 reads the string; with 0 nothing more is consumed and null is
        // returned.
        return parcel.readInt() == 1 ?  parcel.readString() : null;
    }

    public static void writeFile(Parcel parcel, File value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcel.writeString(value.getAbsolutePath());
        }
    }

    public static File readFile(Parcel parcel) {
        // Restores the absolute path written by writeFile, so a relative File comes back as an
        // absolute one.
        return parcel.readInt() == 1 ?  new File(parcel.readString()) : null;
    }

    public static void writeJSONObject(Parcel parcel, JSONObject value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcel.writeString(value.toString());
        }
    }

    public static JSONObject readJSONObject(Parcel parcel) {
        JSONObject jsonObject = null;

        if (parcel.readInt() == 1) {
            try {
                // The string has already been consumed when parsing fails, so the parcel stays
                // aligned even though null is returned.
                jsonObject = new JSONObject(parcel.readString());
            } catch (JSONException e) {
            }
        }

        return jsonObject;
    }

    public static void writeTime(Parcel parcel, Time time) {
        if (time == null) {
            // A null Time is written as 0, and readTime turns that back into a fresh, unset Time
            // rather than null. A Time set exactly at the epoch comes back the same way.
            parcel.writeLong(0L);
        } else {
            final long timeInMillis = time.toMillis(false);
            parcel.writeLong(timeInMillis);
        }
    }

    public static Time readTime(Parcel parcel) {
        final Time time = new Time();
        final long timeInMillis = parcel.readLong();
        if (timeInMillis != 0L) {
            time.set(timeInMillis);
        }
        return time;
    }

    public static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        // The marker is read first; with a null creator the method returns null and leaves any
        // object data that followed the marker unread.
        return parcel.readInt() == 0
                || creator == null
                ? null
                : creator.createFromParcel(parcel);
    }

    public static void writeParcelable(Parcel parcel, int flags, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, flags);
        }
    }

    public static <T extends Enum<T>> T readEnum(Parcel parcel, T[] values) {
        if (parcel.readInt() == 0) {
            return null;
        }

        final String stringValue = parcel.readString();
        // Constants travel by name(), so reordering the enum keeps old parcels readable, but a
        // renamed constant's old name reads back as null.
        for (T value : values) {
            // check if value is found
            if (value.name().equals(stringValue)) {
                return value;
            }
        }

        return null;
    }

    public static <T extends Enum<T>> void writeEnum(Parcel parcel, T value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcel.writeString(value.name());
        }
    }
}
