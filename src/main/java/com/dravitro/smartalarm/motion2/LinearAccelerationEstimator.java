/*
 * Estimates acceleration without gravity, in units of g, from the latest accelerometer and
 * magnetometer readings. Both setters must run before isReady is true. computeLinearAcceleration
 * clears both flags, derives the orientation from the pair, and refreshes its gravity estimate
 * only while the recent magnitude stays steady. The returned array is reused and keeps its
 * previous values if no rotation matrix can be built.
 */
package com.dravitro.smartalarm.motion2;

import android.hardware.SensorManager;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.util.FastMath;

public class LinearAccelerationEstimator {

	private static final float GRAVITY = SensorManager.GRAVITY_EARTH;

	private float[] rotationMatrix;
	private float[] accelValues;
	private float[] magneticValues;
	private boolean hasAccel;
	private boolean hasMag;

	private float[] orientation;
	private float[] gravity;
	private float[] linearAccel;

	/**
	 * Holds the last 50 magnitudes, used as a steadiness test.
	 */
	private final DescriptiveStatistics magnitudeFilter;

	public LinearAccelerationEstimator() {
		accelValues = new float[3];
		magneticValues = new float[3];
		hasAccel = false;
		hasMag = false;
		rotationMatrix = new float[9];
		orientation = new float[3];
		gravity = new float[] { 0, 0, 0 };
		linearAccel = new float[] { 0, 0, 0 };

		magnitudeFilter = new DescriptiveStatistics();
		magnitudeFilter.setWindowSize(50);
	}

	public void setAccelerometer(float[] values) {
		// Copies values.length elements, so the input must have at most three.
		System.arraycopy(values, 0, accelValues, 0, values.length);
		this.hasAccel = true;
	}

	public void setMagnetometer(float[] values) {
		System.arraycopy(values, 0, magneticValues, 0, values.length);
		this.hasMag = true;
	}

	public boolean isReady() {
		return hasAccel && hasMag;
	}

	public float[] computeLinearAcceleration() {
		// Clearing the flags first keeps isReady false until both sensors deliver new readings.
		hasAccel = false;
		hasMag = false;
		// rotation matrix from the accelerometer and magnetometer readings
		if (SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magneticValues)) {
			// Magnitude in g; a device at rest reads about 1.0.
			float norm = (float) (FastMath.sqrt(
					  FastMath.pow((double) accelValues[0], 2)
					+ FastMath.pow((double) accelValues[1], 2)
					+ FastMath.pow((double) accelValues[2], 2)) / GRAVITY);
			magnitudeFilter.addValue(norm);
			// While moving, gravity keeps its last estimate. It starts at zero, so the output is
			// the raw reading divided by g until the first steady stretch.
			if (magnitudeFilter.getStandardDeviation() < 0.03) { // g is updated only while the magnitude is steady
				SensorManager.getOrientation(rotationMatrix/* input */, orientation /* output */);
				// Gravity is rebuilt from pitch (orientation[1]) and roll (orientation[2]). Lying
				// flat with both at 0 gives (0, 0, GRAVITY).
				gravity[0] = (float) (-GRAVITY * FastMath.sin(orientation[2]));
				gravity[1] = (float) (-GRAVITY * FastMath.cos(orientation[2]) * FastMath.sin(orientation[1]));
				gravity[2] = (float) (GRAVITY * FastMath.cos(orientation[2]) * FastMath.cos(orientation[1]));
			}
			// Dividing by GRAVITY gives g units. Lying flat at rest with z reading 9.81 yields
			// about 0 on each axis.
			linearAccel[0] = (accelValues[0] - gravity[0]) / GRAVITY;
			linearAccel[1] = (accelValues[1] - gravity[1]) / GRAVITY;
			linearAccel[2] = (accelValues[2] - gravity[2]) / GRAVITY;
		}
		return linearAccel;
	}

}
