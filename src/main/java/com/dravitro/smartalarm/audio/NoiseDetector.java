/*
 * Captures audio on its own thread and cuts it into noise segments. Each full buffer is decoded to
 * samples and scored by EnergyMeter. A score of 200 or more opens or extends a segment written to
 * the sink, and after more than a second of lower scores the segment is closed. Closed segments
 * shorter than 3 seconds are deleted; longer ones go to the listener. start and stop create,
 * interrupt and join the thread.
 */
package com.dravitro.smartalarm.audio;

import android.text.format.Time;
import android.util.Log;

import com.dravitro.smartalarm.core.audio.io.AudioSource;
import com.dravitro.smartalarm.core.audio.io.SegmentSink;
import com.dravitro.smartalarm.util.TimeFormatter;

import java.io.File;
import java.io.IOException;

public class NoiseDetector implements Releasable, Runnable {
	private static final String logTag = NoiseDetector.class.getSimpleName();
	private final byte[] buffer;
	private final AudioSource audioSource;
	private final SegmentSink fileSink;
	private final SegmentListener listener;
	private Thread thread = null;

	private EnergyMeter energyMeter;
	private AudioEvent segment;
	private Time quietSince;
	private boolean recording;

	public NoiseDetector(AudioSource audioSource, SegmentSink fileSink, SegmentListener listener) {
		this.audioSource = audioSource;
		this.fileSink = fileSink;
		this.listener = listener;
		// Sized by the source for BufferScale.Large; the decoding loop needs an even byte count.
		buffer = new byte[audioSource.bufferSizeFor(BufferScale.Large)];
		energyMeter = new EnergyMeter(200);
	}

	@Override
	public void release() {
		stop();
		Log.i(logTag, "Disposing an audio thread.");
	}

	public boolean isRunning() {
		return thread != null && thread.getState() != Thread.State.TERMINATED;
	}

	public void start() {
		if (!isRunning()) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public void stop() {
		if (isRunning()) {
			// Blocks the caller until recordLoop has closed any open segment.
			thread.interrupt();
			try {
				thread.join();
			}
			catch (InterruptedException ex) {
				Log.e(logTag, ex.getMessage(), ex);
			}
			finally {
				thread = null;
			}
		}
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
		audioSource.start();

		try {
			recordLoop();
		}
		catch (IOException ex) {
			Log.e(logTag, ex.getMessage(), ex);
		}

		audioSource.stop();
	}

	protected void recordLoop() throws IOException {
		while (!Thread.interrupted()) {
			if (audioSource.read(buffer)) {
				// little-endian 16-bit PCM samples
				int[] buf = new int[buffer.length / 2];
				for (int i = 0; i < buffer.length; i += 2) {
					// Example: bytes 0x34, 0x12 give 0x1234 = 4660; bytes 0xFF, 0xFF give -1
					// through the short cast.
					buf[i >> 1] = (short) (((buffer[i + 1] & 0xFF) << 8) | (buffer[i] & 0xFF));
				}

				double deviation = energyMeter.computeDeviation(buf);

				if (!recording && deviation >= 200) {
					recording = true;
					File file = fileSink.createFile();
					segment = new AudioEvent(file);
					fileSink.write(buffer);
				}
				else if (recording && deviation >= 200) {
					quietSince = null;
					fileSink.write(buffer);
				}
				else if (recording && deviation < 200) {
					if (quietSince == null) {
						quietSince = TimeFormatter.now();
						fileSink.write(buffer);
					}
					else if (System.currentTimeMillis() - quietSince.toMillis(false) <= 1000L) {
						fileSink.write(buffer);
					}
					else {
						quietSince = null;
						recording = false;
						finishSegment();
					}
				}
			}
		}

		// Interruption ends the loop; an open segment is still finished, so the sink closes the
		// file and the listener may receive it.
		if (recording) {
			recording = false;
			finishSegment();
		}
	}

	private void finishSegment() throws IOException {
		fileSink.write(buffer);
		fileSink.finish();
		segment.updateDuration();

		// segments shorter than 3 seconds are discarded
		if (segment.durationSeconds < 3L) {
			// Duration counts from segment creation, so it includes the quiet tail.
			if (!segment.file.delete()) {
				Log.e(logTag, "Delete failure: " + segment.file);
			}

			segment = null;
		}
		else {
			listener.onSegmentReady(segment);
		}
	}

	public static interface SegmentListener {
		void onSegmentReady(AudioEvent segment);
	}
}
