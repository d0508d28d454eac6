/*
 * Writes enums, times, files and URIs into ContentValues in the forms that CursorHelper reads
 * back. An enum is stored as its ordinal, or -1 for null. A time is stored as whole seconds, or 0
 * for null. Files and URIs are stored as strings, or null.
 */
package com.dravitro.smartalarm.util;

import android.content.ContentValues;
import android.net.Uri;
import android.text.format.Time;

import java.io.File;

public final class ContentValuesHelper {

	public static <T extends Enum<T>> void putEnum(ContentValues contentValues, String key, T value) {
		contentValues.put(key, value == null ? -1 : value.ordinal());
	}

	public static void putTime(ContentValues contentValues, final String key, final Time time) {
		// Milliseconds are divided by 1000 and the remainder is cut off, so 1500 ms is stored as
		// 1.
		contentValues.put(key, time == null ? 0 : time.toMillis(false) / 1000);
	}

	public static void putFile(ContentValues contentValues, final String key, final File file) {
		contentValues.put(key, file == null ? null : file.getAbsolutePath());
	}

	public static void putUri(ContentValues contentValues, final String key, final Uri uri) {
		contentValues.put(key, uri == null ? null : uri.toString());
	}
}
