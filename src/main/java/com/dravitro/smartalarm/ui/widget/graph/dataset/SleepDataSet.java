/*
 * Narrows the generic data set and its builders to SleepRecord items. The weekly builder files
 * each record under the weekday of its end date. The scaled and list builders only fix the item
 * type.
 */
package com.dravitro.smartalarm.ui.widget.graph.dataset;

import android.content.res.Resources;

import com.dravitro.smartalarm.provider.domain.SleepRecord;

public abstract class SleepDataSet extends DataSet<SleepRecord> {
    @SuppressWarnings("unused")
    private static final String CLASS_NAME = SleepDataSet.class.getCanonicalName();

    public interface SleepBuilder<T extends SleepDataSet> extends BuilderContract<T, SleepRecord> {

    }

    public static abstract class SleepScaledBuilder<T extends SleepDataSet, B extends SleepBuilder> 
            extends ScaledBuilder<T, B, SleepRecord> {

        public SleepScaledBuilder(B builder) {
            super(builder);
        }
    }

    public static abstract class SleepWeeklyBuilder<T extends SleepDataSet> extends WeeklyBuilder<T, SleepRecord> {

        public SleepWeeklyBuilder(Resources resources, int count) {
            super(resources, count);
        }

        @Override protected int getDayIndex(SleepRecord item) {
            return getWeekDay(item);
        }

        protected int getWeekDay(SleepRecord record) {
            // Used as a bucket index, so it must lie in 0 to 6 or the bucket lookup throws.
            return record.endDate.weekDay;
        }
    }

    public static abstract class SleepListBuilder<T extends SleepDataSet> extends Builder<T, SleepRecord> {

        public SleepListBuilder(Resources resources, int count) {
            super(resources, count);
        }
    }

    public SleepDataSet(SleepBuilder<? extends SleepDataSet> builder) {
        super(builder);
    }

}
