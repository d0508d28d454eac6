package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' "not available" exception (obfuscated, not served).
 */
public class a_2 extends Exception {
}
