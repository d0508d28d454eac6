package com.b.a;

import android.app.Activity;

/**
 * Stand-in for an unidentified SDK's hook on significant user actions (obfuscated, not served):
 * does nothing.
 */
public class a_2 {
    public static void a(Activity activity) {
    }
}
