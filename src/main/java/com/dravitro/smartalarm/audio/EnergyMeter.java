/*
 * Measures each frame's loudness as the standard deviation of its samples, relative to a rolling
 * background level.
 */
package com.dravitro.smartalarm.audio;

class EnergyMeter {
	private final RollingStats window;
	private final float threshold;

	EnergyMeter(float threshold) {
		this.threshold = threshold;
		window = new RollingStats(300);
	}

	public float computeDeviation(int[] input) {
		float result, mean = 0, std = 0;

		for (int b : input) {
			mean += b;
		}

		mean /= input.length;

		for (int b : input) {
			std += Math.pow(b - mean, 2);
		}

		std = (float) Math.sqrt(std * (1D / input.length));

		// only quiet levels feed the background average
		if (std < threshold) {
			window.add(std);
		}

		// Example: a background mean of 50 and a frame std of 300 give 250; before any quiet frame
		// the mean is 0.
		result = std - window.mean();

		return result;
	}
}
