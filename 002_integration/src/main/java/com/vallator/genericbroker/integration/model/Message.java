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

    /**
     * Synchronized with the setter, so a reader sees the stage from whichever thread set it last.
     */
    public synchronized MessageState getLastCompletedStage() {
        return lastCompletedStage;
    }

    /**
     * Keeps the furthest stage of a pass, which starts when the message is dequeued: a thread
     * that hands the message on records its stage after the hand-off, when the next thread may
     * already have recorded a later one.
     */
    public synchronized void setLastCompletedStage(MessageState lastCompletedStage) {
        // Dequeued is always taken, so a new pass resets the stage. Any other stage is dropped
        // unless its id is higher than the current one.
        if (this.lastCompletedStage == null || lastCompletedStage == MessageState.Dequeuer.dequeued
                || lastCompletedStage.getId() > this.lastCompletedStage.getId()) {
            this.lastCompletedStage = lastCompletedStage;
        }
    }
}
