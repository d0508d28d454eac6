package com.helpshift.app;

import android.view.View;

/**
 * Stand-in for the Helpshift SDK's menu item (not served): holds its action view.
 */
public abstract class ActionMenuItem {
    public abstract View getActionView();
}
