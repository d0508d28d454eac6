package com.google.android.gms.a.a;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Play services' advertising-id client (obfuscated, not served): answers as a
 * device without Google Play services.
 */
public class a_2 {

    public static final class a_3 {
        public String a() {
            return null;
        }

        public boolean b() {
            return false;
        }
    }

    public static a_3 b(Context context) throws IOException, com.google.android.gms.common.a_2,
            com.google.android.gms.common.b_2 {
        throw new com.google.android.gms.common.a_2();
    }
}
