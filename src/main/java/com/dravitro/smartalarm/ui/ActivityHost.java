/*
 * Contract a host activity offers its screens; BaseActivity shows resource messages and starts
 * purchases through it.
 */
package com.dravitro.smartalarm.ui;

public interface ActivityHost {

	void showMessage(int resId);
	void showPurchaseMessage(String message);
	void onHostRefresh();
}
