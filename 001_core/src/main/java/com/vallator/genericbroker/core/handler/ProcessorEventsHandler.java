/*
 * Callback contract for a processor, typed by message and payload, with hooks for successful
 * processing, successful account enqueue, campaign shutdown and several failure cases.
 */
package com.vallator.genericbroker.core.handler;

import com.vallator.genericbroker.core.CampaignManager;
import com.vallator.genericbroker.core.model.Payload;
import com.vallator.genericbroker.integration.model.Message;

public interface ProcessorEventsHandler<MessageModel extends Message, PayloadModel extends Payload> {
    /**
     * Receives only the campaign manager, with no message or payload.
     */
    void beforeProcessing(CampaignManager campaignManager);

    void afterSuccessfulProcessing(CampaignManager campaignManager, MessageModel message, PayloadModel payload);

    void afterSuccessfulAccountEnqueue(CampaignManager campaignManager, MessageModel message, PayloadModel payload);

    /**
     * Only this hook and handleProcessingException return a boolean; every other hook is void.
     */
    boolean handleNoValidAccountsForCampaign(Exception error, CampaignManager campaignManager, MessageModel message, PayloadModel payload);

    /**
     * Like handleCampaignShutdown and handleNoSuitableAccountPayloadSender, this hook receives the
     * message but no payload.
     */
    void handleProcessorException(Exception error, CampaignManager campaignManager, MessageModel message);

    void handleCampaignShutdown(Exception error, CampaignManager campaignManager, MessageModel message);

    boolean handleProcessingException(Exception error, CampaignManager campaignManager, MessageModel message, PayloadModel payload);

    void handleNoSuitableAccountPayloadSender(Exception error, CampaignManager campaignManager, MessageModel message);

    void handleNoSuitableHandlerForPayload(Exception error, CampaignManager campaignManager, MessageModel message, PayloadModel payload);
}
