/*
 * Checked exception for sync engine failures, with constructors taking a message, a cause, or
 * both.
 */
package com.dravitro.cloud.io;

public class EngineException extends Exception {
    public EngineException(String message) {
        super(message);
    }

    public EngineException(Throwable throwable) {
        super(throwable);
    }

    public EngineException(String message, Throwable cause) {
        super(message, cause);
    }
}
