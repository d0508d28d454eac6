/*
 * Adapts the pager tutorial to first launch. It keeps the activity as a close listener between
 * attach and detach and shows the app name without an up arrow in HomeActivity's action bar. It
 * also adds a close menu item that notifies the listener and reports each selected page to
 * analytics.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.dravitro.smartalarm.app.AnalyticsTracker;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.ui.HomeActivity;

public class TutorialFragment extends TutorialPagerFragment {
	
	/**
	 * Null when the activity does not implement TutorialCloseListener or after detach. A close
	 * press is then consumed without effect.
	 */
	private TutorialCloseListener host;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof TutorialCloseListener) {
			host = (TutorialCloseListener) activity;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Activity activity = getActivity();
		if (activity instanceof HomeActivity) {
			ActionBar actionBar = activity.getActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(false);
			}
			((HomeActivity) activity).setActionBarTitle(getString(R.string.app_name));
		}
	}
	
	@Override
	public void onDetach() {
		host = null;
		super.onDetach();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.tutorial, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_close: {
				if (host != null) {
					host.onTutorialClosed();
				}
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}
	
	@Override
	public void onPageSelected(int position) {
		if (isAdded() && viewPager != null) {
			// Uses the pager's current item, so the first page sends "launch_tutorial_page_0".
			AnalyticsTracker.sendAppView(getActivity(), "launch_tutorial_page_" + viewPager.getCurrentItem());
		}
	}

	public interface TutorialCloseListener {
		void onTutorialClosed();
	}
}
