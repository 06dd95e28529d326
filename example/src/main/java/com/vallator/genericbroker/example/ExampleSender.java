/*
 * Sender for ExamplePayload that sends each payload alone through ExampleSession with batch size
 * 0, the value the sent lines use to mark a send made alone. The batched path throws, isBatched
 * answers false, and batchFull answers true for any size.
 */
package com.vallator.genericbroker.example;

import com.vallator.genericbroker.core.AccountPayloadSender;
import com.vallator.genericbroker.core.annotation.PayloadSender;
import com.vallator.genericbroker.core.model.Payload;

import java.util.ArrayList;

import org.springframework.stereotype.Component;

/**
 * Sends each payload alone.
 */
@Component
@PayloadSender(payloadModelClass = ExamplePayload.class)
public class ExampleSender extends AccountPayloadSender<String, ExampleMessage, ExampleSession> {

    @Override
    protected Object execute(ExampleSession session, Payload<String, ExampleMessage> payload) {
        // The "sent" result is non-null and counts as a successful response; a closed session
        // throws IllegalStateException instead.
        return session.send(payload, 0);
    }

    @Override
    protected Object executeBatched(ExampleSession session, ArrayList<AccountPayloadSender<String, ExampleMessage, ExampleSession>> batchList) {
        throw new UnsupportedOperationException("ExampleSender is not batched");
    }

    @Override
    protected boolean batchFull(int batchSize) {
        return true;
    }

    @Override
    protected boolean isBatched() {
        return false;
    }
}
