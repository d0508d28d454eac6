/*
 * Checked exception that carries only a message describing a failed API call.
 */
package com.dravitro.smartalarm.io;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
