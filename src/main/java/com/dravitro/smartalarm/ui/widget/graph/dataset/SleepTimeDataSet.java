/*
 * Charts sleep durations against the longest duration rounded up to whole hours, with one grid
 * step per hour. Both builders track that maximum as records arrive and set the count to its
 * number of hours. Normalising waits until build, so every record is divided by the final maximum.
 * The data set reads the hour count from the builder and uses it to turn fractions back into hours
 * and minutes for summary labels.
 */
package com.dravitro.smartalarm.ui.widget.graph.dataset;

import android.content.res.Resources;

import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.SleepRecord;
import com.dravitro.smartalarm.ui.widget.graph.GraphView;
import com.dravitro.smartalarm.util.TimeFormatter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SleepTimeDataSet extends SleepDataSet {
    /**
     * Stays 0, so formatLabel scales by hourCount alone.
     */
    private int startHour = 0;
    private int hourCount;
    private final NumberFormat hourFormat;

    public SleepTimeDataSet(HourBuilder builder) {
        super(builder);
        this.hourCount = builder.getHours();

        // Prints minutes as two digits, so 5 becomes 05.
        hourFormat = NumberFormat.getIntegerInstance();
        hourFormat.setMinimumIntegerDigits(2);
        hourFormat.setMaximumIntegerDigits(2);
    }

    @Override
    public String getLabel(int labelNo) {
        final String result;
        // The count equals the number of hours, so the label index is the hour itself; only even
        // hours are shown.
        if (labelNo % 2 > 0) result = "";
        else result = String.valueOf(labelNo);
        return result;
    }

    @Override
    protected String formatLabel(float value) {
        // With 8 hours, 0.6 gives 4.8 h, which is 4 hours and 48 minutes; minutes are truncated.
        final float time = (hourCount - startHour) * value;
        final int hours = (int)time;
        final float min = time - hours;
        final int minutes = (int) (60 * min);

        final String minStr = hourFormat.format(minutes);
        final String hoursStr = String.valueOf(hours);

        return resources.getString(R.string.report_value_time_in_bed, hoursStr, minStr);
    }

    public static HourBuilder createListBuilder(Resources resources) {
        return new TimeListBuilder(resources);
    }

    public static HourBuilder createWeeklyBuilder(Resources resources) {
        return new TimeWeeklyBuilder(resources);
    }

    public static interface HourBuilder extends SleepBuilder<SleepTimeDataSet> {
        int getHours();
    }

    private static class TimeWeeklyBuilder extends SleepWeeklyBuilder<SleepTimeDataSet> implements HourBuilder{

        private int hours;
        /**
         * Longest duration so far, rounded up to whole hours and held in seconds.
         */
        private long maxTime = 0;
        private long minTime = Long.MAX_VALUE;

        public TimeWeeklyBuilder(Resources resources) {
            // 24 steps is the count until the first record replaces it with the rounded number of
            // hours.
            super(resources, 24);
        }

        public void add(SleepRecord item) {
            final long value = item.getDurationSeconds();
            // Only a record longer than the rounded maximum raises it, so 7.5 h followed by 7.8 h
            // keeps 8 hours.
            if (maxTime < value) updateMaxTime(value);
            if (minTime > value) updateMinTime(value);
            // The bucket holds the record, and getValue normalises it during build, after every
            // add has updated maxTime.
            super.add(item);
        }

        private void updateMaxTime(long value) {
            final long durationMin = value / 60;
            final long durationHours = durationMin / 60;
            // Rounds up: 27000 s is 7 h plus a remainder, which gives 8 hours and maxTime 28800;
            // exactly 28800 s stays at 8.
            hours = (int) (durationHours + (value % 3600 > 0 ? 1 : 0));
            this.setCount(hours);
            maxTime = hours * 3600;
        }

        private void updateMinTime(long value) {
            this.minTime = value;
        }

        @Override public int getHours() {
            return hours;
                }

        @Override protected SleepTimeDataSet create() {
            return createDataSet();
        }

        protected SleepTimeDataSet createDataSet() {
            return new SleepTimeDataSet(this);
        }

        @Override protected float getValue(SleepRecord item) {
            return getNormalizedValue(item);
        }

        @Override
        protected void addPoint(GraphView.Point bucket) {
            // Nothing to do for each bucket.
        }

        protected float getNormalizedValue(SleepRecord item) {
            final long duration = item.getDurationSeconds();
            return (float) duration / maxTime;
        }
    }

    public static class TimeListBuilder extends SleepListBuilder<SleepTimeDataSet> implements HourBuilder {

        /**
         * Records wait here until populate, because maxTime can still grow while records are
         * added.
         */
        private List<SleepRecord> records = new ArrayList<SleepRecord>();
        private int hours;
        private long maxTime = 0;
        private long minTime = Long.MAX_VALUE;

        public TimeListBuilder(Resources resources) {
            super(resources, 24);
        }

        public void add(SleepRecord item) {
            final long value = item.getDurationSeconds();
            if (maxTime < value) updateMaxTime(value);
            if (minTime > value) updateMinTime(value);
            this.records.add(item);
        }

        private void updateMaxTime(long value) {
            final long durationMin = value / 60;
            final long durationHours = durationMin / 60;
            hours = (int) (durationHours + (value % 3600 > 0 ? 1 : 0));
            this.setCount(hours);
            maxTime = hours * 3600;
        }

        private void updateMinTime(long value) {
            this.minTime = value;
        }

        @Override protected void populate() {
            for (SleepRecord record : records) {
                final String day = String.valueOf(record.endDate.monthDay);
                final String month = resources.getString(TimeFormatter.monthNames[record.endDate.month]);
                final String label = String.format(Locale.getDefault(), "%s\n%s", day, month);

                // Divides by the final rounded maximum, so 6 h out of 8 gives 0.75.
                final float result = (float)record.getDurationSeconds() / maxTime;
                entries.add(new GraphView.Point(result, label));
            }
        }

        @Override protected SleepTimeDataSet create() {
            return createDataSet();
        }

        protected SleepTimeDataSet createDataSet() {
            return new SleepTimeDataSet(this);
        }

        @Override public int getHours() {
            return hours;
        }
    }
}
