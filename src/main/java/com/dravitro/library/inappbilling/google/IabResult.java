/*
 * Holds a response code and a message that is built once in the constructor from the code's
 * description, so getMessage and toString always include that description.
 */
package com.dravitro.library.inappbilling.google;

/**
 * The outcome of a billing operation: a response code (0 is success) and a message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // A null or blank message is replaced by the description alone; any other message gets the
        // description appended in parentheses after "response: ".
        this.message = (message == null || message.trim().length() == 0)
                ? IabHelper.getResponseDescription(response)
                : message + " (response: " + IabHelper.getResponseDescription(response) + ")";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
