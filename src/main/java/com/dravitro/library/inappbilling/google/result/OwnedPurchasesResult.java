/*
 * Parses one page of a getPurchases reply into verified Purchase objects and exposes that page's
 * continuation token, which OwnedPurchasesRequest uses to ask for the next page. The SKU, purchase
 * data and signature lists are read side by side by index. An entry's data must pass the
 * SignatureVerifier before it is parsed, and a failure throws IabException for the whole page.
 */
package com.dravitro.library.inappbilling.google.result;

import android.os.Bundle;
import android.text.TextUtils;

import com.dravitro.library.inappbilling.google.IabException;
import com.dravitro.library.inappbilling.google.Purchase;
import com.dravitro.library.inappbilling.google.SignatureVerifier;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class OwnedPurchasesResult extends BaseResult {
	public final Purchase[] purchases;
	/**
	 * Stays null when the reply has no INAPP_CONTINUATION_TOKEN, which ends the caller's paging
	 * loop.
	 */
	public String continuationToken = null;


	public OwnedPurchasesResult(String itemType, Bundle ownedItems, SignatureVerifier signatureVerifier)
			throws IabException {
		int responseCode = getResponseCode(ownedItems);

		if (responseCode != 0) {
			throw new IabException(responseCode,
					"Error querying owned items.");
		}

		// All three keys must be present, or error -1002 is thrown; a key that is present but
		// holds a null list still yields an empty array below.
		if ((!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST"))
				|| (!ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST"))
				|| (!ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST"))) {
			throw new IabException(-1002,
					"Error querying owned items.");
		}

		continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

		ArrayList<String> ownedSkus = ownedItems
				.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		ArrayList<String> purchaseDataList = ownedItems
				.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatureList = ownedItems
				.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

		if ((purchaseDataList == null) || (signatureList == null) || (ownedSkus == null)) {
			purchases = new Purchase[0];
			return;
		}

		List<Purchase> ownedPurchases = new ArrayList<Purchase>();

		// Iterates over the data list's size and takes the signature at the same index. An entry
		// with empty data or an empty signature is skipped silently, while a bad signature,
		// unparsable JSON or an empty token throws.
		for (int i = 0; i < purchaseDataList.size(); i++) {
			String purchaseData = purchaseDataList.get(i);
			String signature = signatureList.get(i);

			if ((TextUtils.isEmpty(purchaseData))
					|| (TextUtils.isEmpty(signature))) {
				continue;
			}

			if (!signatureVerifier.verify(purchaseData, signature)) {
				throw new IabException(
						-1003,
						"Error querying owned items.");
			}

			Purchase purchase;
			try {
				purchase = new Purchase(itemType, purchaseData, signature);
			} catch (JSONException e) {
				throw new IabException(
						-1002,
						"Error parsing JSON response while refreshing inventory.", e);
			}

			if (TextUtils.isEmpty(purchase.getToken())) {
				throw new IabException(
						-1002,
						"Error parsing JSON response while refreshing inventory.");
			}

			ownedPurchases.add(purchase);
		}
		purchases = ownedPurchases.toArray(new Purchase[ownedPurchases.size()]);
	}


}
