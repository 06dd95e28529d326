package com.vallator.genericbroker.integration.model;

import com.vallator.genericbroker.integration.enums.MessageState;

/**
 * Base of a caller's message. The broker records the last stage the message completed, so
 * exception handlers can tell how far it got.
 */
public abstract class Message {
    protected String identifier;
    protected MessageState lastCompletedStage;

    public Message(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public MessageState getLastCompletedStage() {
        return lastCompletedStage;
    }

    public void setLastCompletedStage(MessageState lastCompletedStage) {
        this.lastCompletedStage = lastCompletedStage;
    }
}
