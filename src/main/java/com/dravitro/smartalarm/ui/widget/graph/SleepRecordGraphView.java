/*
 * Shows one sleep session in a composite layout: a timeline of its phases, start and stop times,
 * per-type phase counts and durations, total duration and a quality indicator. onFinishInflate
 * finds the child views by id, so bindRecord must not run before inflation. Each phase becomes one
 * timeline segment. The graph, legend and divider are hidden when the session has no phases or no
 * segments.
 */
package com.dravitro.smartalarm.ui.widget.graph;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravitro.smartalarm.constants.SleepSession;
import com.dravitro.smartalarm.constants.SleepPhaseType;
import com.dravitro.smartalarm.util.TimeFormatter;
import com.dravitro.smartalarm.util.AppUi;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.SleepPhase;
import com.dravitro.smartalarm.ui.widget.SleepPhaseView;
import com.dravitro.smartalarm.ui.widget.SleepQualityView;

import java.util.ArrayList;
import java.util.List;

public class SleepRecordGraphView extends LinearLayout {

    private View graphContainer;
    private Timeline phasesGraph;
    private TextView totalDurationText;
    private SleepQualityView qualityView;
    private TextView startTimeText;
    private TextView stopTimeText;
    private View legendContainer;
    private SleepPhaseView deepPhasesView;
    private SleepPhaseView lightPhasesView;
    private SleepPhaseView awakePhasesView;
    private View divider;
    /**
     * Set by bindRecord to whether the graph section is shown; false before the first bind.
     */
    private boolean hasData;

    public SleepRecordGraphView(Context context) {
        super(context);
    }

    public SleepRecordGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SleepRecordGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each child is looked up once. A cast throws at runtime if the layout gives an id to a view
     * of another type.
     */
    @Override protected void onFinishInflate() {
        super.onFinishInflate();

        graphContainer = findViewById(R.id.sleep_graph_container);
        phasesGraph = (Timeline) findViewById(R.id.sleep_phases_graph);
        totalDurationText = (TextView) findViewById(R.id.sleep_total_duration);
        qualityView = (SleepQualityView) findViewById(R.id.sleep_quality);
        startTimeText = (TextView) findViewById(R.id.sleep_start_time);
        stopTimeText = (TextView) findViewById(R.id.sleep_stop_time);
        legendContainer = findViewById(R.id.sleep_phases_legend_container);
        deepPhasesView = (SleepPhaseView) findViewById(R.id.sleep_record_deep_phases);
        lightPhasesView = (SleepPhaseView) findViewById(R.id.sleep_record_light_phases);
        awakePhasesView = (SleepPhaseView) findViewById(R.id.sleep_record_awake_phases);
        divider = findViewById(R.id.divider);
    }

    public boolean hasData() {
        return hasData;
    }

    public void bindRecord(SleepSession sleepRecord) {

        final Context context = getContext();

        final List<Timeline.Segment> timelineEntries = buildSegments(sleepRecord);

        // Both the phase count and the segment list must be non-empty for the graph to show.
        if (sleepRecord.getAllPhases().getPhaseCount() > 0 && timelineEntries.size() > 0) {
            hasData = true;
            AppUi.setVisibilityAll(View.VISIBLE, graphContainer, legendContainer, divider);
            // The session start and end define the timeline's time axis; segments are placed
            // relative to the start.
            phasesGraph.setSegments(sleepRecord.getStart(), sleepRecord.getEnd(), timelineEntries);

            // Start and stop labels appear only for a complete session; otherwise they are removed
            // from the layout.
            if (sleepRecord.isComplete()) {
                int flags = DateUtils.FORMAT_SHOW_TIME;
                // Times alone are shown when start and end fall on the same day; a session that
                // crosses a day boundary also shows dates.
                if (!TimeFormatter.isSameDay(sleepRecord.getStart(), sleepRecord.getEnd())) {
                    flags |= DateUtils.FORMAT_SHOW_DATE;
                }
                AppUi.setVisibilityAll(View.VISIBLE, startTimeText, stopTimeText);
                startTimeText.setText(DateUtils.formatDateTime(context, sleepRecord.getStart().toMillis(false), flags));
                stopTimeText.setText(DateUtils.formatDateTime(context, sleepRecord.getEnd().toMillis(false), flags));
            } else {
                AppUi.setVisibilityAll(View.GONE, startTimeText, stopTimeText);
            }

            // Each phase type fills its legend entry with a count and a total duration, passed as
            // seconds.
            deepPhasesView.setCount(sleepRecord.getPhases(SleepPhaseType.SLEEP_PHASE_DEEP).getPhaseCount());
            deepPhasesView.setDurationSeconds(sleepRecord.getPhases(SleepPhaseType.SLEEP_PHASE_DEEP).getTotalDuration());
            lightPhasesView.setCount(sleepRecord.getPhases(SleepPhaseType.SLEEP_PHASE_LIGHT).getPhaseCount());
            lightPhasesView.setDurationSeconds(sleepRecord.getPhases(SleepPhaseType.SLEEP_PHASE_LIGHT).getTotalDuration());
            awakePhasesView.setCount(sleepRecord.getPhases(SleepPhaseType.SLEEP_PHASE_AWAKE).getPhaseCount());
            awakePhasesView.setDurationSeconds(sleepRecord.getPhases(SleepPhaseType.SLEEP_PHASE_AWAKE).getTotalDuration());

        } else {
            hasData = false;
            AppUi.setVisibilityAll(View.GONE, graphContainer, legendContainer, divider);
        }

        // Total duration and quality are set whether or not the graph is shown.
        totalDurationText.setText(TimeFormatter.formatColoredElapsedStyled(context,
                sleepRecord.getDurationSeconds()));
        qualityView.setQuality(sleepRecord.getSleepEfficiency());
    }

    /**
     * The segments follow the order in which the session returns its phases; an empty phase list
     * gives an empty list.
     */
    private List<Timeline.Segment> buildSegments(SleepSession sleepRecord) {

        final List<SleepPhase> phases = sleepRecord.getAllPhases().getPhases();

        final List<Timeline.Segment> segments = new ArrayList<Timeline.Segment>();
        final Context context = getContext();
        for (SleepPhase phase : phases) {
            segments.add(phase.createTimelineEntry(context));
        }
        return segments;
    }

}
