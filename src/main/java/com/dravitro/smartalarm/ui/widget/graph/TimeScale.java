package com.dravitro.smartalarm.ui.widget.graph;

/**
 * A scale that maps float positions to timestamps.
 */
public class TimeScale {

    private long start;
    private long end;
    private long range;
    private float floatRange;
    private float scale = 1;

    /**
     * @param start The lower value of the scale (ie: the time at position 0).
     * @param end The upper value of the scale.
     */
    /*package.*/ TimeScale(long start, long end) {
        this.start = start;
        this.end = end;
        computeRange();
    }

    /**
     * Keeps the span both as a long and as a float.
     */
    private void computeRange() {
        range = end - start;
        floatRange = range;
    }

    /*package.*/ boolean hasPrecisionLoss() {
        return range != floatRange;
    }

    /*package.*/ void setFloatRange(float range) {
        this.floatRange = range;
        // Example: a span of 1000 with a float range of 100 gives a scale of 0.1, so
        // toTimestamp(50) returns start + 500.
        this.scale = range / this.range;
    }

    /*package.*/ long toTimestamp(float position) {
        return (long) (position / scale) + start;
    }

}
