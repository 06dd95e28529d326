/*
 * Checked exception, so any method throwing it must declare it; the four-argument constructor also
 * passes through the suppression and writable stack trace flags.
 */
package com.vallator.genericbroker.core.exception;

public class NoSuitableHandlerForPayloadException extends Exception {
    public NoSuitableHandlerForPayloadException(String message) {
        super(message);
    }

    public NoSuitableHandlerForPayloadException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoSuitableHandlerForPayloadException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
