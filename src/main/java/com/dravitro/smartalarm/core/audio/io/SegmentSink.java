/*
 * Output for one segment at a time: createFile opens it, write appends bytes, finish closes it.
 */
package com.dravitro.smartalarm.core.audio.io;

import com.dravitro.smartalarm.audio.Releasable;

import java.io.File;
import java.io.IOException;

public interface SegmentSink extends Releasable {
	public File createFile() throws IOException;
	public void write(byte[] bytes) throws IOException;
	public void finish() throws IOException;
}
