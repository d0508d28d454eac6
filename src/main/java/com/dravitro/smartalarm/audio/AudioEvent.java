/*
 * Holds one noise segment: its WAV file, a start time taken at construction and a duration in
 * whole seconds set by updateDuration; toContentValues turns these into sleep sound columns keyed
 * to a sleep record.
 */
package com.dravitro.smartalarm.audio;

import android.content.ContentValues;
import android.text.format.Time;

import com.dravitro.smartalarm.provider.domain.SleepRecord;
import com.dravitro.smartalarm.util.ContentValuesHelper;

import java.io.File;

public class AudioEvent {
	public final Time startTime = new Time();
	public long durationSeconds;
	public final File file;

	public AudioEvent(File file) {
		this.file = file;
		this.startTime.setToNow();
	}

	/**
	 * Integer division truncates, so 3900 ms elapsed gives 3.
	 */
	public void updateDuration() {
		durationSeconds = (System.currentTimeMillis() - startTime.toMillis(false)) / 1000L;
	}

	public ContentValues toContentValues(SleepRecord sleepRecord) {
		ContentValues values = new ContentValues();
		values.put("sleep_record_id", sleepRecord.id);
		ContentValuesHelper.putTime(values, "start_date", startTime);
		values.put("durationSeconds", durationSeconds);
		ContentValuesHelper.putFile(values, "path", file);

		return values;
	}
}
