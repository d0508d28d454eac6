/*
 * Plain checked exception with an optional message and no result code.
 */
package com.dravitro.library.inappbilling.google;

public class IabFailureException extends Exception {

    public IabFailureException() { super(); }
    public IabFailureException(String message) { super(message); }

}
