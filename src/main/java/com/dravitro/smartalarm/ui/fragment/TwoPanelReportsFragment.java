/*
 * Hosts the reports screen in one or two panels, depending on whether the inflated layout has a
 * content container. A ReportsListFragment in the left slot reports the user's choice through the
 * showReportN callbacks, which map to position codes. showReport records a State and showPanel
 * swaps in a time-period or weekday fragment. The State is saved in the instance bundle and
 * replayed by restorePanels, which runs from a handler post after onActivityCreated. In
 * single-panel mode a report replaces the list, and handleBack brings the list back.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.ui.BaseAlarmFragment;
import com.dravitro.smartalarm.util.AppUi;

public class TwoPanelReportsFragment extends BaseAlarmFragment implements ReportsListFragment.ReportSelectionListener {
	
	/** Possible positions */
	private static final int POSITION_DAILY = 30;
	/**
	 * Codes step by two so each summary code plus one is its detail code; 31, 33 and 35 select the
	 * weekday fragment.
	 */
	private static final int POSITION_WEEKLY = 32;
	private static final int POSITION_TIME_PERIOD = 34;

	/**
	 * Snapshot of the shown report: position picks the fragment class, panelPosition builds its
	 * arguments, and expanded is passed along; it is written to a Parcel as three ints.
	 */
	public static class State implements Parcelable {

		public static final Parcelable.Creator<State> CREATOR = new Parcelable.Creator<State>() {

			@Override
			public State createFromParcel(Parcel source) {
				return new State(source);
			}

			@Override
			public State[] newArray(int size) {
				return new State[size];
			}
		};
		
		public final int position;
		public final int panelPosition;
		public final boolean expanded;
		
		public State(int position, int panelPosition, boolean expanded) {
			this.position = position;
			this.panelPosition = panelPosition;
			this.expanded = expanded;
		}
		
		public State(Parcel source) {
			this.position = source.readInt();
			this.panelPosition = source.readInt();
			// expanded is stored as an int, where 1 reads as true and any other value as false.
			this.expanded = (source.readInt() == 1);		
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.Parcelable#describeContents()
		 */
		@Override
		public int describeContents() {
			return 0;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The order must match the Parcel constructor: position, then panelPosition, then
			// expanded.
			dest.writeInt(position);
			dest.writeInt(panelPosition);
			dest.writeInt(expanded ? 1 : 0);
		}
	}
	
	/**
	 * Bound to the looper of the thread that constructs the fragment; used only to post and cancel
	 * the panel restore.
	 */
	private final Handler handler = new Handler();

	
	/**
	 * Taken from the host activity in onActivityCreated when it implements the selection interface
	 * and none is set yet.
	 */
	private ReportsListFragment.ReportSelectionListener listener;

	private ViewGroup listContainer;
	private ViewGroup contentContainer;
	
	private ReportsListFragment listFragment;

	/**
	 * True when the layout has a content container; decides whether reports go to the right panel
	 * or replace the list.
	 */
	private boolean hasContentPanel = false;
	
	/**
	 * Pending restore task; it sets this to null when it runs, so onResume stops reposting it.
	 */
	private Runnable restoreRunnable;
	
	/**
	 * Last report shown, or null while the list shows or before any choice; saved under
	 * "fragmentState".
	 */
	private State state;
	
	/**
	 * Maps a position code to a fragment: 30, 32 and 34 give a time-period report, and 31, 33 and
	 * 35 give a weekday report. Any other code, such as 36, throws IllegalArgumentException before
	 * the arguments are set.
	 */
	private static Fragment createPanelFragment(int position, Bundle arguments) {
		Fragment instance = null;
		switch(position) {
		
			case POSITION_DAILY:
			case POSITION_WEEKLY:
			case POSITION_TIME_PERIOD:
				instance = new ReportTimePeriodFragment();  
				break;
				
			case POSITION_DAILY + 1:
			case POSITION_WEEKLY + 1:	
			case POSITION_TIME_PERIOD + 1:
				instance = new ReportWeekdayFragment();
				break;
				
				default:
					throw new IllegalArgumentException("Unknown position: " + position);
		}
		instance.setArguments(arguments);
		return instance;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup result = (ViewGroup) inflater.inflate(R.layout.fragment_reports_two_panel, container, false);
		this.listContainer = (ViewGroup) result.findViewById(R.id.listContainer);
		this.contentContainer = (ViewGroup) result.findViewById(R.id.contentContainer);
		if (this.listContainer != null) {
			// Clears views the layout put in the containers so only the hosted fragments fill
			// them.
			this.listContainer.removeAllViews();
		}
		if (this.contentContainer != null) {
			this.contentContainer.removeAllViews();
		}
		// Example: a layout with both containers gives true, and reports then open beside the
		// list.
		this.hasContentPanel = (this.contentContainer != null);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// A new list fragment is made each time the view is created; showListPanel attaches it
		// later, not here.
		this.listFragment = new ReportsListFragment();
		this.listFragment.setReportSelectionListener(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The key is present only if a report was showing when the state was saved.
		if ((savedInstanceState != null) && (savedInstanceState.containsKey("fragmentState"))) {
			this.state = savedInstanceState.getParcelable("fragmentState");
		}
				
		Activity activity = getActivity();
		if ((activity instanceof ReportsListFragment.ReportSelectionListener) && (this.listener == null)) {
			this.listener = (ReportsListFragment.ReportSelectionListener) activity;
		}
		
		// Panels are restored in a posted runnable, after onActivityCreated returns. onPause
		// cancels it if it has not run yet, and onResume posts it again.
		this.restoreRunnable = new Runnable() {
			@Override
			public void run() {
				// Cleared first so a later onResume does not run the restore a second time.
				restoreRunnable = null;
				restorePanels();
			}
		};
		this.handler.post(this.restoreRunnable);
	}


	private void restorePanels() {
		// clean up containers
		this.listContainer.removeAllViews();
		
		// restore states
		if (this.hasContentPanel) {
			// tablet layout: two panels
			this.contentContainer.removeAllViews();
			// With no saved state the daily report is shown through showPanel directly, so state
			// stays null and a save at this point records nothing.
			if (this.state == null) {
				// user does not navigate, so show daily report
				showPanel(POSITION_DAILY, ReportsGraphFragment.createReportArguments(POSITION_DAILY));
			} else {
				// restore report
				showReport(this.state.position, this.state.panelPosition, this.state.expanded);
			}
			// and show report list over again
			showListPanel();
		} else {
			// show previous report
			if (this.state != null) {
				// In single-panel mode the saved report takes the left slot, and the list is not
				// shown until back is pressed.
				showReport(this.state.position, this.state.panelPosition, this.state.expanded);
			} else {
				// otherwise show report list panel
				showListPanel();
			}
		}
	}

	private void showListPanel() {
		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// Whatever holds the left slot, a report or an older list, is removed before the list is
		// added under the same tag.
		Fragment oldFragment = manager.findFragmentByTag("two_panel_reports:left_panel");
		if (oldFragment != null) {
			transaction.remove(oldFragment);
		}
		if (this.listFragment != null) {
			transaction.add(R.id.listContainer, this.listFragment, "two_panel_reports:left_panel");
			transaction.commit();
		}
		if (this.listContainer != null) {
			// commit only schedules the transaction, so this clears leftover views before the list
			// fragment's view is attached.
			this.listContainer.removeAllViews();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		// Keeps a queued restore from running while paused; the runnable stays set so onResume can
		// post it again.
		this.handler.removeCallbacks(this.restoreRunnable);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (this.restoreRunnable != null) {
			// Removed before posting so the task is never queued twice.
			this.handler.removeCallbacks(this.restoreRunnable);
			this.handler.post(this.restoreRunnable);
		}
	}

	public void showDailyReport(boolean expanded) {
		showReport(POSITION_DAILY, POSITION_DAILY, expanded);
	}
	
	public void showWeeklyReport(boolean expanded) {
		showReport(POSITION_WEEKLY, POSITION_WEEKLY, expanded);
	}
	
	public void showMonthlyReport(boolean expanded) {
		showReport(POSITION_TIME_PERIOD, POSITION_TIME_PERIOD, expanded);
	}
	
	/**
	 * Each detail pairs its detail code with the summary code; for example, showDailyDetail passes
	 * 31 to pick the weekday fragment and 30 for its arguments.
	 */
	public void showDailyDetail(boolean expanded) {
		showReport(POSITION_DAILY + 1, POSITION_DAILY, expanded);
	}
	
	public void showWeeklyDetail(boolean expanded) {
		showReport(POSITION_WEEKLY + 1, POSITION_WEEKLY, expanded);
	}
	
	public void showMonthlyDetail(boolean expanded) {
		showReport(POSITION_TIME_PERIOD + 1, POSITION_TIME_PERIOD, expanded);
	}

	/**
	 * The State is recorded before the panel is shown, so a later save or restore reproduces this
	 * panel.
	 */
	private void showReport(int position, int panelPosition, boolean expanded) {
		// store state
		this.state = new State(position, panelPosition, expanded);
		
		// create report fragment instance
		Bundle arguments = ReportsGraphFragment.createArguments(panelPosition, expanded);
		// Arguments come from panelPosition, not position, so a summary and its detail get the
		// same report arguments.
		showPanel(position, arguments);
	}


	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved while the list shows, so a restore then shows the list in one panel or
		// the daily report in two.
		if (this.state != null) {
			outState.putParcelable("fragmentState", this.state);
		}
	}

	/**
	 * In two-panel mode the report replaces the right-panel fragment. Otherwise it takes the
	 * left-panel tag, which is how handleBack tells a report from the list.
	 */
	private void showPanel(final int position, Bundle arguments) {
		Fragment fragment = createPanelFragment(position, arguments);
		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		if (this.hasContentPanel) {
			Fragment oldFragment = manager.findFragmentByTag("two_panel_reports:right_panel");
			if (oldFragment != null) {
				transaction.remove(oldFragment);
			}
			transaction.add(R.id.contentContainer, fragment, "two_panel_reports:right_panel");
		} else {
			Fragment oldFragment = manager.findFragmentByTag("two_panel_reports:left_panel");
			if (oldFragment != null) {
				transaction.remove(oldFragment);
			}
			transaction.add(R.id.listContainer, fragment, "two_panel_reports:left_panel");
		}
		transaction.commit();
	}

	/*
	 * (non-Javadoc)
	 * @see com.dravitro.smartalarm.ui.fragment.ReportsListFragment.ReportSelectionListener#showReport0(boolean)
	 */
	@Override
	public void showReport0(boolean expanded) {
		// List callbacks 0 to 2 show the daily, weekly and time-period summaries, and 3 to 5 show
		// the matching details.
		showDailyReport(expanded);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dravitro.smartalarm.ui.fragment.ReportsListFragment.ReportSelectionListener#showReport1(boolean)
	 */
	@Override
	public void showReport1(boolean expanded) {
		showWeeklyReport(expanded);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dravitro.smartalarm.ui.fragment.ReportsListFragment.ReportSelectionListener#showReport2(boolean)
	 */
	@Override
	public void showReport2(boolean expanded) {
		showMonthlyReport(expanded);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dravitro.smartalarm.ui.fragment.ReportsListFragment.ReportSelectionListener#showReport3(boolean)
	 */
	@Override
	public void showReport3(boolean expanded) {
		showDailyDetail(expanded);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dravitro.smartalarm.ui.fragment.ReportsListFragment.ReportSelectionListener#showReport4(boolean)
	 */
	@Override
	public void showReport4(boolean expanded) {
		showWeeklyDetail(expanded);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dravitro.smartalarm.ui.fragment.ReportsListFragment.ReportSelectionListener#showReport5(boolean)
	 */
	@Override
	public void showReport5(boolean expanded) {
		showMonthlyDetail(expanded);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dravitro.smartalarm.ui.BaseAlarmFragment#handleBack()
	 */
	@Override
	public boolean handleBack() {
		boolean result;
		
		// pass back event to hosted fragments only in case of single-panel layout
		if (!this.hasContentPanel) {
			// check for reports list is active now
			FragmentManager manager = getFragmentManager();
			Fragment fragment = manager.findFragmentByTag("two_panel_reports:left_panel");
			// A left-panel fragment that is not the list means a report is showing; back then
			// clears state, restores the list and consumes the event.
			if ((fragment != null) && !(fragment instanceof ReportsListFragment)) {
				// receive back event
				this.state = null;
				showListPanel();
				
				result = true;
			} else {
				// The list is already showing, or nothing is in the slot, so the default answer is
				// false.
				result = super.handleBack();
			}
		} else {
			// In two-panel mode the list stays visible, so back is not consumed here.
			result = super.handleBack();
		}
		
		return result;
	}
	
	@Override
	public void onDetach() {
	    Activity activity = getActivity();
		// Runs only when AppUi reports the activity is no longer alive. The hosted panel is
		// removed with commitAllowingStateLoss, which does not throw when state has already been
		// saved.
		if (activity != null && !AppUi.isActivityAlive(activity)) {
			// remove the hosted panel fragment
			FragmentManager manager = getFragmentManager();
			if (this.hasContentPanel) {
				Fragment fragment = manager.findFragmentByTag("two_panel_reports:right_panel");
				if (fragment != null) {
					manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
				}
			} else {
				Fragment fragment = manager.findFragmentByTag("two_panel_reports:left_panel");
				if (fragment != null) {
					manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
				}
			}
		}
		
		super.onDetach();
	}

	
}
