/*
 * Charts sleep efficiency on a ten-step grid and labels every other step as a percentage. The list
 * builder adds one point per record, labelled with the end date. The weekly builder averages
 * efficiency for each weekday.
 */
package com.dravitro.smartalarm.ui.widget.graph.dataset;

import android.content.res.Resources;

import com.dravitro.smartalarm.provider.domain.SleepRecord;
import com.dravitro.smartalarm.ui.widget.graph.GraphView;
import com.dravitro.smartalarm.util.TimeFormatter;

import java.util.Locale;

public class ScoreDataSet extends SleepDataSet {

    public ScoreDataSet(ScoreBuilder builder) {
        super(builder);
    }

    @Override
    public String getLabel(int labelNo) {
        final String result;
        // Only even steps get text: label 4 gives 4 * 0.1 * 100 = 40, and odd labels stay blank.
        if (labelNo % 2 > 0) result = "";
        else result = String.format(Locale.getDefault(),"%d", (int)(labelNo * .1f * 100));
        return result;
    }

    @Override
    protected String formatLabel(float value) {
        // Truncates to a whole percent, so 0.756 shows as 75%.
        return String.format("%s%%", (int) (100 * value));
    }


    public static ScoreBuilder createListBuilder(Resources resources) {
        return new ScoreListBuilder(resources);
    }

    public static ScoreBuilder createWeeklyBuilder(Resources resources) {
        return new ScoreWeeklyBuilder(resources);
    }

    public static interface ScoreBuilder extends SleepBuilder<ScoreDataSet> {

    }

    public static class ScoreListBuilder extends SleepListBuilder<ScoreDataSet> implements ScoreBuilder {

        public ScoreListBuilder(Resources resources) {
            // Ten grid steps, one for every 10 percent.
            super(resources, 10);
        }

        public void add(SleepRecord record) {
            // Efficiency is used as the height rate as it is, so a value outside 0 to 1 makes the
            // Point constructor throw.
            entries.add(new GraphView.Point(record.getSleepEfficiency(), formatDateLabel(record)));
        }

        private String formatDateLabel(SleepRecord record) {

            final String day = String.valueOf(record.endDate.monthDay);
            final String month = resources.getString(TimeFormatter.monthNames[record.endDate.month]);
            // Day of month on the first line and month name on the second.
            return String.format(Locale.getDefault(), "%s\n%s", day, month);
        }

        @Override protected void populate() {
            // Points are added directly in add().
        }

        @Override protected ScoreDataSet create() {
            return createDataSet();
        }

        protected ScoreDataSet createDataSet() {
            return new ScoreDataSet(this);
        }
    }

    /**
     * Each weekday point is the mean efficiency of the records that end on that day.
     */
    private static class ScoreWeeklyBuilder extends SleepWeeklyBuilder<ScoreDataSet> implements ScoreBuilder{
        public ScoreWeeklyBuilder(Resources resources) {
            super(resources, 10);
        }

        protected ScoreDataSet createDataSet() {
            return new ScoreDataSet(this);
        }

        @Override protected float getValue(SleepRecord item) {
            return getScore(item);
        }

        protected float getScore(SleepRecord item) {
            return item.getSleepEfficiency();
        }

        @Override
        protected void addPoint(GraphView.Point bucket) {
            // Nothing to do for each bucket.
        }

        @Override protected ScoreDataSet create() {
            return createDataSet();
        }
    }

}
