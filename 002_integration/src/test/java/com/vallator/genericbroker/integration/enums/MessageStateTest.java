/*
 * Checks two rules of the message state model. First, each constant of the Dequeuer, Processor and
 * Sending enums is found again by valueOf from its own id, and ids outside an enum give null.
 * Second, a message's last completed stage keeps the furthest stage of the current pass, and a new
 * dequeue starts the record over.
 */
package com.vallator.genericbroker.integration.enums;

import com.vallator.genericbroker.integration.model.Message;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class MessageStateTest {

    @Test
    void valueOfFindsEachStateByItsIdAndNoOther() {
        // assertSame demands the very constant, so two constants sharing an id would make valueOf
        // return the wrong one and fail here.
        for (MessageState.Dequeuer state : MessageState.Dequeuer.values()) {
            assertSame(state, MessageState.Dequeuer.valueOf(state.getId()));
        }
        for (MessageState.Processor state : MessageState.Processor.values()) {
            assertSame(state, MessageState.Processor.valueOf(state.getId()));
        }
        for (MessageState.Sending state : MessageState.Sending.values()) {
            assertSame(state, MessageState.Sending.valueOf(state.getId()));
        }
        // The three enums are each expected to have no constant with these ids, so valueOf must
        // answer null for them.
        assertNull(MessageState.Dequeuer.valueOf(200));
        assertNull(MessageState.Processor.valueOf(100));
        assertNull(MessageState.Sending.valueOf(300));
    }

    @Test
    void aMessageKeepsTheFurthestStageOfAPass() {
        Message message = new Message("m1") {
        };
        message.setLastCompletedStage(MessageState.Dequeuer.dequeued);
        message.setLastCompletedStage(MessageState.Processor.beforeProcessing);
        // This stage is set after beforeProcessing but belongs to an earlier step, so it must not
        // replace the stored stage.
        message.setLastCompletedStage(MessageState.Dequeuer.afterEnqueueToProcessing);
        assertSame(MessageState.Processor.beforeProcessing, message.getLastCompletedStage());
        // A fresh dequeued stage replaces beforeProcessing, unlike the step before.
        message.setLastCompletedStage(MessageState.Dequeuer.dequeued);
        assertSame(MessageState.Dequeuer.dequeued, message.getLastCompletedStage());
    }
}
