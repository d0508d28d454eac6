/*
 * Reports a purchase of the item identified by settingId, with its amount and currency code, to
 * the core service under the current session, and forwards success or failure to the execute
 * callback.
 */
package com.dravitro.crm.io.request;

import com.dravitro.crm.io.CrmServerClient;
import com.dravitro.crm.io.response.PurchaseItemCrmResponse;

import java.io.IOException;

public class PurchaseItemCrmRequest extends CrmRequest {

    public static final String TYPE = "purchase_item";

    public String settingId;
    /**
     * Sent as a whole number exactly as given to the constructor; no conversion happens here.
     */
    public long amount;
    public String currency;

    public PurchaseItemCrmRequest() {}

    public PurchaseItemCrmRequest(String settingId, long amount, String currencyCode) {
        this.settingId = settingId;
        this.amount = amount;
        this.currency = currencyCode;
    }

    @Override
    protected void executeImpl(CrmServerClient serverClient, String sessionId, CrmRequestCallback callback) throws IOException {
        PurchaseItemCrmResponse response = serverClient.coreService.purchaseItem(sessionId, this);

        if (response.isSuccess()) {
            if (callback != null) callback.onRequestSuccess(response);
        } else {
            if (callback != null) callback.onRequestFailure(response.statusCode, response.message);
        }
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
