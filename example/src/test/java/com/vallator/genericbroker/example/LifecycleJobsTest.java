/*
 * Exercises the broker's lifecycle through ExampleBroker: account sync, graceful shutdown,
 * campaign removal, restart and immediate shutdown. Each test drives the broker through its public
 * calls and then checks the example log's lines, the campaign's state and the count of executor
 * threads. Sending happens on the broker's threads, so steps wait with await before they assert.
 * Try-with-resources makes each test end by closing the broker and waiting for its threads, which
 * keeps them from running into the next test.
 */
package com.vallator.genericbroker.example;

import com.vallator.genericbroker.core.CampaignManager;
import com.vallator.genericbroker.core.defines.Defines;
import com.vallator.genericbroker.core.model.CampaignConfiguration;
import com.vallator.genericbroker.integration.model.Message;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static com.vallator.genericbroker.example.ExampleBroker.await;
import static com.vallator.genericbroker.example.ExampleBroker.configuration;
import static com.vallator.genericbroker.example.ExampleBroker.executorThreads;
import static com.vallator.genericbroker.example.ExampleBroker.queue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Limits each test to 60 s as a whole; any single await gives up after 20 s.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class LifecycleJobsTest {

    /**
     * singles(3) gives "m1 single text", "m2 single text" and "m3 single text".
     */
    static String[] singles(int count) {
        String[] lines = new String[count];
        for (int i = 0; i < count; i++) {
            lines[i] = "m" + (i + 1) + " single text";
        }
        return lines;
    }

    @Test
    void syncsAccountsAddingUpdatingRefusingAndDropping() throws Exception {
        ByteArrayOutputStream exceptions = new ByteArrayOutputStream();
        // Operation lines are thrown into an unread buffer; only the exception logger's output is
        // checked.
        try (ExampleBroker example = new ExampleBroker(ExampleBroker.loggingTo(new ByteArrayOutputStream(), exceptions))) {
            example.accounts("a1:2:1", "a2:2:1");
            // Checked with no wait: one executor thread for each of the two accounts once
            // syncAccounts has returned.
            assertEquals(2, executorThreads());

            example.accounts("a1:10:1", "a2:2:3");
            // a1's line also changed, yet only a2 is logged as updated.
            assertEquals(List.of("accountUpdated account=a2 sessions=3"), example.log.lines("accountUpdated"));
            // Polled rather than asserted: a1's one thread plus a2's three makes 4.
            await(() -> executorThreads() == 4, "a2's new sessions");

            example.accounts("a1:10:0", "a2:2:3");
            // A third field of 0 for a1 makes the sync log an error naming a1.
            assertTrue(exceptions.toString().contains("Error-refreshing-account-[a1]"), exceptions.toString());

            example.accounts("a1:10:1");
            // An account missing from the list is dropped, leaving only a1's one thread.
            assertEquals(List.of("sessionsShutdown account=a2"), example.log.lines("sessionsShutdown"));
            await(() -> executorThreads() == 1, "a2's sessions closed");

            // a1 sends at its raised rate, with the session it kept.
            example.start(configuration("c1", 50, "a1", "a2"), queue(singles(10)));
            await(() -> example.log.lines("sent").size() == 10, "every message sent");
            // c1 lists a2 as well, but a2 is gone, so all ten sends must go through a1.
            assertTrue(example.log.lines("sent").stream().allMatch(line -> line.contains(" account=a1 ")));
        }
    }

    @Test
    void gracefulShutdownWaitsForEveryMessageInFlight() throws Exception {
        try (ExampleBroker example = new ExampleBroker()) {
            example.accounts("a1:1:1", "a2:1:1");
            CampaignConfiguration<String> configuration = configuration("c1", 50, "a1", "a2");
            configuration.setProcessorsCount(1);
            // One processor and batches of 12 leave work queued but unsent at the time of
            // shutdown.
            configuration.setDequeuersBatchSize(12);
            CampaignManager campaign = example.start(configuration, queue(singles(30)));
            // Waiting for 3 sent and 12 enqueued makes shutdown arrive while messages are still in
            // flight.
            await(() -> example.log.lines("sent").size() >= 3 && example.log.lines("enqueued").size() >= 12, "messages queued for the processors");

            example.broker.shutdown(false);
            assertEquals(List.of("afterStop c1"), example.log.lines("afterStop"));
            // Compared as sets, so order and repeats don't matter: the graceful shutdown must send
            // every message that was enqueued.
            assertEquals(new TreeSet<>(example.ids("enqueued")), new TreeSet<>(example.ids("sent")));
            assertEquals(List.of(), example.log.lines("noValidAccounts"));
            assertEquals(Defines.CampaignState.Stopped, campaign.getState());
            // Leaving the broker can lag behind the Stopped state, so this is polled.
            await(() -> !example.inBroker("c1"), "the campaign to leave the broker");
        }
    }

    @Test
    void removeCampaignStopsItNowWithoutSendingWhatIsQueued() throws Exception {
        try (ExampleBroker example = new ExampleBroker()) {
            example.accounts("a1:1:1");
            CampaignManager campaign = example.start(configuration("c1", 50, "a1"), queue(singles(20)));
            await(() -> example.log.lines("enqueued").size() >= 8, "messages queued for the processors");

            assertSame(campaign, example.broker.removeCampaign("c1"));
            await(() -> !example.log.lines("afterStopNow").isEmpty(), "afterStopNow");
            String line = example.log.lines("afterStopNow").get(0);
            // The afterStopNow line ends in a bracketed list; "afterStopNow c1 [m9, m10]" gives m9
            // and m10.
            List<String> neverRan = Arrays.asList(line.substring(line.indexOf('[') + 1, line.length() - 1).split(", "));
            assertFalse(line.endsWith("[]"), line);
            assertEquals(Defines.CampaignState.Stopped, campaign.getState());
            assertFalse(example.inBroker("c1"));
            // Shutting down first means no send can be logged after the check below.
            example.broker.shutdown(false);
            assertTrue(example.ids("sent").stream().noneMatch(neverRan::contains), neverRan + " " + example.ids("sent"));
        }
    }

    @Test
    void restartCampaignRunsOnAndCanBeStoppedLater() throws Exception {
        try (ExampleBroker example = new ExampleBroker()) {
            example.accounts("a1:20:1");
            Queue<Message> source = queue("m1 single one", "m2 batched two");
            CampaignManager campaign = example.start(configuration("c1", 20, "a1"), source);
            await(() -> example.log.lines("sent").size() == 2, "two sent");

            // The test goes on after this, so an unknown identifier must not throw.
            example.broker.restartCampaign("unknown");
            example.broker.restartCampaign("c1");
            await(() -> !example.log.lines("afterRestart").isEmpty() && campaign.getState() == Defines.CampaignState.Running, "afterRestart");
            assertEquals(List.of("beforeRestart c1"), example.log.lines("beforeRestart"));
            // The same source queue is used after the restart, so messages added now are still
            // sent, which takes the count to four.
            source.addAll(queue("m3 single three", "m4 batched four"));
            await(() -> example.log.lines("sent").size() == 4, "four sent");

            example.broker.removeCampaign("c1");
            await(() -> campaign.getState() == Defines.CampaignState.Stopped, "the campaign stopped");
            // Nothing was left queued, so the list of messages that never ran is empty.
            assertEquals(List.of("afterStopNow c1 []"), example.log.lines("afterStopNow"));
        }
    }

    @Test
    void shutdownNowWhileSendingReportsWhatIsStillQueuedAndReturns() throws Exception {
        try (ExampleBroker example = new ExampleBroker()) {
            example.accounts("a1:1:1");
            CampaignManager campaign = example.start(configuration("c1", 50, "a1"), queue(singles(20)));
            await(() -> !example.log.lines("sent").isEmpty() && example.log.lines("enqueued").size() >= 6, "sending under way");

            example.broker.shutdown(true);
            await(() -> campaign.getState() == Defines.CampaignState.Stopped, "the campaign stopped");
            List<String> notSent = new ArrayList<>(example.ids("notSent"));
            assertFalse(notSent.isEmpty());
            // shutdown(true) logs as notSent the messages still queued, and none of them may also
            // have been sent.
            assertTrue(example.ids("sent").stream().noneMatch(notSent::contains), notSent + " " + example.ids("sent"));
            await(() -> ExampleBroker.liveThreads().isEmpty(), () -> "the broker's threads to end: " + ExampleBroker.liveThreads());
        }
    }
}
