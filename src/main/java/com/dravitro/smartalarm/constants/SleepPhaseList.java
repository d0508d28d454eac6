/*
 * Collects sleep phases in insertion order and keeps a running total of their durations in
 * seconds, updated on each addPhase.
 */
package com.dravitro.smartalarm.constants;

import com.dravitro.smartalarm.provider.domain.SleepPhase;

import java.util.ArrayList;
import java.util.List;

public class SleepPhaseList {

	private final List<SleepPhase> phases;
	private int totalDuration;

	public SleepPhaseList() {
		this.totalDuration = 0;
		this.phases = new ArrayList<>();
	}

	public void addPhase(SleepPhase phase) {
		this.phases.add(phase);
		this.totalDuration += phase.getDurationSeconds();
	}

	/**
	 * Returns the live list, so adding through it skips the totalDuration update.
	 */
	public List<SleepPhase> getPhases() {
		return phases;
	}

	public int getTotalDuration() {
		return totalDuration;
	}

	public int getPhaseCount() {
		return phases.size();
	}
}
