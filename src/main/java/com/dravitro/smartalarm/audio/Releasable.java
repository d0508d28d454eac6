/*
 * Implemented by objects that free a device, a file or a thread on release.
 */
package com.dravitro.smartalarm.audio;

public interface Releasable {
	void release();
}
