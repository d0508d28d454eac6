/*
 * Builds the column list and alias map for a query that joins sleep records with their phases, by
 * merging the definitions from SleepRecordTable and SleepPhaseTable. forEachRecordPhase reads each
 * joined row and passes a callback both a SleepRecord and a SleepPhase built from the same cursor
 * position. getDateUri builds a URI that selects rows by calendar date.
 */
package com.dravitro.smartalarm.provider.query;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dravitro.smartalarm.provider.domain.SleepPhase;
import com.dravitro.smartalarm.provider.domain.SleepRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SleepRecordPhaseJoin {

    public static final Uri CONTENT_URI = Uri.parse("content://com.dravitro.smartalarm.googleplay.free/sleep_record_sleep_phase_ref");
    public static final List<String> PROJECTION_LIST = new ArrayList<>();
    public static final String[] PROJECTION;
    public static final Map<String, String> PROJECTION_MAP;

    static {
        // Order matters: record columns go in first, the record _id is removed, then the phase
        // columns are added, so the single _id refers to sleep_phase._id. That gives 13 - 1 + 6 =
        // 18 list entries. In the map, the removal plus the phase putAll likewise leave _id
        // resolving to sleep_phase._id.
        PROJECTION_LIST.addAll(Arrays.asList(SleepRecordTable.PROJECTION));
        PROJECTION_LIST.remove(BaseColumns._ID); // this column is overriden in phases
        PROJECTION_LIST.addAll(Arrays.asList(SleepPhaseTable.PROJECTION));
        PROJECTION = PROJECTION_LIST.toArray(new String[PROJECTION_LIST.size()]);
        PROJECTION_MAP = new HashMap<>();
        PROJECTION_MAP.putAll(SleepRecordTable.PROJECTION_MAP);
        PROJECTION_MAP.remove(BaseColumns._ID); // this column is overriden in phases
        PROJECTION_MAP.putAll(SleepPhaseTable.PROJECTION_MAP);
    }

    /**
     * Writes the date as year/<y>/month/<m>/day/<d> using String.valueOf, so there is no zero
     * padding; month 3 becomes month/3.
     */
    public static Uri getDateUri(int year, int month, int day) {
        return CONTENT_URI.buildUpon()
                .appendEncodedPath("year")
                .appendEncodedPath(String.valueOf(year))
                .appendEncodedPath("month")
                .appendEncodedPath(String.valueOf(month))
                .appendEncodedPath("day")
                .appendEncodedPath(String.valueOf(day))
                .build();
    }

    /**
     * Both objects are built from the same row, so the callback sees the record repeated once for
     * each of its phases. The cursor is closed in finally even if the callback throws.
     */
    public static void forEachRecordPhase(final ContentResolver contentResolver, final Uri uri, SleepRecordPhaseConsumer action) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, PROJECTION, null, null, null);
            if (cursor != null) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    action.accept(new SleepRecord(cursor), new SleepPhase(cursor));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Receives one record/phase pair per joined row.
     */
    public interface SleepRecordPhaseConsumer {
        void accept(SleepRecord record, SleepPhase phase);
    }
}
