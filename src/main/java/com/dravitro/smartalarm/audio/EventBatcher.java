/*
 * Helpers that test and fill an array of audio events and turn it into content provider operations
 * for one sleep record.
 */
package com.dravitro.smartalarm.audio;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import com.dravitro.smartalarm.arrays.ArrayUtils;
import com.dravitro.smartalarm.provider.SqlArguments;
import com.dravitro.smartalarm.provider.domain.SleepRecord;
import com.dravitro.smartalarm.provider.query.SleepRecordTable;
import com.dravitro.smartalarm.provider.query.SleepSoundTable;

import java.util.ArrayList;

public final class EventBatcher {

	public static boolean hasEvents(AudioEvent[] events) {
		return ArrayUtils.isFull(events);
	}

	public static void addEvent(AudioEvent[] events, AudioEvent ev) {
		ArrayUtils.append(events, ev);
	}

	public static void buildOperations(AudioEvent[] events, ArrayList<ContentProviderOperation> operations, SleepRecord sleepRecord) {
		// Reads every slot, so the array must hold no null; each event adds to the record's
		// in-memory noise count and duration before its insert is queued.
		for (AudioEvent ae : events) {
			sleepRecord.noise.count++;
			sleepRecord.noise.durationSeconds += ae.durationSeconds;
			operations.add(ContentProviderOperation
					.newInsert(SqlArguments.withoutNotify(SleepSoundTable.CONTENT_URI))
					.withValues(ae.toContentValues(sleepRecord))
					.build()
			);
		}

		// The single update comes after all inserts and writes the accumulated noise totals to the
		// row whose _id is the record's id.
		ContentValues update = new ContentValues();
		sleepRecord.noise.putValues(update);
		operations.add(ContentProviderOperation.newUpdate(
				SqlArguments.withoutNotify(SleepRecordTable.CONTENT_URI))
				.withValues(update)
				.withSelection("_id=?", new String[] { String.valueOf(sleepRecord.id) })
				.build()
		);
	}
}
