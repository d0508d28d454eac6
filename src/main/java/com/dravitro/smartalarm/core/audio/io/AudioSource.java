/*
 * Audio input contract: start and stop bracket reads, read fills a given buffer, and bufferSizeFor
 * picks its size.
 */
package com.dravitro.smartalarm.core.audio.io;

import com.dravitro.smartalarm.audio.BufferScale;
import com.dravitro.smartalarm.audio.Releasable;

import java.io.IOException;

public interface AudioSource extends Releasable {
	boolean read(byte[] buffer) throws IOException;
	void start();
	void stop();
	int bufferSizeFor(BufferScale scale);
}
