/*
 * Extends the sleep_sound column map with file-style columns so that a sound row can be served as
 * a WAV file, named from its local start date and with size zero. getOpenableUri builds the URI
 * for this file view. buildProjectionMap narrows the combined map to the columns a caller
 * requests.
 */
package com.dravitro.smartalarm.provider.query;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Sleep sound columns plus display name and size of the sound file.
 */
public final class SleepSoundProjection {

    public static final Uri CONTENT_URI = Uri.parse("content://com.dravitro.smartalarm.googleplay.free/sleep_sound");
    public static final Map<String, String> PROJECTION_MAP = new HashMap<>();

    static {
        // Copying SleepSoundTable's map first keeps every regular sound column available alongside
        // the two file columns.
        PROJECTION_MAP.putAll(SleepSoundTable.PROJECTION_MAP);
        // Produces names like smartalarm_YYYYMMDD.wav from start_date, read as Unix seconds in
        // local time.
        PROJECTION_MAP.put(MediaStore.MediaColumns.DISPLAY_NAME,
                "'smartalarm_' || STRFTIME('%Y%m%d',start_date, 'unixepoch', 'localtime') || '.wav' AS " + MediaStore.MediaColumns.DISPLAY_NAME);
        PROJECTION_MAP.put(MediaStore.MediaColumns.SIZE, "0 AS " + MediaStore.MediaColumns.SIZE);
    }

    /**
     * Puts the segment openable before the id; id 12 gives .../sleep_sound/openable/12.
     */
    public static Uri getOpenableUri(long sleepSound) {
        return ContentUris.appendId(CONTENT_URI.buildUpon().appendEncodedPath("openable"), sleepSound).build();
    }

    /**
     * A null or empty projection returns the shared static map, which callers must not change.
     * Otherwise requested columns without an entry are dropped.
     */
    public static Map<String, String> buildProjectionMap(Uri uri, String[] projection) {
        if (projection == null || projection.length == 0) {
            return PROJECTION_MAP;
        }
        Map<String, String> projectionMap = new HashMap<>();

        for (String column : projection) {
            if (PROJECTION_MAP.containsKey(column)) {
                projectionMap.put(column, PROJECTION_MAP.get(column));
            }
        }
        return projectionMap;
    }
}
