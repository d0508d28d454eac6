package com.dravitro.smartalarm.util;

import android.database.Cursor;
import android.text.format.Time;

import com.dravitro.smartalarm.provider.domain.SleepPhase;
import com.dravitro.smartalarm.provider.domain.SleepRecord;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Provide reliable SleepRecord objects even in cases where fetched data contains duplicates, missing sleep phases
 * etc.
 */
@Deprecated
public class SleepRecordBuilder {

	/**
	 * Groups the cursor rows by sleep record id, applies each row's phase, sorts the records by end date and, when
	 * limit is positive, keeps only the last {@code limit} records.
	 */
	public static SleepRecord[] buildSleepRecords(final Cursor cursor, final int limit) {
		final Map<Long, SleepRecord> records = new HashMap<Long, SleepRecord>();

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					// The same record id repeats across rows, one row per phase. Only the first
					// occurrence is kept, and its phase lists are cleared.
					SleepRecord sleepRecord = new SleepRecord(cursor);
					if (!records.containsKey(sleepRecord.id)) {
						sleepRecord.deepPhases.reset();
						sleepRecord.lightPhases.reset();
						sleepRecord.awakePhases.reset();
						records.put(sleepRecord.id, sleepRecord);
						// Stops at limit + 1 distinct records, before applying the extra record's
						// phase. The trim below then keeps the last limit records.
						if (limit > 0 && records.size() > limit) {
							// we got limit number of records + next one
							break;
						}
					}

					SleepPhase sleepPhase = new SleepPhase(cursor);
					// Phases always go to the kept instance, not to this row's duplicate.
					applyPhase(records.get(sleepRecord.id), sleepPhase);
				} while (cursor.moveToNext());
			}
		}

		SleepRecord[] result = records.values().toArray(new SleepRecord[records.values().size()]);
		// Sorted ascending by end date, so trimming from the end keeps the latest records.
		Arrays.sort(result, new Comparator<SleepRecord>() {
			@Override
			public int compare(SleepRecord sleepRecord1, SleepRecord sleepRecord2) {
				return compareByEnd(sleepRecord1, sleepRecord2);
			}

			public int compareByEnd(SleepRecord sleepRecord1, SleepRecord sleepRecord2) {
				return Time.compare(sleepRecord1.endDate, sleepRecord2.endDate);
			}
		});

		if (limit > 0) {
			int resultLength = Math.min(limit, result.length);
			SleepRecord[] trimmedResult = new SleepRecord[resultLength];
			// With limit 3 and 4 records, indexes 1 to 3 are copied.
			System.arraycopy(result, result.length - resultLength, trimmedResult, 0, resultLength);
			result = trimmedResult;
		}

		return result;
	}

	public static void applyPhase(final SleepRecord sleepRecord, final SleepPhase sleepPhase) {
		// Id 0 marks a row without a phase. The record keeps its dates and lists unchanged.
		if (sleepPhase.id == 0) {
			return;
		}

		// Widens the record's span to cover the phase.
		if (sleepRecord.startDate.after(sleepPhase.startDate)) {
			sleepRecord.startDate.set(sleepPhase.startDate);
		}
		if (sleepRecord.endDate.before(sleepPhase.endDate)) {
			sleepRecord.endDate.set(sleepPhase.endDate);
		}

		switch (sleepPhase.type) {
		case SLEEP_PHASE_DEEP:
			sleepRecord.deepPhases.addPhase(sleepPhase);
			break;
		case SLEEP_PHASE_LIGHT:
			sleepRecord.lightPhases.addPhase(sleepPhase);
			break;
		case SLEEP_PHASE_AWAKE:
			sleepRecord.awakePhases.addPhase(sleepPhase);
			break;
		}
	}
}
