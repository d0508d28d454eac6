/*
 * Shows an alarm-volume dialog around a VolumeSeekBarView for the stream type given through
 * newInstance. The content view takes focus and listens for keys, so hardware volume keys move the
 * seek bar and the mute key plays a sample. Cancel and Back stop the sample before dismissing,
 * while OK only dismisses.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.ui.widget.VolumeSeekBarView;

public class VolumeDialogFragment extends DialogFragment implements View.OnKeyListener {

    /**
     * Null until onCreateDialog inflates the layout; both the key listener and the cancel button
     * check for null.
     */
    private VolumeSeekBarView seekBar;

    public static VolumeDialogFragment newInstance(int streamType) {
        Bundle args = new Bundle();
        args.putInt("stream_type", streamType);
        VolumeDialogFragment dialogFragment = new VolumeDialogFragment();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns null when there is no Activity or no arguments.
        AlertDialog dialog = null;
        Activity activity = getActivity();
        Bundle args = getArguments();
        if(activity != null && args != null) {
            int streamType = args.getInt("stream_type");
            // Inflating from the builder's context makes the view use the dialog theme that
            // getTheme passes in.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, getTheme());
            Context dialogContext = builder.getContext();
            LayoutInflater inflater = LayoutInflater.from(dialogContext);
            View view = inflater.inflate(R.layout.fragment_seekbar_dialog, null);
            if(view != null) {
                seekBar = (VolumeSeekBarView) view.findViewById(R.id.seek_bar);
                seekBar.setStreamType(streamType);
                view.setOnKeyListener(this);
                // Making the view focusable in touch mode and requesting focus is what lets onKey
                // receive key events while the dialog is shown.
                view.setFocusableInTouchMode(true);
                view.requestFocus();
                builder.setView(view);
            }
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(seekBar != null) {
                        seekBar.stopSample();
                    }
                    VolumeDialogFragment.this.dismiss();
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    VolumeDialogFragment.this.dismiss();
                }
            });
            builder.setTitle(getString(R.string.alarm_volume));
            dialog = builder.create();
        }
        return dialog;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean result = true;
        if(seekBar != null) {
            boolean keyDown = event.getAction() == KeyEvent.ACTION_DOWN;
            switch(keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if(keyDown) {
                        seekBar.adjustVolume(AudioManager.ADJUST_LOWER);
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if(keyDown) {
                        seekBar.adjustVolume(AudioManager.ADJUST_RAISE);
                    }
                    break;
                case KeyEvent.KEYCODE_VOLUME_MUTE:
                    if(keyDown) {
                        seekBar.playSample();
                    }
                    break;
                case KeyEvent.KEYCODE_BACK:
                    seekBar.stopSample();
                    dismiss();
                    break;
                default:
                    result = false;
                    break;
            }
        }
        return result;
    }

}
