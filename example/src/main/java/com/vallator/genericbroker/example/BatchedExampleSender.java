/*
 * Sends BatchedExamplePayload commands only in batches. The single execute refuses, while
 * executeBatched sends this sender's own payload first and then each added command's, every send
 * tagged with the batch's total size. batchFull reports a batch as full at three commands, and
 * isBatched answers true for this sender.
 */
package com.vallator.genericbroker.example;

import com.vallator.genericbroker.core.AccountPayloadSender;
import com.vallator.genericbroker.core.annotation.PayloadSender;
import com.vallator.genericbroker.core.model.Payload;

import java.util.ArrayList;

import org.springframework.stereotype.Component;

/**
 * Sends payloads in batches of up to three.
 */
@Component
@PayloadSender(payloadModelClass = BatchedExamplePayload.class)
public class BatchedExampleSender extends AccountPayloadSender<String, ExampleMessage, ExampleSession> {

    /**
     * Upper bound used by batchFull; CampaignJobsTest asserts no batch is larger and at least one
     * reaches it.
     */
    static final int BATCH_SIZE = 3;

    @Override
    protected Object execute(ExampleSession session, Payload<String, ExampleMessage> payload) {
        throw new UnsupportedOperationException("BatchedExampleSender sends batches only");
    }

    /**
     * This sender heads the batch; batchList holds the commands added to it.
     */
    @Override
    protected Object executeBatched(ExampleSession session, ArrayList<AccountPayloadSender<String, ExampleMessage, ExampleSession>> batchList) {
        // The heading command is counted with the added ones: two added commands give size 3, and
        // a null list gives 1.
        int size = 1 + (batchList == null ? 0 : batchList.size());
        session.send(getPayloadModel(), size);
        if (batchList != null) {
            for (AccountPayloadSender<String, ExampleMessage, ExampleSession> command : batchList) {
                session.send(command.getPayloadModel(), size);
            }
        }
        // The size is returned as a non-null response, which
        // ExamplePayloadHandler.isSuccessfulResponse counts as success.
        return size;
    }

    @Override
    protected boolean batchFull(int batchSize) {
        return batchSize >= BATCH_SIZE;
    }

    @Override
    protected boolean isBatched() {
        return true;
    }
}
