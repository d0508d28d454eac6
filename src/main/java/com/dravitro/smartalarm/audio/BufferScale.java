/*
 * Multipliers that AudioSource.bufferSizeFor applies to its default read buffer size.
 */
package com.dravitro.smartalarm.audio;

public enum BufferScale {
	Large(2D),
	Default(1D),
	Medium(0.5D),
	Small(0.25D);

	public final double scale;

	BufferScale(double scale) {
		this.scale = scale;
	}
}
