/*
 * Runs one dequeuer pass synchronously on a campaign whose processor factory has no processor for
 * the test message. A proxy handler answers each hook so the message gets through. The pass must
 * report one dequeued message and report the missing processor exactly once, and it must leave the
 * campaign's in-flight count at zero.
 */
package com.vallator.genericbroker.core;

import com.vallator.genericbroker.core.Fixtures.TestMessage;
import com.vallator.genericbroker.core.handler.DequeuerEventsHandler;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DequeuerTest {

    @Test
    void countsAMessageWithoutAProcessorOutAndReportsItOnce() throws Exception {
        CampaignManager<String> campaign = Fixtures.campaign("c1");
        campaign.setProcessorFactory(new ProcessorFactory(GenericBrokerConfiguration.create().build()));
        TestMessage message = new TestMessage("m1");
        DequeuerEventsHandler handler = Fixtures.handler(DequeuerEventsHandler.class, Map.of("beforeDequeue", true,
                "dequeue", List.of(message), "afterSuccessfulDequeue", true, "getMessageFromList", message, "beforeEnqueueToProcessing", true));
        // The call list is static and shared, so it is cleared right before the run.
        Fixtures.calls.clear();

        // The value 7 is passed through as given and appears as the second argument recorded for
        // afterSuccessfulDequeue.
        new Dequeuer(handler, campaign, 7).run();
        assertTrue(Fixtures.calls.contains("afterSuccessfulDequeue [" + campaign + ", 7, 1]"), Fixtures.calls.toString());
        assertEquals(1, Fixtures.calls.stream().filter(call -> call.startsWith("handleDequeuedMessageException ")).count(), Fixtures.calls.toString());
        assertEquals(0, Fixtures.inFlight(campaign));
    }
}
