/*
 * ApiException that also holds a detail string given alongside the message.
 */
package com.dravitro.smartalarm.io;

public class ServerErrorException extends ApiException {

    private String detail;

    public ServerErrorException(String message, String detail) {
        super(message);

        this.detail = detail;
    }
}
