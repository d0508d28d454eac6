package com.dravitro.smartalarm.app;

import android.content.Context;

import com.dravitro.library.inappbilling.google.GoogleIabHelper;
import com.dravitro.library.inappbilling.google.IabService;
import com.dravitro.smartalarm.googleplay.free.R;

public final class BillingHelperFactory {

    /**
     * The store's public key is a setting; purchases that it does not sign are refused.
     */
    public static IabService createBillingHelper(Context context) {
        return new GoogleIabHelper(context, context.getString(R.string.billing_public_key));
    }
}
