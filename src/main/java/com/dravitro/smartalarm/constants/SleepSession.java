/*
 * Models one sleep session between a start and an end Time, sorting phases read from a Cursor into
 * an all-phases list and one list per phase type. Duration comes from the start-to-end span, and
 * sleep efficiency compares that span with the total awake time. Until loadPhases runs, every list
 * is empty and efficiency stays 0.
 */
package com.dravitro.smartalarm.constants;

import android.database.Cursor;
import android.text.format.Time;

import com.dravitro.smartalarm.provider.domain.SleepPhase;

public class SleepSession {

  /**
   * Each loaded phase goes into allPhases and into exactly one per-type list, so the three type
   * totals add up to the allPhases total.
   */
  private final SleepPhaseList allPhases = new SleepPhaseList();
  private final SleepPhaseList awakePhases = new SleepPhaseList();
  private final SleepPhaseList lightPhases = new SleepPhaseList();
  private final SleepPhaseList deepPhases = new SleepPhaseList();

  private final Time end;
  private final Time start;

  public SleepSession(Time start, Time end) {
    this.start = start;
    this.end = end;
  }

  public void loadPhases(Cursor phaseCursor) {
    // Rewinds to the first row whatever the cursor position was; an empty cursor is already past
    // the end and loads nothing.
    phaseCursor.moveToFirst();
    while (!phaseCursor.isAfterLast()) {

      SleepPhase sleepPhase = new SleepPhase(phaseCursor);
      // Rows whose phase id is 0 are skipped and go into no list.
      if (sleepPhase.id != 0) {
        allPhases.addPhase(sleepPhase);

        switch (sleepPhase.type) {
          case SLEEP_PHASE_AWAKE:
            awakePhases.addPhase(sleepPhase);
            break;
          case SLEEP_PHASE_LIGHT:
            lightPhases.addPhase(sleepPhase);
            break;
          case SLEEP_PHASE_DEEP:
            deepPhases.addPhase(sleepPhase);
            break;
        }
      }
      // Each call appends, so loading the same cursor twice counts every row twice.
      phaseCursor.moveToNext();
    }
  }

  public boolean isComplete() {
    return start != null && end != null;
  }

  public Time getStart() {
    return start;
  }

  public Time getEnd() {
    return end;
  }

  public long getDurationSeconds() {
    // Needs both start and end; a null one throws, so check isComplete first.
    long duration =  this.end.toMillis(false) - this.start.toMillis(false);
    // A zero or negative span gives 0; e.g. a start and end 8 hours apart give 28800.
    return duration > 0 ? duration / 1000 : 0;
  }

  /**
   * The fraction of the session not spent awake. It stays 0 when no phase time was recorded. For
   * example, 28800 s with 3600 s awake gives 0.875.
   */
  public float getSleepEfficiency() {
    float sleepEfficiency = 0.0f;
    if (allPhases.getTotalDuration() > 0) {
      long durationSeconds = getDurationSeconds();
      // Math.max keeps the result at 0 or above when recorded awake time exceeds the session span.
      sleepEfficiency = Math.max(0, (float) (durationSeconds - awakePhases.getTotalDuration()) / (float) durationSeconds);
    }
    return sleepEfficiency;
  }

  public SleepPhaseList getAllPhases() {
    return allPhases;
  }

  public SleepPhaseList getPhases(SleepPhaseType type) {
    switch (type) {
      case SLEEP_PHASE_AWAKE:
        return awakePhases;
      case SLEEP_PHASE_LIGHT:
        return lightPhases;
      case SLEEP_PHASE_DEEP:
        return deepPhases;
      default:
        // No current constant reaches this; only a SleepPhaseType added later without a matching
        // list would.
        throw new IllegalArgumentException("Could not find phase with provided type = " + type.name());
    }
  }
}
