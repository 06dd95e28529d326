/*
 * Campaign lifecycle handler that only reports. Each start, restart, stop and stop-now hook prints
 * an ExampleLog line named after the hook, with the campaign identifier, and the two exception
 * hooks add the exception. It changes nothing in the campaign; its lines are there for readers of
 * ExampleLog, such as the totals and the tests.
 */
package com.vallator.genericbroker.example;

import com.vallator.genericbroker.core.CampaignManager;
import com.vallator.genericbroker.core.handler.CampaignEventsHandler;
import com.vallator.genericbroker.integration.model.Message;

import java.util.List;

public class ExampleCampaignEvents implements CampaignEventsHandler<Message> {

    /**
     * Shared with the other handlers, so all their events land in one ordered record.
     */
    private final ExampleLog log;

    public ExampleCampaignEvents(ExampleLog log) {
        this.log = log;
    }

    @Override
    public void beforeStart(CampaignManager campaignManager) {
        log.print("beforeStart", campaignManager.getCampaignIdentifier());
    }

    @Override
    public void afterStart(CampaignManager campaignManager) {
        log.print("afterStart", campaignManager.getCampaignIdentifier());
    }

    @Override
    public void handleStartException(CampaignManager campaignManager, Exception exception) {
        // The exception becomes part of the line through its toString, as ExampleLog appends each
        // detail.
        log.print("startException", campaignManager.getCampaignIdentifier(), exception);
    }

    @Override
    public void beforeRestart(CampaignManager campaignManager) {
        log.print("beforeRestart", campaignManager.getCampaignIdentifier());
    }

    @Override
    public void afterRestart(CampaignManager campaignManager) {
        log.print("afterRestart", campaignManager.getCampaignIdentifier());
    }

    @Override
    public void handleRestartException(CampaignManager campaignManager, Exception exception) {
        log.print("restartException", campaignManager.getCampaignIdentifier(), exception);
    }

    @Override
    public void beforeStop(CampaignManager campaignManager) {
        log.print("beforeStop", campaignManager.getCampaignIdentifier());
    }

    @Override
    public void afterStop(CampaignManager campaignManager) {
        log.print("afterStop", campaignManager.getCampaignIdentifier());
    }

    @Override
    public void beforeStopNow(CampaignManager campaignManager) {
        log.print("beforeStopNow", campaignManager.getCampaignIdentifier());
    }

    @Override
    public void afterStopNow(CampaignManager campaignManager, List<Message> remainingMessages) {
        // Only the identifiers of the messages left behind are printed, as a list, for example
        // "afterStopNow c1 [m5, m6]".
        log.print("afterStopNow", campaignManager.getCampaignIdentifier(), remainingMessages.stream().map(Message::getIdentifier).toList());
    }
}
