/*
 * Declares the billing operations a client uses: setup, SKU and owned-purchase queries, buy
 * intent, activity-result handling and dispose. GoogleIabHelper throws IabException if queries or
 * buy intents come before setup finishes.
 */
package com.dravitro.library.inappbilling.google;

import android.content.Intent;
import android.content.IntentSender;

import java.util.ArrayList;

public interface IabService {

    void dispose();

    void startSetup(IabHelper.OnSetupFinishedListener listener);

    void setDebugLogging(boolean enable);

    SkuDetails[] querySkuDetails(String itemType, ArrayList<String> skus) throws IabException;

    Purchase[] queryPurchases(String itemType) throws IabException;

    IntentSender getBuyIntent(String itemType, String sku, String extraData) throws IabException;

    Purchase handleActivityResult(String itemType, int resultCode, Intent data) throws IabException;

}
