/*
 * Keeps the last windowSize values in a ring together with their running sum, which makes the mean
 * cheap. The standard deviation is recomputed over the window on each add once the window is full,
 * and cached until the next add.
 */
package com.dravitro.smartalarm.audio;

import java.util.ArrayList;

import org.apache.commons.math3.util.FastMath;

public class RollingStats {
	private ArrayList<Float> prefixSums;
	public ArrayList<Float> samples;
	public int windowSize;
	public float cachedStdDev = -1;
	private int index = -1;
	private int head;
	private int capacity;

	public RollingStats(int windowSize, int capacity) {
		if (windowSize <= 1) {
			throw new IllegalArgumentException();
		}

		this.windowSize = windowSize;
		this.samples = new ArrayList<Float>(this.windowSize);
		this.index = -1;

		if (capacity > 1) {
			this.capacity = capacity;
		}
		else {
			this.capacity = 1;
		}

		this.prefixSums = new ArrayList<Float>(this.capacity);
		this.prefixSums.add(0F);
		this.head = 0;
	}

	public RollingStats(int windowSize) {
		this(windowSize, 2);
	}

	public void add(float x) {
		index++;

		//samples array always grow only to windowSize size,
		//then wraps & rotates

		if (index >= windowSize) {
			index = 0;
		}

		// prefixSums at head holds the current window sum; head advances through a ring of
		// capacity entries.
		float sum = prefixSums.get(head);

		if (index < samples.size()) {
			// Window full: the new value replaces the oldest, e.g. window 3 holding 1, 2, 3 (sum
			// 6) plus 4 gives 4, 2, 3 and sum 9.
			sum = x - samples.get(index) + sum;
			samples.set(index, x);
		}
		else {
			sum += x;
			samples.add(x);
		}

		head++;

		if (head >= capacity) {
			head = 0;
		}

		if (head < prefixSums.size()) {
			prefixSums.set(head, sum);
		}
		else {
			prefixSums.add(sum);
		}

		cachedStdDev = -1;
		stdDev();// recalculate StdDev and cache it every time a value is added
	}

	public float stdDev() {
		float result = 0;

		// Returns 0 until the window has filled.
		if (windowSize == samples.size()) {
			if (cachedStdDev < 0) {
				float mean = mean();
				float sd = 0;

				for (Float f : samples) {
					sd += FastMath.pow((double) (f - mean), 2);
				}

				cachedStdDev = (float) FastMath.sqrt((double) (sd / samples.size()));
			}

			result = cachedStdDev;
		}

		return result;
	}

	public float mean() {
		float mean = 0F;
		final int count = samples.size();

		if (count > 0) {
			mean = prefixSums.get(head) / count;
		}

		return mean;
	}
}
