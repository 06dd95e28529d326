package com.vallator.genericbroker.core.handler;

import com.vallator.genericbroker.core.CampaignManager;
import com.vallator.genericbroker.integration.model.Message;

import java.util.List;

/**
 * A dequeuer is taking a chunk of items from some source built in code or user defined
 * and enqueuing them for processing in the upcoming stages
 *
 * @param <MessageType> A type of a message that would be dequeued
 */
public interface DequeuerEventsHandler<MessageType extends Message> {

    /**
     * Before start dequeuing, this scenario would be executed
     *
     * @param campaignManager
     * @param threadId        The id of the Dequeuer fetching items
     * @return
     * @throws InterruptedException
     */
    boolean beforeDequeue(CampaignManager campaignManager, int threadId) throws InterruptedException;

    /**
     * In this method, user should fetch the items from his own source of data
     * Extra functionality such as state check, some actions regardless of the result of the dequeue operation could be done here
     *
     * @param campaignManager
     * @param freeSpace
     * @param threadId
     * @return
     * @throws InterruptedException
     */
    List<MessageType> dequeue(CampaignManager campaignManager, Integer freeSpace, int threadId) throws InterruptedException;

    /**
     * If batchSize items have been successfully dequeued and ready to be enqueued for processing, this scenario would be executed
     *
     * @param campaignManager
     * @param threadId
     * @param batchSize
     * @return
     */
    boolean afterSuccessfulDequeue(CampaignManager campaignManager, int threadId, int batchSize);

    /**
     * Nothing has been dequeued during this period, so do whatever....
     *
     * @param campaignManager
     * @param threadId
     */
    void dequeuedNothing(CampaignManager campaignManager, int threadId);

    /**
     * Get data from the list of dequeued items, it's used in the default implementation for enqueuing the items into the processing queue,
     * it may be skipped if you want to do some custom after fetching the list of items ...
     *
     * @param messages
     * @param messageIndex
     * @param threadId
     * @return
     */
    MessageType getMessageFromList(List<MessageType> messages, int messageIndex, int threadId);

    /**
     * Before enqueuing the item for processing, this scenario would be executed....
     *
     * @param campaignManager
     * @param message
     * @param threadId
     * @return
     * @throws InterruptedException
     */
    boolean beforeEnqueueToProcessing(CampaignManager campaignManager, MessageType message, int threadId) throws InterruptedException;

    /**
     * If the enqueuing function exited without an error, this scenario would be executed
     *
     * @param campaignManager
     * @param message
     * @param messages
     * @param messageIndex
     * @param threadId
     */
    void afterEnqueueToProcessing(CampaignManager campaignManager, MessageType message, List<MessageType> messages, int messageIndex, int threadId);

    /**
     * This scenario would be executed if the campaign is shutting down ...
     *
     * @param exception
     * @param campaignManager
     * @param message
     * @param messages
     * @param messageIndex
     * @param threadId
     */
    void handleCampaignShuttingDown(Exception exception, CampaignManager campaignManager, MessageType message, List<MessageType> messages, int messageIndex, int threadId);

    /**
     * If this scenario has returned false, the execution of the campaign stops and would not continue...
     *
     * @param error
     * @param campaignManager
     * @param message
     * @param messages
     * @param messageIndex
     * @param threadId
     * @return
     */
    boolean handleDequeuedMessageException(Exception error, CampaignManager campaignManager, MessageType message, List<MessageType> messages, int messageIndex, int threadId);
}
