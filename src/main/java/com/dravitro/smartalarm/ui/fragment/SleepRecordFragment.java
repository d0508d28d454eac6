/*
 * Shows one finished sleep record that is identified by the alarm passed in the arguments.
 * onActivityCreated starts a loader for the record row. When the row arrives, the fragment keeps
 * it as sleepRecord, shows its end date and restarts a second loader for that record's phases. The
 * phase cursor is combined with the record's start and end times into a SleepSession that the
 * graph draws. The close button writes the alarm back with its state reset, through an
 * AsyncQueryHandler, and the share button passes the kept record to the base class.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dravitro.smartalarm.constants.AlarmState;
import com.dravitro.smartalarm.constants.SleepSession;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.domain.SleepRecord;
import com.dravitro.smartalarm.provider.query.SleepPhaseTable;
import com.dravitro.smartalarm.provider.query.SleepRecordTable;
import com.dravitro.smartalarm.ui.HomeActivity;
import com.dravitro.smartalarm.ui.widget.graph.SleepRecordGraphView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SleepRecordFragment extends ShareableFragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {

    /**
     * The record loader runs first; the phases loader is started only from its result because
     * building the session needs the record's times.
     */
    private static final int SLEEP_RECORD_LOADER = 1;

    private static final int SLEEP_PHASES_LOADER = 2;

    private Alarm alarm;

    /**
     * Assigned from the record cursor or through setSleepRecord, and read by the phases result and
     * the share button.
     */
    private SleepRecord sleepRecord;

    private SleepRecordGraphView graphView;

    private TextView dateView;

    private AlarmUpdateHandler updateHandler;

    /**
     * The alarm stored here is required, because both loaders read alarm.sleepRecordId.
     */
    public static Bundle createArguments(Alarm alarm) {
        Bundle args = new Bundle();
        args.putParcelable("alarm", alarm);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_statistics_sleep_record, container, false);
        if(view != null) {
            graphView = (SleepRecordGraphView) view.findViewById(R.id.sleep_graph_layout);
            dateView = (TextView) view.findViewById(R.id.sleep_record_date);
            Button closeBtn = (Button) view.findViewById(R.id.action_close);
            Button shareBtn = (Button) view.findViewById(R.id.action_share);
            closeBtn.setOnClickListener(this);
            shareBtn.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = getActivity();
        if(context == null) { throw new IllegalStateException("Fragment " + this + " not attached to Activity"); }
        // Created here rather than earlier because it needs the Activity's ContentResolver, and
        // only the close button uses it.
        updateHandler = new AlarmUpdateHandler(context.getContentResolver());

        Bundle bundle = getArguments();
        if(bundle != null) {
            alarm = bundle.getParcelable("alarm");
            LoaderManager loaderManager = getLoaderManager();
            if(loaderManager != null) {
                loaderManager.initLoader(SLEEP_RECORD_LOADER, null, this);
            }
            Activity activity = getActivity();
            // Inside HomeActivity the up arrow, drawer indicator and options menu are hidden, and
            // the title is set to the app name for this screen.
            if(activity instanceof HomeActivity) {
                ActionBar actionBar = activity.getActionBar();
                if(actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                }
                HomeActivity homeActivity = (HomeActivity) activity;
                homeActivity.setDrawerIndicatorEnabled(false);
                homeActivity.setOptionsMenuVisible(false);
                homeActivity.setActionBarTitle(getString(R.string.app_name));
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // START CALLBACKS

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadResult(loader, (Cursor) data);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if(isAdded()) {
            CursorLoader cursorLoader = new CursorLoader(getActivity());
            switch(id) {
                case SLEEP_RECORD_LOADER:
                    cursorLoader.setUri(SleepRecordTable.getItemUri(alarm.sleepRecordId));
                    cursorLoader.setProjection(SleepRecordTable.PROJECTION);
                    cursorLoader.setSortOrder("sleep_record.end_date DESC");
                    break;

                case SLEEP_PHASES_LOADER:
                    cursorLoader.setUri(SleepPhaseTable.getRecordPhasesUri(alarm.sleepRecordId));
                    cursorLoader.setProjection(SleepPhaseTable.PROJECTION);
                    cursorLoader.setSortOrder("sleep_phase.sleep_record_id ASC");
                    break;
            }
            loader = cursorLoader;
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    public void handleLoadResult(Loader<Cursor> loader, Cursor cursor) {
        if(isAdded()) {
            switch(loader.getId()) {
                case SLEEP_RECORD_LOADER: {
                    // An empty cursor leaves sleepRecord unset and the phases loader unstarted.
                    if(cursor != null && cursor.moveToFirst()) {
                        sleepRecord = new SleepRecord(cursor);
                        showDate(sleepRecord);

                        LoaderManager loaderManager = getLoaderManager();
                        if(loaderManager != null) {
                            // restartLoader discards any earlier phases loader, so a new record
                            // cursor always leads to a fresh phase query rather than a reused
                            // result.
                            loaderManager.restartLoader(SLEEP_PHASES_LOADER, null, this);
                        }
                    }
                    break;
                }

                case SLEEP_PHASES_LOADER: {
                    if(cursor != null) {
                        Time startTime = new Time();
                        // The phase case relies on sleepRecord having been set by the record
                        // result first, because that result is what starts this loader.
                        startTime.set(sleepRecord.startDate);
                        Time endTime = new Time();
                        endTime.set(sleepRecord.endDate);
                        SleepSession sleepSession = new SleepSession(startTime, endTime);
                        sleepSession.loadPhases(cursor);
                        graphView.bindRecord(sleepSession);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Keeps this fragment's copy in step with the base class so that the share button uses the
     * same record.
     */
    @Override
    protected void setSleepRecord(SleepRecord sleepRecord) {
        super.setSleepRecord(sleepRecord);
        this.sleepRecord = sleepRecord;
    }

    // END CALLBACKS
    // ---------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------
    // START LISTENERS

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.action_close: {
                updateHandler.updateAlarm(alarm);
                break;
            }

            case R.id.action_share: {
                share(sleepRecord);
                break;
            }
        }
    }

    // END LISTENERS
    // ---------------------------------------------------------------------------------------------

    private void showDate(SleepRecord record) {
        Calendar calendar = Calendar.getInstance();
        // toMillis(false) converts the end Time into epoch millis, which are then formatted with
        // the default locale's date format.
        calendar.setTimeInMillis(record.endDate.toMillis(false));
        dateView.setText(SimpleDateFormat.getDateInstance().format(calendar.getTime()));
    }

    /**
     * Runs the alarm write on the worker thread of AsyncQueryHandler, and no completion callback
     * is overridden.
     */
    private class AlarmUpdateHandler extends AsyncQueryHandler {
        public AlarmUpdateHandler(ContentResolver cr) {
            super(cr);
        }

        // Resets the alarm state and writes only the changed values, if any.
        public void updateAlarm(Alarm alarm) {
            Alarm newAlarm = new Alarm(alarm);
            newAlarm.state = AlarmState.NONE;
            if(!SleepRecordFragment.this.alarm.equals(newAlarm)) {
                // Token 0 with no cookie and no selection; only the values that differ from the
                // passed alarm are written to its uri.
                startUpdate(0, null, newAlarm.getUri(), newAlarm.getChangedValues(alarm), null, null);
            }
        }
    }
}
