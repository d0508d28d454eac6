/*
 * Parses a getSkuDetails reply into SkuDetails objects, one for each JSON string in DETAILS_LIST.
 */
package com.dravitro.library.inappbilling.google.result;

import android.os.Bundle;

import com.dravitro.library.inappbilling.google.IabException;
import com.dravitro.library.inappbilling.google.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SkuDetailsResult extends BaseResult {
	public final SkuDetails[] skuDetails;


	public SkuDetailsResult(String itemType, Bundle skuDetails) throws IabException {
		// The response code is only checked when DETAILS_LIST is absent: a non-zero code is passed
		// on, and otherwise error -1002 is thrown.
		if (!skuDetails.containsKey("DETAILS_LIST")) {
			int responseCode = getResponseCode(skuDetails);

			if (responseCode != 0) {
				throw new IabException(responseCode,
						"Error querying prices of items.");
			}

			throw new IabException(-1002,
					"Error querying prices of items.");
		}

		ArrayList<String> responseList = skuDetails
				.getStringArrayList("DETAILS_LIST");
		if (responseList == null) {
			this.skuDetails = new SkuDetails[0];
			return;
		}

		// One malformed entry throws -1002 for the whole reply, so no partial array is ever
		// returned; a null list gives an empty array instead.
		try {
			List<SkuDetails> details = new ArrayList<SkuDetails>();

			for (String thisResponse : responseList) {
				SkuDetails d = new SkuDetails(itemType, thisResponse);
				details.add(d);
			}
			this.skuDetails = details.toArray(new SkuDetails[details.size()]);
		} catch (JSONException e) {
			throw new IabException(-1002,
					"Error parsing JSON response while refreshing inventory.", e);
		}
	}


}
