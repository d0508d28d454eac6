/*
 * Lists the five movement levels reported during the placement test, each with a threshold and a
 * raw sound resource returned by getSoundResId.
 */
package com.dravitro.smartalarm.motion;

import com.dravitro.smartalarm.googleplay.free.R;

public enum PlacementLevel {
    LEVEL_1(0.03d) {

        @Override
        public int getSoundResId() {
            return R.raw.placement_sound_level_1;
        }
    }, LEVEL_2(0.1d) {

        @Override
        public int getSoundResId() {
            return R.raw.placement_sound_level_2;
        }
    }, LEVEL_3(0.3d) {

        @Override
        public int getSoundResId() {
            return R.raw.placement_sound_level_3;
        }
    }, LEVEL_4(0.6d) {

        @Override
        public int getSoundResId() {
            return R.raw.placement_sound_level_4;
        }
    }, LEVEL_5(1.2d) {

        @Override
        public int getSoundResId() {
            return R.raw.placement_sound_level_5;
        }
    };

    /**
     * The first four values equal the cut points that MotionDetector.analyze uses to choose the
     * level callback.
     */
    public final double threshold;

    private PlacementLevel(double threshold) {
        this.threshold = threshold;
    }

    /**
     * Maps an ordinal, as broadcast by SleepRecorder, back to its constant: fromIndex(2) gives
     * LEVEL_3, while -1 or 5 give null.
     */
    static public PlacementLevel fromIndex(int index) {
        PlacementLevel[] values = PlacementLevel.values();
        return (index < 0 || index >= values.length) ? null : values[index];
    }

    public abstract int getSoundResId();
}
