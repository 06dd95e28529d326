package com.vallator.genericbroker.example;

import com.vallator.genericbroker.core.model.Payload;

/**
 * Stand-in for the message gateway that a real caller would send to: in-process, it prints each
 * send with its account and session.
 */
public class ExampleSession {

    private final String accountId;
    private final String identifier;
    private final ExampleLog log;
    /**
     * volatile, so that send sees a close made on another thread.
     */
    private volatile boolean open = true;

    public ExampleSession(String accountId, String identifier, ExampleLog log) {
        this.accountId = accountId;
        this.identifier = identifier;
        this.log = log;
    }

    /**
     * batchSize is the size of the batch the payload went in, or 0 when it went alone.
     */
    public String send(Payload<String, ExampleMessage> payload, int batchSize) {
        // A closed session refuses to send. checkSessionHealth reads the same flag.
        if (!open) {
            throw new IllegalStateException("Session " + identifier + " is closed");
        }
        // The text goes last, so a text with spaces cannot shift the fields before it that tests
        // split on.
        log.print("sent", "message=" + payload.getMessage().getIdentifier(), "account=" + accountId, "session=" + identifier,
                "batch=" + batchSize, payload.getCommandModel());
        // Non-null, so ExamplePayloadHandler counts the send as successful.
        return "sent";
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
    }

    @Override
    public String toString() {
        return identifier;
    }
}
