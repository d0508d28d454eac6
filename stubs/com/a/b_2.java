package com.a;

import android.content.Context;

/**
 * Stand-in for an unidentified SDK's start-up call (obfuscated, not served): does nothing.
 */
public class b_2 {
    public static void a(Context context) {
    }
}
