/*
 * Runs a NoiseDetector over a microphone source and a WAV sink, and stores each finished segment
 * as a sleep sound of the given record. Segments arrive through onSegmentReady on the detector's
 * thread. They are placed in the events array and, once EventBatcher reports it full, written in
 * one content provider batch that also updates the record's noise totals. The source and sink are
 * created once and survive stop/start cycles; only release disposes them.
 */
package com.dravitro.smartalarm.audio;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import com.dravitro.smartalarm.core.audio.io.AudioRecordSource;
import com.dravitro.smartalarm.core.audio.io.AudioSource;
import com.dravitro.smartalarm.core.audio.io.SegmentSink;
import com.dravitro.smartalarm.core.audio.io.WavFileSink;
import com.dravitro.smartalarm.provider.domain.SleepRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Records noise segments and stores them as sounds of a sleep record.
 */
public class AudioEventRecorder implements NoiseDetector.SegmentListener {
	private static final String logTag = AudioEventRecorder.class.getSimpleName();
	private NoiseDetector detector = null;
	private AudioSource audioSource = null;
	private SegmentSink fileSink = null;

	private volatile AudioEvent[] events;
	private ContentResolver resolver;
	private SleepRecord record;

	public void start(Context context, SleepRecord record) {
		// Nothing starts if a detector is already running or the devices cannot be created.
		if (!isRunning() && initDevices(context)) {
			this.record = record;
			resolver = context.getContentResolver();

			// One slot: each accepted segment fills the array that dumpEvents checks.
			events = new AudioEvent[1];
			detector = new NoiseDetector(audioSource, fileSink, this);
			detector.start();
		}
	}

	public void stop() {
		if (detector != null) {
			detector.stop();
			detector = null;
		}

		if (events != null) {
			Arrays.fill(events, null);
		}

		// Cleared only after the detector thread has been joined, because closing a segment on
		// interrupt still reaches dumpEvents and needs the resolver.
		resolver = null;
	}

	public boolean isRunning() {
		return detector != null && detector.isRunning();
	}

	public void release() {
		Log.i(logTag, "release()");
		stop();
		disposeDevices();
	}

	private boolean initDevices(Context context) {
		boolean result = false;
		Log.i(logTag, "Initialising audio devices.");

		try {
			if (audioSource == null) {
				audioSource = new AudioRecordSource();
			}
			if (fileSink == null) {
				fileSink = new WavFileSink(context, "noise");
			}
			result = true;
		}
		catch (IOException ex) {
			Log.e(logTag, ex.getMessage(), ex);
		}

		return result;
	}

	private void disposeDevices() {
		Log.i(logTag, "Disposing audio devices.");

		if (audioSource != null) {
			audioSource.release();
			audioSource = null;
		}
		if (fileSink != null) {
			fileSink.release();
			fileSink = null;
		}
	}

	@Override
	public void onSegmentReady(AudioEvent segment) {
		EventBatcher.addEvent(events, segment);
		dumpEvents();
	}

	private void dumpEvents() {
		if (EventBatcher.hasEvents(events)) {
			Log.d(null, "dumpAudioEvents()");
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			EventBatcher.buildOperations(events, ops, record);

			try {
				resolver.applyBatch("com.dravitro.smartalarm.googleplay.free", ops);
			}
			catch (RemoteException | OperationApplicationException ex) {
				Log.e(logTag, ex.getMessage(), ex);
			}

			// Cleared even when applyBatch throws, so those segments leave the batch while their
			// WAV files remain on disk.
			Arrays.fill(events, null);
		}
	}
}
