/*
 * Processing-stage handler that records each outcome in ExampleLog. Processed messages are logged
 * with their payload class, account enqueues are logged, and each failure kind is logged with the
 * message identifier and exception. Both hooks that answer a boolean return false, and
 * beforeProcessing does nothing.
 */
package com.vallator.genericbroker.example;

import com.vallator.genericbroker.core.CampaignManager;
import com.vallator.genericbroker.core.handler.ProcessorEventsHandler;
import com.vallator.genericbroker.core.model.Payload;
import com.vallator.genericbroker.integration.model.Message;

/**
 * Prints each failure; a failed message is not retried.
 */
public class ExampleProcessorEvents implements ProcessorEventsHandler<Message, Payload> {

    private final ExampleLog log;

    public ExampleProcessorEvents(ExampleLog log) {
        this.log = log;
    }

    @Override
    public void beforeProcessing(CampaignManager campaignManager) {
    }

    @Override
    public void afterSuccessfulProcessing(CampaignManager campaignManager, Message message, Payload payload) {
        // The simple class name shows which sender will take the message, and CampaignJobsTest
        // checks it for m2.
        log.print("processed", "message=" + message.getIdentifier(), "payload=" + payload.getClass().getSimpleName());
    }

    @Override
    public void afterSuccessfulAccountEnqueue(CampaignManager campaignManager, Message message, Payload payload) {
        log.print("accountEnqueued", "message=" + message.getIdentifier());
    }

    @Override
    public boolean handleNoValidAccountsForCampaign(Exception error, CampaignManager campaignManager, Message message, Payload payload) {
        log.print("noValidAccounts", "message=" + message.getIdentifier(), error);
        // Reached in CampaignJobsTest by the campaign whose only account was never synced.
        return false;
    }

    @Override
    public void handleProcessorException(Exception error, CampaignManager campaignManager, Message message) {
        log.print("processorException", "message=" + message.getIdentifier(), error);
    }

    @Override
    public void handleCampaignShutdown(Exception error, CampaignManager campaignManager, Message message) {
        log.print("processorShutdown", "message=" + message.getIdentifier(), error);
    }

    @Override
    public boolean handleProcessingException(Exception error, CampaignManager campaignManager, Message message, Payload payload) {
        log.print("processingException", "message=" + message.getIdentifier(), error);
        // The errors test overrides this method, keeps the log line and answers true instead.
        return false;
    }

    @Override
    public void handleNoSuitableAccountPayloadSender(Exception error, CampaignManager campaignManager, Message message) {
        // Reached in the errors test by a payload class that no @PayloadSender names.
        log.print("noPayloadSender", "message=" + message.getIdentifier(), error);
    }

    @Override
    public void handleNoSuitableHandlerForPayload(Exception error, CampaignManager campaignManager, Message message, Payload payload) {
        // Reached in the errors test when a campaign's handler map lacks BatchedExamplePayload.
        log.print("noPayloadHandler", "message=" + message.getIdentifier(), error);
    }
}
