/*
 * Reads single column values from the current row of an Android Cursor, turning SQL NULL into
 * null, false or an unset Time instead of throwing. Each type comes as a pair: the name-based
 * method resolves the column with getColumnIndexOrThrow, so an unknown column name raises
 * IllegalArgumentException, and then delegates to the index-based method. The caller must have
 * moved the cursor to a valid row before calling any of them.
 */
package com.dravitro.crm.util;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class CursorUtils {

    private CursorUtils() {
        // this class shouldn't be instantiated
    }

    public static boolean optBoolean(Cursor cursor, String columnName) {
        return optBoolean(cursor, cursor.getColumnIndexOrThrow(columnName));
    }

    public static boolean optBoolean(Cursor cursor, int columnIndex) {
        // Only a stored integer of exactly 1 counts as true; NULL, 0, 2 or any other value gives
        // false.
        return !cursor.isNull(columnIndex) ? (cursor.getInt(columnIndex) == 1) : false;
    }

    public static String optString(Cursor cursor, String columnName) {
        return optString(cursor, cursor.getColumnIndexOrThrow(columnName));
    }

    public static String optString(Cursor cursor, int columnIndex) {
        return cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);
    }

    public static Time optTime(Cursor cursor, String columnName) {
        return optTime(cursor, cursor.getColumnIndexOrThrow(columnName));
    }

    public static Time optTime(Cursor cursor, int columnIndex) {
        final long timeInMillis = cursor.isNull(columnIndex) ? 0L : cursor.getLong(columnIndex);

        // convert to milliseconds
        final Time time = new Time();
        // The column holds seconds, so 1500000000 becomes 1500000000000 ms; NULL, 0 or a negative
        // value leaves the Time unset instead of setting it.
        if (timeInMillis > 0L) {
            time.set(timeInMillis * 1000L);
        }
        return time;
    }

    public static File optFile(Cursor cursor, String columnName) {
        return optFile(cursor, cursor.getColumnIndexOrThrow(columnName));
    }

    public static File optFile(Cursor cursor, int columnIndex) {
        final String path = optString(cursor, columnIndex);
        // A NULL column and an empty string both give null, so no File is ever built for an empty
        // path.
        return TextUtils.isEmpty(path) ? null : new File(path);
    }

    public static Uri optUri(Cursor cursor, String columnName) {
        return optUri(cursor, cursor.getColumnIndexOrThrow(columnName));
    }

    public static Uri optUri(Cursor cursor, int columnIndex) {
        return cursor.isNull(columnIndex) ? null : Uri.parse(cursor.getString(columnIndex));
    }

    public static JSONObject optJSONObject(Cursor cursor, String columnName) {
        return optJSONObject(cursor, cursor.getColumnIndexOrThrow(columnName));
    }

    public static JSONObject optJSONObject(Cursor cursor, int columnIndex) {
        JSONObject jsonObject;

        // Text that is not valid JSON is swallowed and reported as null, the same as a NULL
        // column, so callers cannot tell the two cases apart.
        if (!cursor.isNull(columnIndex)) {
            try {
                jsonObject = new JSONObject(cursor.getString(columnIndex));
            } catch (JSONException e) {
                jsonObject = null;
            }
        } else {
            jsonObject = null;
        }

        return jsonObject;
    }

    public static byte[] optBlob(Cursor cursor, int columnIndex) {
        return cursor.isNull(columnIndex) ? null : cursor.getBlob(columnIndex);
    }

    public static <T extends Enum<T>> T optEnum(Cursor cursor, String columnName, T[] values) {
        return optEnum(cursor, cursor.getColumnIndexOrThrow(columnName), values);
    }

    public static <T extends Enum<T>> T optEnum(Cursor cursor, int columnIndex, T[] values) {
        if (cursor.isNull(columnIndex)) {
            return null;
        }

        final String stringValue = cursor.getString(columnIndex);
        // Compares the stored text with each constant's exact, case-sensitive name(); lower-case
        // text or text that matches no constant gives null, the same result as a NULL column.
        for (T value : values) {
            // check if value is found
            if (value.name().equals(stringValue)) {
                return value;
            }
        }

        return null;
    }

}
