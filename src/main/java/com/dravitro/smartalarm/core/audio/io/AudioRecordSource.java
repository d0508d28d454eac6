/*
 * Reads mono 16-bit PCM at 44100 Hz from the microphone through AudioRecord. The constructor
 * throws IOException if no minimum buffer size is reported, or if the recorder fails to
 * initialise, in which case it releases the recorder first. start, read and stop then assume a
 * live recorder until release.
 */
package com.dravitro.smartalarm.core.audio.io;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.dravitro.smartalarm.audio.BufferScale;

import java.io.IOException;

public final class AudioRecordSource implements AudioSource {
	private AudioRecord recorder = null;
	private int sampleRate = 44100;
	private int channel = MediaRecorder.AudioSource.MIC;

	public AudioRecordSource() throws IOException {
		initRecorder();
	}

	private void initRecorder() throws IOException {
		int min = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (min == AudioRecord.ERROR_BAD_VALUE || min == AudioRecord.ERROR) {
			throw new IOException("Unable to determine the MinBufferSize for AudioRecord");
		}

		recorder = new AudioRecord(channel, sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, min);

		if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
			release();
			throw new IOException("Unable to initialize an AudioRecord instance");
		}
	}

	@Override
	public final boolean read(byte[] buffer) throws IOException {
		int total = 0;
		boolean result = false;

		// Loops until the whole buffer is filled, since one AudioRecord read may return fewer
		// bytes; the two error codes become IOException.
		do {
			int read = recorder.read(buffer, total, buffer.length - total);
			if (read == AudioRecord.ERROR_INVALID_OPERATION) {
				throw new IOException("Unable to initialize an AudioRecord instance");
			}
			if (read == AudioRecord.ERROR_BAD_VALUE) {
				throw new IOException("Unable to initialize an AudioRecord instance");
			}
			else {
				total += read;
			}
		} while (total < buffer.length);

		if (total == buffer.length) {
			result = true;
		}

		return result;
	}

	@Override
	public void start() {
		recorder.startRecording();
	}

	@Override
	public void stop() {
		recorder.stop();
	}

	@Override
	public void release() {
		// After the first call the recorder is null, so later calls do nothing.
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

	@Override
	public int bufferSizeFor(BufferScale scale) {
		// An odd size is rounded up so samples stay whole; Large gives 4096 bytes and Small gives
		// 512.
		int size = (int) (scale.scale * (sampleRate * 0.046439909297052155));
		if (size % 2 != 0) {
			size += 1;
		}

		return size;//2048 bytes for sampleRate=44100 and BufferScale.Default
	}
}
