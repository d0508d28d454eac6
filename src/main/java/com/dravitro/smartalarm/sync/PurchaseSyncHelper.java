/*
 * Reports the user's in-app purchases to the CRM backend as a single user attribute. syncPurchases
 * waits on a latch for billing setup, queries the purchased items, keeps the SKUs whose purchase
 * state is 0 and saves them through the shared CRM manager. Billing failures count as I/O
 * exceptions, other failures set the database-error flag, and the billing helper is disposed in
 * every case.
 */
package com.dravitro.smartalarm.sync;

import android.content.Context;
import android.content.SyncResult;
import android.util.Log;

import com.dravitro.backend.attributes.ProductPurchasedUserAttribute;
import com.dravitro.backend.sync.UserAccountManager;
import com.dravitro.crm.CrmManager;
import com.dravitro.crm.io.model.CrmUserAttributeOp;
import com.dravitro.library.inappbilling.google.IabException;
import com.dravitro.library.inappbilling.google.IabHelper;
import com.dravitro.library.inappbilling.google.IabResult;
import com.dravitro.library.inappbilling.google.IabService;
import com.dravitro.library.inappbilling.google.Purchase;
import com.dravitro.smartalarm.app.BillingHelperFactory;
import com.dravitro.smartalarm.sync.SyncAdapter.SyncParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class PurchaseSyncHelper {
    private static final String TAG = PurchaseSyncHelper.class.getSimpleName();

    /**
     * Set on the setup callback's thread and read by the sync thread after the latch opens.
     */
    private volatile boolean setupSucceeded;
    private final IabService billingHelper;

    public PurchaseSyncHelper(Context context) {
        billingHelper = BillingHelperFactory.createBillingHelper(context);
        billingHelper.setDebugLogging(false);
    }

    private static boolean isSyncNotNeeded(SyncParams params) {
        return params.initialize || params.upload || !params.force
                || !params.enableFetchBackendSetting;
    }

    public void syncPurchases(SyncParams params, SyncResult syncResult) {
        if (isSyncNotNeeded(params)) return;
        try {
            long start = System.currentTimeMillis();
            Log.i(TAG, "Performing sync");

            // Turns the asynchronous setup callback into a blocking wait, so the purchase query
            // runs only after setup has finished.
            final CountDownLatch latch = new CountDownLatch(1);

            billingHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
                @Override
                public void onSetupFinished(IabResult result) {
                    setupSucceeded = result.isSuccess();
                    latch.countDown();
                }
            });

            try {
                latch.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and counts the interruption as an I/O
                // error before giving up.
                Thread.currentThread().interrupt();
                Log.e(TAG, "Interrupted while waiting for Iab setup", e);
                syncResult.stats.numIoExceptions++;
                return;
            }

            if (!setupSucceeded) {
                Log.v(TAG, "Iab setup successful.");
                return;
            }

            final CrmManager crmManager = UserAccountManager.getInstance().getCrmManager();
            final Purchase[] purchases = billingHelper.queryPurchases("inapp");
            Log.d(null, Arrays.toString(purchases));

            // Only purchases whose state equals 0 are included; other states are left out of the
            // attribute.
            List<String> productIds = new ArrayList<String>(purchases.length);
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == 0) {
                    productIds.add(purchase.getSku());
                }
            }

            // The attribute is saved even when the list is empty, so an account with no qualifying
            // purchases still sends a value.
            crmManager.saveUserAttributes(new CrmUserAttributeOp[]{new ProductPurchasedUserAttribute()
                    .set(ProductPurchasedUserAttribute.buildValue(productIds)).build()});

            long time = System.currentTimeMillis() - start;
            Log.d(TAG, "Remote sync took " + time + "ms");
            syncResult.stats.numUpdates += 1;
            syncResult.stats.numEntries++;
        } catch (IabException e) {
            syncResult.stats.numIoExceptions++;
            Log.e(TAG, "Iab error: " + e.toString(), e);
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.toString());
            syncResult.databaseError = true;
        } finally {
            billingHelper.dispose();
        }
    }
}
