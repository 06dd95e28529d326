/*
 * Feeds a campaign's dequeuer from a shared in-memory queue. dequeue polls up to freeSpace
 * messages, getMessageFromList picks them by index, and the before hooks always return true, so
 * nothing is held back. Dequeues, enqueues, shutdown and per-message failures are printed to
 * ExampleLog, while an empty poll prints nothing.
 */
package com.vallator.genericbroker.example;

import com.vallator.genericbroker.core.CampaignManager;
import com.vallator.genericbroker.core.handler.DequeuerEventsHandler;
import com.vallator.genericbroker.integration.model.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * Dequeues from an in-memory queue of messages.
 */
public class ExampleDequeuerEvents implements DequeuerEventsHandler<Message> {

    private final ExampleLog log;
    /**
     * May be filled while the campaign runs, as CampaignJobsTest does; each dequeue takes whatever
     * is present at that moment.
     */
    private final Queue<Message> source;

    public ExampleDequeuerEvents(ExampleLog log, Queue<Message> source) {
        this.log = log;
        this.source = source;
    }

    @Override
    public boolean beforeDequeue(CampaignManager campaignManager, int threadId) {
        return true;
    }

    @Override
    public List<Message> dequeue(CampaignManager campaignManager, Integer freeSpace, int threadId) {
        List<Message> batch = new ArrayList<>();
        Message message;
        // The size is checked before polling, so a full batch never takes a message it cannot
        // keep; freeSpace 5 with 2 waiting gives 2, and freeSpace 0 gives an empty batch without
        // polling.
        while (batch.size() < freeSpace && (message = source.poll()) != null) {
            batch.add(message);
        }
        return batch;
    }

    @Override
    public boolean afterSuccessfulDequeue(CampaignManager campaignManager, int threadId, int batchSize) {
        log.print("dequeued", "thread=" + threadId, "size=" + batchSize);
        return true;
    }

    @Override
    public void dequeuedNothing(CampaignManager campaignManager, int threadId) {
        // An empty source is the quiet state between messages: nothing to print.
    }

    @Override
    public Message getMessageFromList(List<Message> messages, int messageIndex, int threadId) {
        // messageIndex must lie within the list, otherwise get throws IndexOutOfBoundsException.
        return messages.get(messageIndex);
    }

    @Override
    public boolean beforeEnqueueToProcessing(CampaignManager campaignManager, Message message, int threadId) {
        return true;
    }

    @Override
    public void afterEnqueueToProcessing(CampaignManager campaignManager, Message message, List<Message> messages, int messageIndex, int threadId) {
        log.print("enqueued", "message=" + message.getIdentifier());
    }

    @Override
    public void handleCampaignShuttingDown(Exception exception, CampaignManager campaignManager, Message message, List<Message> messages, int messageIndex, int threadId) {
        log.print("dequeuerShuttingDown", campaignManager.getCampaignIdentifier(), exception);
    }

    @Override
    public boolean handleDequeuedMessageException(Exception error, CampaignManager campaignManager, Message message, List<Message> messages, int messageIndex, int threadId) {
        // The message may be null here, so its identifier is read only when present.
        log.print("dequeueException", "message=" + (message == null ? null : message.getIdentifier()), error);
        return true;
    }
}
