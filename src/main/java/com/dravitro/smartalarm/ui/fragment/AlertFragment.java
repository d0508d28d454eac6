/*
 * Shows the ringing-alarm screen and turns the user's choice into a broadcast. onCreateView hides
 * the status bar, finds the two clock stubs, wires the stop and snooze buttons to onClick and asks
 * AdsManager to fill the native ad slot. onActivityCreated then reads the Alarm stored under
 * "alarm" by createArguments and inflates either the analog or the digital clock for it. The stubs
 * must be found in onCreateView before onActivityCreated inflates one of them. The alarm read
 * there is the one onClick puts into the dismiss or snooze intent.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;

import com.dravitro.banners.ui.widget.NativeAdViewWrapper;
import com.dravitro.smartalarm.app.AdsManager;
import com.dravitro.smartalarm.app.AlertDismissReceiver;
import com.dravitro.smartalarm.app.AlertSnoozeReceiver;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.ui.BaseAlarmFragment;
import com.dravitro.smartalarm.ui.widget.AnalogClock;
import com.dravitro.smartalarm.ui.widget.DigitalClockView;

public class AlertFragment extends BaseAlarmFragment implements View.OnClickListener {
	
	/**
	 * Read from the arguments in onActivityCreated and stays null until then, so a click before
	 * that sends the intents with a null alarm.
	 */
	private Alarm alarm;
	/**
	 * Both stubs are looked up in onCreateView, but at most one is inflated, chosen by the alarm's
	 * currentWatch.
	 */
	private ViewStub digitalStub;
	private ViewStub analogStub;
	
	/**
	 * Factory that stores the alarm in the arguments bundle, where onActivityCreated reads it back
	 * after a recreation as well.
	 */
	public static AlertFragment newInstance(Alarm alarm) {
		AlertFragment fragment = new AlertFragment();
		fragment.setArguments(createArguments(alarm));
		return fragment;
	}
	
	public static Bundle createArguments(Alarm alarm) {
		Bundle args = new Bundle();
		args.putParcelable("alarm", alarm);
		return args;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View root = inflater.inflate(R.layout.fragment_alert, container, false);
		if (root != null) {
			// Hides the status bar over the full-screen alert.
			root.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
			
			analogStub = (ViewStub) root.findViewById(R.id.stub_watch_analog);
			digitalStub = (ViewStub) root.findViewById(R.id.stub_watch_digital);
			
			Button stop = (Button) root.findViewById(R.id.action_stop);
			Button snooze = (Button) root.findViewById(R.id.action_snooze);
			stop.setOnClickListener(this);
			snooze.setOnClickListener(this);
			
			NativeAdViewWrapper nativeAdView = (NativeAdViewWrapper) root.findViewById(R.id.ad_native_view);
			// The ad slot is optional in the layout, and without it no ad is requested.
			if(nativeAdView != null) {
				AdsManager.from(getActivity()).showNativeAd(nativeAdView, "com.plussports.sleeptracker.ads.wake");
			}
		}
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity context = getActivity();
		
		Bundle args = getArguments();
		if (args != null) {
			alarm = args.getParcelable("alarm");
			if (alarm != null) {
				// Only ANALOG and DIGITAL inflate a clock; any other value leaves both stubs
				// empty.
				switch (alarm.currentWatch) {
					case ANALOG: {
						View view = analogStub.inflate();
						AnalogClock watch = (AnalogClock) view
								.findViewById(R.id.analog_clock);
						watch.setAlarm(alarm, true);
						break;
					}
					case DIGITAL: {
						// Only best-phase sleep modes use the configured wake-up window (default
						// 0). All other modes pass 0, so the digital clock shows no window.
						int wakeWindow = (alarm.sleepMode.isBestPhaseMode()) ? 
								SettingsFragment.getWakeUpWindowOrDefault(context, 0): 0;
						
						View view = digitalStub.inflate();
						DigitalClockView watch = (DigitalClockView) view
								.findViewById(R.id.digital_clock);
						watch.setAlarm(alarm, true, wakeWindow);
						break;
					}
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		Context context = getActivity();
		if (context != null) {
			// Dispatches on the button id set up in onCreateView; clicks from any other view are
			// ignored.
			switch (v.getId()) {
				case R.id.action_stop: {
					context.sendBroadcast(AlertDismissReceiver.createIntent(context, alarm));
					break;
				}
				case R.id.action_snooze: {
					context.sendBroadcast(AlertSnoozeReceiver.createSnoozeIntent(
							context, alarm));
					break;
				}
			}
		}
	}
}
