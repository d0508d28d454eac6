/*
 * Signals a failed exchange with the remote service. One constructor wraps the underlying
 * exception; the other keeps the response body, which stays null in the wrapping case.
 */
package com.dravitro.cloud.io;

public class EngineCommunicationException extends EngineException {

    private String responseBody;

    public EngineCommunicationException(Exception cause) {
        super("Communication with the service provider failed: " + cause.getLocalizedMessage(), cause);
    }

    public EngineCommunicationException(String message, String responseBody) {
        super(message);
        this.responseBody = responseBody;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
