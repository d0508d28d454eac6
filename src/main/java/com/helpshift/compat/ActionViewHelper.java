/*
 * getActionView2 reads the action view straight from a helpshift ActionMenuItem and otherwise asks
 * MenuItemCompat, so both kinds of menu item work through one call. The nested interfaces are
 * callbacks for action view visibility, search text changes and submissions, and expand and
 * collapse requests.
 */
package com.helpshift.compat;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;

import com.helpshift.app.ActionMenuItem;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActionViewHelper {
    /**
     * True on API 14 and later.
     */
    private static boolean actionViewSupported = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);

    public static View getActionView2(MenuItem item) {
        if (item instanceof com.helpshift.app.ActionMenuItem) {
            return ((com.helpshift.app.ActionMenuItem) item).getActionView();
        } else {
            return MenuItemCompat.getActionView(item);
        }
    }

    public static interface ActionViewToggleListener {
        void onActionViewToggled(boolean visible);
    }

    public interface SearchQueryListener {
        boolean onQueryTextChange(String q);

        boolean onQueryTextSubmit(String q);
    }

    public static interface ExpandCollapseCallback {
        public boolean expand();

        public boolean collapse();
    }
}
