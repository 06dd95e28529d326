package com.vallator.genericbroker.example;

import com.vallator.genericbroker.integration.model.Message;

/**
 * One line of the messages file: an identifier, "single" or "batched", and the text to send.
 */
public class ExampleMessage extends Message {

    private final boolean batched;
    private final String text;

    public ExampleMessage(String identifier, boolean batched, String text) {
        super(identifier);
        this.batched = batched;
        this.text = text;
    }

    public static ExampleMessage parse(String line) {
        // At most three fields, so the text keeps its spaces: "m1 single hello world" gives "hello
        // world". Any word but "batched" means single, and a missing text becomes "". Fewer than
        // two words throws.
        String[] parts = line.trim().split("\\s+", 3);
        return new ExampleMessage(parts[0], parts[1].equals("batched"), parts.length > 2 ? parts[2] : "");
    }

    public boolean isBatched() {
        return batched;
    }

    public String getText() {
        return text;
    }
}
