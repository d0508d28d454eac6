/*
 * Turns collected items into GraphView.DataSource instances through builders. A Builder takes
 * items through add, and build runs populate to fill its entries and then create. The data set
 * that create makes reads the entries, resources and count back from the builder. ScaledBuilder
 * wraps another builder, builds it, and widens the data's minimum and maximum outward to grid
 * steps. It then rescales every point to fill that window and reports the number of steps as its
 * count. WeeklyBuilder sorts items into seven weekday buckets and makes one point per day from the
 * bucket's average.
 */
package com.dravitro.smartalarm.ui.widget.graph.dataset;

import android.content.res.Resources;
import android.text.format.DateUtils;

import com.dravitro.smartalarm.ui.widget.graph.GraphView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class DataSet<D> implements GraphView.DataSource {

    public interface BuilderContract<T extends DataSet, D> {
        List<GraphView.Point> getEntries();
        void add(D item);
        android.content.res.Resources getResources();
        int getCount();
        T build() throws IllegalStateException;
    }

    private final List<GraphView.Point> points;
    protected final Resources resources;
    private int count;

    public DataSet(BuilderContract<? extends DataSet, D> builder) {
        // Keeps the list reference that getEntries returns; no copy is made here.
        points = builder.getEntries();
        resources = builder.getResources();
        this.count = builder.getCount();
    }

    @Override public final int getLabelCount() {
        return count;
    }

    /**
     * Label 0 maps to 1, the bottom of the grid, and the last label maps to 0, the top; with a
     * count of 10, label 3 gives 0.7.
     */
    @Override public final float getFraction(int labelNo) {
        return 1 - (float) labelNo / getLabelCount();
    }

    @Override public List<GraphView.Point> getPointList() {
        return points;
    }

    @Override public String getAverageLabel() {
        return formatLabel(getAverage());
    }

    @Override public float getAverage() {
        float sum = 0;
        for (GraphView.Point point : points) {
            sum = point.heightRate + sum;
        }
        return sum / points.size();
    }

    @Override public String getMaxLabel() {
        return formatLabel(getMaximum());
    }

    @Override public float getMaximum() {
        // Starting at 0 loses nothing because Point keeps rates at 0 or above; an empty list gives
        // 0.
        float max = 0;
        for (GraphView.Point point : points) {
            max = Math.max(max, point.heightRate);
        }
        return max;
    }

    @Override public String getMinLabel() {
        return formatLabel(getMinimum());
    }

    @Override public float getMinimum() {
        float min = 1;
        for (GraphView.Point point : points) {
            min = Math.min(min, point.heightRate);
        }
        // The empty check returns 0 instead of the starting value of 1.
        return points.isEmpty() ? 0 : min;
    }

    protected abstract String formatLabel(float value);

    public static abstract class Builder<T extends DataSet, D> implements BuilderContract<T, D> {
        /**
         * The data set built from this builder keeps this same list.
         */
        protected final List<GraphView.Point> entries = new ArrayList<GraphView.Point>();
        protected final Resources resources;
        private int count;

        public Builder(Resources resources, int count) {
            this.resources = resources;
            this.count = count;
        }

        @Override public List<GraphView.Point> getEntries() {
            return entries;
        }

        @Override public Resources getResources() {
            return resources;
        }

        @Override public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        /**
         * populate must run before create, because the data set constructor reads the count and
         * the entries at that moment.
         */
        @Override public final T build() throws IllegalStateException {
            populate();
            return create();
        }

        protected abstract void populate();

        protected abstract T create();
    }

    public static abstract class ScaledBuilder<T extends DataSet, B extends BuilderContract, D>
            implements BuilderContract<T, D> {
        protected final B builder;
        /**
         * Stays null until build, so getEntries returns null before then.
         */
        private List<GraphView.Point> scaledPoints;
        private float minValue;
        private float maxValue;
        protected int maxIndex;
        protected int minIndex;
        protected float maxScaled;
        protected float minScaled;

        public ScaledBuilder(B builder) {
            this.builder = builder;
        }

        @Override public T build() throws IllegalStateException {
            // Only the inner entries matter here; the data set that the inner build returns is
            // discarded.
            builder.build();

            final List<GraphView.Point> originalPoints = builder.getEntries();

            computeRange(originalPoints);

            scaledPoints = scalePoints(minScaled, maxScaled, originalPoints);

            return create(scaledPoints);

        }

        protected abstract T create(List<GraphView.Point> points);

        private void computeRange(List<GraphView.Point> points) {
            if (points != null && !points.isEmpty()) {
                // Sorting a copy keeps the inner entries in the order they were added.
                final List<GraphView.Point> sortedPoints = new ArrayList<GraphView.Point>(points);
                Collections.sort(sortedPoints, new Comparator<GraphView.Point>() {
                    @Override public int compare(GraphView.Point lhs, GraphView.Point rhs) {
                        return Float.compare(lhs.heightRate, rhs.heightRate);
                    }
                });

                minValue = sortedPoints.get(0).heightRate;
                maxValue = sortedPoints.get(sortedPoints.size() - 1).heightRate;

                float step = 1 / (float)builder.getCount();
                maxIndex = computeMaxIndex(maxValue);
                minIndex = computeMinIndex(minValue);
                // maxIndex is the first grid step at or above the maximum, and minIndex is the
                // last at or below the minimum. If both fall on the same step, the window grows by
                // one step, upward unless already at the top, so scalePoint divides by a step
                // instead of zero.
                if (maxIndex == minIndex) {
                    if (maxIndex < builder.getCount()) maxIndex++; else minIndex--;
                }

                // With a count of 10, a maximum of 0.73 and a minimum of 0.42 give steps 8 and 4;
                // the window is 0.4 to 0.8 and getCount returns 4. With no points, these keep
                // their previous values.
                maxScaled = maxIndex * step;
                minScaled = minIndex * step;
            }
        }

        private List<GraphView.Point> scalePoints(float minValue, float maxValue, List<GraphView.Point> values) {
            final List<GraphView.Point> scaledPoints = new ArrayList<GraphView.Point>(values.size());
            for (GraphView.Point value : values) {
                scaledPoints.add(scalePoint(minValue, maxValue, value));
            }
            return scaledPoints;
        }

        private GraphView.Point scalePoint(float minValue, float maxValue, GraphView.Point source) {
            // With the window 0.4 to 0.8, a rate of 0.73 becomes 0.33 / 0.4 = 0.825.
            final float value = (source.heightRate - minValue) / (maxValue - minValue);
            return new GraphView.Point(value, source.label);
        }


        public int computeMaxIndex(float maxValue) {
            final float step = 1 / (float)builder.getCount();
            // Counts the whole steps from the top of the scale down to the maximum and subtracts
            // them from count; for 0.73 that is 2 steps, which gives 8.
            return builder.getCount() - countSteps(-1, step, -maxValue);
        }

        public int computeMinIndex(float minValue) {
            final float step = 1 / (float)builder.getCount();
            return countSteps(0, step, minValue);
        }

        /**
         * Adds step until start reaches end, then takes off one step if it went past, so it counts
         * the whole steps that fit; an end equal to start gives 0.
         */
        public int countSteps(float start, float step, float end) {
            int stepCount = 0;
            while (start < end) {
                start += step;
                stepCount++;
            }

            if (start > end) stepCount--;


            return stepCount ;
        }

        @Override public void add(D item) {
            builder.add(item);
        }

        @Override public List<GraphView.Point> getEntries() {
            return scaledPoints;
        }

        @Override public Resources getResources() {
            return builder.getResources();
        }

        @Override public int getCount() {
            // The number of steps in the window, which becomes the label count of the data set.
            return maxIndex - minIndex;
        }
    }

    public static abstract class WeeklyBuilder<T extends DataSet, D> extends Builder<T, D> {

        /**
         * Indexed by getDayIndex; an index outside 0 to 6 makes get throw.
         */
        private final List<List<D>> dayBuckets;

        public WeeklyBuilder(Resources resources, int count) {
            super(resources, count);
            dayBuckets = new ArrayList<List<D>>(7);
            for (int i = 0; i < 7; i++) {
                dayBuckets.add(new ArrayList<D>());
            }
        }

        @Override public void add(D item) {
            final int index = getDayIndex(item);
            final List<D> entries = this.dayBuckets.get(index);
            entries.add(item);
        }

        /**
         * Every weekday gets a point, including days with no items, and each point goes to
         * addPoint after it is added to entries.
         */
        @Override protected void populate() {
            for (int i = 0; i < 7; i++) {
                final String label = dayName(i);
                final GraphView.Point bucket = createBucket(dayBuckets.get(i), label);
                entries.add(bucket);
                addPoint(bucket);
            }
        }

        private String dayName(int dayNo) {
            // DateUtils takes Calendar day numbers, with Sunday as 1, so bucket 0 is labelled
            // Sunday.
            return DateUtils.getDayOfWeekString(dayNo + 1, DateUtils.LENGTH_SHORT);
        }

        protected GraphView.Point createBucket(List<D> values, String label) {
            double sum = 0;
            int count = 0;
            for (D value : values) {
                sum += getValue(value);
                count++;
            }
            // Summed in double; an empty day gives 0, and values of 0.6 and 0.9 give 0.75.
            float average = count > 0 ? (float) sum / count : 0f;
            return new GraphView.Point(average, label);
        }

        protected abstract void addPoint(GraphView.Point point);

        protected abstract int getDayIndex(D item);

        protected abstract float getValue(D item);

        @Override protected abstract T create();
    }
}
