/*
 * Edits the custom sleep mode of one alarm passed in through the arguments. Two check boxes turn
 * phase and noise on or off, and three radio buttons, kept exclusive by hand, pick the wake-up
 * strategy. onActivityCreated reads the alarm, and bindAlarm copies its sleep mode into the
 * widgets before attaching the row click listeners. Each tap then changes a widget, calls
 * updateModeState to force a permitted strategy and enable or disable rows, and calls
 * saveIfChanged to write the alarm through AlarmUpdateHandler. The alarm field is the baseline for
 * change checks and is replaced when each asynchronous update completes.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.dravitro.smartalarm.constants.AlarmStrategy;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.domain.SleepMode;
import com.dravitro.smartalarm.ui.BaseAlarmFragment;
import com.dravitro.smartalarm.ui.HomeActivity;

public class CustomSleepModeFragment extends BaseAlarmFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Shared do-nothing listener, so calls through listener need no null check, both when the host
     * activity does not implement SleepModeListener and after detach.
     */
    private static final SleepModeListener noOpListener = new SleepModeListener() {
        @Override public void onFinished() {}
    };

    private View bestPhaseView;
    private View phaseRow, noiseRow;
    private View noAlarmRow, setTimeRow, bestPhaseRow;
    private RadioButton noAlarmIcon, setTimeIcon, bestPhaseIcon;
    private CheckBox phaseSwitch, noiseSwitch;
    /**
     * Baseline for change detection: saveIfChanged and saveAlarm compare widget state against it,
     * and onUpdateComplete swaps in the alarm that was written.
     */
    private Alarm alarm;
    /**
     * Created only when a non-null alarm argument is present; while it is null, saveIfChanged
     * writes nothing.
     */
    private AlarmUpdateHandler queryHandler;
    private SleepModeListener listener = noOpListener;

    /**
     * The "alarm" key must match the one read back in onActivityCreated.
     */
    public static Bundle createArguments(Alarm alarm) {
        Bundle args = new Bundle();
        args.putParcelable("alarm", alarm);
        return args;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SleepModeListener) {
            this.listener = (SleepModeListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mode_custom, container, false);
        if (root != null) {
            phaseSwitch = (CheckBox) root.findViewById(R.id.custom_sleep_mode_phase_switch);
            noiseSwitch = (CheckBox) root.findViewById(R.id.custom_sleep_mode_noise_switch);
            bestPhaseView = root.findViewById(R.id.alarm_mode_best_phase);
            noAlarmIcon = (RadioButton) root.findViewById(R.id.alarm_mode_no_alarm_icon);
            setTimeIcon = (RadioButton) root.findViewById(R.id.alarm_mode_set_time_icon);
            bestPhaseIcon = (RadioButton) root.findViewById(R.id.alarm_mode_best_phase_icon);

            phaseRow = root.findViewById(R.id.custom_sleep_mode_phase);
            noiseRow = root.findViewById(R.id.custom_sleep_mode_noise);
            noAlarmRow = root.findViewById(R.id.alarm_mode_no_alarm);
            setTimeRow = root.findViewById(R.id.alarm_mode_set_time);
            bestPhaseRow = root.findViewById(R.id.alarm_mode_best_phase);

            // Passing null leaves the rows without a click handler until bindAlarm installs this
            // fragment, so no tap can run the save chain before the widgets hold an alarm's state.
            setCheckedListener(null);
            setClickListeners(null);
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }

        Bundle args = getArguments();
        if (args != null) {
            alarm = args.getParcelable("alarm");
            if (alarm != null) {
                bindAlarm();
                queryHandler = new AlarmUpdateHandler(activity.getContentResolver());

                activity = getActivity();
                // Inside HomeActivity the up arrow is shown in place of the drawer indicator, so
                // the home item handled in onOptionsItemSelected acts as back.
                if (activity instanceof HomeActivity) {
                    ActionBar actionBar = activity.getActionBar();
                    if (actionBar != null) {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                    }

                    HomeActivity homeActivity = (HomeActivity) activity;
                    homeActivity.setDrawerIndicatorEnabled(false);
                    homeActivity.setOptionsMenuVisible(false);
                    homeActivity.setActionBarTitle(getString(R.string.custom_mode_title));
                }
            }
        }
    }

    @Override
    public void onDetach() {
        // Reverting to the shared no-op keeps a late menu callback from reaching the detached
        // activity.
        this.listener = noOpListener;

        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.custom_sleep_mode, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Cancel and accept both just report onFinished; neither writes nor reverts the alarm,
        // because each edit was saved when it was made.
        switch (item.getItemId()) {
            case android.R.id.home: {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
                break;
            }
            case R.id.action_cancel:
            case R.id.action_accept: {
                this.listener.onFinished();
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Runs the same update-and-save chain as the row taps, for either check box.
        switch (buttonView.getId()) {
            case R.id.custom_sleep_mode_phase_switch: {
                updateModeState();
                saveIfChanged();
                break;
            }
            case R.id.custom_sleep_mode_noise_switch: {
                updateModeState();
                saveIfChanged();
                break;
            }
        }
    }

    /**
     * Each row tap changes one widget, then rechecks the combination and saves. Example: if the
     * rebuilt snapshot reports neither isPhaseEnabled nor isNoiseEnabled while NO_ALARM is
     * selected, updateEnabledState selects SET_TIME and disables the NO_ALARM row before the save
     * runs.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.custom_sleep_mode_phase: {
                phaseSwitch.toggle();
                updateModeState();
                saveIfChanged();
                break;
            }
            case R.id.custom_sleep_mode_noise: {
                noiseSwitch.toggle();
                updateModeState();
                saveIfChanged();
                break;
            }
            case R.id.alarm_mode_no_alarm: {
                checkModeButton(noAlarmIcon.getId());
                updateModeState();
                saveIfChanged();
                break;
            }
            case R.id.alarm_mode_best_phase: {
                checkModeButton(bestPhaseIcon.getId());
                updateModeState();
                saveIfChanged();
                break;
            }
            case R.id.alarm_mode_set_time: {
                checkModeButton(setTimeIcon.getId());
                updateModeState();
                saveIfChanged();
                break;
            }
        }
    }

    /**
     * Copies the stored sleep mode into the widgets, then writes the widget state back into
     * alarm.sleepMode itself, which also marks its type CUSTOM. saveIfChanged therefore sees a
     * difference only after a later user edit. Row click handlers are attached only once this
     * baseline exists.
     */
    private void bindAlarm() {
        SleepMode sleepMode = alarm.sleepMode;
        switch (sleepMode.alarmMode) {
            case NO_ALARM : {
                checkModeButton(noAlarmIcon.getId());
                break;
            }
            case SET_TIME : {
                checkModeButton(setTimeIcon.getId());
                break;
            }
            case BEST_PHASE : {
                checkModeButton(bestPhaseIcon.getId());
                break;
            }
            default : {
                Log.e(null, "Unknown SleepMode [" + sleepMode + "]");
            }
        }

        phaseSwitch.setChecked(sleepMode.phase);
        noiseSwitch.setChecked(sleepMode.noise);

        fillSleepMode(sleepMode);

        setCheckedListener(this);
        setClickListeners(this);
    }

    private void setCheckedListener(CompoundButton.OnCheckedChangeListener listener) {
        // Intentionally empty: the switches are toggled through their rows' click listeners.
    }

    /**
     * Sets one handler on all five rows; null leaves them without one.
     */
    private void setClickListeners(View.OnClickListener listener) {
        phaseRow.setOnClickListener(listener);
        noiseRow.setOnClickListener(listener);
        noAlarmRow.setOnClickListener(listener);
        setTimeRow.setOnClickListener(listener);
        bestPhaseRow.setOnClickListener(listener);
    }

    /**
     * Acts as a radio group by hand: the button whose id matches is checked and the other two are
     * cleared. For example, setTimeIcon's id yields unchecked, checked, unchecked. An id matching
     * none of them clears all three.
     */
    private void checkModeButton(int checkedId) {
        noAlarmIcon.setChecked(checkedId == noAlarmIcon.getId());
        setTimeIcon.setChecked(checkedId == setTimeIcon.getId());
        bestPhaseIcon.setChecked(checkedId == bestPhaseIcon.getId());
    }

    /**
     * Builds a throwaway snapshot from the widgets, so the rules below read the current choice
     * without touching the stored alarm.
     */
    private void updateModeState() {
        SleepMode sleepMode = new SleepMode();
        fillSleepMode(sleepMode);
        updateEnabledState(sleepMode);
    }

    /**
     * Keeps the strategy consistent with the detectors: BEST_PHASE requires phase, NO_ALARM
     * requires phase or noise, and either one falls back to SET_TIME. The snapshot's alarmMode is
     * not refreshed after that switch, but the enabled flags below depend only on the detector
     * checks.
     */
    private void updateEnabledState(SleepMode sleepMode) {
        if (!sleepMode.isPhaseEnabled()) {
            if (sleepMode.alarmMode == AlarmStrategy.BEST_PHASE) {
                checkModeButton(setTimeIcon.getId());
            }
            if (!sleepMode.isNoiseEnabled() && (sleepMode.alarmMode == AlarmStrategy.NO_ALARM)) {
                checkModeButton(setTimeIcon.getId());
            }
        }

        noAlarmRow.setEnabled(sleepMode.isPhaseEnabled() || sleepMode.isNoiseEnabled());
        // bestPhaseView is looked up by the same id as bestPhaseRow, so this enables or disables
        // that row.
        bestPhaseView.setEnabled(sleepMode.isPhaseEnabled());
    }

    /**
     * The type is always set to CUSTOM, whatever the alarm's previous type was; readSelectedMode
     * throws if no radio button is checked.
     */
    private void fillSleepMode(SleepMode sleepMode) {
        sleepMode.type = com.dravitro.smartalarm.constants.SleepMode.CUSTOM;
        sleepMode.phase = phaseSwitch.isChecked();
        sleepMode.noise = noiseSwitch.isChecked();
        sleepMode.alarmMode = readSelectedMode();
    }

    /**
     * When more than one button is checked, the first in the order NO_ALARM, SET_TIME, BEST_PHASE
     * wins.
     */
    private AlarmStrategy readSelectedMode() {
        if (noAlarmIcon.isChecked()) {
            return AlarmStrategy.NO_ALARM;
        }
        if (setTimeIcon.isChecked()) {
            return AlarmStrategy.SET_TIME;
        }
        if (bestPhaseIcon.isChecked()) {
            return AlarmStrategy.BEST_PHASE;
        }
        throw new IllegalStateException();
    }

    /**
     * A cheap pre-check on the sleep mode alone; saveAlarm then compares whole alarms before
     * issuing a write.
     */
    private void saveIfChanged() {
        SleepMode sleepMode = new SleepMode();
        fillSleepMode(sleepMode);
        if (queryHandler != null && !alarm.sleepMode.equals(sleepMode)) {
            queryHandler.saveAlarm();
        }
    }

    /**
     * AsyncQueryHandler runs the update off the main thread and calls onUpdateComplete on the
     * thread that created it, here the one running onActivityCreated.
     */
    private class AlarmUpdateHandler extends AsyncQueryHandler {

        public AlarmUpdateHandler(ContentResolver cr) {
            super(cr);
        }

        public void saveAlarm() {
            // Works on a copy, so the baseline stays untouched until the write completes.
            // getChangedValues compares the copy with the baseline to build the values, and the
            // copy is passed as the cookie.
            Alarm alarm = new Alarm(CustomSleepModeFragment.this.alarm);
            fillSleepMode(alarm.sleepMode);

            if (!CustomSleepModeFragment.this.alarm.equals(alarm)) {
                queryHandler.startUpdate(1, alarm, alarm.getUri(), alarm.getChangedValues(CustomSleepModeFragment.this.alarm), null, null);
            }
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            // The cookie is the copy passed to startUpdate, so later change checks compare against
            // what was written.
            CustomSleepModeFragment.this.alarm = (Alarm) cookie;
        }
    }

    /**
     * Implemented by the host activity to learn when the user leaves this screen through cancel or
     * accept.
     */
    public interface SleepModeListener {
        void onFinished();
    }
}
