/*
 * Base activity that adds in-app purchases, Facebook session handling, analytics, push
 * registration and a default font to every screen. onCreate builds a MarketProducts2 helper, which
 * onStart starts and onStop stops. It also adds a headless PurchaseFragment tagged
 * "purchase_helper" and creates the MessageNotifier that receives the lifecycle calls after super.
 * Purchase requests and activity results reach the PurchaseFragment by looking up that tag. When a
 * Facebook session opens, onSessionOpened asks UserAccountManager to sync settings from the
 * backend.
 */
package com.dravitro.smartalarm.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.arellomobile.android.push.PushManager;
import com.facebook.widget.FacebookDialog;
import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.crm.CrmManager;
import com.dravitro.smartalarm.app.AnalyticsTracker;
import com.dravitro.smartalarm.app.MarketProducts2;
import com.dravitro.smartalarm.sync.SyncAdapter;
import com.dravitro.smartalarm.ui.fragment.PurchaseFragment;
import com.dravitro.smartalarm.ui.helper.MenuHelper;
import com.dravitro.smartalarm.ui.helper.MessageNotifier;
import com.dravitro.smartalarm.util.AppUi;

/**
 * Base class for all activities in app.
 * 
 */
public abstract class BaseActivity extends Activity implements MarketProducts2.OnConfigChangedListener, MessageNotifier.MessageListener, ShareHostCallbacks, ActivityHost, PurchaseFragment.PurchaseMessageListener {

	/**
	 * Wraps the Facebook lifecycle helper; created in onCreate and fed every later lifecycle call,
	 * so it is null before onCreate runs.
	 */
	private MessageNotifier sessionManager;
	private AnalyticsTracker analyticsTracker;
	
	protected MarketProducts2 purchaseHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity for config changes; onConfigChanged is empty here, so only
		// subclasses that override it react.
		this.purchaseHelper = new MarketProducts2(this);
		this.purchaseHelper.addListener(this);
		// The fragment is added only on first creation, because after recreation the
		// FragmentManager restores the tagged fragment itself and a second add would duplicate it.
		if (savedInstanceState == null) {
			PurchaseFragment fragment = new PurchaseFragment();
			getFragmentManager().beginTransaction().add(fragment, "purchase_helper").commit();
		}
		
		this.sessionManager = new MessageNotifier(this);
		// Must run before the other forwarded lifecycle calls so the Facebook helper can restore
		// its saved state.
		this.sessionManager.onCreate(savedInstanceState);

		// Push setup failures, errors included, are caught and logged so the activity still
		// finishes creating.
		try {
			PushManager.initializePushManager(getApplicationContext(), "PUSHWOOSH_APP_ID", "GCM_PROJECT_NUMBER"); // Pushwoosh
			PushManager pushManager = PushManager.getInstance(getApplicationContext());
			pushManager.onStartup(getApplicationContext());
			pushManager.registerForPushNotifications();
		} catch (Throwable t) {
			Log.e(null, t.getMessage(), t);
		}

		// The tracker is built from the CRM manager of the UserAccountManager singleton; it must
		// exist before onStart and onResume use it.
		CrmManager manager = UserAccountManager.getInstance().getCrmManager();
		this.analyticsTracker = new AnalyticsTracker(this, manager);
		
		com.a.b_2.a(getApplicationContext());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.analyticsTracker.measureSession(this);
		this.sessionManager.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		this.analyticsTracker.recordSessionStart(this);
		
		// Started here and stopped in onStop, so the purchase helper is active only while the
		// activity is visible.
		this.purchaseHelper.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.analyticsTracker.onPause(this);
		this.sessionManager.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.analyticsTracker.onStop(this);
		this.sessionManager.onStop();
		
		this.purchaseHelper.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.sessionManager.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the Facebook helper save pending dialog state with the activity.
		this.sessionManager.onSaveInstanceState(outState);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// The default font is configured before the base context is wrapped, so views inflated
		// through this context use Roboto Light.
		uk.co.chrisjenx.calligraphy.CalligraphyConfig.initDefault("fonts/Roboto-Light.ttf");
        super.attachBaseContext(new uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper(newBase));
    }

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// MenuHelper adds no items, so the menu comes from the default handling.
		MenuHelper.inflateMenu(this, menu, getMenuInflater());
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// MenuHelper returns false for every item, so selection always falls through to the
		// default handling.
		return MenuHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes first to the Facebook helper and then to the purchase fragment,
		// whatever its request code.
		this.sessionManager.onActivityResult(requestCode, resultCode, data);
		
		Fragment fragment = getFragmentManager().findFragmentByTag("purchase_helper");
		if (fragment != null && (fragment instanceof PurchaseFragment)) {
			((PurchaseFragment)fragment).handlePurchaseResult(requestCode, resultCode, data);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dravitro.smartalarm.app.MarketProducts2.OnConfigChangedListener#onConfigChanged()
	 */
	@Override
	public void onConfigChanged() {
	}
	
	/**
	 * Does nothing when no purchase fragment is registered under the tag.
	 */
	private void notifyPurchaseHelper(String pid) {
		Fragment fragment = getFragmentManager().findFragmentByTag("purchase_helper");
		if (fragment != null && (fragment instanceof PurchaseFragment)) {
			((PurchaseFragment)fragment).startPurchase(pid);
		}
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.dravitro.smartalarm.ui.ShareHostCallbacks#presentDialog(com.facebook.widget.FacebookDialog)
	 */
	@Override
	public void presentDialog(FacebookDialog dialog) {
		// present() returns the pending call, which is tracked so the helper can match the result
		// later delivered to onActivityResult.
		this.sessionManager.trackPendingCall(dialog.present());
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.dravitro.smartalarm.ui.ShareHostCallbacks#getSessionManager()
	 */
	@Override
	public MessageNotifier getSessionManager() {
		return this.sessionManager;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dravitro.smartalarm.ui.ActivityHost#showMessage(int)
	 */
	@Override
	public void showMessage(int resId) {
		// resId is a string resource shown through AppUi's error display.
		AppUi.showErrorMessage(this, resId);
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.dravitro.smartalarm.ui.ActivityHost#showPurchaseMessage(String)
	 */
	@Override
	public void showPurchaseMessage(String pid) {
		// The string is used as a product id to start a purchase; no message is shown here.
		notifyPurchaseHelper(pid);
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.dravitro.smartalarm.ui.helper.MessageNotifier.MessageListener#onSessionOpened()
	 */
	@Override
	public void onSessionOpened() {
		// request fetching settings from backend
		UserAccountManager
				.getInstance()
				.requestSync(
						new SyncAdapter.SyncRequestBuilder()
								.enableFetchBackendSetting()
								.build()
				);
	}
	
	
	/**
	 * @return the purchaseHelper
	 */
	public MarketProducts2 getPurchaseHelper() {
		// Null until onCreate has run.
		return purchaseHelper;
	}
	
	
}
