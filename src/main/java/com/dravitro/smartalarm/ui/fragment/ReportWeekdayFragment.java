/*
 * Draws a weekly sleep report graph with average, minimum and maximum labels, built from sleep
 * records joined with their phases. The report_type argument picks both the title and the data set
 * builder: 30 uses ScoreDataSet, 32 SleepTimeDataSet and 34 a TimeAxisLabeler builder, while other
 * values throw. showGraph starts loader 1. Each finished load rebuilds the data set, hands it to
 * the graph and refreshes the three labels from the graph's computed text.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.LoaderManager.LoaderCallbacks;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.SleepRecord;
import com.dravitro.smartalarm.provider.query.SleepRecordPhaseJoin;
import com.dravitro.smartalarm.ui.widget.graph.GraphView;
import com.dravitro.smartalarm.ui.widget.graph.dataset.DataSet;
import com.dravitro.smartalarm.ui.widget.graph.dataset.ScoreDataSet;
import com.dravitro.smartalarm.ui.widget.graph.dataset.SleepDataSet;
import com.dravitro.smartalarm.ui.widget.graph.dataset.SleepTimeDataSet;
import com.dravitro.smartalarm.ui.widget.graph.dataset.TimeAxisLabeler;
import com.dravitro.smartalarm.util.ColorSpans;
import com.dravitro.smartalarm.util.SleepRecordBuilder;

public class ReportWeekdayFragment extends ReportsGraphFragment implements LoaderCallbacks, OnPageChangeListener, OnClickListener {

    private GraphView reportGraph;
    private TextView averageTextView;
    private TextView maxTextView;
    private TextView minTextView;

    @Override
    protected View createGraphView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_report_weekday, container, false);

        averageTextView = (TextView) rootView.findViewById(R.id.average_text_view);
        reportGraph = (GraphView) rootView.findViewById(R.id.report_graph);
        minTextView = (TextView) rootView.findViewById(R.id.min_text_view);
        maxTextView = (TextView) rootView.findViewById(R.id.max_text_view);
        // All three labels send clicks to onClick, which has a case for each.
        averageTextView.setOnClickListener(this);
        maxTextView.setOnClickListener(this);
        minTextView.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void showGraph() {
        // initLoader reuses an existing loader 1 and its last result if there is one; otherwise it
        // calls onCreateLoader.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    protected int getTitleRes() {
        int resId;
        // The arguments must hold report_type; a missing key reads as 0 and throws here.
        switch (getArguments().getInt("report_type")) {
            case 30:
                resId = R.string.report_type_sleep_quality_weekly;
                break;
            case 32:
                resId = R.string.report_type_time_in_bed_weekly;
                break;
            case 34:
                resId = R.string.report_type_went_to_bed_weekly;
                break;
            default:
                throw new IllegalStateException();
        }
        return resId;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader is removed with the fragment, so a later instance starts a fresh query.
        getLoaderManager().destroyLoader(1);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (!isAdded()) {
            return null;
        }
        CursorLoader loader = new CursorLoader(getActivity());
        switch (id) {
            case 1:
                loader.setUri(SleepRecordPhaseJoin.CONTENT_URI);
                loader.setProjection(SleepRecordPhaseJoin.PROJECTION);
                // Records come newest first. Rows of one record share its start_date and _id, so
                // they stay adjacent, with that record's phases ordered by descending start.
                loader.setSortOrder("sleep_record.start_date DESC, sleep_record._id ASC, sleep_phase.sleep_record_id ASC, sleep_phase.start_date DESC");
                break;
        }
        return loader;
    }

    public void showReport(Loader<Cursor> loader, Cursor cursor) {
        final int id = loader.getId();
        switch (id) {
            case 1: {
                // Each branch yields a SleepDataSet.SleepBuilder, which is then filled and built
                // the same way.
                final SleepDataSet.SleepBuilder dataSetBuilder;

                switch (getArguments().getInt("report_type")) {
                    case 34:
                        dataSetBuilder = TimeAxisLabeler.forSleepRecords(getResources()).withHourOffset(12);
                        break;
                    case 32:
                        dataSetBuilder = SleepTimeDataSet.createWeeklyBuilder(getResources());
                        break;
                    case 30:
                        dataSetBuilder = ScoreDataSet.createWeeklyBuilder(getResources());
                        break;
                    default:
                        throw new IllegalStateException();
                }

                // Each record that SleepRecordBuilder assembles from the joined rows is added to
                // the chosen builder.
                for (SleepRecord record : SleepRecordBuilder.buildSleepRecords(cursor, -1)) {
                    dataSetBuilder.add(record);
                }

                DataSet dataSet = dataSetBuilder.build();

                // The graph must receive the data set before the labels are filled, because
                // showGraphIfReady reads its text from the graph.
                reportGraph.setData(dataSet);

                showGraphIfReady();
                break;
            }
            default:
                throw new IllegalArgumentException("Loader " + id + " handling isn't implemented");
        }
    }

    private void showGraphIfReady() {
        // Each label is filled from the graph's formatted values. In the min and max labels only
        // the value part is coloured, red for min and green for max, by colorSubstring finding the
        // value text inside the label.
        averageTextView.setText(getString(R.string.report_data_column_avg, reportGraph.getAverageValueText()));
        String minValueText = reportGraph.getMinValueText();
        String minText = getString(R.string.report_data_column_min, minValueText);
        minTextView.setText(ColorSpans.colorSubstring(getActivity(), R.color.graph_red_selected, minText,
                minValueText));
        String maxValueText = reportGraph.getMaxValueText();
        String maxText = getString(R.string.report_data_column_max, maxValueText);
        maxTextView.setText(ColorSpans.colorSubstring(getActivity(), R.color.graph_green_selected, maxText,
                maxValueText));
    }

    @Override
    public void onPageSelected(int index) {
        // Refreshes the labels from whatever data the graph holds at that moment.
        showGraphIfReady();
    }


    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        // The raw LoaderCallbacks type delivers the cursor as Object, so it is cast here.
        showReport(loader, (Cursor) cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onPageScrolled(int i, float p, int i1) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onClick(View view) {
        // Each label triggers a different graph action. Any other id throws, which only these
        // three registered views avoid.
        switch (view.getId()) {
            case R.id.average_text_view:
                reportGraph.playAnimation();
                break;
            case R.id.max_text_view:
                reportGraph.updateLabels();
                break;
            case R.id.min_text_view:
                reportGraph.prepareData();
                break;
            default:
                throw new IllegalArgumentException("Undefined view");
        }
    }

}
