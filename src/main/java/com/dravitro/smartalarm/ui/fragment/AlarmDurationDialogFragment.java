/*
 * Shows a single-choice dialog for changing one duration of an alarm passed in through the
 * arguments, and writes the choice back to the content provider. The mode argument picks which
 * duration is read and written: 0 for wakeUp, 1 for chillOut, and any other value throws. Items
 * come from the pref_chill_out display-name array, and each item's numeric value comes from
 * pref_chill_out_values at the same index. A click starts an asynchronous update through the inner
 * handler, whose completion callback dismisses the dialog.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dravitro.smartalarm.app.AnalyticsTracker;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.Alarm;

public class AlarmDurationDialogFragment extends DialogFragment {

    private Alarm alarm;
    private int mode;
    private AlarmUpdateHandler updateHandler;

    /**
     * The alarm and mode go into the argument Bundle rather than fields, so they come back with a
     * recreated fragment; onCreateDialog reads them under the same keys.
     */
    public static AlarmDurationDialogFragment newInstance(Alarm alarm, int mode) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("alarm", alarm);
        arguments.putInt("mode", mode);
        AlarmDurationDialogFragment fragment = new AlarmDurationDialogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        // The handler is created here, not in onCreateDialog; the item listener reads it only when
        // an item is clicked.
        updateHandler = new AlarmUpdateHandler(activity.getContentResolver());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = null;
        Activity activity = getActivity();
        Bundle arguments = getArguments();

        // No dialog is built, and null is returned, when there is no activity, no arguments or no
        // alarm among them.
        if (activity != null && arguments != null) {
            alarm = arguments.getParcelable("alarm");
            mode = arguments.getInt("mode");
            if (alarm != null) {
                int durationInMillis;
                switch (mode) {
                    case 0:
                        durationInMillis = alarm.wakeUp.duration;
                        break;
                    case 1:
                        durationInMillis = alarm.chillOut.duration;
                        break;
                    default:
                        throw new IllegalStateException();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, getTheme());
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        // whichButton is the clicked item's index, which maps to the entry at the
                        // same index in pref_chill_out_values.
                        int newDuration = durationAt(whichButton);
                        updateHandler.updateDuration(newDuration);
                        AnalyticsTracker.sendEvent(getActivity(), "ui_action", "select",
                                "alarm_duration_" + newDuration);
                    }
                };
                // The pre-checked item is the index whose value equals the current duration.
                builder.setSingleChoiceItems(getResources().getStringArray(R.array.pref_chill_out_display_names),
                        indexOfDuration(durationInMillis), listener);
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
                builder.setTitle(R.string.duration);
                dialog = builder.create();
            }
        }
        return dialog;
    }

    /**
     * Linear scan of pref_chill_out_values parsed as integers, returning the first matching index.
     * If nothing matches it returns 0, so an unlisted duration pre-selects the first item; a
     * duration equal to the third entry yields 2. A non-numeric entry makes Integer.valueOf throw
     * NumberFormatException.
     */
    private int indexOfDuration(int duration) {
        String[] values = getResources().getStringArray(R.array.pref_chill_out_values);
        int index = 0;
        for (int i = 0; i < values.length; i++) {
            if (duration == Integer.valueOf(values[i]).intValue()) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Parses the value at the given index; an index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    private int durationAt(int index) {
        return Integer.valueOf(getResources().getStringArray(R.array.pref_chill_out_values)[index]).intValue();
    }

    private class AlarmUpdateHandler extends AsyncQueryHandler {

        public AlarmUpdateHandler(ContentResolver cr) {
            super(cr);
        }

        private void updateDuration(int durationInSeconds) {
            // Changes a copy so the original alarm is still available for the equality check and
            // for getChangedValues.
            Alarm newAlarm = new Alarm(alarm);
            switch (mode) {
                case 0:
                    newAlarm.wakeUp.duration = durationInSeconds;
                    break;
                case 1:
                    newAlarm.chillOut.duration = durationInSeconds;
                    break;
                default:
                    throw new IllegalStateException();
            }
            // No query is started when the chosen value equals the stored one, so onUpdateComplete
            // is not called in that case.
            if (!alarm.equals(newAlarm)) {
                startUpdate(0, null, newAlarm.getUri(), newAlarm.getChangedValues(alarm), null, null);
            }
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            // Called after the provider update returns; it dismisses whatever row count result
            // holds.
            dismiss();
        }
    }
}
