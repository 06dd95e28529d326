/*
 * Checked exception, so any method throwing it must declare it; the four-argument constructor also
 * passes through whether suppression is enabled and whether the stack trace is writable.
 */
package com.vallator.genericbroker.core.exception;

public class NoSuitableAccountPayloadSenderException extends Exception {
    public NoSuitableAccountPayloadSenderException(String message) {
        super(message);
    }

    public NoSuitableAccountPayloadSenderException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoSuitableAccountPayloadSenderException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
