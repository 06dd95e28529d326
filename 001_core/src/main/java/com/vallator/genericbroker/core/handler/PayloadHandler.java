package com.vallator.genericbroker.core.handler;

import com.vallator.genericbroker.core.AccountPayloadSender;
import com.vallator.genericbroker.core.CampaignManager;
import com.vallator.genericbroker.core.defines.Defines;

/**
 * Hooks around running one payload against an account. Most hooks return a boolean, and the caller
 * decides how that controls the flow.
 */
public abstract class PayloadHandler<SenderModel extends AccountPayloadSender> {

    /**
     * Execute code before executing the payload of a command specified in SenderModel
     * ex. in most cases, lock the account from any other threads
     *
     * @param campaignManager
     * @param accountId
     * @param session
     * @param payload
     * @return
     */
    public abstract boolean before(CampaignManager campaignManager, String accountId, String session, SenderModel payload);

    /**
     * Execute code after executing the payload of a command specified in SenderModel
     * ex. in most cases, unlock the account from any other threads
     *
     * @param campaignManager
     * @param accountId
     * @param session
     * @param payload
     * @param response
     * @return
     */
    public abstract boolean afterSuccessfulExecute(CampaignManager campaignManager, String accountId, String session, SenderModel payload, Object response);

    /**
     * Handles an exception thrown while executing the payload
     *
     * @param exception
     * @param campaignManager
     * @param accountId
     * @param session
     * @param payload
     * @param response
     * @param attempt
     * @return
     */
    public abstract boolean handleExecuteException(Exception exception, CampaignManager campaignManager, String accountId, String session, SenderModel payload, Object response, Integer attempt);

    /**
     * Handles an exception thrown while obtaining the account session
     *
     * @param exception
     * @param campaignManager
     * @param accountId
     * @param session
     * @param payload
     * @param attempt
     * @return
     */
    public abstract boolean handleSessionException(Exception exception, CampaignManager campaignManager, String accountId, String session, SenderModel payload, Integer attempt);

    /**
     * Checks if the response model of a command sent through a payload sender is successful
     * ex. Make a response entity or class implements SuccessResponseModel interface
     *
     * @param response
     * @return
     */
    public abstract boolean isSuccessfulResponse(Object response);

    /**
     * Executed after campaign is shutting down, we have a user-defined payload sender, a response, and an exception
     * ex. Enqueues the payload sender again but after modifications to the response so the message will be processed at another
     * try with some configured thread on the load balancer
     *
     * @param exception
     * @param accountId
     * @param response
     * @param payload
     */
    public abstract void handleCampaignShutdown(Throwable exception, String accountId, Object response, SenderModel payload);

    /**
     * Handles an error of the payload at the given stage
     *
     * @param exception
     * @param stage
     * @param payload
     */
    public abstract void handlePayloadError(Throwable exception, Defines.Stage stage, SenderModel payload);

    /**
     * This scenario would be executed if user's login failed
     * ex. re-enqueue the command with some maximum trials to avoid re-payloading and spending so much time
     *
     * @param payload
     * @param accountId
     * @return
     */
    public abstract boolean handleSessionInvalidOnCreate(SenderModel payload, String accountId);
}
