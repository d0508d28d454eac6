/*
 * Fetches SkuDetails for a fixed list of SKU ids of one item type in a single getSkuDetails call,
 * then lets SkuDetailsResult parse the reply.
 */
package com.dravitro.library.inappbilling.google.request;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.dravitro.library.inappbilling.google.IabException;
import com.dravitro.library.inappbilling.google.SkuDetails;
import com.dravitro.library.inappbilling.google.result.SkuDetailsResult;

import java.util.ArrayList;
import java.util.Arrays;

public class SkuDetailsRequest extends BillingRequest {
	private final String[] skuIds;


	public SkuDetailsRequest(String packageName, String itemType, String[] skuIds) {
		super(packageName, itemType);
		this.skuIds = skuIds;
	}


	public SkuDetails[] querySkuDetails(IInAppBillingService service)
			throws IabException {
		Bundle skusBundle = new Bundle();
		// The ids are copied into a new ArrayList because putStringArrayList takes an ArrayList,
		// not the fixed-size list that Arrays.asList returns; the service reads them under
		// ITEM_ID_LIST.
		skusBundle.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(
				Arrays.asList(skuIds)));

		Bundle skuDetails;
		try {
			skuDetails = service.getSkuDetails(3, packageName, itemType, skusBundle);
		} catch (RemoteException e) {
			throw new IabException(-1001,
					"Remote exception while refreshing inventory.", e);
		}

		SkuDetailsResult result = new SkuDetailsResult(itemType, skuDetails);
		return result.skuDetails;
	}


}
