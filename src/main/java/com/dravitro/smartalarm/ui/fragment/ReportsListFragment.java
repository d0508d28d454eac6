/*
 * Shows the fixed list of report names from R.array.reports and passes a click on one to a
 * ReportSelectionListener, along with whether there is enough sleep data to draw it.
 * onActivityCreated starts a count query over the sleep record table. When it finishes,
 * hasSleepData is computed against reports_min_sleep_count and the list adapter is set, so the
 * empty view shows until then. The listener is either given through setReportSelectionListener or
 * taken from the host activity.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.query.SleepRecordTable;
import com.dravitro.smartalarm.ui.BaseAlarmFragment;
import com.dravitro.smartalarm.ui.HomeActivity;
import com.dravitro.smartalarm.util.AppUi;

public class ReportsListFragment extends BaseAlarmFragment implements AdapterView.OnItemClickListener {

    /**
     * Set in onCreateView; filled in onQueryComplete.
     */
    private ListView listView;
    /**
     * A listener set explicitly wins: onActivityCreated adopts the activity only while this is
     * still null.
     */
    private ReportSelectionListener listener;
    /**
     * Computed just before the adapter is set, so any clickable row already sees the final value.
     */
    private boolean hasSleepData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reports_list, container, false);

        listView = (ListView) rootView.findViewById(android.R.id.list);
        // ListView shows this view while it has no adapter, which lasts until the count query
        // completes.
        listView.setEmptyView(rootView.findViewById(android.R.id.empty));
        listView.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ReportCountLoader loader = new ReportCountLoader(getActivity().getContentResolver());
        loader.startLoading();

        Activity activity = getActivity();
        if (activity instanceof ReportSelectionListener && listener == null) {
            listener = (ReportSelectionListener) activity;
        }

        if (activity instanceof HomeActivity) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            HomeActivity homeActivity = (HomeActivity) activity;
            homeActivity.setDrawerIndicatorEnabled(true);
            homeActivity.setOptionsMenuVisible(false);
            homeActivity.setActionBarTitle(getString(R.string.reports_title));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (listener != null) {
            switch (position) {
                case 0:
                    listener.showReport0(hasSleepData);
                    break;

                case 1:
                    listener.showReport1(hasSleepData);
                    break;

                case 2:
                    listener.showReport2(hasSleepData);
                    break;

                case 3:
                    listener.showReport3(hasSleepData);
                    break;

                case 4:
                    listener.showReport4(hasSleepData);
                    break;

                case 5:
                    listener.showReport5(hasSleepData);
                    break;

                default:
                    throw new IllegalArgumentException("Undefined report with index " + position);
            }
        }
    }

    public void setReportSelectionListener(ReportSelectionListener l) {
        listener = l;
    }

    private class ReportCountLoader extends AsyncQueryHandler {

        public ReportCountLoader(ContentResolver cr) {
            super(cr);
        }

        public void startLoading() {
            AppUi.setProgressVisible(getActivity(), true);
            startQuery(0, null, SleepRecordTable.CONTENT_URI, null, null, null, null);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);

            try {
                // The result is dropped when isActive() is false; the finally block still closes
                // the cursor.
                if (!isActive()) return;

                Activity activity = getActivity();

                // Uses the same threshold as ReportsGraphFragment, so this flag matches the graph
                // screen's own choice.
                hasSleepData = cursor.getCount() >= getResources()
                        .getInteger(R.integer.reports_min_sleep_count);

                String[] items = getResources().getStringArray(R.array.reports);
                ReportAdapter adapter = new ReportAdapter(activity, items);
                // Setting the adapter both fills the list and hides the empty view.
                listView.setAdapter(adapter);
                AppUi.setProgressVisible(activity, false);

            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    private class ReportAdapter extends ArrayAdapter<String> {

        public ReportAdapter(Context context, String[] items) {
            // Each row uses list_item_report, with the report name in text1.
            super(context, R.layout.list_item_report, android.R.id.text1, items);
        }
    }

    /**
     * One method per list position; hasData is the value of hasSleepData at the time of the click.
     */
    public interface ReportSelectionListener {
        void showReport0(boolean hasData);

        void showReport1(boolean hasData);

        void showReport2(boolean hasData);

        void showReport3(boolean hasData);

        void showReport4(boolean hasData);

        void showReport5(boolean hasData);
    }
}
