/*
 * Unchecked subtype of CampaignStoppedException, so a catch of the parent also catches it; each
 * constructor only forwards its arguments to the parent.
 */
package com.vallator.genericbroker.core.exception;

public class CampaginIsStoppingNowException extends CampaignStoppedException {
    public CampaginIsStoppingNowException(String message) {
        super(message);
    }

    public CampaginIsStoppingNowException(String message, Throwable cause) {
        super(message, cause);
    }

    public CampaginIsStoppingNowException(Throwable cause) {
        super(cause);
    }
}
