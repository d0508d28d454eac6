/*
 * Extends the sleep mode icon view so it can take an alarm or a stored sleep mode. For custom
 * modes it overrides the base icon set using the mode's alarm, phase and noise flags.
 */
package com.dravitro.smartalarm.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.provider.domain.SleepMode;

public class SleepModeView extends SleepModeTypeView {

	public SleepModeView(Context context) {
		super(context);
	}
	
	public SleepModeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SleepModeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setAlarm(Alarm alarm) {
		// A null alarm hides the view, and a later non-null alarm does not make it visible again
		// here.
		if (alarm == null) {
			setVisibility(View.GONE);
		} else {
			setSleepMode(alarm.sleepMode);
		}
	}
    
    public void setSleepMode(SleepMode sleepMode) {
        // The base mapping runs first, so the custom branch below only overrides the icons that
        // depend on flags.
        setSleepModeType(sleepMode.type);
        
		if (sleepMode.type == com.dravitro.smartalarm.constants.SleepMode.CUSTOM) {
			
			boolean alarmEnabled = sleepMode.isAlarmModeEnabled();
			disableAlarmIcon.setVisibility(alarmEnabled ? View.GONE : View.VISIBLE);
			alarmIcon.setVisibility(alarmEnabled ? View.VISIBLE : View.GONE);
			
			boolean phaseEnabled = sleepMode.isPhaseEnabled();
            phaseIcon.setVisibility(phaseEnabled ? View.VISIBLE : View.GONE);
            
            boolean noiseEnabled = sleepMode.isNoiseEnabled();
            noiseIcon.setVisibility(noiseEnabled ? View.VISIBLE : View.GONE);
            
            // The custom icon from the base mapping is hidden again once the individual flags are
            // shown.
            customIcon.setVisibility(View.GONE);
        }
    }

}
