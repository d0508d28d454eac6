/*
 * Menu hooks that do nothing: inflateMenu adds no items and handleMenuItem always returns false,
 * so callers fall back to default handling.
 */
package com.dravitro.smartalarm.ui.helper;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public final class MenuHelper {

	public static void inflateMenu(Context context, Menu menu, MenuInflater inflater) {
		
	}
	
	public static boolean handleMenuItem(Context context, MenuItem item) {
		return false;
	}
}
