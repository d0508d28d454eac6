/*
 * Parses the purchase JSON once in the constructor, keeps the raw text for toString, and exposes
 * the product id, state and token.
 */
package com.dravitro.library.inappbilling.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it, read from its signed JSON.
 */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String sku;
    private final int purchaseState;
    private final String token;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        // The opt getters give "" or 0 for a missing key instead of throwing, so only malformed
        // JSON makes the constructor fail.
        sku = json.optString("productId");
        purchaseState = json.optInt("purchaseState");
        // The "token" key wins, and "purchaseToken" is read only when "token" is absent.
        token = json.optString("token", json.optString("purchaseToken"));
    }

    public String getSku() {
        return sku;
    }

    /**
     * 0 purchased, 1 cancelled, 2 refunded.
     */
    public int getPurchaseState() {
        return purchaseState;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
