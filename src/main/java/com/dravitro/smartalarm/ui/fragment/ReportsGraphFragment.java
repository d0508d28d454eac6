/*
 * Base for report screens that show either a graph or an empty-data view inside the inflated root.
 * If the arguments carry "arg_display_graph", the caller has already chosen and the view is built
 * at once. Otherwise onActivityCreated queries the sleep record table, and onQueryComplete picks
 * GRAPH when the row count reaches reports_min_sleep_count, else NO_DATA. Subclasses give the
 * title, build the graph view in createGraphView and fill it in showGraph. showGraph runs only in
 * the GRAPH state, after the graph view has been added.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.query.SleepRecordTable;
import com.dravitro.smartalarm.ui.BaseAlarmFragment;
import com.dravitro.smartalarm.ui.HomeActivity;
import com.dravitro.smartalarm.util.AppUi;

public abstract class ReportsGraphFragment extends BaseAlarmFragment {

    /**
     * The current query handler; cancelled before a new one starts and on detach.
     */
    private ReportDataLoader dataLoader;
    /**
     * The inflated root, reused as the parent of whichever state view is current.
     */
    private ViewGroup container;
    /**
     * Starts as LOADING. onQueryComplete compares the new result against it so the views are
     * rebuilt only when the state changes.
     */
    private ContentState state;

    protected ReportsGraphFragment() {
        this.state = ContentState.LOADING;
    }

    /**
     * For a caller that has already checked the data: true shows the graph at once, false shows
     * the empty view, and no query runs.
     */
    public static Bundle createArguments(int reportType, boolean displayReport) {
        Bundle args = new Bundle();
        args.putInt("report_type", reportType);
        args.putBoolean("arg_display_graph", displayReport);
        return args;
    }

    /**
     * Leaves out the display flag, so the fragment runs its own query to choose the view.
     */
    public static Bundle createReportArguments(int reportType) {
        Bundle args = new Bundle();
        args.putInt("report_type", reportType);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reports_graph, container, false);

        this.container = (ViewGroup) rootView;

        Bundle args = getArguments();
        if (args != null && args.containsKey("arg_display_graph")) {
            boolean showGraph = args.getBoolean("arg_display_graph");
            state = showGraph ? ContentState.GRAPH : ContentState.NO_DATA;
            View contentView = createStateView(inflater, container, savedInstanceState, state);
            this.container.addView(contentView);
        }

        return rootView;
    }

    /**
     * Returns null for LOADING because no case handles it; both callers pass only GRAPH or
     * NO_DATA.
     */
    private View createStateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState, ContentState state) {
        View view = null;
        switch (state) {
            case GRAPH:
                view = createGraphView(inflater, container, savedInstanceState);
                break;

            case NO_DATA:
                view = inflater.inflate(R.layout.empty_view_reports, container, false);
                break;
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        if (activity instanceof HomeActivity) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            HomeActivity homeActivity = (HomeActivity) activity;
            // The drawer indicator is turned off here, while the report list and promo screens
            // turn it on.
            homeActivity.setDrawerIndicatorEnabled(false);
            homeActivity.setOptionsMenuVisible(false);
            homeActivity.setActionBarTitle(getString(getTitleRes()));
        }

        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args == null || !args.containsKey("arg_display_graph")) {
            // Queries only when the caller supplied no display flag.
            loadData(activity);
        }

        // Covers the case where GRAPH was chosen from the arguments. When a query runs, the state
        // is still LOADING here and onQueryComplete makes this call instead.
        showGraphIfReady();
    }

    private void loadData(Context context) {
        // Cancels the earlier handler's pending query so it cannot also complete and replace the
        // views.
        if (dataLoader != null) {
            dataLoader.cancelLoading();
        }
        dataLoader = new ReportDataLoader(context.getContentResolver());
        dataLoader.startLoading();
    }

    private void showGraphIfReady() {
        if (state == ContentState.GRAPH) {
            showGraph();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    protected View createGraphView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // By default the graph view is whatever the base fragment's onCreateView returns;
        // subclasses override this to build their graph.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected void showGraph() {
    }

    @Override
    public void onDetach() {
        // Cancels a pending query so its completion does not update the views after detach.
        if (dataLoader != null) {
            dataLoader.cancelLoading();
        }

        super.onDetach();
    }

    protected abstract int getTitleRes();

    private enum ContentState {
        LOADING, NO_DATA, GRAPH
    }

    private class ReportDataLoader extends AsyncQueryHandler {

        public ReportDataLoader(ContentResolver cr) {
            super(cr);
        }

        public void startLoading() {
            AppUi.setProgressVisible(getActivity(), true);
            // Token 0 is the one cancelLoading cancels. With no projection or selection, the
            // cursor's count is every sleep record.
            startQuery(0, null, SleepRecordTable.CONTENT_URI, null, null, null, null);
        }

        public void cancelLoading() {
            cancelOperation(0);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);

            try {
                Activity activity = getActivity();
                if (activity != null) {
                    AppUi.setProgressVisible(activity, false);

                    ContentState newState;
                    // Example: with reports_min_sleep_count at 3, a cursor of 2 rows gives NO_DATA
                    // and 3 rows give GRAPH.
                    if (cursor.getCount() >= getResources()
                            .getInteger(R.integer.reports_min_sleep_count)) {
                        newState = ContentState.GRAPH;
                    } else {
                        newState = ContentState.NO_DATA;
                    }

                    if (newState != state) {
                        state = newState;

                        container.removeAllViews();
                        // The new view is inflated with no parent and then added to the reused
                        // root.
                        container.addView(createStateView(LayoutInflater.from(activity),
                                null, null, newState));

                        showGraphIfReady();
                    }
                }
            } finally {
                // Closes the cursor in every case, including when the activity is gone, since only
                // its count is used.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }
}
