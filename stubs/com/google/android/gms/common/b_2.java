package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' "repairable" exception (obfuscated, not served).
 */
public class b_2 extends Exception {
}
