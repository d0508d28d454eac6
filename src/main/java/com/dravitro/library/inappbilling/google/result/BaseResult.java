/*
 * Reads the RESPONSE_CODE value that billing replies carry, from either a Bundle or an Intent's
 * extras, so the result subclasses can check it.
 */
package com.dravitro.library.inappbilling.google.result;

import android.content.Intent;
import android.os.Bundle;

public abstract class BaseResult {
	int getResponseCode(Bundle bundle) {
		// A missing code counts as 0 and a Long is narrowed to int; any other type throws a
		// RuntimeException.
		Object responseCode = bundle.get("RESPONSE_CODE");

		if (responseCode == null) {
			return 0;
		} else if ((responseCode instanceof Integer)) {
			return ((Integer) responseCode).intValue();
		} else if ((responseCode instanceof Long)) {
			return (int) ((Long) responseCode).longValue();
		}

		throw new RuntimeException(
				"Unexpected type for bundle response code: "
						+ responseCode.getClass().getName());
	}


	int getResponseCode(Intent data) {
		Bundle bundle = data.getExtras();

		if (bundle != null) {
			Object responseCode = bundle.get("RESPONSE_CODE");

			if (responseCode == null) {
				return 0;
			} else {
				if (responseCode instanceof Integer) {
					return ((Integer) responseCode).intValue();
				}

				if (responseCode instanceof Long) {
					return (int) ((Long) responseCode).longValue();
				}
			}
		}

		// Reached when the intent has no extras at all, or when the code is neither an Integer nor
		// a Long.
		throw new RuntimeException("Unexpected type for intent response code");
	}


}
