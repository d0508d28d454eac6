/*
 * Shows which alarm features a sleep mode uses by toggling a fixed set of icon views and an
 * optional title. onFinishInflate looks up the eight icons and the title once. setSleepModeType
 * then sets every icon's visibility for the chosen mode, so each call replaces the previous icon
 * set rather than adding to it. The fields are protected so subclasses can adjust icons after the
 * base mapping has run.
 */
package com.dravitro.smartalarm.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravitro.smartalarm.constants.SleepMode;
import com.dravitro.smartalarm.googleplay.free.R;

public class SleepModeTypeView extends LinearLayout {

    /**
     * Filled in onFinishInflate; the layout must contain all eight icon ids, since
     * setSleepModeType calls them without null checks.
     */
    protected View disableAlarmIcon;
    protected View alarmIcon;
    protected View rightTimeIcon;
    protected View phaseIcon;
    protected View phaseDisableIcon;
    protected View noiseIcon;
    protected View noiseDisableIcon;
    protected View customIcon;
    /**
     * Optional: stays null when the layout has no title view, and then no title is set.
     */
    protected TextView titleView;

    public SleepModeTypeView(Context context) {
        super(context);
    }

    public SleepModeTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SleepModeTypeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        disableAlarmIcon = findViewById(R.id.sleep_mode_type_icon_disable_alarm);
        alarmIcon = findViewById(R.id.sleep_mode_type_icon_alarm);
        rightTimeIcon = findViewById(R.id.sleep_mode_type_icon_right_time);
        phaseIcon = findViewById(R.id.sleep_mode_type_icon_phase);
        phaseDisableIcon = findViewById(R.id.sleep_mode_type_icon_phase_disable);
        noiseIcon = findViewById(R.id.sleep_mode_type_icon_noise);
        noiseDisableIcon = findViewById(R.id.sleep_mode_type_icon_noise_disable);
        customIcon = findViewById(R.id.sleep_mode_type_icon_custom);

        View titleViewTmp = findViewById(R.id.sleep_mode_type_title);
        if (titleViewTmp != null) {
            titleView = (TextView) titleViewTmp;
        }
    }

    /**
     * sleepMode must not be null, because a switch on a null enum throws NullPointerException.
     * Every case writes all eight icons; a value with no case leaves the icons as they were but
     * still sets the title.
     */
    public void setSleepModeType(SleepMode sleepMode) {
        switch (sleepMode) {
            // FULL shows the right-time, phase and noise icons.
            case FULL:
                disableAlarmIcon.setVisibility(View.GONE);
                alarmIcon.setVisibility(View.GONE);
                rightTimeIcon.setVisibility(View.VISIBLE);
                phaseIcon.setVisibility(View.VISIBLE);
                phaseDisableIcon.setVisibility(View.GONE);
                noiseIcon.setVisibility(View.VISIBLE);
                noiseDisableIcon.setVisibility(View.GONE);
                customIcon.setVisibility(View.GONE);
                break;
            // A regular alarm shows only the alarm icon.
            case REGULAR_ALARM:
                disableAlarmIcon.setVisibility(View.GONE);
                alarmIcon.setVisibility(View.VISIBLE);
                rightTimeIcon.setVisibility(View.GONE);
                phaseIcon.setVisibility(View.GONE);
                phaseDisableIcon.setVisibility(View.GONE);
                noiseIcon.setVisibility(View.GONE);
                noiseDisableIcon.setVisibility(View.GONE);
                customIcon.setVisibility(View.GONE);
                break;
            // A preset alarm adds the phase and noise icons to the alarm icon.
            case PRESET_ALARM:
                disableAlarmIcon.setVisibility(View.GONE);
                alarmIcon.setVisibility(View.VISIBLE);
                rightTimeIcon.setVisibility(View.GONE);
                phaseIcon.setVisibility(View.VISIBLE);
                phaseDisableIcon.setVisibility(View.GONE);
                noiseIcon.setVisibility(View.VISIBLE);
                noiseDisableIcon.setVisibility(View.GONE);
                customIcon.setVisibility(View.GONE);
                break;
            // A calculated alarm shows the right-time and phase icons together with the
            // noise-disabled icon.
            case CALCULATED_ALARM:
                disableAlarmIcon.setVisibility(View.GONE);
                alarmIcon.setVisibility(View.GONE);
                rightTimeIcon.setVisibility(View.VISIBLE);
                phaseIcon.setVisibility(View.VISIBLE);
                phaseDisableIcon.setVisibility(View.GONE);
                noiseIcon.setVisibility(View.GONE);
                noiseDisableIcon.setVisibility(View.VISIBLE);
                customIcon.setVisibility(View.GONE);
                break;
            // A quality alarm shows the disable-alarm icon with the phase and noise icons.
            case QUALITY_ALARM:
                disableAlarmIcon.setVisibility(View.VISIBLE);
                alarmIcon.setVisibility(View.GONE);
                rightTimeIcon.setVisibility(View.GONE);
                phaseIcon.setVisibility(View.VISIBLE);
                phaseDisableIcon.setVisibility(View.GONE);
                noiseIcon.setVisibility(View.VISIBLE);
                noiseDisableIcon.setVisibility(View.GONE);
                customIcon.setVisibility(View.GONE);
                break;
            // Custom shows the alarm and custom icons; SleepModeView refines this from the mode's
            // own flags.
            case CUSTOM:
                disableAlarmIcon.setVisibility(View.GONE);
                alarmIcon.setVisibility(View.VISIBLE);
                rightTimeIcon.setVisibility(View.GONE);
                phaseIcon.setVisibility(View.GONE);
                phaseDisableIcon.setVisibility(View.GONE);
                noiseIcon.setVisibility(View.GONE);
                noiseDisableIcon.setVisibility(View.GONE);
                customIcon.setVisibility(View.VISIBLE);
                break;
        }
        if (titleView != null) {
            titleView.setText(sleepMode.getTitleRes());
        }
    }

}
