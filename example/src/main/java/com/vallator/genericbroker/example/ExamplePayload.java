package com.vallator.genericbroker.example;

import com.vallator.genericbroker.core.model.Payload;

/**
 * The text of a message, sent alone by ExampleSender.
 */
public class ExamplePayload extends Payload<String, ExampleMessage> {
}
