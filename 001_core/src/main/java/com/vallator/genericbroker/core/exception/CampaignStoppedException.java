/*
 * Unchecked exception and parent of CampaginIsStoppingNowException, so catching it covers both;
 * each constructor forwards its arguments to RuntimeException.
 */
package com.vallator.genericbroker.core.exception;

public class CampaignStoppedException extends RuntimeException {
    public CampaignStoppedException(String message) {
        super(message);
    }

    public CampaignStoppedException(String message, Throwable cause) {
        super(message, cause);
    }

    public CampaignStoppedException(Throwable cause) {
        super(cause);
    }
}
