/*
 * Maps each kind of sleep phase to a timeline graph segment with its own colour resource and a
 * level value that falls with depth: 0.99 for awake, 0.66 for light and 0.33 for deep. Each
 * constant builds its segment in createSegment, and the caller supplies the time span.
 */
package com.dravitro.smartalarm.constants;

import android.content.Context;

import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.ui.widget.graph.Timeline;

public enum SleepPhaseType {
	SLEEP_PHASE_AWAKE {
		@Override
		public Timeline.Segment createSegment(Context context, long startTime, long endTime) {
			return new Timeline.Segment(context.getResources().getColor(R.color.sleep_phase_awake), 0.99f, startTime, endTime);
		}
	},
	SLEEP_PHASE_LIGHT {
		@Override
		public Timeline.Segment createSegment(Context context, long startTime, long endTime) {
			return new Timeline.Segment(context.getResources().getColor(R.color.sleep_phase_light), 0.66f, startTime, endTime);
		}
	},
	SLEEP_PHASE_DEEP {
		@Override
		public Timeline.Segment createSegment(Context context, long startTime, long endTime) {
			return new Timeline.Segment(context.getResources().getColor(R.color.sleep_phase_deep), 0.33f, startTime, endTime);
		}
	};

	/**
	 * Builds a segment from startTime to endTime; the constant fixes the colour and level, so
	 * callers only choose the span.
	 */
	public abstract Timeline.Segment createSegment(Context context, long startTime, long endTime);
}
