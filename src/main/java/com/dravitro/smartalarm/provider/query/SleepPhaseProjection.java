/*
 * Maps requested column names to SQL expressions that present a sleep phase row as an image file.
 * The display name is built from the phase's end date, and the size is fixed at zero.
 * buildProjectionMap narrows the shared map to the columns a caller asks for, and falls back to
 * the whole map when none are requested.
 */
package com.dravitro.smartalarm.provider.query;

import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Display name and size columns for the sleep phase image file.
 */
public final class SleepPhaseProjection {

    public static final Uri CONTENT_URI = Uri.parse("content://com.dravitro.smartalarm.googleplay.free/sleep_phase_sleep_record_ref");
    public static final Map<String, String> PROJECTION_MAP = new HashMap<>();

    static {
        // The name is 'smartalarm_' plus the local calendar day of end_date, read as Unix seconds
        // and formatted as yyyyMMdd, plus '.png', giving names like smartalarm_YYYYMMDD.png.
        PROJECTION_MAP.put("_display_name",
                "'smartalarm_' || STRFTIME('%Y%m%d',sleep_phase.end_date, 'unixepoch', 'localtime') || '.png' AS " + MediaStore.MediaColumns.DISPLAY_NAME);
        PROJECTION_MAP.put(MediaStore.MediaColumns.SIZE, "0 AS " + MediaStore.MediaColumns.SIZE);
    }

    /**
     * When projection is null or empty, this returns the shared static map itself, so callers must
     * not change it. Otherwise it builds a new map of the recognized columns and silently drops
     * unknown ones.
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
