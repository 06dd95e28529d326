/*
 * Processor registered for ExampleMessage. It builds a payload that carries the message text as
 * its command model, and the message's batched flag chooses the payload class and, through it, the
 * sender.
 */
package com.vallator.genericbroker.example;

import com.vallator.genericbroker.core.MessageProcessor;
import com.vallator.genericbroker.core.annotation.Processor;
import com.vallator.genericbroker.core.model.Payload;
import com.vallator.genericbroker.integration.model.Message;

import org.springframework.stereotype.Component;

/**
 * Turns a message into the payload of the sender it asks for.
 */
@Component
@Processor(messageClass = ExampleMessage.class)
public class ExampleProcessor extends MessageProcessor {

    @Override
    public Payload process(Message message) {
        // Any other Message subclass reaching this cast would throw ClassCastException.
        ExampleMessage exampleMessage = (ExampleMessage) message;
        // BatchedExamplePayload extends ExamplePayload, so one variable holds either.
        ExamplePayload payload = exampleMessage.isBatched() ? new BatchedExamplePayload() : new ExamplePayload();
        payload.setCommandModel(exampleMessage.getText());
        return payload;
    }
}
