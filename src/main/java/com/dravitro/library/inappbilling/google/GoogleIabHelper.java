/*
 * Implements the IabService billing operations on top of the Google Play in-app billing service
 * that IabHelper binds. startSetup first checks that some service answers the bind intent and
 * reports response 3 to the listener if none does; otherwise the base class binds and sets
 * setupDone. The query and buy-intent calls go through getConnectedService, which throws
 * IabException with response 3 until setup has finished, and then pass the bound service to a
 * request object. Owned purchases and activity results have their signatures checked with
 * Security.verifyPurchase against the public key given to the constructor.
 */
package com.dravitro.library.inappbilling.google;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.android.vending.billing.IInAppBillingService;
import com.dravitro.library.inappbilling.google.request.OwnedPurchasesRequest;
import com.dravitro.library.inappbilling.google.request.PurchaseRequest;
import com.dravitro.library.inappbilling.google.request.SkuDetailsRequest;
import com.dravitro.library.inappbilling.google.result.PurchaseResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleIabHelper extends IabHelper implements IabService {

    /**
     * Limits the billing bind action to the com.android.vending package, so only that package's
     * service can match.
     */
    private static final Intent BIND_INTENT = new Intent("com.android.vending.billing.InAppBillingService.BIND")
            .setPackage("com.android.vending");

    private final String packageName;

    public GoogleIabHelper(Context context, String base64PublicKey) {
        super(context, base64PublicKey);
        // Kept apart from context, which dispose() sets to null.
        packageName = context.getPackageName();
    }

    @Override
    public void startSetup(final OnSetupFinishedListener listener) {
        // context is the application context stored by the base constructor; it becomes null after
        // dispose(), which makes this throw before the base class's disposed check.
        if (this.context == null) {
            throw new IllegalArgumentException("context is null");
        }

        final PackageManager pm = this.context.getPackageManager();
        if (pm == null) {
            throw new IllegalStateException("PackageManager is null");
        }

        // Repeats the base startSetup's service lookup, but also treats a null list as no service.
        final List<ResolveInfo> serviceInfos = pm.queryIntentServices(BIND_INTENT, 0);
        if (serviceInfos == null || serviceInfos.isEmpty()) {
            if (listener != null) {
                // Response 3 is the billing-unavailable code in getResponseDescription.
                listener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
            }
        } else {
            super.startSetup(listener);
        }
    }

    // Query purchases owned by the user and get their details
    @Override
    public Purchase[] queryPurchases(String itemType) throws IabException {
        logDebug("Querying owned items, item type: " + itemType);

        // Signature checking is passed in as a callback that applies this helper's publicKey to
        // each owned item's JSON and signature.
        return new OwnedPurchasesRequest(packageName, itemType)
                .queryPurchases(getConnectedService(), new SignatureVerifier() {
                    @Override
                    public boolean verify(String originalJson, String signature) {
                        return Security.verifyPurchase(publicKey, originalJson, signature);
                    }
                });
    }

    // Returns details for a list of SKUs. Each SKU's details is put in a SkuDetails instance.
    @Override
    public SkuDetails[] querySkuDetails(String itemType, ArrayList<String> skus) throws IabException {
        logDebug("Querying SKU details.");

        // An empty list returns an empty array without reaching getConnectedService, so this works
        // even before setup. A null list throws NullPointerException.
        if (skus.size() == 0) {
            logDebug("queryPrices: nothing to do because there are no SKUs.");
            return new SkuDetails[0];
        }

        final SkuDetails[] details = new SkuDetailsRequest(packageName, itemType, skus.toArray(new String[skus.size()]))
                .querySkuDetails(getConnectedService());

        // An empty answer is only logged and is not treated as an error.
        if (details.length <= 0) {
            logDebug("There are no SKUs for " + Arrays.toString(skus.toArray(new String[skus.size()])));
        }

        return details;
    }

    // Builds the intent that starts a purchase or subscription flow
    @Override
    public IntentSender getBuyIntent(String itemType, String sku, String extraData) throws IabException {
        logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);

        return new PurchaseRequest(packageName, itemType, sku, extraData).getBuyIntent(getConnectedService());
    }

    // Parses the result of a purchase or subscription flow and returns the verified purchase
    @Override
    public Purchase handleActivityResult(String itemType, int resultCode, Intent data) throws IabException {
        // Builds the purchase from the activity result with no service call, so unlike the other
        // operations this does not require setup to have finished.
        final PurchaseResult purchaseResult = new PurchaseResult(itemType, resultCode, data, new SignatureVerifier() {
            @Override
            public boolean verify(String signedData, String signature) {
                return Security.verifyPurchase(publicKey, signedData, signature);
            }
        });

        return purchaseResult.purchase;
    }

    private IInAppBillingService getConnectedService() throws IabException {
        // setupDone is set only after both billing checks in the base class and is cleared on
        // disconnect and on dispose(), so it also tells whether service was ever confirmed.
        if (!setupDone) {
            throw new IabException(new IabResult(3, "Billing service is not connected."));
        }

        return service;
    }

}
