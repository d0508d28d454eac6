/*
 * Binds to the Google Play in-app billing service and records whether billing version 3 and
 * subscriptions are supported. startSetup creates a ServiceConnection and binds; when the
 * connection arrives it checks in-app support, then subscription support, sets setupDone and
 * reports to the listener. The fields are package-private, so GoogleIabHelper reads service,
 * setupDone and publicKey directly. dispose() unbinds and clears that state, after which
 * setDebugLogging and startSetup throw IllegalStateException. getResponseDescription turns both
 * billing response codes and the helper's own negative codes into text.
 */
package com.dravitro.library.inappbilling.google;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

public class IabHelper {

    /**
     * Receives the outcome of a setup attempt, either directly from startSetup when no service is
     * found or later from the connection callback.
     */
    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface InventoryListener {
    }

    boolean debugLogging = false;
    String logTag = "IabHelper";

    Context context;
    /**
     * True only after the service connected and in-app billing v3 was confirmed; cleared on
     * disconnect and in dispose().
     */
    boolean setupDone = false;
    /**
     * Once set it never goes back to false; checkNotDisposed and a late onServiceConnected both
     * test it.
     */
    boolean disposed = false;
    /**
     * Written only in onServiceConnected; it stays false if the v3 check fails.
     */
    boolean subscriptionsSupported = false;
    boolean asyncInProgress = false;
    String extraData = "";
    ServiceConnection serviceConnection;
    IInAppBillingService service;
    InventoryListener inventoryListener;
    String publicKey = null;

    // Used to convert IAB result code to string
    public static String getResponseDescription(int response) {
        String[] iab_msgs = ("0:OK/1:User Canceled/2:Unknown/" +
                "3:Billing Unavailable/4:Item unavailable/" +
                "5:Developer Error/6:Error/7:Item Already Owned/" +
                "8:Item not owned").split("/");
        String[] iabhelper_msgs = ("0:OK/-1001:Remote exception during initialization/" +
                "-1002:Bad response received/" +
                "-1003:Purchase signature verification failed/" +
                "-1004:Send intent failed/" +
                "-1005:User cancelled/" +
                "-1006:Unknown purchase response/" +
                "-1007:Missing token/" +
                "-1008:Unknown error/" +
                "-1009:Subscriptions not available/" +
                "-1010:Invalid consumption attempt").split("/");

        // Codes at or below -1000 belong to the helper table, indexed by -response - 1000: -1003
        // gives index 3, "-1003:Purchase signature verification failed". Codes from -1011 downward
        // fall past the array and return the number followed by ":Unknown IAB Helper Error".
        if (response <= -1000) {
            int index = -response - 1000;
            if (index >= 0 && index < iabhelper_msgs.length) return iabhelper_msgs[index];
            else return String.valueOf(response) + ":Unknown IAB Helper Error";
        }
        else {
            // Other codes index the billing table directly: 7 returns "7:Item Already Owned",
            // while negatives above -1000 and values from 9 upward return the number followed by
            // ":Unknown".
            if (response < 0 || response >= iab_msgs.length)
                return String.valueOf(response) + ":Unknown";
            else
                return iab_msgs[response];
        }
    }


    public IabHelper(Context context, String base64PublicKey) {
        // Keeps the application context rather than the caller's, so the binding is not tied to an
        // Activity's lifetime.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
        logDebug("IAB helper created.");
    }

    public void setDebugLogging(boolean enable) {
        checkNotDisposed();
        debugLogging = enable;
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        checkNotDisposed();
        // A call after a failed attempt gets past this check because setupDone stayed false.
        if (setupDone) throw new IllegalStateException("IAB helper is already set up.");

        logDebug("Starting in-app billing setup.");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Losing the service also clears setupDone, so GoogleIabHelper refuses requests
                // until a reconnect completes the checks again.
                service = null;
                setupDone = false;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose() is ignored, so no listener fires for a
                // disposed helper.
                if (disposed) return;
                logDebug("Billing service connected.");
                IabHelper.this.service = IInAppBillingService.Stub.asInterface(service);
                String packageName = context.getPackageName();

                try {
                    logDebug("Checking for in-app billing 3 support.");

                    // check for in-app billing v3 support
                    int isBillingSupported = IabHelper.this.service.isBillingSupported(3, packageName, "inapp");
                    // Any nonzero answer, for example 3, goes straight to the listener and
                    // setupDone stays false.
                    if (isBillingSupported != 0) {
                        if (listener != null) listener.onSetupFinished(new IabResult(isBillingSupported, "Error checking for billing v3 support."));
                        subscriptionsSupported = false;
                        return;
                    }

                    logDebug("In-app billing version 3 supported for " + packageName);

                    // check for v3 subscriptions support
                    isBillingSupported = IabHelper.this.service.isBillingSupported(3, packageName, "subs");
                    // Subscription support is optional: a failure here is only logged, and setup
                    // still succeeds.
                    if (isBillingSupported == 0) {
                        logDebug("Subscriptions AVAILABLE.");
                        subscriptionsSupported = true;
                    }
                    else {
                        logDebug("Subscriptions NOT AVAILABLE. Response: " + isBillingSupported);
                    }

                    // Set before the success callback so the listener can issue requests at once.
                    setupDone = true;
                }
                catch (RemoteException e) {
                    // -1001 is the helper code for a remote exception during initialization.
                    if (listener != null) listener.onSetupFinished(
                            new IabResult(-1001, "RemoteException while setting up in-app billing."));
                    e.printStackTrace();
                    return;
                }

                if (listener != null) listener.onSetupFinished(new IabResult(0, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binds only when a matching service exists; otherwise the listener is told at once with
        // response 3 and no connection is made.
        if (!context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            if (listener != null) listener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        setupDone = false;

        // A second dispose() finds serviceConnection already null and skips unbinding.
        if (serviceConnection != null) {
            logDebug("Unbinding from service.");
            if (context != null) context.unbindService(serviceConnection);
        }

        // From here onServiceConnected returns early and checkNotDisposed throws.
        disposed = true;
        context = null;
        serviceConnection = null;
        service = null;
        inventoryListener = null;
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    void logDebug(String msg) {
        // The flag starts false, so the constructor's "created" message is never logged.
        if (debugLogging) Log.d(logTag, msg);
    }

}
