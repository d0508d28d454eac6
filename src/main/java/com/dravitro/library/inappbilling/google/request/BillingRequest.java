/*
 * Holds the package name and item type that the request subclasses pass to each billing service
 * call.
 */
package com.dravitro.library.inappbilling.google.request;

public abstract class BillingRequest {
	public final String packageName;
	public final String itemType;


	public BillingRequest(final String packageName, final String itemType) {
		this.packageName = packageName;
		this.itemType = itemType;
	}


}
