/*
 * Defines the built-in alarm sounds as three parallel arrays indexed the same way (a key name, a
 * title string resource and a raw audio resource), plus a default duration. Index i means the same
 * sound in each array: index 2 is music_spring_melody, R.string.music_spring_melody and
 * R.raw.music_spring_melody.
 */
package com.dravitro.smartalarm;

import com.dravitro.smartalarm.googleplay.free.R;

import java.util.concurrent.TimeUnit;

/**
 * Collect static data of music / sound
 */
public final class SmartAlarmMusic {

    /**
     * Twenty entries. Adding, removing or reordering a sound has to be done in all three arrays at
     * once, or a lookup by index will pair a name with the wrong title or audio.
     */
    public static final String[] musicNames = {
        "music_a_new_day",
        "music_tender_trio",
        "music_spring_melody",
        "music_rainforest_music",
        "music_perfect_girl",
        "music_maribma",
        "music_gentle_touch",
        "music_forest_birds",
        "music_fashion",
        "music_beach_and_seagulls",
        "music_cicadas",
        "music_fireplace",
        "music_mediterranean_beach",
        "music_niagara",
        "music_ocean_waves",
        "music_raining_in_backyard",
        "music_storm_with_thunder",
        "music_stream_running_water",
        "music_white_noise",
        "music_wild_life_in_forest"
    };

    /**
     * Title string resources, in the same order as musicNames.
     */
    public static final int[] musicNameResIds = {
        R.string.music_a_new_day,
        R.string.music_tender_trio,
        R.string.music_spring_melody,
        R.string.music_rainforest_music,
        R.string.music_perfect_girl,
        R.string.music_maribma,
        R.string.music_gentle_touch,
        R.string.music_forest_birds,
        R.string.music_fashion,
        R.string.music_beach_and_seagulls,
        R.string.music_cicadas,
        R.string.music_fireplace,
        R.string.music_mediterranean_beach,
        R.string.music_niagara,
        R.string.music_ocean_waves,
        R.string.music_raining_in_backyard,
        R.string.music_storm_with_thunder,
        R.string.music_stream_running_water,
        R.string.music_white_noise,
        R.string.music_wild_life_in_forest
    };

    /**
     * Raw audio resources, also in musicNames order; they come from the googleplay.free R class,
     * so that build's resources must define every listed id.
     */
    public static final int[] musicResIds = {
        R.raw.music_a_new_day,
        R.raw.music_tender_trio,
        R.raw.music_spring_melody,
        R.raw.music_rainforest_music,
        R.raw.music_perfect_girl,
        R.raw.music_maribma,
        R.raw.music_gentle_touch,
        R.raw.music_forest_birds,
        R.raw.music_fashion,
        R.raw.music_beach_and_seagulls,
        R.raw.music_cicadas,
        R.raw.music_fireplace,
        R.raw.music_mediterranean_beach,
        R.raw.music_niagara,
        R.raw.music_ocean_waves,
        R.raw.music_raining_in_backyard,
        R.raw.music_storm_with_thunder,
        R.raw.music_stream_running_water,
        R.raw.music_white_noise,
        R.raw.music_wild_life_in_forest
    };

    /**
     * Five minutes converted to milliseconds, which is 300000, stored as a float.
     */
    public static final float DEFAULT_DURATION_MS = TimeUnit.MILLISECONDS
            .convert(5L, TimeUnit.MINUTES);
}
