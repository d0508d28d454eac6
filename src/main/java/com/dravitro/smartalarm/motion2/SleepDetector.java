/*
 * process must be called once per sample, in order, because sampleCount acts as the clock.
 * Immobile flags can report sleep start at once, and they suspend block analysis until the next
 * hundred-count begins. stateMarker holds the current state, pendingMarker a candidate change, and
 * the last-sleep and last-wake markers follow peaks of the short and mid averages. Callbacks run
 * synchronously while the detector's lock is held.
 */
package com.dravitro.smartalarm.motion2;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

// Detects sleep start, sleep end and a wake-up time from a stream of movement levels.
// Levels are averaged in blocks of 100 samples, and each block is compared with the
// previous one and with short and longer moving averages of the block levels.
public class SleepDetector {

	/**
	 * Cleared at every block end, so it yields the mean of the levels collected in that block.
	 */
	private final MovingAverage longWindow;
	/**
	 * The short average covers the last 20 block means; midWindow covers the last 30.
	 */
	private final MovingAverage shortWindow;
	private final MovingAverage midWindow;

	/**
	 * Gives the standard deviation of the current block's levels; it is also cleared per block.
	 */
	private final DescriptiveStatistics accelFilter;

	private final Marker lastSleepMarker;
	private final Marker lastWakeMarker;
	private final Marker pendingMarker;
	private final Marker stateMarker;

	private int sampleCount;
	private int lastFlagIndex;
	private double previousLevel;
	private double previousVariance;

	public SleepDetector() {
		accelFilter = new DescriptiveStatistics();
		accelFilter.setWindowSize(100);

		longWindow = new MovingAverage(100);
		shortWindow = new MovingAverage(20);
		midWindow = new MovingAverage(30);

		lastSleepMarker = new Marker();
		lastWakeMarker = new Marker();

		pendingMarker = new Marker();
		// The detector starts out asleep, at construction time, with index 0.
		stateMarker = new Marker(Marker.SLEEP_SLEEP, System.currentTimeMillis(), 0, 0);

		lastFlagIndex = 0;
		sampleCount = 0;
		previousLevel = 0D;
		previousVariance = 0D;
	}

	public synchronized void process(float level, long when, boolean immobile, Callback callback) {
		// The code pairs a shift of 100 samples with 60000 ms wherever it moves a marker.
		sampleCount++;
		// immobile is detected and triggered 
		if (immobile) {
			// A pending marker becomes the state and is reported as a start. Because the state is
			// then not SLEEP_SLEEP, the check below reports again at when, so one call can fire
			// onSleepStart twice.
			if (pendingMarker.state == Marker.SLEEP_MARKER) {
				if ((sampleCount - pendingMarker.index) < 100) {
					// A candidate less than 100 samples old is moved back one block and one
					// minute.
					pendingMarker.index -= 100;
					pendingMarker.time -= 60000L;
				}
				stateMarker.copyFrom(pendingMarker);
				callback.onSleepStart(stateMarker.time);
			}
			pendingMarker.state = Marker.SLEEP_NONE;
			if (stateMarker.state != Marker.SLEEP_SLEEP) {
				if (stateMarker.state == Marker.SLEEP_SKIP) {
					// Coming from SKIP, a start one minute earlier is reported first, then the
					// start at when.
					stateMarker.set(Marker.SLEEP_SLEEP, 0, when - 60000L, sampleCount - 100);
					callback.onSleepStart(stateMarker.time);
				}
				stateMarker.set(Marker.SLEEP_SLEEP, 0, when, sampleCount);
				callback.onSleepStart(stateMarker.time);
			}
			lastFlagIndex = sampleCount;
		}
		// only after the block in which the last flag was raised
		if ((sampleCount / 100) > (lastFlagIndex / 100)) {
			// collect the samples of the current block
			longWindow.add(level);
			// Blocks are counted by integer division, so a flag at sample 250 skips samples 251 to
			// 299. Sample 300 then ends a block holding only itself, with a deviation of 0.
			accelFilter.addValue(level);
			// Every hundredth analysed sample closes a block. la is its mean and va its deviation;
			// both averages are then fed with la.
			if (sampleCount % 100 == 0) {
				final double la = longWindow.average();
				final double va = accelFilter.getStandardDeviation();
				longWindow.clear();
				accelFilter.clear();
				shortWindow.add(la);
				midWindow.add(la);
				final double ss = shortWindow.average();
				final double sm = midWindow.average();
				// The first analysed block only sets the baseline.
				if (previousLevel > 0D) {
					// A rise above the previous mean plus its deviation counts as movement. While
					// asleep, a drop where la plus va is below the previous mean also counts.
					// Example: previous 0.5 with deviation 0.1 and la 0.7 passes the first test.
					if (la > (previousLevel + previousVariance)
							|| (stateMarker.state == Marker.SLEEP_SLEEP)
									&& la + va < previousLevel) {
						lastSleepMarker.set(Marker.SLEEP_AWAKE, ss, when, sampleCount);
						lastWakeMarker.set(Marker.SLEEP_AWAKE, sm, when, sampleCount);
						// A new candidate is created only when none is pending and the state is
						// not already a marker.
						if (pendingMarker.state != Marker.SLEEP_MARKER
								&& stateMarker.state != Marker.SLEEP_MARKER) {
							pendingMarker.set(Marker.SLEEP_MARKER, 0, when, sampleCount);
							if (stateMarker.state == Marker.SLEEP_SLEEP) {
								// If sleep began less than 100 samples earlier, the end is pushed
								// one block and one minute later.
								if ((sampleCount - stateMarker.index) < 100) {
									pendingMarker.index += 100;
									pendingMarker.time += 60000L;
								}
								stateMarker.copyFrom(pendingMarker);
								callback.onSleepEnd(stateMarker.time);
								pendingMarker.state = Marker.SLEEP_NONE;
							}
						}
					} else if (pendingMarker.state == Marker.SLEEP_MARKER
							|| stateMarker.state == Marker.SLEEP_MARKER) {
						// Peaks extend only across consecutive blocks (index exactly 100 back)
						// whose average keeps rising.
						if (sampleCount - 100 == lastSleepMarker.index && ss > lastSleepMarker.value) {
							lastSleepMarker.set(Marker.SLEEP_AWAKE, ss, when, sampleCount);
						}
						if (sampleCount - 100 == lastWakeMarker.index && sm > lastWakeMarker.value) {
							lastWakeMarker.set(Marker.SLEEP_AWAKE, sm, when, sampleCount);
						}
						if (pendingMarker.state != Marker.SLEEP_NONE
								&& stateMarker.state == Marker.SLEEP_SKIP) {
							// In SKIP, the candidate is confirmed as a sleep end once the wake
							// peak is more than 300 samples past it. It is dropped after 1200
							// samples without that.
							if (lastWakeMarker.index - pendingMarker.index > 300) {
								stateMarker.copyFrom(pendingMarker);
								callback.onSleepEnd(stateMarker.time);
								pendingMarker.state = Marker.SLEEP_NONE;
							} else if (sampleCount - pendingMarker.index > 1200) {
								pendingMarker.state = Marker.SLEEP_NONE;
							}
						}
						// After 1200 samples with no new peak of either average, the alarm time
						// becomes the mid peak's time if the mid average has fallen below that
						// peak, otherwise the short peak's time.
						if (stateMarker.state == Marker.SLEEP_MARKER
								&& sampleCount - lastSleepMarker.index > 1200
								&& sampleCount - lastWakeMarker.index > 1200) {
							Long ct = null;
							if (sm < lastWakeMarker.value) {
								ct = lastWakeMarker.time;
							} else if (ss < lastSleepMarker.value) {
								ct = lastSleepMarker.time;
							}
							// The trigger must come after the state time: with state time T and a
							// peak at T minus 5000, the trigger becomes T plus 60000.
							if (ct != null && stateMarker.time >= ct) {
								ct = stateMarker.time + 60000L;
							}
							if (ct != null) {
								// The index only moves forward, even when the state index is
								// already ahead.
								final int index = sampleCount > stateMarker.index ? sampleCount
										: stateMarker.index + 100;
								stateMarker.set(Marker.SLEEP_SKIP, 0, ct, index);
								callback.onAlarmTrigger(stateMarker.time);
							}
						}
					}
				}
				// The baseline is updated at every analysed block end, even when no branch fired.
				previousLevel = la;
				previousVariance = va;
			}
		}
	}

	private static class Marker {

		public static final int SLEEP_NONE = 0;
		public static final int SLEEP_AWAKE = 1;
		public static final int SLEEP_SLEEP = 2;
		public static final int SLEEP_MARKER = 3;
		public static final int SLEEP_SKIP = 4;

		int index;
		int state;
		long time;
		double value;

		private Marker() {
			this.state = Marker.SLEEP_NONE;
		}

		private Marker(int state, long time, double value, int index) {
			set(state, value, time, index);
		}

		/**
		 * The argument order here (state, value, time, index) differs from the four-argument
		 * constructor (state, time, value, index).
		 */
		private synchronized void set(int state, double value, long time, int index) {
			this.state = state;
			this.time = time;
			this.value = value;
			this.index = index;
		}

		private void copyFrom(Marker that) {
			set(that.state, that.value, that.time, that.index);
		}
	}

	/**
	 * All three methods receive times in milliseconds, taken from when or shifted by one-minute
	 * steps.
	 */
	public interface Callback {

		public void onSleepStart(long when);

		public void onSleepEnd(long when);

		public void onAlarmTrigger(long when);
	}
}
