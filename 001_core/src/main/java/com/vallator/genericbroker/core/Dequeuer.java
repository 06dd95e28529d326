/*
 * Runs one scheduled pass of a dequeuer: it asks the DequeuerEventsHandler for a batch of up to
 * the configured size, lets the handler veto the pass before and after the dequeue, and hands each
 * accepted message to CampaignManager.processMessage. Every message sent on adds one to the
 * campaign's in-flight count, which is taken back at once if processMessage throws. Per-message
 * failures go to handleDequeuedMessageException, whose false result ends the batch.
 * InterruptedException and CampaignStoppedException escape the loop, restore the interrupt flag
 * and go to handleCampaignShuttingDown. The thread's logging context holds the dequeuer id,
 * message index and id during the pass and is cleared at its end.
 */
package com.vallator.genericbroker.core;

import com.vallator.genericbroker.core.exception.CampaignStoppedException;
import com.vallator.genericbroker.core.handler.DequeuerEventsHandler;
import com.vallator.genericbroker.integration.enums.MessageState;
import com.vallator.genericbroker.integration.model.Message;

import java.util.List;

import org.apache.logging.log4j.ThreadContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class Dequeuer implements Runnable {

    private final DequeuerEventsHandler dequeuerEventsHandler;
    private final CampaignManager campaignManager;
    /**
     * The index the manager gave this dequeuer, 0 to dequeuersCount-1; it is passed to every
     * handler call and placed in the logging context.
     */
    private final int dequeuerId;

    public Dequeuer(DequeuerEventsHandler dequeuerEventsHandler, CampaignManager campaignManager, int id) {
        this.dequeuerEventsHandler = dequeuerEventsHandler;
        this.campaignManager = campaignManager;
        this.dequeuerId = id;
    }

    /*
   * Purpose: Single run of the Dequeuer task
   * 1. Dequeue one batch of messages.
   * 2. Loop through all the messages and add to respective accounts.
   * 3. exit when the exception handler returns false
   */
    public void run() {
        List<Message> dequeuedBatch = null;
        Message message = null;
        // Stays -1 when a failure happens before the loop, so exception handlers receive -1 as the
        // index in that case.
        int i = -1;
        try {
            ThreadContext.put("dequeuerId", dequeuerId + ""); //NOI18N

            boolean continueExecution = dequeuerEventsHandler.beforeDequeue(campaignManager, dequeuerId);

            if (!continueExecution) {
                BrokerLogger.operation.debug("before-dequeue handler returned false.[skipping dequeue]");
                return;
            }

            dequeuedBatch = dequeuerEventsHandler.dequeue(campaignManager, campaignManager.getConfiguration().getDequeuersBatchSize(), dequeuerId);

            // A null or empty batch ends this pass; the scheduler runs the task again after its
            // fixed delay.
            if (dequeuedBatch == null || dequeuedBatch.isEmpty()) {
                dequeuerEventsHandler.dequeuedNothing(campaignManager, dequeuerId);
                return;
            }
            BrokerLogger.operation.debug("Dequeued batch size is " + dequeuedBatch.size() + ", max configured is " + campaignManager.getConfiguration().getDequeuersBatchSize());

            continueExecution = dequeuerEventsHandler.afterSuccessfulDequeue(campaignManager, dequeuerId, dequeuedBatch.size());

            if (!continueExecution) {
                BrokerLogger.operation.debug("after-successful-dequeue handler returned false.[skipping messages batch]");
                return;
            }

            for (i = 0; i < dequeuedBatch.size(); i++) {
                try {
                    ThreadContext.put("MsgIndex", i + "");

                    // The handler decides how the entry at index i becomes a message; null skips
                    // that entry without touching the count.
                    message = dequeuerEventsHandler.getMessageFromList(dequeuedBatch, i, dequeuerId);

                    if (message == null) {
                        BrokerLogger.operation.info("dequeueBatch-message  [skipping message]");
                        continue;
                    }

                    message.setLastCompletedStage(MessageState.Dequeuer.dequeued);

                    ThreadContext.put("MsgId", message.getIdentifier());

                    continueExecution = dequeuerEventsHandler.beforeEnqueueToProcessing(campaignManager, message, dequeuerId);
                    // The stage is recorded before the veto is checked, so a skipped message still
                    // shows that it reached this point.
                    message.setLastCompletedStage(MessageState.Dequeuer.beforeEnqueueToProcessing);

                    if (!continueExecution) {
                        BrokerLogger.operation.info("before-enqueue-to-processing-for-single-sms handler returned false. [skipping message]");
                        continue;
                    }

                    // increment message count going to queues.
                    this.campaignManager.stepMsgProcessingCount(1);

                    try {
                        campaignManager.processMessage(message);
                    } catch (Exception ex) {
                        // The message never reached a processor, so its count is released here.
                        this.campaignManager.stepMsgProcessingCount(-1);
                        throw ex;
                    }

                    // Only reached once processMessage has accepted the message, so this hook
                    // never sees a message whose count was taken back.
                    dequeuerEventsHandler.afterEnqueueToProcessing(campaignManager, message, dequeuedBatch, i, dequeuerId);
                    message.setLastCompletedStage(MessageState.Dequeuer.afterEnqueueToProcessing);

                } catch (InterruptedException | CampaignStoppedException ex) {
                    // Rethrown so that shutdown signals are not treated as per-message errors and
                    // end the whole batch.
                    throw ex;
                } catch (Exception ex) {
                    BrokerLogger.logException("Exception in dequeuer", ex);
                    // Also receives messages whose processMessage failed; the count for those has
                    // already been released above.
                    continueExecution = dequeuerEventsHandler.handleDequeuedMessageException(ex, campaignManager, message, dequeuedBatch, i, dequeuerId);

                    //If handle-exception returns false, then break the loop
                    if (!continueExecution) {
                        break;
                    }
                } finally {
                    ThreadContext.remove("MsgIndex");
                    ThreadContext.remove("MsgId");
                }
            }
        } catch (InterruptedException | CampaignStoppedException ex) {
            // Restores the interrupt flag, which the caught InterruptedException had cleared, so
            // the pool thread still sees it.
            Thread.currentThread().interrupt();

            dequeuerEventsHandler.handleCampaignShuttingDown(ex, campaignManager, message, dequeuedBatch, i, dequeuerId);
        } catch (Exception ex) {
            BrokerLogger.logException("Exception encountered in dequeuerTask for campaign[" + campaignManager.getCampaignIdentifier() + "]", ex);

            // The handler's boolean result is ignored here, since the pass is already over.
            dequeuerEventsHandler.handleDequeuedMessageException(ex, campaignManager, message, dequeuedBatch, i, dequeuerId);
        } finally {
            ThreadContext.clearAll();
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
