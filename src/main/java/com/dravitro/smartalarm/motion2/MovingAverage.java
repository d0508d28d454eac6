/*
 * Keeps a running sum over the most recent period values, so average costs constant time. Before
 * the window fills it averages what it holds; an empty window reports 0.
 */
package com.dravitro.smartalarm.motion2;

import java.util.LinkedList;
import java.util.Queue;

public class MovingAverage {

	private final Queue<Double> window = new LinkedList<>();
	private final int period;
	private double sum;

	public MovingAverage(int period) {
		if (period <= 1) {
			throw new IllegalArgumentException("Period must be a positive integer");
		}
		this.period = period;
	}

	public void add(double value) {
		sum += value;
		window.add(value);
		if (window.size() > period) {
			// Evicts the oldest value. With period 2 after adding 1, 2 and 3, the sum is 5 and the
			// average is 2.5.
			sum -= window.remove();
		}
	}

	public double average() {
		return window.isEmpty() ? 0 : sum / window.size();
	}

	public void clear() {
		sum = 0;
		window.clear();
	}

}
