/*
 * Unchecked exception, so no throws clause is needed to raise it; each constructor only forwards
 * its arguments to RuntimeException.
 */
package com.vallator.genericbroker.core.exception;

public class CampaignEventsException extends RuntimeException {

    public CampaignEventsException(String message) {
        super(message);
    }

    public CampaignEventsException(String message, Throwable cause) {
        super(message, cause);
    }

    public CampaignEventsException(Throwable cause) {
        super(cause);
    }

}
