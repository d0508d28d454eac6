/*
 * Builds a report screen with one ViewPager tab per ReportPeriod and a summary row showing the
 * average, minimum and maximum of the visible graph. showGraph installs ChartPagerAdapter. Each
 * page the pager instantiates starts that period's cursor loader over the sleep record/phase join,
 * and destroying the page drops the loader again. When a cursor arrives, handleLoadResult uses the
 * report_type argument to choose a data set builder, feeds it the records built from the cursor
 * and hands the DataSet to that page's GraphView. showGraphIfReady then copies the current page's
 * summary texts into the three TextViews, and it runs again whenever the selected tab changes.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.SleepRecord;
import com.dravitro.smartalarm.provider.query.SleepRecordPhaseJoin;
import com.dravitro.smartalarm.ui.widget.SlidingTabLayout;
import com.dravitro.smartalarm.ui.widget.graph.GraphView;
import com.dravitro.smartalarm.ui.widget.graph.dataset.DataSet;
import com.dravitro.smartalarm.ui.widget.graph.dataset.ScoreDataSet;
import com.dravitro.smartalarm.ui.widget.graph.dataset.SleepDataSet;
import com.dravitro.smartalarm.ui.widget.graph.dataset.SleepTimeDataSet;
import com.dravitro.smartalarm.ui.widget.graph.dataset.TimeAxisLabeler;
import com.dravitro.smartalarm.util.ColorSpans;
import com.dravitro.smartalarm.util.SleepRecordBuilder;

public class ReportTimePeriodFragment extends ReportsGraphFragment implements
        LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener, View.OnClickListener {

    private SlidingTabLayout tabLayout;

    private ViewPager pager;

    private TextView averageView;

    private TextView maxView;

    private TextView minView;

    /**
     * Created in showGraph; the loader result handler and the page and click listeners all
     * dereference it, so they depend on showGraph having run first.
     */
    private ChartPagerAdapter pagerAdapter;

    /**
     * Each constant is one tab, and its ordinal is also the page position and the index into the
     * adapter's view array, so declaration order fixes tab order. loaderId ties a tab to its
     * cursor loader, hasLine picks the line or bar layout, and dataSize is passed unchanged to
     * SleepRecordBuilder with the cursor.
     */
    private enum ReportPeriod {
        LAST_10(R.string.report_period_10_days, 1, false, 10),
        ALL(R.string.report_period_all, 3, true, -1);

        private final int titleRes;

        private final int loaderId;

        private final boolean hasLine;

        private final int dataSize;

        private ReportPeriod(int titleRes, int loaderId, boolean hasLine, int dataSize) {
            this.titleRes = titleRes;
            this.loaderId = loaderId;
            this.hasLine = hasLine;
            this.dataSize = dataSize;
        }

        /**
         * Linear scan over the constants in which the first match wins, so loader ids must stay
         * unique; an id with no tab, such as 2, throws.
         */
        public static ReportPeriod fromLoaderId(int loaderId) {
            for(ReportPeriod period : values()) {
                if(period.loaderId == loaderId) {
                    return period;
                }
            }
            throw new IllegalArgumentException("There is no tab with loader id " + loaderId);
        }
    }

    @Override
    protected View createGraphView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_time_period, container, false);

        pager = (ViewPager) view.findViewById(R.id.charts_view_pager);
        tabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        averageView = (TextView) view.findViewById(R.id.average_text_view);
        maxView = (TextView) view.findViewById(R.id.max_text_view);
        minView = (TextView) view.findViewById(R.id.min_text_view);
        averageView.setOnClickListener(this);
        maxView.setOnClickListener(this);
        minView.setOnClickListener(this);
        return view;
    }

    @Override
    public void showGraph() {
        // The adapter callbacks tie each loader's lifetime to its page, so a period is queried
        // only while the pager keeps its page alive.
        pagerAdapter = new ChartPagerAdapter(getActivity(),
                new ChartPagerAdapter.PageLifecycleListener() {
                    @Override
                    public void onPageCreated(ReportPeriod period) {
                        // If a loader with this id already exists, initLoader reuses it and can
                        // deliver its last cursor at once instead of querying again.
                        getLoaderManager().initLoader(period.loaderId, null,
                                ReportTimePeriodFragment.this);
                    }

                    @Override
                    public void onPageDestroyed(ReportPeriod period) {
                        getLoaderManager().destroyLoader(period.loaderId);
                    }
                });
        pager.setAdapter(pagerAdapter);
        // The adapter also supplies the tab TextViews and their titles.
        tabLayout.setCustomTabViewFactory(pagerAdapter);
        tabLayout.setViewPager(pager);
        // Page changes are routed through the tab layout so that onPageSelected can refresh the
        // summary row.
        tabLayout.setOnPageChangeListener(this);
    }

    /**
     * Accepts only report types 30, 32 and 34 and throws for anything else; handleLoadResult
     * switches on the same three values to choose a builder, so both switches must be kept in
     * step.
     */
    @Override
    protected int getTitleRes() {
        int res;
        Bundle args = getArguments();
        int type = args.getInt("report_type");
        switch(type) {
            case 30:
                res = R.string.report_type_sleep_quality;
                break;

            case 32:
                res = R.string.report_type_time_in_bed;
                break;

            case 34:
                res = R.string.report_type_went_to_bed;
                break;

            default:
                throw new IllegalStateException();
        }
        return res;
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
        // A detached fragment has no Activity to build a CursorLoader from, so null is returned in
        // that case.
        if(isAdded()) {
            CursorLoader cursorLoader = new CursorLoader(getActivity());
            switch(id) {
                case 1:
                case 3:
                    cursorLoader.setUri(SleepRecordPhaseJoin.CONTENT_URI);
                    cursorLoader.setProjection(SleepRecordPhaseJoin.PROJECTION);
                    // Sorting by record start date first, then by record id, keeps all rows of one
                    // record adjacent and puts the newest record first; within a record, phases
                    // come newest first.
                    cursorLoader
                            .setSortOrder("sleep_record.start_date DESC, sleep_record._id ASC, sleep_phase.sleep_record_id ASC, sleep_phase.start_date DESC");
                    break;
            }
            loader = cursorLoader;
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Converts the joined cursor for one tab into a DataSet. The loader id identifies the period,
     * report_type chooses the builder, and SleepRecordBuilder receives the cursor together with
     * period.dataSize. The resulting records are added in order, and the built set goes to that
     * tab's graph before the summary row is refreshed.
     */
    public void handleLoadResult(Loader<Cursor> loader, Cursor cursor) {
        int loaderId = loader.getId();
        switch(loaderId) {
            case 1:
            case 3: {
                ReportPeriod period = ReportPeriod.fromLoaderId(loaderId);
                SleepDataSet.SleepBuilder sleepBuilder;
                Bundle args = getArguments();
                int type = args.getInt("report_type");
                switch(type) {
                    case 30: {
                        sleepBuilder = ScoreDataSet.createListBuilder(getResources());
                        break;
                    }

                    case 32: {
                        sleepBuilder = SleepTimeDataSet.createListBuilder(getResources());
                        break;
                    }

                    case 34: {
                        sleepBuilder = TimeAxisLabeler.forDateLabels(getResources()).withHourOffset(12);
                        break;
                    }

                    default:
                        throw new IllegalStateException();
                }

                SleepRecord[] sleepRecords = SleepRecordBuilder.buildSleepRecords(cursor,
                        period.dataSize);
                for(SleepRecord sleepRecord : sleepRecords) {
                    sleepBuilder.add(sleepRecord);
                }

                DataSet dataSet = sleepBuilder.build();
                pagerAdapter.setGraphData(period, dataSet);

                // The summary is always read from the currently shown page, so a load for an
                // off-screen tab also refreshes from the visible graph.
                showGraphIfReady();
                break;
            }
        }
    }

    /**
     * Does nothing while the current page is not instantiated. Min and max are tinted red and
     * green by colouring only the value substring inside the formatted label, for example just the
     * value in the min label.
     */
    private void showGraphIfReady() {
        View view = pagerAdapter.getView(pager.getCurrentItem());
        if(view != null) {
            GraphView graphView = (GraphView) view.getTag(R.id.graph_view);
            averageView.setText(getString(R.string.report_data_column_avg, graphView.getAverageValueText()));

            String min = graphView.getMinValueText();
            String minText = getString(R.string.report_data_column_min, min);
            minView.setText(ColorSpans.colorSubstring(getActivity(), R.color.graph_red_selected,
                    minText, min));

            String max = graphView.getMaxValueText();
            String maxText = getString(R.string.report_data_column_max, max);
            maxView.setText(ColorSpans.colorSubstring(getActivity(), R.color.graph_green_selected,
                    maxText, max));
        }
    }

    // END CALLBACKS
    // ---------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------
    // START LISTENERS

    @Override
    public void onPageSelected(int position) {
        // Switching tabs switches the summary row to the newly shown page's graph.
        showGraphIfReady();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Each summary text acts on the graph of the current page and is ignored when that page has no
     * tagged graph view.
     */
    @Override
    public void onClick(View v) {
        View currentView = pagerAdapter.getView(pager.getCurrentItem());
        GraphView graphView = (GraphView) currentView.getTag(R.id.graph_view);
        if(graphView == null) {
            return;
        }
        switch(v.getId()) {
            case R.id.average_text_view:
                graphView.playAnimation();
                break;

            case R.id.min_text_view:
                graphView.prepareData();
                break;

            case R.id.max_text_view:
                graphView.updateLabels();
                break;

            default:
                throw new IllegalArgumentException("Undefined view");
        }
    }

    // END LISTENERS
    // ---------------------------------------------------------------------------------------------

    private static final class ChartPagerAdapter extends PagerAdapter implements SlidingTabLayout.TabViewFactory {

        private final LayoutInflater inflater;

        /**
         * A slot is null until its page is instantiated and again after destroyItem; getView and
         * setGraphData read these slots.
         */
        private final View[] graphViews;

        private final Context context;

        private final PageLifecycleListener listener;

        private interface PageLifecycleListener {

            public void onPageCreated(ReportPeriod period);

            public void onPageDestroyed(ReportPeriod period);

        }

        private ChartPagerAdapter(Context context, PageLifecycleListener listener) {
            this.context = context;
            this.listener = listener;
            this.inflater = LayoutInflater.from(context);
            // getCount depends only on the enum, so it can be called here before the constructor
            // has finished.
            graphViews = new View[getCount()];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ReportPeriod period = ReportPeriod.values()[position];
            int layoutId = period.hasLine ? R.layout.view_line_graph : R.layout.view_bar_graph;
            View view = inflater.inflate(layoutId, null);
            // Caches the GraphView child on the page root, so later lookups use getTag instead of
            // searching the view tree again.
            view.setTag(R.id.graph_view, view.findViewById(R.id.graph_view));
            container.addView(view);
            // The view is stored before the listener is notified, because a loader that already
            // holds data may call back into setGraphData during initLoader, and setGraphData reads
            // this slot.
            graphViews[position] = view;
            if(listener != null) {
                listener.onPageCreated(period);
            }

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
            // Clearing the slot makes getView return null, which lets showGraphIfReady skip a page
            // that is gone.
            graphViews[position] = null;
            if(listener != null) {
                listener.onPageDestroyed(ReportPeriod.values()[position]);
            }
        }

        public View getView(int position) {
            return graphViews[position];
        }

        public void setGraphData(ReportPeriod period, DataSet dataSet) {
            GraphView graphView = (GraphView) graphViews[period.ordinal()].getTag(R.id.graph_view);
            if(graphView != null) {
                graphView.setData(dataSet);
            }
        }

        @Override
        public int getCount() {
            return ReportPeriod.values().length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key object, so identity
            // comparison is sufficient.
            return view == object;
        }

        @Override
        public View createTabView(int position) {
            TextView tab = (TextView) inflater.inflate(R.layout.list_item_view_pager_tab, null,
                    false);
            // Tab titles are shown in the case the string resources give them rather than forced
            // to upper case.
            tab.setAllCaps(false);
            return tab;
        }

        @Override
        public TextView getTitleView(View tab) {
            return (TextView) tab;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            ReportPeriod period = ReportPeriod.values()[position];
            return context.getString(period.titleRes);
        }

    }

}
