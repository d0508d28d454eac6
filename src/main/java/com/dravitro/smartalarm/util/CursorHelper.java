/*
 * Reads typed values from Cursor columns and turns SQL NULL into defaults: 0 for numbers, null for
 * strings, files, URIs and enums, and an unset Time. Each overload that takes a column name
 * resolves the index with getColumnIndexOrThrow, so a missing column throws instead of reading a
 * wrong one. Times, enums, files and URIs are decoded in the stored forms that ContentValuesHelper
 * writes.
 */
package com.dravitro.smartalarm.util;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.File;

public final class CursorHelper {

    public static long getLong(Cursor cursor, String columnName) {
        return getLong(cursor, cursor.getColumnIndexOrThrow(columnName));
    }

    public static long getLong(Cursor cursor, int columnIndex) {
        return cursor.isNull(columnIndex) ? 0L : cursor.getLong(columnIndex);
    }

    public static int getInt(Cursor cursor, String columnName) {
        return getInt(cursor, cursor.getColumnIndexOrThrow(columnName));
    }

    public static int getInt(Cursor cursor, int columnIndex) {
        return cursor.isNull(columnIndex) ? 0 : cursor.getInt(columnIndex);
    }

    public static String getString(Cursor cursor, String columnName) {
        return getString(cursor, cursor.getColumnIndexOrThrow(columnName));
    }

    public static String getString(Cursor cursor, int columnIndex) {
        return cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);
    }

    public static Time getTime(Cursor cursor, String columnName) {
        return getTime(cursor, cursor.getColumnIndexOrThrow(columnName));
    }

    public static Time getTime(Cursor cursor, int columnIndex) {
        // The column holds seconds; zero, negative or NULL values leave the Time unset, so 0
        // written for a null time comes back as an unset Time.
        final long timeInSec = !cursor.isNull(columnIndex) ? cursor.getLong(columnIndex) : 0;
        final Time time = new Time();
        if (timeInSec > 0) {
            time.set(timeInSec * 1000);
        }
        return time;
    }

    public static File getFile(Cursor cursor, String columnName) {
        return getFile(cursor, cursor.getColumnIndexOrThrow(columnName));
    }

    public static File getFile(Cursor cursor, int columnIndex) {
        final String path = getString(cursor, columnIndex);
        // An empty path is treated like NULL, so no File is built for an empty string.
        return !TextUtils.isEmpty(path) ? new File(path) : null;
    }

    public static Uri getUri(Cursor cursor, String columnName) {
        return getUri(cursor, cursor.getColumnIndexOrThrow(columnName));
    }

    public static Uri getUri(Cursor cursor, int columnIndex) {
        // Only NULL gives null; any other string, even an empty one, is parsed.
        return cursor.isNull(columnIndex) ? null : Uri.parse(cursor.getString(columnIndex));
    }

    public static <T extends Enum<T>> T getEnum(Cursor cursor, String columnName, T[] values) {
        return getEnum(cursor, cursor.getColumnIndexOrThrow(columnName), values);
    }

    /**
     * Finds the constant by a linear scan of the given array. An ordinal with no match, such as
     * the -1 that putEnum writes for null, returns null.
     */
    public static <T extends Enum<T>> T getEnum(Cursor cursor, int columnIndex, T[] values) {
        T res = null;
        if (!cursor.isNull(columnIndex)) {
            int enumOrdinal = cursor.getInt(columnIndex);
            for (T value : values) {
                if (value.ordinal() == enumOrdinal) {
                    res = value;
                    break;
                }
            }
        }

        return res;
    }
}
