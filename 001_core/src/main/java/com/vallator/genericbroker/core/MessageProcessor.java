/*
 * Base for message processors run as tasks. run() turns the message into a payload through the
 * subclass's process, gets a cloned sender for the payload's class, and hands it to the campaign
 * once the campaign's rate counter grants a permit. Each stage is recorded on the message and
 * reported to the processor events handler, and each failure type goes to its own handler method.
 * The message id sits in the log4j ThreadContext while the task runs. Unless the sender was
 * enqueued, the campaign's in-flight count is stepped down by one at the end.
 */
package com.vallator.genericbroker.core;

import com.vallator.genericbroker.core.exception.CampaignStoppedException;
import com.vallator.genericbroker.core.exception.NoSuitableAccountPayloadSenderException;
import com.vallator.genericbroker.core.exception.NoSuitableHandlerForPayloadException;
import com.vallator.genericbroker.core.exception.NoValidCampaignAccountsException;
import com.vallator.genericbroker.core.handler.ProcessorEventsHandler;
import com.vallator.genericbroker.core.model.Counter;
import com.vallator.genericbroker.core.model.Payload;
import com.vallator.genericbroker.integration.enums.MessageState;
import com.vallator.genericbroker.integration.model.Message;

import org.apache.logging.log4j.ThreadContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the container create a new instance on each lookup of this bean.
 */
@Component
@Scope("prototype")
public abstract class MessageProcessor implements Runnable, Cloneable {

    private CampaignManager campaignManager;
    private ProcessorEventsHandler processorEventsHandler;
    /**
     * run reads campaignManager, processorEventsHandler and message, so all three must be set
     * before it is called.
     */
    private Message message;
    private PayloadSenderFactory payloadFactory;

    @Override
    public final void run() {
        // Turns true only after executeMessage accepts the sender; the finally block depends on
        // it.
        boolean completed = false;
        Payload payloadModel = null;
        try {
            ThreadContext.put("msgId", message.getIdentifier());
            processorEventsHandler.beforeProcessing(campaignManager);
            message.setLastCompletedStage(MessageState.Processor.beforeProcessing);
            payloadModel = process(this.message);
            this.processorEventsHandler.afterSuccessfulProcessing(campaignManager, this.message, payloadModel);
            this.message.setLastCompletedStage(MessageState.Processor.afterSuccessfulProcessing);
            // Looked up by the payload's runtime class and returned as a clone, so each message
            // has its own sender; with no registered sender,
            // NoSuitableAccountPayloadSenderException is thrown.
            AccountPayloadSender accountPayloadSender = payloadFactory.getAccountPayloadSender(payloadModel.getClass());
            payloadModel.setMessage(message);
            accountPayloadSender.setPayloadModel(payloadModel);
            boolean retry = true;
            // Waits while the campaign's rate cap is reached. Only a permit that was granted leads
            // to an enqueue, and an enqueued message is not enqueued again.
            while (retry && !completed) {
                try {
                    Counter campaignCounter = this.campaignManager.getRateCounter();
                    // Example: if the cap is reached with 250 ms remaining, the thread sleeps 250
                    // ms and then asks for a permit again.
                    Counter.TimeAndPermit permit = campaignCounter.incrementIfBelowCapAndGetWaitTime();
                    if (permit.isCapReached()) {
                        BrokerLogger.operation.debug("Campaign rate reached. Sleeping [" + permit.getRemainingTime() + "]ms");
                        Thread.sleep(permit.getRemainingTime());
                    } else {
                        campaignManager.executeMessage(accountPayloadSender);
                        completed = true;
                        this.processorEventsHandler.afterSuccessfulAccountEnqueue(campaignManager, message, payloadModel);
                        this.message.setLastCompletedStage(MessageState.Processor.afterSuccessfulAccountEnqueue);
                        retry = false;
                    }
                } catch (InterruptedException | CampaignStoppedException | NoSuitableHandlerForPayloadException ex) {
                    throw ex;
                } catch (NoValidCampaignAccountsException ex) {
                    BrokerLogger.logException("No valid campaign accounts", ex);
                    retry = this.processorEventsHandler.handleNoValidAccountsForCampaign(ex, this.campaignManager, this.message, payloadModel);
                } catch (Exception ex) {
                    // Any other failure also asks its handler whether to retry.
                    retry = this.processorEventsHandler.handleProcessingException(ex, this.campaignManager, this.message, payloadModel);
                    BrokerLogger.logException("Exception encountered while processing", ex);
                }
            }
        } catch (NoSuitableHandlerForPayloadException nshfpe) {
            BrokerLogger.logException("No suitable handler for payload class: " + payloadModel.getClass(), nshfpe);
            this.processorEventsHandler.handleNoSuitableHandlerForPayload(nshfpe, this.campaignManager, this.message, payloadModel);
        } catch (NoSuitableAccountPayloadSenderException nsapse) {
            this.processorEventsHandler.handleNoSuitableAccountPayloadSender(nsapse, this.campaignManager, this.message);
        } catch (InterruptedException | CampaignStoppedException ie) {
            // Sets the interrupt flag for both exceptions, restoring it where throwing
            // InterruptedException had cleared it.
            Thread.currentThread().interrupt();
            this.processorEventsHandler.handleCampaignShutdown(ie, this.campaignManager, this.message);
        } catch (Exception ex) {
            BrokerLogger.logException("Exception in MessageProcessor", ex);
            this.processorEventsHandler.handleProcessorException(ex, this.campaignManager, this.message);
        } finally {
            // Removed so the thread's later log lines do not carry this message id.
            ThreadContext.remove("msgId");
            // A message that never reached the campaign gives back its in-flight slot here; once
            // enqueued, the slot is released by the executor thread after sending.
            if (!completed) {
                campaignManager.stepMsgProcessingCount(-1);
            }
        }
    }

    /**
     * Turns the message into the payload to send; the payload's runtime class must have a
     * registered sender.
     */
    public abstract Payload process(Message message);

    MessageProcessor setCampaignManager(CampaignManager campaignManager) {
        this.campaignManager = campaignManager;
        return this;
    }

    MessageProcessor setProcessorEventsHandler(ProcessorEventsHandler processorEventsHandler) {
        this.processorEventsHandler = processorEventsHandler;
        return this;
    }

    @Autowired
    void setPayloadFactory(PayloadSenderFactory payloadFactory) {
        this.payloadFactory = payloadFactory;
    }

    /**
     * Object.clone is shallow, so a copy shares the injected payload factory and any references
     * set on the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    Message getMessage() {
        return message;
    }

    MessageProcessor setMessage(Message message) {
        this.message = message;
        return this;
    }
}
