/*
 * Owns an in-app billing helper, launches purchase flows and records completed purchases. The
 * helper is created and started once in onActivityCreated, survives configuration changes through
 * setRetainInstance, and is disposed of in onDestroy. startPurchase launches the buy intent with
 * request code 10001, and the host activity must pass its activity result to handlePurchaseResult.
 * A successful purchase has its price details looked up on a new thread. It is then tracked with
 * the CRM manager, saved as user attributes, followed by a sync request, and sent to both purchase
 * trackers. Errors reach the user through the host's PurchaseMessageListener.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dravitro.backend.BackendUserConfig;
import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.crm.CrmManager;
import com.dravitro.library.inappbilling.google.IabException;
import com.dravitro.library.inappbilling.google.IabHelper;
import com.dravitro.library.inappbilling.google.IabResult;
import com.dravitro.library.inappbilling.google.IabService;
import com.dravitro.library.inappbilling.google.Purchase;
import com.dravitro.library.inappbilling.google.SkuDetails;
import com.dravitro.smartalarm.app.AnalyticsTracker;
import com.dravitro.smartalarm.app.BillingHelperFactory;
import com.dravitro.smartalarm.app.PurchaseTracker;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.sync.SyncAdapter;
import com.dravitro.smartalarm.ui.BaseAlarmFragment;

import java.util.ArrayList;

public class PurchaseFragment extends BaseAlarmFragment implements IabHelper.OnSetupFinishedListener {

    private static final String LOG_TAG = PurchaseFragment.class.getSimpleName();
    /**
     * Do-nothing listener used whenever no attached activity implements PurchaseMessageListener,
     * so showMessage calls never need a null check.
     */
    private static final PurchaseMessageListener NO_OP_LISTENER = new PurchaseMessageListener() {
        @Override
        public void showMessage(int resId) {

        }
    };
    /**
     * Replaced in onAttach and reset in onDetach, so messages go only to the activity currently
     * attached.
     */
    private PurchaseMessageListener listener = NO_OP_LISTENER;
    private IabService billingHelper;
    private boolean purchasesEnabled = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof PurchaseMessageListener) {
            listener = (PurchaseMessageListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, and with it billingHelper, across activity recreation;
        // onActivityCreated then finds the helper set and skips a second setup.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (billingHelper == null) {
            billingHelper = BillingHelperFactory.createBillingHelper(getActivity());
            billingHelper.setDebugLogging(false);
            // This fragment is the setup listener, so the outcome arrives in onSetupFinished.
            billingHelper.startSetup(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (billingHelper != null) {
            // A retained fragment does not get onDestroy on a configuration change, so the helper
            // is disposed of only when the fragment is really finished.
            billingHelper.dispose();
        }
    }

    @Override
    public void onDetach() {
        // Reset before super so the detaching activity is no longer referenced or messaged.
        listener = NO_OP_LISTENER;

        super.onDetach();
    }

    @Override
    public void onSetupFinished(IabResult result) {
        Log.v(LOG_TAG, "onIabSetupFinished received: " + result);
        if (result.isSuccess()) {
            Log.v(LOG_TAG, "Setup successful.");
        }
    }

    /**
     * Starts the buy flow for an "inapp" SKU with an empty developer payload. The result comes
     * back to the host activity's onActivityResult under request code 10001. Does nothing when the
     * fragment is not attached; both failure types show the no-internet message.
     */
    public void startPurchase(String sku) {
        Activity activity = getActivity();
        if (isAdded() && activity != null) {
            try {
                IntentSender source = billingHelper
                        .getBuyIntent("inapp", sku, "");
                // The empty fill-in Intent and the zero flags leave the sender's own intent
                // unchanged.
                activity.startIntentSenderForResult(source, 10001, new Intent(), 0, 0, 0);
            } catch (IabException e) {
                Log.e(LOG_TAG, null, e);
                listener.showMessage(R.string.no_internet_connection);

            } catch (IntentSender.SendIntentException e) {
                listener.showMessage(R.string.no_internet_connection);
            }
        }
    }

    /**
     * Results with any other request code are ignored, so the host can forward every
     * onActivityResult here. When the helper throws, nothing is recorded.
     */
    public void handlePurchaseResult(int requestCode, int responseCode, Intent data) {
        if (requestCode == 10001) {
            Purchase purchase;

            try {
                purchase = billingHelper
                        .handleActivityResult("inapp", responseCode, data);
            } catch (IabException e) {
                // A response of -1005 is dropped with no log or message; any other failure is
                // logged and shows the no-internet message.
                if (e.getResult().getResponse() == -1005) {
                    // ignore
                } else {
                    Log.e(LOG_TAG, null, e);
                    listener.showMessage(R.string.no_internet_connection);
                }
                return;
            }

            updatePurchaseAsync(purchase);
        }
    }

    /**
     * Looks up details for the single SKU on a new thread and records the purchase with the first
     * result. An empty array or an IabException records nothing.
     */
    private void updatePurchaseAsync(final Purchase purchase) {
        Log.d(null, "updatePurchaseAsync(" + purchase + ")");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // querySkuDetails takes a list, so the one SKU is wrapped in it.
                ArrayList<String> skus = new ArrayList<String>();
                skus.add(purchase.getSku());
                try {
                    SkuDetails[] skuDetails = billingHelper
                            .querySkuDetails("inapp", skus);
                    if (skuDetails.length > 0) {
                        updatePurchases(purchase, skuDetails[0]);
                    }

                } catch (IabException e) {
                    Log.e(null, null, e);
                }
            }
        }).start();
    }

    /**
     * Runs on the thread started by updatePurchaseAsync. The product groups come from a
     * BackendUserConfig read from the default shared preferences.
     */
    private void updatePurchases(Purchase purchase, SkuDetails skuDetails) {
        Log.d(null, "updatePurchases(" + purchase + ", " + skuDetails + ")");

        UserAccountManager userAccountManager = UserAccountManager.getInstance();
        CrmManager crmManager = userAccountManager.getCrmManager();
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        BackendUserConfig config = new BackendUserConfig(preferences);

        // track the purchase under the setting id of the product group that contains the sku
        if (config.getAdPlaceMarketProducts().marketMap.containsKey(purchase.getSku())) {
            // Groups are checked in a fixed order (ad place, sleep mode, main menu, music bundle,
            // music sources), so a SKU listed in several maps is credited to the first match.
            crmManager.trackPurchase(config.getAdPlaceMarketProducts().marketMap
                    .get(purchase.getSku()).settingId
                    , skuDetails.getPriceInCents()
                    , skuDetails.getPriceCurrencyCode());

        } else if (config.getSleepModeMarketProducts().marketMap.containsKey(purchase.getSku())) {
            crmManager.trackPurchase(config.getSleepModeMarketProducts().marketMap
                    .get(purchase.getSku()).settingId
                    , skuDetails.getPriceInCents()
                    , skuDetails.getPriceCurrencyCode());

        } else if (config.getMainMenuMarketProducts().marketMap.containsKey(purchase.getSku())) {
            crmManager.trackPurchase(config.getMainMenuMarketProducts().marketMap
                    .get(purchase.getSku()).settingId
                    , skuDetails.getPriceInCents()
                    , skuDetails.getPriceCurrencyCode());

        } else if (config.getMusicBundleMarketProducts().marketMap.containsKey(purchase.getSku())) {
            crmManager.trackPurchase(config.getMusicBundleMarketProducts().marketMap
                    .get(purchase.getSku()).settingId
                    , skuDetails.getPriceInCents()
                    , skuDetails.getPriceCurrencyCode());

        } else if (config.getMusicSources().marketMap.containsKey(purchase.getSku())) {
            crmManager.trackPurchase(config.getMusicSources().marketMap
                    .get(purchase.getSku()).settingId
                    , skuDetails.getPriceInCents()
                    , skuDetails.getPriceCurrencyCode());

        } else {
            // A SKU found in no group is still tracked, with a null setting id, so its price is
            // never lost.
            crmManager.trackPurchase(null
                    , skuDetails.getPriceInCents()
                    , skuDetails.getPriceCurrencyCode());
        }

        // save the purchase as user attributes and request a sync
        crmManager.saveUserAttributes(config
                .getProductPurchases().buildUserAttributeOps(purchase.getSku(), purchase.getPurchaseState()));
        userAccountManager.requestSync(new SyncAdapter.SyncRequestBuilder().enableFetchBackendSetting().build());

        AnalyticsTracker.sendPurchaseSuccessful(getActivity(), purchase, skuDetails);
        PurchaseTracker.trackPurchase(getActivity(), purchase, skuDetails);
    }

    /**
     * Implemented by the host activity to show a message from a string resource; onAttach picks it
     * up with an instanceof check.
     */
    public interface PurchaseMessageListener {
        void showMessage(int messageResId);
    }
}
