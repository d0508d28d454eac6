/*
 * Turns a stream of three-axis samples into one spread value per axis every windowSize samples.
 * Every addSample call pushes one filtered value into each window, so the three windows fill
 * together. The call that fills them computes all ranges, clears the windows and returns true.
 * Read getSmoothed after a true return, because the same array is overwritten on the next full
 * window.
 */
package com.dravitro.smartalarm.motion2;

import java.util.Arrays;
import java.util.LinkedList;

import org.apache.commons.math3.util.FastMath;

// Smooths the three axes of a signal: each axis passes a 19-sample filter that blends
// the centre sample with the mean of the other samples unless the two differ by more
// than 0.8; the filtered values fill a window per axis, and once all windows are full
// their ranges (max - min) become the smoothed output.
public class AxisSmoother {

	/**
	 * Index 9 is the middle of 19, with nine samples on each side.
	 */
	private static final int BUFFER_LENGTH = 19;

	private final AxisFilter[] filters;
	private final AxisWindow[] windows;
	private final float[] smoothed;

	public AxisSmoother(int windowSize) {
		// Axis 0 compares by absolute difference. Axes 1 and 2 use the signed value avg minus
		// centre, so they skip blending only when the mean is more than 0.8 above the centre; a
		// centre far above the mean is still blended.
		this.filters = new AxisFilter[] { new NormalizedAxisFilter(), new PlainAxisFilter(),
				new PlainAxisFilter() };
		this.windows = new AxisWindow[] { new AxisWindow(windowSize), new AxisWindow(windowSize),
				new AxisWindow(windowSize) };
		this.smoothed = new float[3];
	}

	/**
	 * xyz needs at least three elements; only the first three are read.
	 */
	public synchronized boolean addSample(float[] xyz) {
		windows[0].push(filters[0].push(xyz[0]));
		windows[1].push(filters[1].push(xyz[1]));
		windows[2].push(filters[2].push(xyz[2]));
		if (windows[0].isFull() && windows[1].isFull() && windows[2].isFull()) {
			smoothed[0] = windows[0].range();
			smoothed[1] = windows[1].range();
			smoothed[2] = windows[2].range();
			windows[0].reset();
			windows[1].reset();
			windows[2].reset();
			return true;
		}
		return false;
	}

	public synchronized float[] getSmoothed() {
		return smoothed;
	}

	private static abstract class AxisFilter {
		private final LinkedList<Number> history;
		private final DistanceMetric metric;

		public AxisFilter(DistanceMetric metric) {
			this.metric = metric;
			this.history = new LinkedList<Number>();
		}

		/**
		 * Until 19 values are held, the pushed value is returned as is. After that, the output is
		 * the sample pushed nine calls earlier, possibly blended. Example: neighbours averaging
		 * 1.0 with a centre of 1.4 give a distance of 0.4, so the output is 1.2. A centre of 2.0
		 * on axis 0 is 1.0 away and passes unchanged.
		 */
		public synchronized float push(float value) {
			history.addLast(value);
			if (history.size() > BUFFER_LENGTH) {
				history.removeFirst();
			} 
			int length = history.size();
			if (length >= BUFFER_LENGTH) {
				value = history.get(9).floatValue(); // central point of filter range
				float sum = 0.0f;
				for (int i = 0; i < length; i++) {
					sum = i == 9 ? sum : history.get(i).floatValue() + sum;
				}
				// The divisor is 18 because the centre sample is left out of the sum.
				final float avg = sum / (length - 1);
				final float dist = metric.distance(avg, value);
				if (!(dist > 0.8f)) { // blend the centre sample with the mean of its neighbours
					value = (avg + value) / 2;
				}
			}
			return value;
		}

		public interface DistanceMetric {

			public float distance(float a, float b);

		}

		public static class PlainDifference implements DistanceMetric {

			@Override
			public float distance(float a, float b) {
				return a - b;
			}

		}

		public static class NormalizedDifference implements DistanceMetric {

			@Override
			public float distance(float a, float b) {
				return FastMath.abs(a - b);
			}

		}
	}

	private static class PlainAxisFilter extends AxisFilter {

		public PlainAxisFilter() {
			super(new AxisFilter.PlainDifference());
		}

	}

	private static class NormalizedAxisFilter extends AxisFilter {

		public NormalizedAxisFilter() {
			super(new AxisFilter.NormalizedDifference());
		}

	}

	private static final class AxisWindow {

		private volatile float[] values;
		private volatile int count = 0;

		private AxisWindow(int size) {
			this.values = new float[size];
			this.count = 0;
		}

		public synchronized void push(float value) {
			values[count] = value;
			count++;
		}

		public synchronized float range() {
			// Starting from the extremes lets the first value set both max and min. The window is
			// full whenever this is called, so no zeros left by reset are counted.
			float max = -Float.MAX_VALUE;
			float min = Float.MAX_VALUE;
			for (float value : values) {
				max = FastMath.max(value, max);
				min = FastMath.min(value, min);
			}
			return max - min;
		}

		public synchronized boolean isFull() {
			return count == values.length;
		}

		public synchronized void reset() {
			Arrays.fill(values, 0);
			count = 0;
		}
	}

}
