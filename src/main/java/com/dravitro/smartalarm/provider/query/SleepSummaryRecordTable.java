/*
 * Defines aggregate columns over sleep records: how many there are, their total duration, and the
 * longest single record, with each length computed as end_date - start_date. Each expression is an
 * aggregate, so an ungrouped query yields one row. Over zero rows, COUNT gives 0 while SUM and MAX
 * give NULL.
 */
package com.dravitro.smartalarm.provider.query;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public final class SleepSummaryRecordTable {

    public static final Uri CONTENT_URI = Uri.parse("content://com.dravitro.smartalarm.googleplay.free/sleep_summary_record");
    public static final String[] PROJECTION = {
            "sleep_summary_record_count",
            "sleep_summary_record_durationSeconds",
            "sleep_summary_record_max"
    };
    public static final Map<String, String> PROJECTION_MAP = new HashMap<>();

    static {
        PROJECTION_MAP.put("sleep_summary_record_count", "COUNT(*) AS sleep_summary_record_count");
        // For example, records lasting 25200 and 3600 seconds give a total of 28800 and a max of
        // 25200.
        PROJECTION_MAP.put("sleep_summary_record_durationSeconds", "SUM(end_date - start_date) AS sleep_summary_record_durationSeconds");
        PROJECTION_MAP.put("sleep_summary_record_max", "MAX(end_date - start_date) AS sleep_summary_record_max");
    }
}
