/*
 * Tests one payload sender on its own by calling executeInternal directly with a string session
 * and a test account, without executors. The load balancer subclass logs each report as "response
 * a1" or "failed a1" in place of scoring it, so a test can check what was reported for which
 * account. Covers removing commands from a batch, retries driven by the handler's answer, and
 * skipping payloads of stopped campaigns.
 */
package com.vallator.genericbroker.core;

import com.vallator.balancer.managers.SmartLoadBalancer;
import com.vallator.genericbroker.core.Fixtures.BatchedSender;
import com.vallator.genericbroker.core.Fixtures.RecordingPayloadHandler;
import com.vallator.genericbroker.core.Fixtures.Sender;
import com.vallator.genericbroker.core.Fixtures.TestAccount;
import com.vallator.genericbroker.core.defines.Defines;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AccountPayloadSenderTest {

    private final CampaignManager<String> campaign = Fixtures.campaign("c1");
    private final RecordingPayloadHandler handler = new RecordingPayloadHandler();
    private final List<String> responses = new CopyOnWriteArrayList<>();
    private final SmartLoadBalancer<String> loadBalancer = new SmartLoadBalancer<>(1) {
        @Override
        public void addResponse(String key, long responseTimeMillis) {
            responses.add("response " + key);
        }

        @Override
        public void addFailedResponse(String key, long responseTimeMillis) {
            responses.add("failed " + key);
        }
    };

    /**
     * A new balancer is made for each test instance, so each one is shut down after its test.
     */
    @AfterEach
    void shutdownLoadBalancer() {
        loadBalancer.shutdown();
    }

    @Test
    void removesTheHeadAMemberOrTheLastCommandOfABatch() {
        Sender head = new BatchedSender().as(campaign, "head", handler);
        Sender first = new BatchedSender().as(campaign, "first", handler);
        Sender second = new BatchedSender().as(campaign, "second", handler);
        head.addCommandToBatch(first);
        assertTrue(head.addCommandToBatch(second));

        assertSame(head, head.removeCommandFromBatch(first));
        assertEquals(List.of(second), head.getBatchList());
        assertEquals(2, head.getBatchSize());

        AccountPayloadSender newHead = head.removeCommandFromBatch(head);
        assertSame(second, newHead);
        assertTrue(newHead.getBatchList().isEmpty());
        assertEquals(1, newHead.getBatchSize());

        assertNull(newHead.removeCommandFromBatch(newHead));
    }

    @Test
    void retriesWhileTheHandlerAsksAndReportsTheResponseToTheLoadBalancer() {
        Sender sender = new Sender().as(campaign, "m1", handler);
        sender.failures = 2;
        sender.executeInternal("session", new TestAccount("a1", 10, 1), loadBalancer, null);
        assertEquals(List.of("m1"), sender.executed);
        assertEquals(List.of("before m1", "handleExecuteException m1", "handleExecuteException m1", "afterSuccessfulExecute m1"), handler.calls);
        assertEquals(List.of("response a1"), responses);

        Sender failing = new Sender().as(campaign, "m2", handler);
        failing.failures = 3;
        failing.executeInternal("session", new TestAccount("a1", 10, 1), loadBalancer, null);
        assertTrue(failing.executed.isEmpty());
        assertEquals(List.of("response a1", "failed a1"), responses);
    }

    @Test
    void doesNotSendAPayloadOfAStoppedCampaign() throws Exception {
        for (Defines.CampaignState state : List.of(Defines.CampaignState.Stopped, Defines.CampaignState.StoppingNow)) {
            Fixtures.setState(campaign, state);
            Sender sender = new Sender().as(campaign, "m1", handler);
            sender.executeInternal("session", new TestAccount("a1", 10, 1), loadBalancer, null);
            assertTrue(sender.executed.isEmpty());
        }
        assertEquals(List.of("before m1", "handleCampaignShutdown m1", "before m1", "handleCampaignShutdown m1"), handler.calls);
        assertTrue(responses.isEmpty());
    }
}
