/*
 * Validates the Intent that a purchase flow returns and builds the Purchase from it. The checks
 * run in order: activity result, RESPONSE_CODE extra, presence of data and signature, JSON
 * parsing, then the signature.
 */
package com.dravitro.library.inappbilling.google.result;

import android.content.Intent;
import android.text.TextUtils;

import com.dravitro.library.inappbilling.google.IabException;
import com.dravitro.library.inappbilling.google.Purchase;
import com.dravitro.library.inappbilling.google.SignatureVerifier;

import org.json.JSONException;

public class PurchaseResult extends BaseResult {
	public final Purchase purchase;


	public PurchaseResult(String itemType, int resultCode, Intent data,
			SignatureVerifier signatureVerifier) throws IabException {
		if (data == null) {
			throw new IabException(-1002,
					"Null data in IAB result");
		}

		int responseCode = getResponseCode(data);
		// Only resultCode -1 (Activity.RESULT_OK) together with response code 0 proceeds. A -1
		// with any other code rethrows that code, 0 gives -1005, and any other result gives -1006.
		if (resultCode != -1 || responseCode != 0) {
			if (resultCode == -1) {
				throw new IabException(responseCode,
						"Problem purchasing item.");
			} else if (resultCode == 0)
				throw new IabException(-1005,
						"User canceled.");

			throw new IabException(-1006,
					"Unknown purchase response.");
		}

		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(dataSignature)) {
			throw new IabException(-1008,
					"IAB returned null purchaseData or dataSignature");
		}

		try {
			// Parsing comes before the signature check so that the failure message below can name
			// the SKU.
			this.purchase = new Purchase(itemType, purchaseData, dataSignature);
		} catch (JSONException e) {
			throw new IabException(-1002,
					"Failed to parse purchase data.", e);
		}

		String sku = this.purchase.getSku();
		if (!signatureVerifier.verify(purchaseData, dataSignature))
			throw new IabException(
					-1003,
					"Signature verification failed for sku "
							+ sku);
	}


}
