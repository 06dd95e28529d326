package com.vallator.genericbroker.core.exception;

/**
 * Checked exception for a session that could not be created or is not healthy.
 */
public class SessionInvalidException extends Exception {
    public SessionInvalidException(String message) {
        super(message);
    }

    /**
     * Keeps the failure that made the session unusable as the cause.
     */
    public SessionInvalidException(String message, Throwable cause) {
        super(message, cause);
    }
}
