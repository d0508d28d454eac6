/*
 * Defines aggregate columns over sleep sounds: the number of rows and the sum of durationSeconds,
 * with the max column fixed at 0. Over zero rows, the count is 0 and the sum is NULL.
 */
package com.dravitro.smartalarm.provider.query;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public final class SleepSummarySoundTable {

    public static final Uri CONTENT_URI = Uri.parse("content://com.dravitro.smartalarm.googleplay.free/sleep_summary_sound");
    public static final String[] PROJECTION = {
            "sleep_summary_sound_count",
            "sleep_summary_sound_durationSeconds",
            "sleep_summary_sound_max"
    };
    public static final Map<String, String> PROJECTION_MAP = new HashMap<>();

    static {
        PROJECTION_MAP.put("sleep_summary_sound_count", "COUNT(*) AS sleep_summary_sound_count");
        PROJECTION_MAP.put("sleep_summary_sound_durationSeconds", "SUM(durationSeconds) AS sleep_summary_sound_durationSeconds");
        // Unlike the record summary, this column is the constant 0 rather than a MAX over
        // durations.
        PROJECTION_MAP.put("sleep_summary_sound_max", "0 AS sleep_summary_sound_max");
    }
}
