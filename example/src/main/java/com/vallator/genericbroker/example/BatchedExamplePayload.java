package com.vallator.genericbroker.example;

/**
 * The text of a message, sent in batches by BatchedExampleSender.
 */
public class BatchedExamplePayload extends ExamplePayload {
}
