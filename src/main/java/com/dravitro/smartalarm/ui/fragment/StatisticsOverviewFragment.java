/*
 * Shows sleep records loaded from a joined record and phase query, with summary totals. For the
 * selected record it shows its date, a phase graph and a list of recorded sounds that can be
 * played, shared or deleted. Subclasses choose which panels and selection modes appear through
 * three abstract flags. onActivityCreated starts the records loader; handleLoadedCursor groups the
 * rows into records, sorts them, shows the totals and picks a selection; refreshSelectedRecord
 * then restarts the sounds and phases loaders for that record's id. One MediaPlayer is shared by
 * the playback methods and released on detach, and two AsyncQueryHandler subclasses run record and
 * sound deletes off the main thread.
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
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ShareCompat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dravitro.crm.io.model.CrmTrackParam;
import com.dravitro.smartalarm.app.AnalyticsTracker;
import com.dravitro.smartalarm.constants.SleepSession;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.SleepPhase;
import com.dravitro.smartalarm.provider.domain.SleepRecord;
import com.dravitro.smartalarm.provider.domain.SleepSound;
import com.dravitro.smartalarm.provider.query.SleepPhaseTable;
import com.dravitro.smartalarm.provider.query.SleepRecordPhaseJoin;
import com.dravitro.smartalarm.provider.query.SleepSoundProjection;
import com.dravitro.smartalarm.provider.query.SleepSoundTable;
import com.dravitro.smartalarm.ui.HomeActivity;
import com.dravitro.smartalarm.ui.widget.DurationBarView;
import com.dravitro.smartalarm.ui.widget.PlayView;
import com.dravitro.smartalarm.ui.widget.SleepPhaseView;
import com.dravitro.smartalarm.ui.widget.graph.SleepRecordGraphView;
import com.dravitro.smartalarm.util.TimeFormatter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished casts its arguments; every loader
 * this class creates is a CursorLoader.
 */
abstract public class StatisticsOverviewFragment extends ShareableFragment implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {

    /**
     * Keys for instance state. The first two store the sound list's scroll offset and first
     * visible row (not the record list's), and the third stores the sound that was playing.
     */
    private static final String KEY_RECORD_LIST_TOP = "sleep_sound_list_top";
    private static final String KEY_RECORD_LIST_POSITION = "sleep_sound_list_position";
    private static final String KEY_RECORD_LIST_PLAYING_POSITION = "sleep_sound_list_playing_position";
    private static final String KEY_RECORD_LIST_STATE_SELECTED_POSITION = "state_sleep_record_list_selected_position";

    /**
     * Loader ids that onCreateLoader and handleLoadedCursor switch on. The sounds and phases
     * loaders query by selectedRecord.id, so they are only started once a record is selected.
     */
    private static final int LOADER_SLEEP_RECORDS = 1;
    private static final int LOADER_SLEEP_SOUNDS = 2;
    private static final int LOADER_SLEEP_PHASES = 3;

    /**{@code SleepRecordSelectionListener} that does nothing.*/
    private static final SleepRecordSelectionListener NO_OP_LISTENER = new SleepRecordSelectionListener() {
        // Installed when the activity does not implement the listener and again on detach, so
        // selectRecord can call the listener without a null check.
        @Override
        public void onRecordSelected(SleepRecord sleepRecord) {
            // no-op
        }
    };

    /**Date of the selected record.*/
    private final Time time = new Time();

    // Save instance state properties
    private int soundListTop;
    /**
     * Restored positions wait here until their loader delivers data. Each is reset to
     * INVALID_POSITION once applied, so a later reload does not scroll or play again.
     */
    private int pendingSoundPosition;
    private int pendingPlayingPosition;
    private int pendingSelectedRecordPosition;

    private View contentView;
    private View emptyView;
    private View detailContentView;
    private ListView recordListView;
    private TextView summaryCountView;
    private TextView summaryDurationView;
    private TextView summaryAverageView;
    private ListView soundListView;
    private TextView dateView;
    private ViewFlipper detailFlipper;
    private SleepRecordGraphView graphView;

    private MenuItem deleteItem;
    private MenuItem infoOpenItem;
    private MenuItem infoCloseItem;
    private MenuItem shareItem;

    private SleepRecordAdapter recordAdapter;
    private SleepSoundAdapter soundAdapter;
    private SleepRecordDeleteHandler deleteRecordHandler;
    private SleepSoundDeleteHandler deleteSoundHandler;
    /**Media player that plays the sound file selected from the sound list.*/
    private MediaPlayer mediaPlayer;

    /**
     * Replaced in onCreate. handleLoadedCursor posts the detail refresh to it, so that refresh
     * runs after the current load callback has returned.
     */
    private Handler handler = new Handler();

    /**Current sleep record.*/
    private SleepRecord selectedRecord;
    /**Listens for record selection changes.*/
    private SleepRecordSelectionListener listener = NO_OP_LISTENER;

    /**
     * Returns {@code true} if the fragment should show sleep record detail panels.
     *
     * @return {@code true} if the fragment should show sleep record detail panels
     */
    abstract protected boolean showsDetailPane();

    /**
     * Returns {@code true} if the fragment should allow multiple sleep records to be selected.
     *
     * @return {@code true} if the fragment should allow multiple sleep records to be selected
     */
    abstract protected boolean allowsMultiSelect();

    /**
     * Returns {@code true} if the selected sleep record information should be shown.
     *
     * @return {@code true} if the selected sleep record information should be shown
     */
    abstract protected boolean showsRecordInfo();

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Passes the results of all three loaders to handleLoadedCursor, which tells them apart by
        // loader id.
        handleLoadedCursor((Loader<Cursor>) loader, (Cursor) data);
    }

    /**
     * Creates new arguments to use to show an individual record.
     *
     * @param record  record to show the data for
     *
     * @return arguments
     */
    public static Bundle createArguments(SleepRecord record) {
        // The "sleep_record" key must match the key that onActivityCreated reads back.
        Bundle bundle = new Bundle();
        bundle.putParcelable("sleep_record", record);
        return bundle;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities that do not implement the interface keep NO_OP_LISTENER.
        if (activity instanceof SleepRecordSelectionListener) {
            listener = ((SleepRecordSelectionListener) activity);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh Handler per creation, bound to the thread that calls onCreate.
        handler = new Handler();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every subclass inflates the same two-panel layout; the lines below hide panels according
        // to the abstract flags. For example, a subclass that returns true only from
        // showsRecordInfo hides the master list and its title, but keeps the detail content and
        // the record info title.
        View view = inflater.inflate(R.layout.fragment_statistics_overview_two_panel, container, false);
        if (view == null) {
            return view;
        }

        contentView = view.findViewById(R.id.content);

        emptyView = view.findViewById(android.R.id.empty);

        detailContentView = view.findViewById(R.id.detail_content);

        // The record list is shown when there is a detail pane to drive or records can be
        // multi-selected.
        view.findViewById(R.id.master_content).setVisibility(showsDetailPane() || allowsMultiSelect() ? View.VISIBLE : View.GONE);

        detailContentView.setVisibility(showsDetailPane() || showsRecordInfo() ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.detail_content_title).setVisibility(showsDetailPane() || allowsMultiSelect() ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.sleep_record_info_title).setVisibility(showsRecordInfo() ? View.VISIBLE : View.GONE);

        summaryCountView = (TextView) view.findViewById(R.id.sleep_summary_count);
        summaryDurationView = (TextView) view.findViewById(R.id.sleep_summary_duration);
        summaryAverageView = (TextView) view.findViewById(R.id.sleep_summary_average);

        recordListView = (ListView) view.findViewById(R.id.sleep_record_list);
        // In multi-select mode a long press starts a contextual action mode handled by
        // SleepRecordActionCallback; otherwise one row is checked at a time.
        if (allowsMultiSelect()) {
            recordListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            recordListView.setMultiChoiceModeListener(new SleepRecordActionCallback());
        } else {
            recordListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            recordListView.setMultiChoiceModeListener(null);
        }
        // This fragment handles clicks for both lists; onItemClick routes them by the parent
        // view's id.
        recordListView.setOnItemClickListener(this);

        dateView = (TextView) view.findViewById(R.id.sleep_record_date);

        detailFlipper = (ViewFlipper) view.findViewById(R.id.detail_info_flipper);

        graphView = (SleepRecordGraphView) view.findViewById(R.id.statistics_overview_sleep_record_graph_layout);
        soundListView = (ListView) view.findViewById(R.id.sleep_sound_list);
        // Sounds can be multi-selected for sharing or deleting whenever any detail is visible.
        if (showsRecordInfo() || showsDetailPane()) {
            soundListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            soundListView.setMultiChoiceModeListener(new SleepSoundActionCallback());
        } else {
            soundListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            soundListView.setMultiChoiceModeListener(null);
        }
        soundListView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loaders, adapters and delete handlers below all need a Context, so a detached fragment
        // fails fast here.
        Context context = getActivity();
        if (context == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }

        // Restore saved instance state
        if (savedInstanceState != null) {
            // Defaults of 0 and INVALID_POSITION mean "nothing to restore" to handleLoadedCursor.
            soundListTop = savedInstanceState.getInt(KEY_RECORD_LIST_TOP, 0);
            pendingSoundPosition = savedInstanceState.getInt(KEY_RECORD_LIST_POSITION, ListView.INVALID_POSITION);
            pendingPlayingPosition = savedInstanceState.getInt(KEY_RECORD_LIST_PLAYING_POSITION, ListView.INVALID_POSITION);
            pendingSelectedRecordPosition = savedInstanceState.getInt(KEY_RECORD_LIST_STATE_SELECTED_POSITION, ListView.INVALID_POSITION);
        } else {
            soundListTop = 0;
            pendingSoundPosition = ListView.INVALID_POSITION;
            pendingPlayingPosition = ListView.INVALID_POSITION;
            pendingSelectedRecordPosition = ListView.INVALID_POSITION;
        }

        // Both handlers run deletes through the content resolver and report back via their
        // onDeleteComplete overrides.
        deleteRecordHandler = new SleepRecordDeleteHandler(context.getContentResolver());
        deleteSoundHandler = new SleepSoundDeleteHandler(context.getContentResolver());

        Bundle bundle = getArguments();
        if (bundle != null) {
            // When the fragment was created with createArguments, the passed record is the
            // starting selection, and its end date sets the date shown in the title.
            selectedRecord = bundle.getParcelable("sleep_record");
        }
        if (selectedRecord != null) {
            time.set(selectedRecord.endDate);
            time.normalize(false);
        }

        // The adapter must exist before initLoader, because onCreateLoader reads
        // recordAdapter.getCount().
        recordAdapter = new SleepRecordAdapter(context);
        recordListView.setAdapter(recordAdapter);

        LoaderManager manager = getLoaderManager();
        if (manager != null) {
            // initLoader reuses an existing loader and its data after a configuration change
            // instead of querying again.
            manager.initLoader(LOADER_SLEEP_RECORDS, null, this);
        }

        // soundAdapter must be set before refreshSelectedRecord, whose sounds loader delivers into
        // it.
        soundAdapter = new SleepSoundAdapter(context);
        soundListView.setAdapter(soundAdapter);

        // In record info mode the record came from the arguments, so its sounds and phases load
        // straight away instead of waiting for the record list.
        if (showsRecordInfo()) {
            refreshSelectedRecord();
        }

        Activity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        } else if (activity instanceof HomeActivity) {
            // Inside HomeActivity the fragment shows an up arrow, hides the activity's own menu
            // and drawer indicator, and sets the title to the statistics label in list modes or to
            // the record's date otherwise.
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            HomeActivity homeActivity = ((HomeActivity) activity);
            homeActivity.setOptionsMenuVisible(false);
            homeActivity.setDrawerIndicatorEnabled(false);
            if (showsDetailPane() || allowsMultiSelect()) {
                homeActivity.setActionBarTitle(context.getString(R.string.menu_statistics));
            } else {
                homeActivity.setActionBarTitle(formatSelectedDate());
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only saves while added, because the list views and adapters exist only then. The playing
        // position is stored only while a sound is actually playing, so a paused sound does not
        // resume after restore.
        if (isAdded()) {
            View view = soundListView.getChildAt(0);
            outState.putInt(KEY_RECORD_LIST_TOP, view == null ? 0 : view.getTop());
            outState.putInt(KEY_RECORD_LIST_POSITION, soundListView.getFirstVisiblePosition());
            outState.putInt(KEY_RECORD_LIST_PLAYING_POSITION, soundAdapter.playing ? soundAdapter.selectedPosition : ListView.INVALID_POSITION);
            // The record's index in the current array is saved, not its id; handleLoadedCursor
            // maps it back with recordAt.
            outState.putInt(KEY_RECORD_LIST_STATE_SELECTED_POSITION, selectedRecord == null ? ListView.INVALID_POSITION : recordAdapter.indexOf(selectedRecord));
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        // Releasing the player frees its native resources; toggleSoundAt creates a new one on the
        // next tap.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        listener = NO_OP_LISTENER;

        super.onDetach();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns null when detached, because the views and adapter used below may not exist.
        if (!isAdded()) {
            return null;
        }

        CursorLoader cursorLoader = new CursorLoader(getActivity());
        switch (id) {
            case LOADER_SLEEP_RECORDS:
                // On the first load the adapter is still empty, so the content stays hidden until
                // handleLoadedCursor decides between content and empty view.
                contentView.setVisibility(recordAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);

                cursorLoader.setUri(SleepRecordPhaseJoin.CONTENT_URI);
                cursorLoader.setProjection(SleepRecordPhaseJoin.PROJECTION);
                // The join returns one row per phase with the record columns repeated. Grouping
                // below uses a map, so this order does not affect grouping, and the records are
                // re-sorted by end date afterwards.
                cursorLoader.setSortOrder("sleep_record.start_date DESC, sleep_record._id ASC, sleep_phase.sleep_record_id ASC, sleep_phase.start_date DESC");
                break;
            case LOADER_SLEEP_SOUNDS:
                // selectedRecord is non-null here, because only refreshSelectedRecord restarts
                // this loader and it checks first.
                cursorLoader.setUri(SleepSoundTable.getRecordSoundsUri(selectedRecord.id));
                cursorLoader.setProjection(SleepSoundTable.PROJECTION);
                cursorLoader.setSortOrder("sleep_sound.start_date DESC");
                break;
            case LOADER_SLEEP_PHASES:
                cursorLoader.setUri(SleepPhaseTable.getRecordPhasesUri(selectedRecord.id));
                cursorLoader.setProjection(SleepPhaseTable.PROJECTION);
                cursorLoader.setSortOrder("sleep_phase.sleep_record_id ASC");
                break;
        }

        return cursorLoader;
    }

    /**
     * Handles the results of all three loaders. The records branch also decides the selection that
     * the other two branches depend on.
     */
    public void handleLoadedCursor(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_SLEEP_RECORDS: {
                // An empty cursor shows the empty view and hides the content.
                boolean isEmpty = data.getCount() <= 0;
                emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                contentView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

                // The map collapses the repeated record columns into one SleepRecord per id and
                // collects that record's phases.
                Map<Long, SleepRecord> sleepRecordMap = new HashMap<Long, SleepRecord>();
                // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop body
                // never runs.
                data.moveToFirst();
                while (!data.isAfterLast()) {
                    SleepRecord record = new SleepRecord(data);
                    // Only the first row of each record is stored, with its phase totals cleared.
                    // For later rows the newly built record is dropped and the stored one is
                    // fetched below.
                    if (!sleepRecordMap.containsKey(record.id)) {
                        // Initialize records
                        record.deepPhases.reset();
                        record.lightPhases.reset();
                        record.awakePhases.reset();
                        sleepRecordMap.put(record.id, record);
                    }

                    record = sleepRecordMap.get(record.id);

                    SleepPhase phase = new SleepPhase(data);
                    // Rows whose phase id is 0 carry no phase and add only the record itself.
                    if (phase.id != 0L) {
                        // Widens the record so it covers every phase. For example, a record from
                        // 23:00 to 07:00 with a phase from 22:50 to 23:20 ends up starting at
                        // 22:50.
                        if (record.startDate.after(phase.startDate)) {
                            record.startDate.set(phase.startDate);
                        }
                        if (record.endDate.before(phase.endDate)) {
                            record.endDate.set(phase.endDate);
                        }

                        // Phases of any other type are skipped and add to none of the three
                        // totals.
                        switch (phase.type) {
                            case SLEEP_PHASE_DEEP:
                                record.deepPhases.addPhase(phase);
                                break;
                            case SLEEP_PHASE_LIGHT:
                                record.lightPhases.addPhase(phase);
                                break;
                            case SLEEP_PHASE_AWAKE:
                                record.awakePhases.addPhase(phase);
                                break;
                        }
                    }
                    data.moveToNext();
                }
                // HashMap values come out in no fixed order, so the array is sorted next.
                SleepRecord[] records = sleepRecordMap.values().toArray(new SleepRecord[sleepRecordMap.values().size()]);
                Arrays.sort(records, new Comparator<SleepRecord>() {
                    @Override
                    public int compare(SleepRecord lhs, SleepRecord rhs) {
                        return compareRecords(lhs, rhs);
                    }

                    public int compareRecords(SleepRecord lhs, SleepRecord rhs) {
                        // The arguments are swapped (rhs before lhs) so the most recent end date
                        // comes first.
                        return Time.compare(rhs.endDate, lhs.endDate);
                    }
                });

                // startTime collects the total duration in seconds across all records, and
                // maxDurationSeconds the longest record. For records of 6 h and 8 h, the total is
                // 50400 and the maximum 28800; each row's bar is then scaled against 28800.
                long startTime = 0;
                long durationSeconds = 0;
                long maxDurationSeconds = 0;
                for (SleepRecord record : records) {
                    durationSeconds = record.getDurationSeconds();

                    maxDurationSeconds = Math.max(durationSeconds, maxDurationSeconds);
                    startTime += durationSeconds;
                }

                // The total feeds the summary, and the maximum becomes the adapter's bar scale.
                showSummary(records.length, startTime);
                recordAdapter.setStartTime(maxDurationSeconds);
                recordAdapter.setRecords(records);

                // An existing selection is kept if a record with the same id is still present.
                // Otherwise a restored position is tried, then the first row. recordAt returns
                // null on an empty list, so selectedRecord stays null when there are no records.
                if (selectedRecord == null || recordAdapter.indexOf(selectedRecord) == ListView.INVALID_POSITION) {
                    selectedRecord = null;
                    if (pendingSelectedRecordPosition != ListView.INVALID_POSITION) {
                        selectedRecord = recordAdapter.recordAt(pendingSelectedRecordPosition);
                        pendingSelectedRecordPosition = ListView.INVALID_POSITION;
                    }
                    if (selectedRecord == null) {
                        selectedRecord = recordAdapter.recordAt(0);
                    }
                }

                if (showsDetailPane()) {
                    // Posted so that it runs on a later pass of the main looper, after this
                    // callback returns. An unmatched selection checks row 0.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            int selectedPosition = selectedRecord == null ? ListView.INVALID_POSITION : recordAdapter.indexOf(selectedRecord);
                            recordListView.setItemChecked(selectedPosition == ListView.INVALID_POSITION ? 0 : selectedPosition, true);

                            if (selectedRecord != null) {
                                detailContentView.setVisibility(View.VISIBLE);
                            }
                            refreshSelectedRecord();
                        }
                    });
                }

                Activity activity = getActivity();
                if (activity != null) {
                    // Rebuilds the options menu so that onCreateOptionsMenu re-evaluates share and
                    // delete visibility against the new record count.
                    activity.invalidateOptionsMenu();
                }

                break;
            }
            case LOADER_SLEEP_SOUNDS:
                // New sound rows replace the adapter's cursor and rebind the list.
                soundAdapter.swapCursor(data);

                // Restores the saved scroll: the first visible row and its pixel offset from the
                // top.
                if (pendingSoundPosition != ListView.INVALID_POSITION) {
                    soundListView.setSelectionFromTop(pendingSoundPosition, soundListTop);
                    pendingSoundPosition = ListView.INVALID_POSITION;
                }

                // The restored position is not the selected one yet, so toggleSoundAt takes its
                // "start a new sound" path and plays it.
                if (pendingPlayingPosition != ListView.INVALID_POSITION) {
                    toggleSoundAt(pendingPlayingPosition);
                    pendingPlayingPosition = ListView.INVALID_POSITION;
                }

                break;
            case LOADER_SLEEP_PHASES:
                // Phase data can arrive after the records reload has cleared the selection; in
                // that case nothing is drawn.
                if (data == null || selectedRecord == null) {
                    break;
                }

                // The session spans the record's start and end dates, which the records branch
                // widened to cover all of its phases.
                Time startTime = new Time();
                startTime.set(selectedRecord.startDate);
                Time endTime = new Time();
                endTime.set(selectedRecord.endDate);
                SleepSession sleepSession = new SleepSession(startTime, endTime);
                sleepSession.loadPhases(data);

                graphView.bindRecord(sleepSession);
                // Share is offered only when the graph has something to show; shareItem is null
                // until the menu has been created.
                if (shareItem != null) {
                    shareItem.setVisible(graphView.hasData());
                }

                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // no-op
    }

    /**
     * Runs asynchronously; the list updates when the records loader reports the change.
     */
    private void deleteRecord(SleepRecord sleepRecord) {
        deleteRecordHandler.deleteRecord(sleepRecord);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The items are kept in fields because collapseDetail, expandDetail and the phases branch
        // change their visibility later.
        menuInflater.inflate(R.menu.sleep_record, menu);

        deleteItem = menu.findItem(R.id.menu_delete);
        infoOpenItem = menu.findItem(R.id.menu_info_open);
        infoCloseItem = menu.findItem(R.id.menu_info_close);
        shareItem = menu.findItem(R.id.menu_share);

        infoOpenItem.setVisible(showsRecordInfo() || showsDetailPane());
        // Sharing needs a selected record with a non-zero total phase duration, so a record
        // without phases cannot be shared.
        shareItem.setVisible(recordAdapter != null && recordAdapter.getCount() > 0 && (showsRecordInfo() || showsDetailPane()) && selectedRecord != null && selectedRecord.getPhaseDurationSum() > 0);
        deleteItem.setVisible(recordAdapter != null && recordAdapter.getCount() > 0 && (showsRecordInfo() || showsDetailPane()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The up arrow behaves like the back button.
            case android.R.id.home:
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }

                handled = true;
                break;
            case R.id.menu_delete:
                // Acts on selectedRecord, which the options menu only offers to delete while
                // records exist.
                deleteRecord(selectedRecord);
                handled = true;
                break;
            case R.id.menu_share:
                share(selectedRecord);
                handled = true;
                break;
            case R.id.menu_info_open:
                expandDetail(getActivity());
                handled = true;
                break;
            case R.id.menu_info_close:
                collapseDetail(getActivity());
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks delivered after detach are ignored.
        if (!isAdded()) {
            return;
        }

        switch (parent.getId()) {
            case R.id.sleep_record_list:
                selectRecord(position);
                break;
            case R.id.sleep_sound_list:
                toggleSoundAt(position);
                break;
        }
    }

    /**
     * recordAt returns null for positions past the end, and then nothing changes. The detail is
     * refreshed only when a detail pane exists, but the listener is told about every valid
     * selection.
     */
    private void selectRecord(int position) {
        selectedRecord = recordAdapter.recordAt(position);
        if (selectedRecord != null) {
            if (showsDetailPane()) {
                refreshSelectedRecord();
            }
            listener.onRecordSelected(selectedRecord);
        }
    }

    /**
     * Depends on onCreateOptionsMenu having set the info items. Flips the detail back to its first
     * child and restores the record date as the title.
     */
    private void collapseDetail(Context context) {
        infoOpenItem.setVisible(true);
        infoCloseItem.setVisible(false);

        if (showsRecordInfo()) {
            dateView.setText(formatSelectedDate());
        }
        detailFlipper.setInAnimation(context, R.anim.slide_in_from_bottom);
        detailFlipper.setOutAnimation(context, R.anim.slide_out_to_top);
        detailFlipper.showPrevious();
    }

    /**
     * Flips to the next child, the help panel, shows the help title, and reports the view to
     * analytics.
     */
    private void expandDetail(Context context) {
        infoOpenItem.setVisible(false);
        infoCloseItem.setVisible(true);

        if (showsRecordInfo()) {
            dateView.setText(R.string.menu_help_sleep_cycles);
        }
        detailFlipper.setInAnimation(context, R.anim.slide_in_from_top);
        detailFlipper.setOutAnimation(context, R.anim.slide_out_to_bottom);
        detailFlipper.showNext();

        AnalyticsTracker.sendAppView(getActivity(), "help_statistics_overview_day");
    }

    /**
     * Formats the `time` field as a locale default date; callers must set and normalize `time`
     * first.
     */
    private String formatSelectedDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time.toMillis(false));
        return SimpleDateFormat.getDateInstance().format(calendar.getTime());
    }

    /**
     * An open help panel is collapsed first, so the new record's data is visible. restartLoader
     * drops the previous record's results and queries again with the new id. With no selection,
     * only the menu is refreshed.
     */
    private void refreshSelectedRecord() {
        Activity activity = getActivity();
        if (selectedRecord != null) {
            if (infoCloseItem != null && infoCloseItem.isVisible()) {
                collapseDetail(activity);
            }

            time.set(selectedRecord.endDate);
            time.normalize(false);
            dateView.setText(formatSelectedDate());

            LoaderManager manager = getLoaderManager();
            if (manager != null) {
                manager.restartLoader(LOADER_SLEEP_SOUNDS, null, this);
                manager.restartLoader(LOADER_SLEEP_PHASES, null, this);
            }
        } else if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * -1 is ListView.INVALID_POSITION, so no row stays marked. Releasing the player makes the next
     * toggle build a new one with fresh listeners.
     */
    private void stopPlayback() {
        soundAdapter.setSelectedPosition(-1);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Shows summary of records.
     */
    protected void showSummary(int recordCount, long recordTotalDuration) {
        // The average uses integer division and is 0 when there are no records, so an empty list
        // never divides by zero. For example, 3 records totalling 75600 s give 25200 s.
        summaryCountView.setText(String.valueOf(recordCount));
        summaryDurationView.setText(TimeFormatter.formatElapsed(getActivity(), recordTotalDuration));
        summaryAverageView.setText(TimeFormatter.formatElapsed(getActivity(), recordCount > 0 ? recordTotalDuration / recordCount : 0));
    }

    /**
     * Tapping the selected row pauses or resumes the current player. Tapping another row creates
     * the player when needed, selects that row and starts loading it.
     */
    private void toggleSoundAt(int position) {
        final Context context = getActivity();
        if (!isAdded() || context == null) {
            return;
        }

        if (soundAdapter.isSelectedPosition(position)) {
            if (mediaPlayer != null) {
                // A selected row whose player was released (mediaPlayer null) does nothing here.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();

                    // Resuming reports the same event as onPrepared does when a sound first
                    // starts.
                    AnalyticsTracker.sendCrmEvent(context, 309, new CrmTrackParam[0]);
                }
                // The play icon follows the player's real state after pause or start.
                soundAdapter.setPlaying(mediaPlayer.isPlaying());
            }
        } else {
            // The listeners are attached once per player instance; playSound reuses the player and
            // its listeners for every sound.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        soundAdapter.setShowProgress(false);
                        soundAdapter.setPlaying(false);
                        Toast.makeText(context, R.string.sleep_sound_play_failure, Toast.LENGTH_LONG).show();
                        return true;
                    }
                });
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        soundAdapter.setShowProgress(false);
                        soundAdapter.setPlaying(true);

                        AnalyticsTracker.sendCrmEvent(context, 309, new CrmTrackParam[0]);
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        soundAdapter.setPlaying(false);

                        int nextPosition = soundAdapter.nextPosition();

                        if (nextPosition >= 0) {
                            soundAdapter.setSelectedPosition(nextPosition);

                            // Scrolls only when the next row is below the visible area.
                            if (nextPosition > soundListView.getLastVisiblePosition()) {
                                soundListView.setSelection(nextPosition);
                            }

                            SleepSound selectedSound = soundAdapter.soundAt(nextPosition);
                            playSound(selectedSound);
                        }
                    }
                });
            }

            // The selection is set before selectedSound() reads it; a position with no row yields
            // null and a failure toast.
            soundAdapter.setSelectedPosition(position);
            SleepSound sleepSound = soundAdapter.selectedSound();
            if (sleepSound == null) {
                Toast.makeText(context, R.string.sleep_sound_play_failure, Toast.LENGTH_LONG).show();
            } else {
                playSound(sleepSound);
            }
        }
    }

    /**
     * Assumes mediaPlayer exists; toggleSoundAt creates it before the first call.
     */
    private void playSound(SleepSound sleepSound) {
        // The progress indicator stays on until onPrepared or onError turns it off, or until the
        // path is missing or cannot be set.
        soundAdapter.setShowProgress(true);
        // reset returns a reused player to the idle state, which setDataSource needs. prepareAsync
        // does not block the UI, and onPrepared starts playback.
        try {
            mediaPlayer.reset();
            File pathFile = sleepSound.path;
            if (pathFile != null) {
                mediaPlayer.setDataSource(pathFile.getAbsolutePath());
                mediaPlayer.prepareAsync();
            } else {
                soundAdapter.setShowProgress(false);
                Activity activity = getActivity();
                if (activity != null) {
                    Toast.makeText(activity, R.string.sleep_sound_play_failure, Toast.LENGTH_LONG).show();
                }
            }
        } catch (IOException e) {
            soundAdapter.setShowProgress(false);
            Log.e(null, e.getMessage(), e);
            Activity activity = getActivity();
            if (activity != null) {
                Toast.makeText(activity, R.string.sleep_sound_play_failure, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Cursor-backed adapter for a record's sounds. It also keeps the selected position and the
     * playing and progress flags; each setter calls notifyDataSetChanged so the rows rebind with
     * the new state.
     */
    private static class SleepSoundAdapter extends CursorAdapter {

        private int selectedPosition = ListView.INVALID_POSITION;
        private boolean playing;
        private boolean showProgress;

        public Object getItem(int position) {
            return soundAt(position);
        }

        private final LayoutInflater inflater;

        public SleepSoundAdapter(Context context) {
            // Starts without a cursor and without auto requery; the sounds loader supplies rows
            // through swapCursor.
            super(context, null, false);

            inflater = LayoutInflater.from(context);
        }

        /**Returns the sound at the provided position.
         * @param position  position the implementation should use to determine the id.
         * @return sound at the provided position
         */
        public SleepSound soundAt(int position) {
            // CursorAdapter.getItem moves the shared cursor to the position and returns it, or
            // null when there is no cursor; the SleepSound is read from that row.
            Cursor cursor = (Cursor) super.getItem(position);
            return cursor == null ? null : new SleepSound(cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View listItemView = inflater.inflate(R.layout.list_item_sleep_sound, parent, false);

            if (listItemView != null) {
                listItemView.setTag(new SleepSoundViewHolder(listItemView));
            }

            return listItemView;
        }

        @Override
        public void bindView(View convertView, Context context, Cursor cursor) {
            // The holder was attached in newView; views without one are left unbound.
            SleepSoundViewHolder holder = (SleepSoundViewHolder) convertView.getTag();
            if (holder == null || cursor == null) {
                return;
            }

            // Built before selectedSound() is called, because that call moves the shared cursor to
            // the selected row.
            SleepSound sleepSound = new SleepSound(cursor);

            // Only the selected row can show the playing icon or the progress spinner.
            boolean isPlaying = playing ? sleepSound.equals(selectedSound()) : false;
            boolean busy = showProgress ? sleepSound.equals(selectedSound()) : false;
            holder.bind(context, sleepSound, busy, isPlaying);
        }

        /**
         * Caches a sound row's views so that bindView does not look them up again.
         */
        private static class SleepSoundViewHolder {

            final TextView timeView;
            final TextView durationView;
            final PlayView playView;
            final View progressView;

            private SleepSoundViewHolder(View listItemView) {
                timeView = (TextView) listItemView.findViewById(R.id.sleep_sound_time);
                durationView = (TextView) listItemView.findViewById(R.id.sleep_sound_duration);
                playView = (PlayView) listItemView.findViewById(R.id.sleep_sound_play);
                progressView = listItemView.findViewById(R.id.sleep_sound_progress);
            }

            /**
             * While loading, the spinner replaces the play button.
             */
            private void bind(Context context, SleepSound sleepSound, boolean showProgress, boolean isPlaying) {
                timeView.setText(DateUtils.formatDateTime(context, sleepSound.startDate.toMillis(false), DateUtils.FORMAT_SHOW_TIME));
                durationView.setText(DateUtils.formatElapsedTime(sleepSound.durationSeconds));
                playView.setPlaying(isPlaying);
                playView.setVisibility(showProgress ? View.GONE : View.VISIBLE);
                progressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Returns null when nothing is selected.
         */
        public SleepSound selectedSound() {
            return selectedPosition == ListView.INVALID_POSITION ? null : soundAt(selectedPosition);
        }

        public boolean isSelectedPosition(int position) {
            return selectedPosition == position;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
            notifyDataSetChanged();
        }

        public void setPlaying(boolean playing) {
            this.playing = playing;
            notifyDataSetChanged();
        }

        public void setShowProgress(boolean showProgress) {
            this.showProgress = showProgress;
            notifyDataSetChanged();
        }

        /**
         * Returns INVALID_POSITION after the last row, which ends auto-advance in onCompletion.
         */
        public int nextPosition() {
            int nextPosition = selectedPosition + 1;
            return nextPosition >= getCount() ? ListView.INVALID_POSITION : nextPosition;
        }
    }

    /**
     * Array-backed adapter for the sorted records. startTime holds the longest record's duration,
     * which sets the scale of every row's duration bar.
     */
    private static class SleepRecordAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private SleepRecord[] records;
        private long startTime;

        public Object getItem(int position) {
            return recordAt(position);
        }

        public SleepRecordAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            records = new SleepRecord[0];
        }

        /**
         * Returns the number of view items in the adapter.
         */
        public int getCount() {
            // Starts at 0 with the empty array from the constructor.
            return records.length;
        }

        /**
         * Returns the record at the provided position.
         *
         * @param position position the implementation should use to determine the id.
         */
        public SleepRecord recordAt(int position) {
            // Returns null when the list is empty or the position is past the end, which callers
            // use as "no record".
            return records.length == 0 || position >= records.length ? null : records[position];
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change when the array changes.
            return position;
        }

        /**
         * Each holder keeps the bar scale it was built with. When setStartTime changes the scale,
         * recycled rows get a new holder so their bars use the new maximum.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_statistics_overview, parent, false);
                if (convertView != null) {
                    convertView.setTag(new SleepRecordViewHolder(startTime, convertView));
                }
            }

            if (convertView != null) {
                SleepRecordViewHolder holder = (SleepRecordViewHolder) convertView.getTag();
                if (holder != null && holder.startTime != startTime) {
                    holder = new SleepRecordViewHolder(startTime, convertView);
                    convertView.setTag(holder);
                }
                if (holder != null) {
                    holder.bind(convertView.getContext(), records[position]);
                }
            }

            return convertView;
        }

        /**
         * Rebinds the visible rows so their bars use the new scale.
         */
        public void setStartTime(long startTime) {
            this.startTime = startTime;
            notifyDataSetChanged();
        }

        public void setRecords(SleepRecord[] records) {
            this.records = records;
            notifyDataSetChanged();
        }

        /**
         * Returns the position of the record.
         *
         * @param record    record to look for
         *
         * @return position of the record or INVALID_POSITION if not found
         */
        public int indexOf(SleepRecord record) {
            // Matches by id, not by reference, so a record rebuilt from a new cursor still finds
            // its row. The scan is linear and returns the first match.
            int position = ListView.INVALID_POSITION;

            for (int index = 0; index < records.length; index++) {
                if (records[index].id == record.id) {
                    position = index;
                    break;
                }
            }

            return position;
        }

        private static class SleepRecordViewHolder {

            /**
             * The bar scale this holder was built with; getView compares it with the adapter's
             * current scale.
             */
            private final long startTime;

            final TextView dayView;
            final TextView monthView;
            final TextView timeRangeView;
            final SleepPhaseView deepPhasesView;
            final SleepPhaseView lightPhasesView;
            final TextView noiseView;
            final DurationBarView durationBarView;
            final TextView durationView;

            private SleepRecordViewHolder(long startTime, View convertView) {
                this.startTime = startTime;
                dayView = (TextView) convertView.findViewById(R.id.list_item_day);
                monthView = (TextView) convertView.findViewById(R.id.list_item_month);
                timeRangeView = (TextView) convertView.findViewById(R.id.sleep_record_time_range);
                deepPhasesView = (SleepPhaseView) convertView.findViewById(R.id.sleep_record_deep_phases);
                lightPhasesView = (SleepPhaseView) convertView.findViewById(R.id.sleep_record_light_phases);
                noiseView = (TextView) convertView.findViewById(R.id.sleep_record_noise);
                durationBarView = (DurationBarView) convertView.findViewById(R.id.sleep_record_progress);
                durationView = (TextView) convertView.findViewById(R.id.sleep_duration);
            }

            private void bind(Context context, SleepRecord sleepRecord) {
                // Day and month come from the end date; Time.month is 0-based, which matches
                // indexing into monthNames.
                dayView.setText(String.valueOf(sleepRecord.endDate.monthDay));
                monthView.setText(TimeFormatter.monthNames[sleepRecord.endDate.month]);
                timeRangeView.setText(context.getString(R.string.time_range_template, DateUtils.formatDateTime(context, sleepRecord.startDate.toMillis(false), DateUtils.FORMAT_SHOW_TIME), DateUtils.formatDateTime(context, sleepRecord.endDate.toMillis(false), DateUtils.FORMAT_SHOW_TIME)));
                deepPhasesView.setCount(sleepRecord.deepPhases.count);
                deepPhasesView.setDurationSeconds(sleepRecord.deepPhases.durationSeconds);
                lightPhasesView.setCount(sleepRecord.lightPhases.count);
                lightPhasesView.setDurationSeconds(sleepRecord.lightPhases.durationSeconds);
                noiseView.setText(String.valueOf(sleepRecord.noise.count));
                long durationSeconds = sleepRecord.getDurationSeconds();
                // Fills the bar in proportion to this record's duration against the longest one.
                durationBarView.setProgress(durationSeconds, startTime);
                durationView.setText(TimeFormatter.formatElapsed(context, durationSeconds));
            }
        }
    }

    /**
     * Contextual action mode for the record list. Its own share and delete items shadow the
     * fragment's fields of the same name.
     */
    private class SleepRecordActionCallback implements ListView.MultiChoiceModeListener {

        private MenuItem shareItem;
        private MenuItem deleteItem;

        /**
         * Both items start hidden until something is checked, and any playback stops when the mode
         * opens.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = mode.getMenuInflater();
            if (menuInflater != null) {
                menuInflater.inflate(R.menu.sleep_record_action, menu);

                shareItem = menu.findItem(R.id.menu_share);
                shareItem.setVisible(false);
                deleteItem = menu.findItem(R.id.menu_delete);
                deleteItem.setVisible(false);

                stopPlayback();
            }
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // The title shows the checked count, for example "3" when three rows are checked.
            List<Integer> checkedPositions = checkedRecordPositions();
            int checkedCount = checkedPositions.size();
            mode.setTitle(getString(R.string.title_selected, checkedCount));
            // Sharing needs exactly one checked record with phase data; get(0) is evaluated only
            // when the count is 1.
            shareItem.setVisible(checkedCount == 1 && recordAdapter.recordAt(checkedPositions.get(0)).getPhaseDurationSum() > 0);
            deleteItem.setVisible(checkedCount >= 1);

            stopPlayback();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu was fully set up in onCreateActionMode.
            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;

            List<Integer> checkedPositions = checkedRecordPositions();
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    // Each record is a separate asynchronous delete, and onDeleteComplete runs
                    // once for each.
                    for (int position : checkedPositions) {
                        SleepRecord sleepRecord = recordAdapter.recordAt(position);
                        if (sleepRecord != null) {
                            deleteRecord(sleepRecord);
                        }
                    }

                    mode.finish(); // Action picked, so close the selection mode

                    handled = true;
                    break;
                case R.id.menu_share:
                    // The share item is only visible with one checked row, so the first checked
                    // position is that row.
                    share(recordAdapter.recordAt(checkedPositions.get(0)));

                    mode.finish(); // Action picked, so close the selection mode

                    handled = true;
                    break;
            }

            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

        /**
         * getCheckedItemPositions can hold entries whose value is false for unchecked rows, so
         * only true values are collected.
         */
        private List<Integer> checkedRecordPositions() {
            List<Integer> checkedRecordPositions = new ArrayList<Integer>();
            if (recordListView != null) {
                SparseBooleanArray checkedPositions = recordListView.getCheckedItemPositions();
                if (checkedPositions != null) {
                    for (int i = 0; i < checkedPositions.size(); i++) {
                        if (checkedPositions.valueAt(i)) {
                            checkedRecordPositions.add(checkedPositions.keyAt(i));
                        }
                    }
                }
            }

            return checkedRecordPositions;
        }
    }

    /**
     * The record travels as the cookie so that onDeleteComplete knows which record was removed.
     */
    private class SleepRecordDeleteHandler extends AsyncQueryHandler {

        private static final int TOKEN_DELETE_RECORD = 0;

        public SleepRecordDeleteHandler(ContentResolver resolver) {
            super(resolver);
        }

        public void deleteRecord(SleepRecord sleepRecord) {
            // Stops any playing sound, which may belong to the record being deleted.
            stopPlayback();
            startDelete(TOKEN_DELETE_RECORD, sleepRecord, sleepRecord.getUri(), null, null);
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);

            switch (token) {
                case TOKEN_DELETE_RECORD:
                    // -1 and 0 are both treated as "nothing deleted". After a real delete,
                    // record-info mode leaves the screen and the detail pane selects the first
                    // remaining row.
                    if (result != -1 && result != 0) {
                        // Record info mode shows a single record, so after its delete the screen
                        // is left.
                        if (showsRecordInfo() && getActivity() != null) {
                            getActivity().onBackPressed();
                        }

                        if (showsDetailPane() && recordAdapter.getCount() > 0) {
                            // If the deleted record was at index 0, position 1 is selected,
                            // otherwise 0; if the list has already reloaded without it, indexOf
                            // returns INVALID_POSITION and 0 is chosen. When the deleted record
                            // was the only row, recordAt(1) is null and nothing changes.
                            selectRecord(recordAdapter.indexOf((SleepRecord) cookie) == 0 ? 1 : 0);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Contextual action mode for the sound list. Sharing goes through a ShareActionProvider
     * holding an intent with every checked sound's stream.
     */
    private class SleepSoundActionCallback implements ListView.MultiChoiceModeListener {

        private MenuItem deleteItem;
        private MenuItem shareItem;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = mode.getMenuInflater();
            if (menuInflater != null) {
                menuInflater.inflate(R.menu.sleep_record_action, menu);

                shareItem = menu.findItem(R.id.menu_share);
                shareItem.setVisible(false);
                deleteItem = menu.findItem(R.id.menu_delete);
                deleteItem.setVisible(false);

                stopPlayback();
            }
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            List<Integer> checkedPositions = checkedSoundPositions();
            int checkedCount = checkedPositions.size();

            mode.setTitle(getString(R.string.title_selected, checkedCount));

            // The share intent is rebuilt from all checked sounds on each change, so it always
            // matches the current selection.
            ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(getActivity());
            intentBuilder.setType("audio/*");
            SleepSound soundAt;
            for (int position1 : checkedPositions) {
                soundAt = soundAdapter.soundAt(position1);
                if (soundAt != null) {
                    intentBuilder.addStream(SleepSoundProjection.getOpenableUri(soundAt.id));
                }
            }
            // A new provider is installed each time, and the intent is set on it right away.
            shareItem.setActionProvider(new ShareActionProvider(getActivity()));
            ShareActionProvider shareActionProvider = ((ShareActionProvider) shareItem.getActionProvider());
            if (shareActionProvider != null) {
                shareActionProvider.setShareIntent(intentBuilder.getIntent());
            }
            shareItem.setVisible(checkedCount == 1); // hides the menu button on subsequent multi-selections
            deleteItem.setVisible(checkedCount >= 1);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;

            List<Integer> checkedPositions = checkedSoundPositions();
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    for (int position : checkedPositions) {
                        SleepSound sleepSound = soundAdapter.soundAt(position);
                        // Each checked sound becomes a separate asynchronous delete.
                        deleteSoundHandler.deleteSound(sleepSound);
                    }

                    mode.finish(); // Action picked, so close the selection mode

                    handled = true;
                    break;
                case R.id.menu_share:
                    // The provider already handled the share, so the mode only needs to close.
                    mode.finish(); // Action picked, so close the selection mode

                    handled = true;
                    break;
            }

            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

        /**
         * Only true entries count, as in the record callback.
         */
        private List<Integer> checkedSoundPositions() {
            List<Integer> checkedRecordPositions = new ArrayList<Integer>();
            SparseBooleanArray checkedPositions = soundListView.getCheckedItemPositions();
            if (checkedPositions != null) {
                for (int i = 0; i < checkedPositions.size(); i++) {
                    if (checkedPositions.valueAt(i)) {
                        checkedRecordPositions.add(checkedPositions.keyAt(i));
                    }
                }
            }

            return checkedRecordPositions;
        }
    }
    /**
     * Deletes single sounds and clears the playback state once each delete finishes.
     */
    private class SleepSoundDeleteHandler extends AsyncQueryHandler {

        private static final int TOKEN_DELETE_SOUND = 2;

        public SleepSoundDeleteHandler(ContentResolver resolver) {
            super(resolver);
        }

        public void deleteSound(SleepSound sleepSound) {
            // No cookie is needed, because the completion does the same thing for every sound.
            startDelete(TOKEN_DELETE_SOUND, null, sleepSound.getUri(), null, null);
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);

            switch (token) {
                case TOKEN_DELETE_SOUND:
                    // reset stops the player and returns it to idle, since the deleted sound may
                    // be the one loaded; the cleared selection makes the next tap go through
                    // playSound.
                    if (mediaPlayer != null) {
                        mediaPlayer.reset();
                    }

                    soundAdapter.setSelectedPosition(ListView.INVALID_POSITION);
                    break;
            }
        }
    }

    /**
     * Listener interface for handling {@code SleepRecord} selections.
     */
    public interface SleepRecordSelectionListener {
        /**Called when a user selects a sleep record.
         * @param sleepRecord  selected record
         */
        void onRecordSelected(SleepRecord sleepRecord);
    }
}
