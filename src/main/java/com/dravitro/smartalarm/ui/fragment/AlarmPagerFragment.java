/*
 * Lists every alarm from the alarm content provider as a swipeable page and lets the user change
 * an alarm's time in place. Loader 1 queries AlarmContract sorted by _id descending, and its
 * cursor feeds the nested AlarmPagerAdapter, which builds one page per row and tags each page's
 * time picker with its position. Picker changes come back to onTimeChanged, which writes only the
 * current page's alarm through TimeUpdateHandler. Sleep-mode and start clicks go to the host
 * activity when it implements AlarmActionListener, and a fixed footer with the start button and
 * circle indicator sits on the pager as a decor view.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.dravitro.backend.saa.checkpoint.OpenAlarmScreenUiCheckpointEvent;
import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.backend.ui.CrmAnalyticsIgnorable;
import com.dravitro.smartalarm.app.AnalyticsTracker;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.query.AlarmContract;
import com.dravitro.smartalarm.sync.SyncAdapter;
import com.dravitro.smartalarm.ui.BaseAlarmFragment;
import com.dravitro.smartalarm.ui.HomeActivity;
import com.dravitro.smartalarm.ui.widget.SleepModeView;
import com.dravitro.smartalarm.util.AppUiCallback;
import com.dravitro.widget.scrolltimepicker.ScrollDelimiterView;
import com.dravitro.widget.scrolltimepicker.ScrollNumberView;
import com.dravitro.widget.scrolltimepicker.ScrollTimePickerView;
import com.dravitro.widget.scrolltimepicker.ScrollTimePickerView.OnTimeChangedListener;
import com.viewpagerindicator.CirclePageIndicator;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class AlarmPagerFragment extends BaseAlarmFragment implements LoaderCallbacks, OnPageChangeListener,
        OnClickListener, CrmAnalyticsIgnorable, FragmentMarker, OnTimeChangedListener {

    /**
     * Null unless the host activity implements AlarmActionListener, and cleared in onDetach; each
     * call site checks it first.
     */
    private AlarmActionListener listener;
    private ViewPager pager;
    private CirclePageIndicator pageIndicator;
    private TimeUpdateHandler updateHandler;
    private AlarmPagerAdapter pagerAdapter;

    /**
     * Callbacks the host activity can implement to receive the alarm of the page currently shown.
     */
    public static interface AlarmActionListener {
        void onSleepModeClicked(Alarm alarm);

        void onStartClicked(Alarm alarm);

        void onAlarmSelected(Alarm alarm);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AlarmActionListener) {
            listener = (AlarmActionListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_alarm_pager, container, false);
        if (rootView != null) {
            pager = (ViewPager) rootView.findViewById(R.id.alarm_pager);
            // Removes any children the layout gave the pager before the footer is added.
            pager.removeAllViews();
            View footer = inflater.inflate(R.layout.include_alarm_pager_footer, pager, false);
            if (footer != null) {
                Button startAlarmButton = (Button) footer.findViewById(R.id.action_start);
                pageIndicator = (CirclePageIndicator) footer.findViewById(R.id.alarm_list_indicator);
                ViewPager.LayoutParams params = new ViewPager.LayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // isDecor makes the ViewPager lay the footer out as a fixed overlay instead of
                // treating it as a page, and gravity BOTTOM pins it to the bottom edge.
                params.isDecor = true;
                params.gravity = Gravity.BOTTOM;
                pager.addView(footer, -1, params);
                // The start button is handled by this fragment's onClick, which resolves the alarm
                // from the current page.
                startAlarmButton.setOnClickListener(this);
            }
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = getActivity();
        if (context == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        // pageIndicator is set from the footer in onCreateView, so this relies on that having run;
        // the indicator forwards page changes to this fragment.
        pageIndicator.setOnPageChangeListener(this);
        updateHandler = new TimeUpdateHandler(context.getContentResolver());
        LoaderManager loaderManager = getLoaderManager();
        if (loaderManager != null) {
            // restartLoader drops any previous loader 1 and queries again each time the activity
            // is created, instead of reusing earlier results.
            loaderManager.restartLoader(1, null, this);
        }

        Activity activity = getActivity();
        if (activity instanceof HomeActivity) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            HomeActivity homeActivity = (HomeActivity) activity;
            homeActivity.setDrawerIndicatorEnabled(true);
            homeActivity.setOptionsMenuVisible(true);
            homeActivity.setActionBarTitle(getString(R.string.app_name));
        }

        // Each time this runs it records the alarm-screen checkpoint and requests a sync that
        // fetches backend settings.
        UserAccountManager.getInstance().performCheckpointEvent(
                new OpenAlarmScreenUiCheckpointEvent(activity, new AppUiCallback(activity, null, null)));
        UserAccountManager.getInstance().requestSync(new SyncAdapter.SyncRequestBuilder()
                .enableFetchBackendSetting()
                .build());
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A detached fragment has no activity to build the CursorLoader with, so no loader is
        // returned.
        if (!isAdded()) {
            return null;
        }
        CursorLoader loader = new CursorLoader(getActivity());
        switch (id) {
            case 1:
                loader.setUri(AlarmContract.CONTENT_URI);
                loader.setProjection(AlarmContract.PROJECTION);
                // The highest _id sorts first, so the newest alarm is page 0.
                loader.setSortOrder("alarm._id DESC");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        showAlarms(loader, (Cursor) cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    public void showAlarms(Loader<Cursor> loader, Cursor cursor) {
        if (isAdded()) {
            switch (loader.getId()) {
                case 1:
                    // The adapter is built once from the first cursor; later loads only swap the
                    // cursor, so existing pages can be matched again by getItemPosition.
                    if (pagerAdapter == null) {
                        pagerAdapter = new AlarmPagerAdapter(cursor, this, this);
                    } else {
                        pagerAdapter.swapCursor(cursor);
                    }
                    // The adapter and indicator are bound to the pager only on the first load.
                    if (pager.getAdapter() == null) {
                        pager.setAdapter(pagerAdapter);
                        pageIndicator.setViewPager(pager);
                    }
                    // After every load the listener is told the alarm now at the current position,
                    // since the row under that position may have changed.
                    refreshSelectedAlarm();
                    break;
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        refreshSelectedAlarm();
        // The label carries the page index: swiping to the third page sends
        // alarm_window_changed_2.
        if (isAdded() && pager != null) {
            AnalyticsTracker.sendEvent(getActivity(),
                    "ui_action",
                    "swipe",
                    "alarm_window_changed_" + pager.getCurrentItem());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View view) {
        if (pager != null && pagerAdapter != null) {
            // sleep_mode clicks from a page and the footer's action_start click both act on the
            // alarm of the page currently shown; nothing happens when that position has no row.
            final Alarm alarm = pagerAdapter.getAlarmAt(pager.getCurrentItem());
            if (alarm != null) {
                switch (view.getId()) {
                    case R.id.sleep_mode:
                        if (listener != null) {
                            listener.onSleepModeClicked(alarm);
                        }
                        break;
                    case R.id.action_start:
                        if (listener != null) {
                            listener.onStartClicked(alarm);
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onTimeChanged(ScrollTimePickerView view, int hourOfDay, int minuteOfHour) {
        // Changes are ignored once the cursor is closed, because reading the alarm needs it.
        // pagerAdapter is assumed set, as pickers exist only on pages it created.
        if (pagerAdapter.hasOpenCursor()) {
            // Each picker's tag holds its page position, and only a picker on the current page
            // causes a write; a change from a picker tagged 1 while page 0 is shown is dropped.
            if (((Integer) view.getTag()) == pager.getCurrentItem()) {
                final Alarm alarm = pagerAdapter.getAlarmAt(pager.getCurrentItem());
                if (alarm != null) {
                    updateHandler.updateTime(alarm, hourOfDay, minuteOfHour);
                }
            }
        }
    }

    /**
     * Sends an app view labelled with the page index and hands the listener the shown alarm. That
     * alarm is null when the cursor has no row at the index, for example when there are no alarms.
     */
    private void refreshSelectedAlarm() {
        if (listener != null && pagerAdapter != null) {
            final Alarm alarm = pagerAdapter.getAlarmAt(pager.getCurrentItem());
            AnalyticsTracker.sendAppView(getActivity(), "alarm_" + pager.getCurrentItem());
            listener.onAlarmSelected(alarm);
        }
    }

    private class TimeUpdateHandler extends AsyncQueryHandler {

        public TimeUpdateHandler(ContentResolver cr) {
            super(cr);
        }

        /**
         * Copies the alarm, sets the new hour and minutes, and starts an asynchronous update
         * carrying only what getChangedValues reports. When the copy equals the original no query
         * is issued, and no completion callback is overridden here.
         */
        public void updateTime(Alarm oldAlarm, int hourOfDay, int minuteOfHour) {
            Alarm newAlarm = new Alarm(oldAlarm);
            newAlarm.hour = hourOfDay;
            newAlarm.minutes = minuteOfHour;
            if (!oldAlarm.equals(newAlarm)) {
                startUpdate(0, null, newAlarm.getUri(), newAlarm.getChangedValues(oldAlarm), null, null);
            }
        }
    }

    /**
     * Static, so its only link to the fragment is the two listeners passed in.
     */
    private static class AlarmPagerAdapter extends PagerAdapter {
        /**
         * Replaced by swapCursor. The position-based methods all move this cursor, so its position
         * is not stable between calls.
         */
        private Cursor cursor;
        private final OnClickListener clickListener;
        private final OnTimeChangedListener timeListener;

        private AlarmPagerAdapter(Cursor cursor, OnClickListener clickListener, OnTimeChangedListener timeListener) {
            this.cursor = cursor;
            this.clickListener = clickListener;
            this.timeListener = timeListener;
        }

        /**
         * Lets onTimeChanged skip work when the loader has already closed a cursor it replaced.
         */
        public boolean hasOpenCursor() {
            return !cursor.isClosed();
        }

        @Override
        public int getCount() {
            return cursor.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so two views match
            // when their Alarm tags are the same instance.
            return ((Alarm) view.getTag()) == ((Alarm) ((View) object).getTag());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            Context context = container.getContext();
            // A position the cursor can't reach yields null and adds no page.
            if (context != null && cursor.moveToPosition(position)) {
                final Alarm alarm = new Alarm(cursor);
                view = LayoutInflater.from(context).inflate(R.layout.list_item_alarm, container, false);
                if (view != null) {
                    // The Alarm tag identifies the page for isViewFromObject and getItemPosition.
                    view.setTag(alarm);

                    SleepModeView sleepModeView = (SleepModeView) view.findViewById(R.id.sleep_mode);
                    ScrollTimePickerView timePicker = (ScrollTimePickerView) view.findViewById(R.id.alarm_set_time);
                    final View noAlarmView = view.findViewById(R.id.no_alarm);
                    final View alarmContent = view.findViewById(R.id.alarm_content);

                    // The same thin typeface is applied to each of the nine number and delimiter
                    // views of the picker.
                    Typeface robotoThin = TypefaceUtils.load(context.getAssets(), "fonts/Roboto-Thin.ttf");
                    ((ScrollNumberView) view.findViewById(R.id.alarm_set_time_hours_increment)).setTypeface(robotoThin);
                    ((ScrollNumberView) view.findViewById(R.id.alarm_set_time_hours_current)).setTypeface(robotoThin);
                    ((ScrollNumberView) view.findViewById(R.id.alarm_set_time_hours_decrement)).setTypeface(robotoThin);
                    ((ScrollDelimiterView) view.findViewById(R.id.alarm_set_time_increment_delimiter)).setTypeface(robotoThin);
                    ((ScrollDelimiterView) view.findViewById(R.id.alarm_set_time_current_delimiter)).setTypeface(robotoThin);
                    ((ScrollDelimiterView) view.findViewById(R.id.alarm_set_time_decrement_delimiter)).setTypeface(robotoThin);
                    ((ScrollNumberView) view.findViewById(R.id.alarm_set_time_minutes_increment)).setTypeface(robotoThin);
                    ((ScrollNumberView) view.findViewById(R.id.alarm_set_time_minutes_current)).setTypeface(robotoThin);
                    ((ScrollNumberView) view.findViewById(R.id.alarm_set_time_minutes_decrement)).setTypeface(robotoThin);

                    sleepModeView.setOnClickListener(clickListener);
                    sleepModeView.setAlarm(alarm);
                    // With alarm mode off, the no_alarm view shows and the alarm content is
                    // hidden. Layouts without alarm_content toggle the picker itself instead.
                    noAlarmView.setVisibility(alarm.sleepMode.isAlarmModeEnabled() ? View.GONE : View.VISIBLE);
                    if (alarmContent != null) {
                        alarmContent.setVisibility(alarm.sleepMode.isAlarmModeEnabled() ? View.VISIBLE : View.GONE);
                    } else {
                        timePicker.setVisibility(alarm.sleepMode.isAlarmModeEnabled() ? View.VISIBLE : View.GONE);
                    }
                    // onTimeChanged reads this position tag to tell whether the picker belongs to
                    // the current page; getItemPosition rewrites it when the row moves.
                    timePicker.setTag(position);
                    timePicker.setCurrentHour(alarm.hour, false);
                    timePicker.setCurrentMinute(alarm.minutes, false);
                    timePicker.setOnTimeChangedListener(new OnTimeChangedListener() {
                        @Override
                        public void onTimeChanged(ScrollTimePickerView view, int hourOfDay, int minuteOfHour) {
                            timeListener.onTimeChanged(view, hourOfDay, minuteOfHour);
                        }
                    });

                    container.addView(view);
                }
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Called for each existing page after notifyDataSetChanged. It scans the new cursor
            // from the first row for an alarm equal to the page's tag, and on a match returns that
            // row's index and retags the page's picker with it. For example, after a newer alarm
            // is added it sorts first, so a page whose alarm was at 0 now returns 1. With no match
            // POSITION_NONE makes the ViewPager remove the page and build it again.
            final Alarm objectAlarm = (Alarm) ((View) object).getTag();
            cursor.moveToFirst();
            int position = POSITION_NONE;
            while (!cursor.isAfterLast()) {
                final Alarm currentAlarm = new Alarm(cursor);
                if (currentAlarm.equals(objectAlarm)) {
                    position = cursor.getPosition();
                    ((View) object).findViewById(R.id.alarm_set_time).setTag(position);
                    break;
                } else {
                    cursor.moveToNext();
                }
            }
            return position;
        }

        public Alarm getAlarmAt(int position) {
            // Returns null when the position is outside the cursor, which includes every position
            // of an empty cursor.
            Alarm alarm = null;
            if (cursor.moveToPosition(position)) {
                alarm = new Alarm(cursor);
            }
            return alarm;
        }

        public void swapCursor(Cursor newCursor) {
            // notifyDataSetChanged makes the ViewPager recount pages and check each current page
            // through getItemPosition against the new cursor.
            cursor = newCursor;
            notifyDataSetChanged();
        }
    }
}
