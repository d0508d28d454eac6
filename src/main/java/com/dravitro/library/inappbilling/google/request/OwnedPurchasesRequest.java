/*
 * Collects all owned purchases of one item type by paging through the billing service's
 * getPurchases calls. Each page is parsed and signature-checked by OwnedPurchasesResult, which
 * also yields the token for the next page, and the pages are joined into one array.
 */
package com.dravitro.library.inappbilling.google.request;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.dravitro.library.inappbilling.google.IabException;
import com.dravitro.library.inappbilling.google.Purchase;
import com.dravitro.library.inappbilling.google.SignatureVerifier;
import com.dravitro.library.inappbilling.google.result.OwnedPurchasesResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OwnedPurchasesRequest extends BillingRequest {

	public OwnedPurchasesRequest(String packageName, String itemType) {
		super(packageName, itemType);
	}


	public Purchase[] queryPurchases(IInAppBillingService service,
			SignatureVerifier signatureVerifier) throws IabException {
		List<Purchase> purchases = new ArrayList<Purchase>();

		// Starts as null so the first call asks for the first page.
		String continueToken = null;
		// Loops until a page comes back with no continuation token; a null and an empty token both
		// end it, so a single-page result needs just one call.
		do {
			Bundle ownedItems;
			try {
				ownedItems = service.getPurchases(3, packageName, itemType, continueToken);
			} catch (RemoteException e) {
				throw new IabException(-1001,
						"Remote exception while refreshing inventory.", e);
			}

			OwnedPurchasesResult result = new OwnedPurchasesResult(itemType,
					ownedItems, signatureVerifier);
			continueToken = result.continuationToken;
			// A failed page throws out of the loop, so purchases gathered from earlier pages are
			// dropped rather than returned.
			purchases.addAll(Arrays.asList(result.purchases));
		} while (!TextUtils.isEmpty(continueToken));

		return purchases.toArray(new Purchase[purchases.size()]);
	}


}
