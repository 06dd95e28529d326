package com.vallator.genericbroker.core.handler;

import com.vallator.genericbroker.core.CampaignManager;
import com.vallator.genericbroker.integration.model.Message;

import java.util.List;

/**
 * A campaign is the main piper that does everything for a specific entity with specific
 * properties @see CampaignConfiguration
 * This is an interface for handling different scenarios for the campaign
 * Each method represents one of these scenarios
 */
public interface CampaignEventsHandler<MessageType extends Message> {

    /**
     * Before the campaign starts, this scenario would be executed
     *
     * @param campaignManager
     */
    void beforeStart(CampaignManager campaignManager);

    /**
     * After all the campaign threads have started, this scenario would be executed
     *
     * @param campaignManager
     */
    void afterStart(CampaignManager campaignManager);

    /**
     * This scenario would be executed if an exception has been thrown while starting the campaign
     *
     * @param campaignManager
     * @param exception
     */
    void handleStartException(CampaignManager campaignManager, Exception exception);

    /**
     * Before campaign gets restarted, this scenario would be executed
     *
     * @param campaignManager
     */
    void beforeRestart(CampaignManager campaignManager);

    /**
     * After campaign gets restarted, this scenario would be executed
     *
     * @param campaignManager
     */
    void afterRestart(CampaignManager campaignManager);

    /**
     * This scenario would be executed if an exception has been thrown while restarting the campaign
     *
     * @param campaignManager
     * @param exception
     */
    void handleRestartException(CampaignManager campaignManager, Exception exception);

    /**
     * Before stopping the campaign, this scenario would be executed
     *
     * @param campaignManager
     */
    void beforeStop(CampaignManager campaignManager);

    /**
     * After campaign stops, this scenario would be executed
     *
     * @param campaignManager
     */
    void afterStop(CampaignManager campaignManager);

    /**
     * Before stopping the campaign immediately, this scenario would be executed
     *
     * @param campaignManager
     */
    void beforeStopNow(CampaignManager campaignManager);

    /**
     * After campaign stops immediately, this scenario would be executed
     *
     * @param campaignManager
     * @param remainingMessages
     */
    void afterStopNow(CampaignManager campaignManager, List<MessageType> remainingMessages);
}
