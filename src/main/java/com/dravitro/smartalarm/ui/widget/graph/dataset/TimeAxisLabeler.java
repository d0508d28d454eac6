/*
 * Maps sleep records onto a 24-hour time axis: clock times become fractions of a day, and axis
 * fractions are turned back into hour and minute labels. Callers take a builder from forDateLabels
 * or forSleepRecords, each of which wraps a concrete builder in DelegatingBuilder. The wrapper
 * forwards the hour offset to the inner builder and rescales the labeler it creates. The labeler
 * copies that offset when it is constructed and shifts every label by it.
 */
package com.dravitro.smartalarm.ui.widget.graph.dataset;

import android.content.res.Resources;
import android.text.format.Time;

import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.SleepRecord;
import com.dravitro.smartalarm.ui.widget.graph.GraphView.Point;
import com.dravitro.smartalarm.util.TimeFormatter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TimeAxisLabeler extends SleepDataSet {
	
	private static int secondsPerDay = 24*60*60;
	
	private int hourOffset;
	private final NumberFormat formatter;

	/**
	 * The offset is copied once, so withHourOffset must be called before the labeler is created;
	 * later changes to the builder do not reach an existing labeler.
	 */
	public TimeAxisLabeler(AxisBuilder builder) {
		super(builder);
		hourOffset = builder.getHourOffset();
		formatter = NumberFormat.getIntegerInstance();
		formatter.setMinimumIntegerDigits(2);
		formatter.setMaximumIntegerDigits(2);
	}
	
	@Override
	public String getLabel(int i) {
		// Only even indices get a label, shifted by the offset modulo 24: with offset 20, index 4
		// shows 0 and index 5 shows nothing.
		return i % 2 > 0 ? "" : String.valueOf((i + hourOffset) % 24);
	}

	@Override
	protected String formatLabel(float value) {
		
		// Reads value as a fraction of a day, and minutes are truncated rather than rounded. With
		// offset 20, 0.3125 gives 7.5 + 20 = 27.5, which wraps to 3.5, so hour 3 and minute 30,
		// padded to two digits.
		float x = (value * 24 + hourOffset) % 24;
		int hour = (int) x;
		int minute = (int)(60 * (x - hour));
		return resources.getString(R.string.report_value_time_to_bed, String.valueOf(hour), formatter.format(minute));
	}

	@Override
	public float getMinimum() {
		// Minimum and maximum are swapped relative to the parent, so this axis reports its range
		// in reverse order.
		return super.getMaximum();
	}

	@Override
	public float getMaximum() {
		return super.getMinimum();
	}

	public static AxisBuilder forDateLabels(Resources resources) {
		return new DelegatingBuilder(new DateLabelBuilder(resources));
	}
	
	public static AxisBuilder forSleepRecords(Resources resources) {
		return new DelegatingBuilder(new SleepRecordBuilder(resources));
	}
	
	public interface AxisBuilder extends SleepBuilder<TimeAxisLabeler> {
		public abstract AxisBuilder withHourOffset(int hourOffset);

		public abstract int getHourOffset();
	}
	
	public static class DelegatingBuilder extends SleepScaledBuilder<TimeAxisLabeler, AxisBuilder> implements AxisBuilder {

		public DelegatingBuilder(AxisBuilder builder) {
			super(builder);
		}

		@Override
		public AxisBuilder withHourOffset(int hourOffset) {
			builder.withHourOffset(hourOffset);
			return this;
		}

		@Override
		public int getHourOffset() {
			return ((AxisBuilder) builder).getHourOffset();
		}
		
		protected TimeAxisLabeler computeRange(List<Point> points) {
			// The labeler is built with this wrapper, so its constructor reads the offset from the
			// inner builder. Indices are shifted by minIndex, and values are stretched from 0..1
			// onto minScaled..maxScaled: with 0.25 and 0.75, value 0.5 becomes 0.5 × 0.5 + 0.25 =
			// 0.5, which is hour 12.
			return new TimeAxisLabeler(this) {
				@Override
				public String getLabel(int i) {
					return super.getLabel(i + DelegatingBuilder.this.minIndex);
				}
				@Override
				protected String formatLabel(float value) {
					return super.formatLabel(value * (DelegatingBuilder.this.maxScaled - DelegatingBuilder.this.minScaled) + DelegatingBuilder.this.minScaled);
				}
			};
		}

		@Override
		protected TimeAxisLabeler create(List<Point> values) {
			return computeRange(values);
		}
	}

    public static class DateLabelBuilder extends SleepListBuilder<TimeAxisLabeler> implements AxisBuilder {
        private List<SleepRecord> records = new ArrayList<SleepRecord>();
        private int hourOffset = 0;
        private long maxSeconds = Long.MIN_VALUE;
        private long minSeconds = Long.MAX_VALUE;
        
        public DateLabelBuilder(Resources resources) {
        	super(resources, 24);
        }

		@Override
		public void add(SleepRecord obj) {
			addRecord(obj);
		}

		@Override
		protected TimeAxisLabeler create() {
			return createLabeler();
		}
        
        /**
         * Durations only decide whether the bounds change, not what they become: the first record
         * normally sets maxSeconds to 86400 and minSeconds to 0, so the axis covers a whole day.
         */
        public void addRecord(SleepRecord record) {
            long durationSeconds = record.getDurationSeconds();
            if (maxSeconds < durationSeconds) {
                maxSeconds = TimeAxisLabeler.secondsPerDay;
            }
            if (minSeconds > durationSeconds) {
                minSeconds = 0;
            }
    		records.add(record);
        }

        @Override
        protected void populate() {
            for (SleepRecord record : records) {
            	// The text comes from the end date, as the day, a newline and the short month
            	// name; the position comes from the start time.
            	String dayOfMonth = String.valueOf(record.endDate.monthDay);
            	String monthShort = resources.getString(TimeFormatter.monthNames[record.endDate.month]);
        		String label = String.format(Locale.getDefault(), "%s\n%s", dayOfMonth, monthShort); 
                addLabel(record.startDate, label);
            }
        }

        @Override
        public AxisBuilder withHourOffset(int hourOffset) {
            this.hourOffset = hourOffset;
            return this;
        }

        protected TimeAxisLabeler createLabeler() {
        	return new TimeAxisLabeler(this);
        }

        public void addLabel(Time time, String label) {
        	// Offset 4 at 22:30:00 gives 26 × 3600 + 1800 = 95400 seconds, which wraps to 9000 and
        	// is placed at 9000 / 86400 ≈ 0.104.
        	long x = ( (hourOffset + time.hour)*3600 + time.minute*60 + time.second) % secondsPerDay;
            entries.add(new Point((float)x / maxSeconds, label));
        }

        @Override
        public int getHourOffset() {
            return hourOffset;
        }
    }
    
    private static class SleepRecordBuilder extends SleepWeeklyBuilder<TimeAxisLabeler> implements AxisBuilder {
        private int hourOffset = 0;
		private long maxSeconds = Long.MIN_VALUE;
        private long minSeconds = Long.MAX_VALUE;

		public SleepRecordBuilder(Resources resources) {
			super(resources, 24);
		}

		protected TimeAxisLabeler createLabeler() {
        	return new TimeAxisLabeler(this);
        }

		@Override
        public AxisBuilder withHourOffset(int hourOffset) {
            this.hourOffset = hourOffset;
            return this;
        }

        @Override
        public int getHourOffset() {
            return hourOffset;
        }

		/**
		 * Points passed to this hook are discarded.
		 */
		@Override
		protected void addPoint(Point point) {
		}

        public void addRecord(SleepRecord record) {
        	// Calls the parent's add directly, because this class's add routes back here and
        	// calling it would loop.
        	super.add(record);
            trackRange(record);
        }

        private void trackRange(SleepRecord record) {
			long durationSeconds = record.getDurationSeconds();
			if (maxSeconds < durationSeconds) {
                maxSeconds = TimeAxisLabeler.secondsPerDay;
            }
            if (minSeconds > durationSeconds) {
                minSeconds = 0;
            }
		}
        
        protected float toFraction(SleepRecord record) {
        	Time time = record.startDate;
        	// Unlike addLabel, the hour is wrapped modulo 24 before scaling: offset 4 at 22:30:00
        	// gives 2 × 3600 + 1800 = 9000 seconds, about 0.104 of the day.
        	long x = ( (hourOffset + time.hour) % 24 * 3600 + time.minute*60 + time.second) % secondsPerDay;
        	return (float) x / maxSeconds;
        }

		@Override
		public void add(SleepRecord obj) {
			addRecord(obj);
		}

		@Override
		protected float getValue(SleepRecord obj) {
			return toFraction(obj);
		}

		@Override
		protected TimeAxisLabeler create() {
			return createLabeler();
		}
        
    }
}
