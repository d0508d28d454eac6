/*
 * Turns a getBuyIntent reply bundle into the IntentSender of its BUY_INTENT PendingIntent, or
 * throws IabException.
 */
package com.dravitro.library.inappbilling.google.result;

import android.app.PendingIntent;
import android.content.IntentSender;
import android.os.Bundle;

import com.dravitro.library.inappbilling.google.IabException;

public class BuyIntentResult extends BaseResult {
	public final IntentSender buyIntentSender;


	public BuyIntentResult(Bundle buyIntentBundle) throws IabException {
		int responseCode = getResponseCode(buyIntentBundle);

		if (responseCode != 0) {
			throw new IabException(responseCode, "Unable to buy item");
		}

		PendingIntent buyIntent = (PendingIntent) buyIntentBundle
				.getParcelable("BUY_INTENT");
		if (buyIntent == null) {
			// Uses the same message as a failed response code, but the code passed on here is 0
			// because the check above passed.
			throw new IabException(responseCode, "Unable to buy item");
		}

		buyIntentSender = buyIntent.getIntentSender();
	}


}
