package com.google.android.gms.c;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Play services' cloud-messaging client (obfuscated, not served): answers as a
 * device without Google Play services, whose registration fails.
 */
public class a_2 {

    public static a_2 a(Context context) {
        return new a_2();
    }

    public String a(String senderId) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
