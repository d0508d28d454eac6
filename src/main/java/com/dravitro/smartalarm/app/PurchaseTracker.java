package com.dravitro.smartalarm.app;

import android.content.Context;
import android.util.Log;

import com.dravitro.library.inappbilling.google.Purchase;
import com.dravitro.library.inappbilling.google.SkuDetails;

/**
 * Revenue attribution for completed purchases. The attribution service is not part of this build,
 * so the revenue is written to the log.
 */
public final class PurchaseTracker {
    private static final String TAG = PurchaseTracker.class.getSimpleName();

    public static void trackPurchase(Context context, Purchase purchase, SkuDetails skuDetails) {
        Log.i(TAG, "Purchase " + purchase.getSku() + ": " + skuDetails.getPriceInCents() + " "
                + skuDetails.getPriceCurrencyCode());
    }
}
