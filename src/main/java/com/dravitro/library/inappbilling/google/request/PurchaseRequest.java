/*
 * Asks the billing service for a buy intent for one SKU, with the developer payload attached. It
 * then unwraps the returned bundle through BuyIntentResult into an IntentSender that the caller
 * can launch.
 */
package com.dravitro.library.inappbilling.google.request;

import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.dravitro.library.inappbilling.google.IabException;
import com.dravitro.library.inappbilling.google.result.BuyIntentResult;

public class PurchaseRequest extends BillingRequest {
	private final String sku;
	private final String developerPayload;


	public PurchaseRequest(String packageName, String itemType, String sku,
			String developerPayload) {
		super(packageName, itemType);
		this.sku = sku;
		this.developerPayload = developerPayload;
	}


	public IntentSender getBuyIntent(IInAppBillingService service)
			throws IabException {
		Bundle buyIntentBundle;
		try {
			buyIntentBundle = service.getBuyIntent(3, packageName, sku, itemType,
					developerPayload);
		} catch (RemoteException e) {
			throw new IabException(-1001,
					"Remote exception while starting purchase flow");
		}

		// BuyIntentResult throws IabException when the bundle's response code is non-zero or it
		// holds no buy intent, so this line only returns once both checks have passed.
		BuyIntentResult buyIntentResult = new BuyIntentResult(buyIntentBundle);
		return buyIntentResult.buyIntentSender;
	}


}
