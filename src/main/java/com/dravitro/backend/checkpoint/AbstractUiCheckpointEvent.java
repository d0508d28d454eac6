package com.dravitro.backend.checkpoint;

import android.app.Activity;

import com.dravitro.backend.ui.BackendUiCallback;

import java.lang.ref.WeakReference;

/**
 * An event related to some UI actions. Note that {@link #getActivity()} might
 * return null.
 * 
 */
public abstract class AbstractUiCheckpointEvent extends AbstractCheckpointEvent {

	/** The activity in which the action was executed. */
	private final WeakReference<Activity> activityRef;
	private final BackendUiCallback uiCallback;

	/**
	 * The activity is held only weakly, so a pending event does not keep it from being garbage
	 * collected. The callback is held strongly.
	 */
	protected AbstractUiCheckpointEvent(Activity activity, BackendUiCallback uiCallback) {
		activityRef = new WeakReference<>(activity);
		this.uiCallback = uiCallback;
	}

	/**
	 * The activity in which the action was executed. Might be null.
	 * 
	 * @return the activity, or null if it is no longer available
	 */
	public Activity getActivity() {
		return activityRef.get();
	}

	public BackendUiCallback getUiCallback() {
		return uiCallback;
	}

}
