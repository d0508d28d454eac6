/*
 * Lets the user choose the sleep mode of one alarm from a list of every SleepMode value, with ad
 * rows mixed in by SleepModeAdsAdapter. A tap on a locked mode shows a purchase prompt, or starts
 * a backend sync when no product id is known. A tap on an unlocked mode builds a changed copy of
 * the alarm and writes only the differing values through an AsyncQueryHandler. The update token
 * picks which SleepModeHost callback runs when the write completes. The host is held from onAttach
 * to onDetach. The purchase helper comes from HomeActivity and calls onConfigChanged so the lock
 * states are redrawn.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.banners.ui.widget.AdBanner;
import com.dravitro.banners.ui.widget.AdWrapperAdapter;
import com.dravitro.smartalarm.app.AdsManager;
import com.dravitro.smartalarm.app.AnalyticsTracker;
import com.dravitro.smartalarm.app.MarketProducts2;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.constants.SleepMode;
import com.dravitro.smartalarm.provider.domain.Alarm;
import com.dravitro.smartalarm.sync.SyncAdapter;
import com.dravitro.smartalarm.ui.ActivityHost;
import com.dravitro.smartalarm.ui.BaseAlarmFragment;
import com.dravitro.smartalarm.ui.HomeActivity;
import com.dravitro.smartalarm.ui.widget.SleepModeTypeView;

public class SleepModeFragment extends BaseAlarmFragment
		implements View.OnClickListener, AdapterView.OnItemClickListener, AdBanner.AdDataListener,
		AdBanner.AdActionListener, MarketProducts2.OnConfigChangedListener {
	
	/**
	 * The alarm as loaded from the arguments. It stays unchanged as the baseline that each edited
	 * copy is compared and diffed against.
	 */
	private Alarm alarm;
	/**
	 * Created in onActivityCreated only when arguments exist. onItemClick skips the write while it
	 * is null.
	 */
	private AsyncQueryHandler queryHandler;
	private ListView listView;
	private MarketProducts2 sleepModePurchases;
	private SleepModeAdsAdapter adapter;
	
	/**
	 * Set only when the activity implements SleepModeHost, and cleared in onDetach. Async
	 * completions check it before calling back.
	 */
	private SleepModeHost sleepModeHost;
	
	/**
	 * The bundle key "alarm" must match the one read in onActivityCreated.
	 */
	public static Bundle createArguments(Alarm alarm) {
		Bundle args = new Bundle();
		args.putParcelable("alarm", alarm);
		return args;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof SleepModeHost) {
			sleepModeHost = (SleepModeHost) activity;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_alarm_sleep_mode,
				container, false);
		if (root != null) {
			listView = (ListView) root.findViewById(android.R.id.list);
		}
		return root;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Activity activity = getActivity();
		if (activity instanceof HomeActivity) {
			sleepModePurchases = ((HomeActivity) activity).getPurchaseHelper();
		}
		
		Bundle args = getArguments();
		if (args != null) {
			alarm = args.getParcelable("alarm");
			// Registers for purchase configuration changes, which reach onConfigChanged and
			// refresh the lock icons.
			sleepModePurchases.addListener(this);
			
			queryHandler = new AsyncQueryHandler(activity
				.getContentResolver()) {
				
				@Override
				protected void onUpdateComplete(int token, Object cookie,
						int result) {
					// The update can finish after the fragment has left its activity. Checking
					// isAdded and the host keeps the callback from reaching a detached host. For
					// token 1 the cookie is the copy that was written.
					if (isAdded() && SleepModeFragment.this.sleepModeHost != null) {
						// token 1: custom sleep mode, token 2: preset sleep mode
						switch (token) {
							case 1: {
								SleepModeFragment.this.sleepModeHost.onAlarmUpdated((Alarm) cookie);
								break;
							}
							case 2: {
								SleepModeFragment.this.sleepModeHost.onPresetSelected();
								break;
							}
						}
					}
				}
				
			};
			
			if (listView != null) {
				SleepModeTypeAdapter sleepModeAdapter = new SleepModeTypeAdapter(activity, sleepModePurchases);
				// Ad rows shift list positions away from enum indexes, so positions are translated
				// through the wrapper's mapPosition.
				adapter = new SleepModeAdsAdapter(activity, sleepModeAdapter);
				adapter.setAdListener(this);
				listView.setAdapter(adapter);
				// Marks the row of the alarm's current mode. getPositionOf turns its enum index
				// into a list position.
				listView.setItemChecked(adapter.getPositionOf(alarm.sleepMode.type), true);
				listView.setOnItemClickListener(this);
			}
			
			if (activity instanceof HomeActivity) {
				ActionBar actionBar = activity.getActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
				HomeActivity homeActivity = ((HomeActivity) activity);
				homeActivity.setDrawerIndicatorEnabled(false);
				homeActivity.setOptionsMenuVisible(false);
				homeActivity.setActionBarTitle(getString(R.string.sleep_mode_title));
			}
		}
	}
	
	@Override
	public void onDetach() {
		sleepModeHost = null;
		super.onDetach();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				Activity activity = getActivity();
				if (activity != null) {
					activity.onBackPressed();
				}
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SleepMode se = adapter.getSleepModeType(position);
		if (se != null) {
			// A locked mode opens the purchase flow instead of changing the alarm.
			if (adapter.isDisabled(position)) {
				String productId = sleepModePurchases.getTrackMarketId(se);
				if (!TextUtils.isEmpty(productId)) {
					sleepModeHost.showPurchaseMessage(productId);
				} else {
					sleepModeHost.showMessage(R.string.no_purchase_data);
					// No purchase data on the client side; sync with the backend to fetch it
					UserAccountManager.getInstance().requestSync(new SyncAdapter.SyncRequestBuilder()
						.enableFetchBackendSetting().build());
				}
			} else if(queryHandler != null) {
				// Edits go to a copy so that the alarm field remains the unmodified baseline for
				// equals and getChangedValues.
				Alarm copy = new Alarm(alarm);
				// update token: 1 for the custom sleep mode, 2 for a preset
				int type;
				// Choosing CUSTOM resets the mode flags only when switching from another type,
				// which keeps the user's custom flags. A preset always overwrites the flags with
				// its own values.
				if (SleepMode.CUSTOM == se) {
					type = 1;
					if (copy.sleepMode.type != se) {
						copy.sleepMode.type = se;
						copy.sleepMode.phase = se.usesSmartWake();
						copy.sleepMode.noise = se.usesPhaseSelection();
						copy.sleepMode.alarmMode = se.getStrategy();
					}
				} else {
					type = 2;
					copy.sleepMode.type = se;
					copy.sleepMode.phase = se.usesSmartWake();
					copy.sleepMode.noise = se.usesPhaseSelection();
					copy.sleepMode.alarmMode = se.getStrategy();
				}
				
				// Nothing is written when the copy is unchanged; the matching host callback then
				// runs directly. For example, tapping CUSTOM on an alarm already in CUSTOM gives
				// an equal copy, so onAlarmUpdated is called without an update. Otherwise only the
				// columns that differ from alarm are sent.
				if (!alarm.equals(copy)) {
					queryHandler.startUpdate(type, copy, copy.getUri(),
							copy.getChangedValues(alarm), null, null);
					
					Context context = getActivity();
					AnalyticsTracker.sendEvent(context, "ui_action", "select", "sleep_mode_" + se.name());
				} else {
					switch (type) {
						case 1: {
							sleepModeHost.onAlarmUpdated(copy);
							break;
						}
						case 2: {
							sleepModeHost.onPresetSelected();
							break;
						}
					}
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if (isAdded()) {
			// The upgrade link comes from a string resource and opens in a new task, with the
			// button press logged.
			Uri uri = Uri.parse(getString(R.string.market_upgrade_url));
			startActivity(new Intent(
				Intent.ACTION_VIEW)
				.setData(uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			AnalyticsTracker.sendButtonPress(getActivity(), "upgrade_from_banner_sleep_mode");
		}
	}

	@Override
	public void onConfigChanged() {
		if (isAdded()) {
			// Redraws the rows so lock and disabled views follow the new purchase state.
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onAdAction() {
		if (sleepModeHost != null) {
			// An ad action asks the host to refresh.
			sleepModeHost.onHostRefresh();
		}
	}
	
	private static class SleepModeAdsAdapter extends AdWrapperAdapter {
		
		public SleepModeAdsAdapter(Context context,
				SleepModeTypeAdapter sleepModeAdapter) {
			this(context, sleepModeAdapter, AdsManager.from(context));
		}
		
		public SleepModeAdsAdapter(Context context,
				SleepModeTypeAdapter sleepModeAdapter, AdsManager adsManager) {
			super(context, sleepModeAdapter, adsManager.getBanner(), adsManager.isAdEnabled("com.plussports.sleeptracker.ads.sleep_mode"), 2, 4);
		}
		
		@Override
		protected BaseAdapter getWrappedAdapter() {
			return getSleepModeAdapter();
		}
		
		@Override
		public Object getItem(int position) {
			return getSleepModeType(position);
		}
		
		public SleepMode getSleepModeType(int position) {
			Object item = super.getItem(position);
			// A null item gives null, which onItemClick ignores.
			return (item == null) ? null : (SleepMode) item;
		}
		
		public int getPositionOf(SleepMode se) {
			// Converts the enum index from the wrapped adapter into a list position.
			return mapPosition(getSleepModeAdapter().indexOf(se));
		}
		
		public boolean isDisabled(int position) {
			return getSleepModeAdapter().isLocked(mapPosition(position));
		}
		
		protected SleepModeTypeAdapter getSleepModeAdapter() {
			return (SleepModeTypeAdapter) super.getWrappedAdapter();
		}
	}
	
	private static class SleepModeTypeAdapter extends BaseAdapter {
		
		private final LayoutInflater inflater;
		private final MarketProducts2 settings;
		
		/**
		 * Cached once, so list order is enum declaration order and each position equals the
		 * value's index in this array.
		 */
		private static final SleepMode[] sleepModeTypes = SleepMode.values();
		
		private SleepModeTypeAdapter(Context context, MarketProducts2 settings) {
			this.settings = settings;
			this.inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return sleepModeTypes.length;
		}
		
		@Override
		public Object getItem(int position) {
			return getSleepModeType(position);
		}
		
		public SleepMode getSleepModeType(int position) {
			return sleepModeTypes[position];
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public long getItemId(int position) {
			// The ids are positions, which stay stable because the array never changes.
			return position;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A holder is built once per inflated row and kept in its tag. Recycled rows are only
			// re-bound.
			if (view == null) {
				view = inflater.inflate(R.layout.list_item_sleep_mode_type,
						parent, false);
				if (view != null) {
					view.setTag(new SleepModeTypeViewHolder(view));
				}
			}
			if (view != null) {
				SleepModeTypeViewHolder holder = (SleepModeTypeViewHolder) view
						.getTag();
				holder.bind(sleepModeTypes[position], !isLocked(position));
			}
			
			return view;
		}
		
		public int indexOf(SleepMode se) {
			// Linear search by identity; returns -1 when the mode is absent, including for null.
			for (int i = 0; i < sleepModeTypes.length; ++i) {
				if (sleepModeTypes[i] == se) {
					return i;
				}
			}
			return -1;
		}
		
		public boolean isLocked(int position) {
			SleepMode se = getSleepModeType(position);
			// The mode's applyWakeOption turns track unavailability into the lock flag; true means
			// locked.
			return se.applyWakeOption(settings.isTrackUnavailable(se));
		}
		
		private static class SleepModeTypeViewHolder {
			SleepModeTypeView typeView;
			View iconView;
			View lockView;
			View disabledView;
			TextView titleView;
			TextView descriptionView;
			
			public SleepModeTypeViewHolder(View v) {
				typeView = (SleepModeTypeView) v
						.findViewById(R.id.sleep_mode_type);
				iconView = v.findViewById(R.id.sleep_mode_type_icon);
				lockView = v.findViewById(R.id.sleep_mode_type_lock);
				disabledView = v.findViewById(R.id.sleep_mode_type_disabled);
				titleView = (TextView) v
						.findViewById(R.id.sleep_mode_type_title);
				descriptionView = (TextView) v
						.findViewById(R.id.sleep_mode_type_description);
			}
			
			public void bind(SleepMode type, boolean enabled) {
				typeView.setSleepModeType(type);
				// Unlocked rows show the icon. Locked rows hide it and show the lock and disabled
				// views instead.
				iconView.setVisibility(enabled ? View.VISIBLE : View.GONE);
				lockView.setVisibility(enabled ? View.GONE : View.VISIBLE);
				disabledView.setVisibility(!enabled ? View.VISIBLE : View.GONE);
				titleView.setText(type.getTitleRes());
				descriptionView.setText(type.getDescriptionRes());
			}
		}
	}
	
	/**
	 * onAlarmUpdated follows a custom-mode selection and receives the written or unchanged copy.
	 * onPresetSelected follows a preset selection.
	 */
	public interface SleepModeHost extends ActivityHost {
		void onAlarmUpdated(Alarm alarm);
		
		void onPresetSelected();
	}
}
