/*
 * Callback that decides whether signed purchase data matches its signature.
 */
package com.dravitro.library.inappbilling.google;

public interface SignatureVerifier {
    boolean verify(String signedData, String signature);
}
