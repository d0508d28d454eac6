/*
 * Checked exception that carries an IabResult. Every constructor ends in the two-argument one,
 * which uses the result's message as the exception message and keeps the result for getResult().
 */
package com.dravitro.library.inappbilling.google;

public class IabException extends Exception {

    IabResult result;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public IabResult getResult() { return result; }
}
