/*
 * Builds the column list and alias map for a query that joins sleep sounds with their records. It
 * merges SleepRecordTable's definitions with SleepSoundTable's so that the single _id is the
 * sound's.
 */
package com.dravitro.smartalarm.provider.query;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SleepSoundRecordJoin {

    public static final Uri CONTENT_URI = Uri.parse("content://com.dravitro.smartalarm.googleplay.free/sleep_sound_sleep_record_ref");
    public static final List<String> PROJECTION_LIST = new ArrayList<>();
    public static final String[] PROJECTION;
    public static final Map<String, String> PROJECTION_MAP;

    static {
        // The record _id is removed before the sound columns are added, leaving one _id: 12 record
        // columns plus 6 sound columns gives 18. In the map, the sound entry fills the removed
        // slot, so _id resolves to sleep_sound._id.
        PROJECTION_LIST.addAll(Arrays.asList(SleepRecordTable.PROJECTION));
        PROJECTION_LIST.remove(BaseColumns._ID); // this column is overriden in sounds
        PROJECTION_LIST.addAll(Arrays.asList(SleepSoundTable.PROJECTION));
        PROJECTION = PROJECTION_LIST.toArray(new String[PROJECTION_LIST.size()]);
        PROJECTION_MAP = new HashMap<>();
        PROJECTION_MAP.putAll(SleepRecordTable.PROJECTION_MAP);
        PROJECTION_MAP.remove(BaseColumns._ID); // this column is overriden in sounds
        PROJECTION_MAP.putAll(SleepSoundTable.PROJECTION_MAP);
    }
}
