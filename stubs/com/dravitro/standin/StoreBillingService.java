/*
 * Keeps reported purchases in two parallel static lists; reportPurchase and clearPurchases change
 * them together, and getPurchases reads them under the same class lock. Unlike Google Play's
 * billing service, getPurchases ignores its type and continuation token and returns every reported
 * purchase in one reply.
 */
package com.dravitro.standin;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * Stand-in for the store's in-app billing service (the store app is not on this device): a store
 * where nothing was bought. It supports billing, prices the SKUs from the data file, owns no
 * purchases and answers every buy request with "user canceled". Only a test's own call to
 * reportPurchase makes it list a purchase, and the app still checks that purchase's signature.
 */
public class StoreBillingService extends Service {

    private static final ArrayList<String> purchaseData = new ArrayList<>();
    private static final ArrayList<String> signatures = new ArrayList<>();

    public static synchronized void reportPurchase(String data, String signature) {
        purchaseData.add(data);
        signatures.add(signature);
    }

    public static synchronized void clearPurchases() {
        purchaseData.clear();
        signatures.clear();
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            final JsonObject prices = JsonParser.parseString(StandInServer.text("sku_prices.json")).getAsJsonObject();
            final ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (prices.has(sku)) {
                    final JsonObject item = prices.getAsJsonObject(sku).deepCopy();
                    item.addProperty("productId", sku);
                    item.addProperty("type", type);
                    details.add(item.toString());
                }
            }
            final Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", 0);
            reply.putStringArrayList("DETAILS_LIST", details);
            return reply;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            final Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", 1);
            return reply;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            final Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", 0);
            synchronized (StoreBillingService.class) {
                final ArrayList<String> skus = new ArrayList<>();
                for (String data : purchaseData) {
                    skus.add(JsonParser.parseString(data).getAsJsonObject().get("productId").getAsString());
                }
                reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchaseData));
                reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
            }
            return reply;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
