/*
 * Combines an hour picker, a minute picker and AM/PM labels found in the inflated layout into one
 * time picker. The constructor reads the child view ids from layout attributes. onFinishInflate
 * looks the children up and wires their listeners, so it must run before any getter or setter is
 * used. The hour is kept as the picker's raw value, a 12- or 24-hour formatter maps it for
 * display, and the AM/PM state is derived from that raw value. While the view is attached, a
 * content observer follows the system 12/24-hour setting and switches modes, and user changes are
 * reported to the OnTimeChangedListener.
 */
package com.dravitro.widget.scrolltimepicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravitro.widget.scrolltimepicker.StyleableIds.Styleable;

public class ScrollTimePickerView extends RelativeLayout {
	private static final String logTag = ScrollTimePickerView.class
			.getSimpleName();

	/**
	 * Starts from the system setting read in the constructor and is changed afterwards only
	 * through setIs24HourMode.
	 */
	private boolean is24HourMode;
	/**
	 * Meaningful only in 12-hour mode, where every hour change recomputes it with isAmHour.
	 */
	private boolean isAm = true;
	private ContentObserver timeFormatObserver;
	/**
	 * Keeps the observer from being registered twice when the view is attached again, and from
	 * being unregistered when it never was registered.
	 */
	private boolean observerRegistered;

	private ScrollNumberPickerView hourPicker;
	private ScrollNumberPickerView minutePicker;
	private TextView amView;
	private TextView pmView;
	private VerticalSwitchLinearLayout amPmContainer;

	/**
	 * Ids come from layout attributes; each stays 0 when its attribute or the whole attribute set
	 * is missing, and onFinishInflate then cannot find that child.
	 */
	private int hoursId;
	private int minutesId;
	private int amPmContainerId;
	private int amId;
	private int pmId;

	public ScrollTimePickerView(Context context) {
		this(context, null);
	}

	public ScrollTimePickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrollTimePickerView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		if (attrs != null) {
			// resolve the ids of the child views
			TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
					Styleable.ScrollTimePickerView, defStyle, 0);
			if (styledAttrs != null) {
				try {
					hoursId = styledAttrs.getResourceId(
							Styleable.ScrollTimePickerView_hoursId, 0);
					minutesId = styledAttrs.getResourceId(
							Styleable.ScrollTimePickerView_minutesId, 0);
					amPmContainerId = styledAttrs
							.getResourceId(
									Styleable.ScrollTimePickerView_amPmContainerId,
									0);
					amId = styledAttrs.getResourceId(
							Styleable.ScrollTimePickerView_amId, 0);
					pmId = styledAttrs.getResourceId(
							Styleable.ScrollTimePickerView_pmId, 0);
				} finally {
					// Recycled in finally so the styled array is released even if a lookup throws.
					styledAttrs.recycle();
				}
			}
		}
		// The observer is built here but registered only in onAttachedToWindow; its Handler
		// belongs to the thread running this constructor, so change callbacks arrive on that
		// thread's looper.
		timeFormatObserver = new TimeFormatObserver(context);
		is24HourMode = DateFormat.is24HourFormat(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// / hour picker
		hourPicker = (ScrollNumberPickerView) this.findViewById(hoursId);
		// In 12-hour mode, scrolling the hour re-derives the half: moving from raw 11 to 12
		// switches the labels to PM before the listener is told.
		hourPicker
				.setOnValueChangedListener(new ScrollNumberPickerView.OnValueChangedListener() {

					@Override
					public void onValueChanged(int oldValue, int newValue) {
						if (!is24HourMode) {
							isAm = isAmHour(newValue);
							updateAmPmVisibility();
						}
						notifyTimeChanged();
					}
				});
		// Depends on hourPicker having been assigned just above.
		updateHourFormatter();
		// /minute picker
		minutePicker = (ScrollNumberPickerView) this.findViewById(minutesId);
		minutePicker
				.setOnValueChangedListener(new ScrollNumberPickerView.OnValueChangedListener() {

					@Override
					public void onValueChanged(int oldValue, int newValue) {
						notifyTimeChanged();
					}
				});

		amView = (TextView) this.findViewById(amId);
		// Both labels run the same toggle; updateAmPmVisibility leaves only the label of the half
		// not currently chosen enabled.
		amView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleAmPm();
			}
		});
		pmView = (TextView) this.findViewById(pmId);
		pmView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleAmPm();
			}
		});
		// Must come after both labels are found, because it dereferences them.
		updateAmPmVisibility();

		amPmContainer = (VerticalSwitchLinearLayout) this
				.findViewById(amPmContainerId);
		amPmContainer
				.setOnSlideListener(new VerticalSwitchLinearLayout.OnSlideListener() {
					@Override
					public void onSlide(boolean up) {
						// A slide up asks for AM and a slide down for PM; toggling only on a
						// mismatch makes a repeated slide in the same direction do nothing.
						if (isAm != up) {
							toggleAmPm();
						}
					}
				});
	}

	private void toggleAmPm() {
		// Moves the raw hour by 12 while keeping it in 1..24: 9 gives (9+11)%24+1 = 21, 21 gives
		// 9, 12 gives 24 and 24 gives 12. It notifies the listener because its only callers are
		// label taps and slides.
		setCurrentHour((getCurrentHour() + 12 - 1) % 24 + 1, true);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Context context = getContext();
		if (!observerRegistered && (context != null)) {
			observerRegistered = true;
			// Watches only the 12/24-hour system setting, not any descendant URIs.
			Uri uri = Settings.System.getUriFor(Settings.System.TIME_12_24);
			context.getContentResolver().registerContentObserver(uri, false,
					timeFormatObserver);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (observerRegistered) {
			Context context = getContext();
			if (context != null) {
				context.getContentResolver().unregisterContentObserver(
						timeFormatObserver);
			}
			observerRegistered = false;
		}
	}

	private OnTimeChangedListener onTimeChangedListener;

	public void setOnTimeChangedListener(OnTimeChangedListener listener) {
		this.onTimeChangedListener = listener;
	}

	/**
	 * The observer also calls this on every setting change; a call that does not change the mode
	 * does nothing.
	 */
	public void setIs24HourMode(boolean is24HourMode) {
		if (this.is24HourMode == is24HourMode) {
			return;
		}

		// Read before switching modes, since the raw hour stays the same and only its formatting
		// changes.
		int currentHour = getCurrentHour();
		this.is24HourMode = is24HourMode;
		updateHourFormatter();
		setCurrentHour(currentHour, false);
		// isAm is set directly here because setCurrentHour returns early when the hour is
		// unchanged, so it never recomputes isAm in that case.
		if (!is24HourMode) {
			isAm = isAmHour(currentHour);
		}
		updateAmPmVisibility();
	}

	public int getCurrentHour() {
		return hourPicker.getCurrentValue();
	}

	/**
	 * Takes a raw hour. Setting the value the picker already holds does nothing and sends no
	 * notification; notify lets programmatic callers skip the listener.
	 */
	public void setCurrentHour(int currentHour, boolean notify) {
		Log.d(logTag, ".setCurrentHour: " + currentHour);
		if (currentHour == getCurrentHour()) {
			return;
		}
		if (!is24HourMode) {
			isAm = isAmHour(currentHour);
			updateAmPmVisibility();
		}
		hourPicker.setCurrentValue(currentHour);
		if (notify) {
			notifyTimeChanged();
		}
	}

	private boolean isAmHour(int hour) {
		// Raw 24 counts as AM, matching its display as 12 in 12-hour mode and 0 in 24-hour mode;
		// 12 through 23 are PM.
		return hour < 12 || hour == 24;
	}

	public int getCurrentMinute() {
		return minutePicker.getCurrentValue();
	}

	public void setCurrentMinute(int currentMinute, boolean notify) {
		if (currentMinute == getCurrentMinute()) {
			return;
		}
		minutePicker.setCurrentValue(currentMinute);
		if (notify) {
			notifyTimeChanged();
		}
	}

	private void updateHourFormatter() {
		hourPicker
				.setValueFormatter(is24HourMode ? new Hour24Formatter()
						: new Hour12Formatter());
	}

	private void updateAmPmVisibility() {
		if (is24HourMode) {
			amView.setVisibility(View.GONE);
			pmView.setVisibility(View.GONE);
		} else {
			amView.setVisibility(View.VISIBLE);
			pmView.setVisibility(View.VISIBLE);
			// The chosen half's label is disabled and the other enabled, so the enabled label acts
			// as the control that switches halves.
			if (isAm) {
				amView.setEnabled(false);
				pmView.setEnabled(true);
			} else {
				amView.setEnabled(true);
				pmView.setEnabled(false);
			}
		}
	}

	private void notifyTimeChanged() {
		if (onTimeChangedListener != null) {
			// Passes the raw picker values, not the formatted display values.
			this.onTimeChangedListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute());
		}
	}

	private class TimeFormatObserver extends ContentObserver {
		private final Context context;

		public TimeFormatObserver(Context context) {
			super(new Handler());
			this.context = context;
		}

		@Override
		public void onChange(boolean selfChange) {
			// Re-reads the system setting on each change notification.
			setIs24HourMode(DateFormat.is24HourFormat(context));
		}
	}

	/**
	 * Maps raw hours onto 1..12: 13 gives 1, and both 12 and 24 give 12.
	 */
	public static class Hour12Formatter implements
			ScrollNumberPickerView.ValueFormatter {
		@Override
		public int format(int value) {
			int temp = value % 12;
			return temp == 0 ? 12 : temp;
		}
	}

	public static class Hour24Formatter implements
			ScrollNumberPickerView.ValueFormatter {
		@Override
		public int format(int value) {
			// Only 24 is rewritten, to 0; every other hour is shown unchanged.
			return value == 24 ? 0 : value;
		}
	}

	public interface OnTimeChangedListener {
		/**
		 * hourOfDay is the raw picker value.
		 */
		void onTimeChanged(ScrollTimePickerView view, int hourOfDay, int minute);
	}
}
