/*
 * End-to-end tests that start real campaigns in a Spring context built by ExampleBroker and check
 * what reached ExampleLog. They cover registration, full message flow across accounts and
 * sessions, campaign and account rates, batching, each error path, the monitor task and a change
 * of a campaign's accounts. Several tests await a zero in-flight count along with the log lines,
 * so they assert only after every pass has ended. The nested types supply a message that no sender
 * takes and a session manager that fails by account.
 */
package com.vallator.genericbroker.example;

import com.vallator.genericbroker.core.CampaignManager;
import com.vallator.genericbroker.core.MessageProcessor;
import com.vallator.genericbroker.core.PayloadSenderFactory;
import com.vallator.genericbroker.core.ProcessorFactory;
import com.vallator.genericbroker.core.annotation.Processor;
import com.vallator.genericbroker.core.handler.PayloadHandler;
import com.vallator.genericbroker.core.model.CampaignConfiguration;
import com.vallator.genericbroker.core.model.Payload;
import com.vallator.genericbroker.integration.enums.MessageState;
import com.vallator.genericbroker.integration.model.Message;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.vallator.genericbroker.example.ExampleBroker.await;
import static com.vallator.genericbroker.example.ExampleBroker.configuration;
import static com.vallator.genericbroker.example.ExampleBroker.inFlight;
import static com.vallator.genericbroker.example.ExampleBroker.queue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Applies to each test, since several of them poll until a condition holds.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class CampaignJobsTest {

    @Test
    void startsWithTheRegisteredProcessorsAndSendersAndLogsThroughTheConfiguredLoggers() throws Exception {
        // These two streams capture the broker's operation and exception loggers, so the test can
        // see where each kind of output goes.
        ByteArrayOutputStream operations = new ByteArrayOutputStream();
        ByteArrayOutputStream exceptions = new ByteArrayOutputStream();
        try (ExampleBroker example = new ExampleBroker(ExampleBroker.loggingTo(operations, exceptions))) {
            // Registration is checked through the factories directly, before any campaign runs.
            assertInstanceOf(ExampleProcessor.class, example.context.getBean(ProcessorFactory.class).getMessageProcessor(ExampleMessage.class));
            PayloadSenderFactory senders = example.context.getBean(PayloadSenderFactory.class);
            assertInstanceOf(ExampleSender.class, senders.getAccountPayloadSender(ExamplePayload.class));
            assertInstanceOf(BatchedExampleSender.class, senders.getAccountPayloadSender(BatchedExamplePayload.class));

            example.accounts("a1:10:1");
            Queue<Message> source = queue();
            // No processor is registered for an anonymous Message, so the dequeuer fails on it and
            // the exception logger must receive that failure.
            source.add(new Message("orphan") {
            });
            example.start(configuration("c1", 10, "a1"), source);
            await(() -> exceptions.toString().contains("Exception in dequeuer"), "the exception logger");
            assertTrue(operations.toString().contains("Start command initiated"));
        }
    }

    @Test
    void runsEveryMessageThroughProcessorSenderPayloadHandlerAccountAndSession() throws Exception {
        try (ExampleBroker example = new ExampleBroker()) {
            example.accounts("a1:20:1", "a2:20:1");
            // Two batched and four single messages over two accounts with one session each.
            Queue<Message> source = queue("m1 single one", "m2 batched two", "m3 single three", "m4 batched four", "m5 single five", "m6 single six");
            // Copied before the start, because the dequeuer empties source and the final stages
            // are read from these same objects.
            List<Message> messages = new ArrayList<>(source);
            CampaignManager campaign = example.start(configuration("c1", 20, "a1", "a2"), source);
            // A second campaign with the identifier c1 is refused while the first is registered.
            assertFalse(example.broker.addCampaign(ExampleApplication.newCampaign(example.context, configuration("c1", 20, "a1"), queue())));

            // Six sent lines can appear before the last pass has ended, so a zero in-flight count
            // is awaited too.
            await(() -> example.log.lines("sent").size() == 6 && inFlightIsZero(campaign), "every message sent");
            // Compared as sets, since the two accounts send in no fixed order.
            assertEquals(new HashSet<>(List.of("m1", "m2", "m3", "m4", "m5", "m6")), new HashSet<>(example.ids("sent")));
            assertEquals(6, example.ids("processed").size());
            assertTrue(example.log.lines("processed").contains("processed message=m2 payload=BatchedExamplePayload"));
            assertTrue(example.log.lines("sent").stream().anyMatch(line -> line.startsWith("sent message=m2 ") && !line.contains(" batch=0 ")));
            assertTrue(example.log.lines("sent").stream().anyMatch(line -> line.startsWith("sent message=m1 ") && line.contains(" batch=0 ")));
            // Only the singles are required among the executed lines; the batched m2 and m4 are
            // left out of the check.
            assertTrue(example.ids("executed").containsAll(List.of("m1", "m3", "m5", "m6")));
            assertTrue(example.log.lines("sent").stream().anyMatch(line -> line.contains(" account=a1 session=a1-1 ")));
            assertTrue(example.log.lines("sent").stream().anyMatch(line -> line.contains(" account=a2 session=a2-1 ")));
            // Each account's one session is kept for every send.
            assertTrue(example.log.lines("sent").stream().allMatch(line -> line.contains("-1 batch=")), example.log.lines("sent").toString());
            for (Message message : messages) {
                assertEquals(MessageState.Sending.afterSuccessfulSending, message.getLastCompletedStage(), message.getIdentifier());
            }
        }
    }

    @Test
    void capsACampaignAndAnAccountAtTheirRatesPerSecond() throws Exception {
        try (ExampleBroker example = new ExampleBroker()) {
            // capped pairs a campaign rate of 2 with account fast at 50, and free pairs a campaign
            // rate of 50 with account slow at 2, so each stream is held to 2 a second by one side.
            example.accounts("fast:50:1", "slow:2:1");
            String[] messages = {"m1 single a", "m2 single b", "m3 single c", "m4 single d", "m5 single e", "m6 single f"};
            example.start(configuration("capped", 2, "fast"), queue(messages));
            example.start(configuration("free", 50, "slow"), queue(messages));

            List<Long> fast = new ArrayList<>();
            List<Long> slow = new ArrayList<>();
            int seen = 0;
            long deadline = System.currentTimeMillis() + 20_000;
            // Polls every 5 ms and stamps each newly seen sent line with the time, split by
            // account, until all 12 lines appear or 20 seconds pass.
            while (seen < 12 && System.currentTimeMillis() < deadline) {
                List<String> sent = example.log.lines("sent");
                for (; seen < sent.size(); seen++) {
                    (sent.get(seen).contains(" account=fast ") ? fast : slow).add(System.currentTimeMillis());
                }
                Thread.sleep(5);
            }
            assertEquals(6, fast.size());
            assertEquals(6, slow.size());
            // Two a second: the sixth goes out two windows after the first.
            assertTrue(fast.get(5) - fast.get(0) >= 1800, "campaign rate: " + fast);
            // The bound is 1800 rather than 2000 ms because times are taken when the poll sees a
            // line, not when it was sent.
            assertTrue(slow.get(5) - slow.get(0) >= 1800, "account rate: " + slow);
        }
    }

    @Test
    void groupsBatchedCommandsAndExecutesThemTogether() throws Exception {
        try (ExampleBroker example = new ExampleBroker()) {
            // Account rate 3 against a campaign rate of 50, so the account limits sending.
            example.accounts("a1:3:1");
            // One single and nine batched messages; the assertions accept any split of the nine,
            // for example 3, 3, 2, 1.
            Queue<Message> source = queue("s1 single alone", "b1 batched 1", "b2 batched 2", "b3 batched 3", "b4 batched 4",
                    "b5 batched 5", "b6 batched 6", "b7 batched 7", "b8 batched 8", "b9 batched 9");
            CampaignManager campaign = example.start(configuration("c1", 50, "a1"), source);

            await(() -> example.log.lines("sent").size() == 10 && inFlightIsZero(campaign), "every message sent");
            List<String> sent = example.log.lines("sent");
            assertTrue(sent.stream().anyMatch(line -> line.startsWith("sent message=s1 ") && line.contains(" batch=0 ")));
            List<Integer> batches = new ArrayList<>();
            // A batched line's fifth field holds its batch size, and the loop skips the other size
            // - 1 lines of that batch; this relies on a batch's lines being printed together.
            for (int i = 0; i < sent.size(); i++) {
                if (sent.get(i).startsWith("sent message=b")) {
                    int size = Integer.parseInt(sent.get(i).split(" ")[4].substring("batch=".length()));
                    batches.add(size);
                    i += size - 1;
                }
            }
            // Every batched message must belong to exactly one counted batch.
            assertEquals(9, batches.stream().mapToInt(Integer::intValue).sum(), "batches " + batches);
            assertTrue(batches.contains(BatchedExampleSender.BATCH_SIZE), "a full batch in " + batches);
            assertTrue(batches.stream().allMatch(size -> size <= BatchedExampleSender.BATCH_SIZE), "batches " + batches);
        }
    }

    @Test
    void errorPathsReachTheCallersHandlers() throws Exception {
        // Primary and prototype, so FaultySessionManager is chosen over ExampleSessionManager and
        // each account gets its own instance.
        try (ExampleBroker example = new ExampleBroker(context -> context.registerBean(FaultySessionManager.class,
                definition -> {
                    definition.setPrimary(true);
                    definition.setScope("prototype");
                }))) {
            example.accounts("ok:50:1", "broken:50:1", "sick:50:1");
            // errors combines a text the gateway refuses, a message with no processor, and one
            // whose payload no sender takes.
            Queue<Message> source = queue("failing single fail");
            source.add(new Message("orphan") {
            });
            source.add(new UnsendableMessage("unsendable"));
            List<CampaignManager> campaigns = new ArrayList<>();
            campaigns.add(example.start(configuration("errors", 50, "ok"), source));
            // nobody was never synced, so the message on this campaign finds no valid account.
            campaigns.add(example.start(configuration("nowhere", 50, "nobody"), queue("lost single text")));
            campaigns.add(example.start(configuration("broken", 50, "broken"), queue("uncreated single text")));
            campaigns.add(example.start(configuration("sick", 50, "sick"), queue("unhealthy single text")));
            // BatchedExamplePayload is missing, so the batched message of this campaign finds no
            // handler.
            HashMap<Class, PayloadHandler> singlesOnly = new HashMap<>();
            singlesOnly.put(ExamplePayload.class, new ExamplePayloadHandler(example.log));
            CampaignConfiguration<String> unhandled = configuration("unhandled", 50, "ok");
            campaigns.add(example.start(example.context.getBean(CampaignManager.class, unhandled, new ExampleCampaignEvents(example.log),
                    new ExampleDequeuerEvents(example.log, queue("unhandled batched text", "hooked single text")), new ExampleProcessorEvents(example.log) {
                        @Override
                        public void afterSuccessfulAccountEnqueue(CampaignManager campaignManager, Message message, Payload payload) {
                            // Throws after the single message is enqueued for its account, which
                            // sends the message to handleProcessingException.
                            throw new IllegalStateException("hook failed");
                        }

                        @Override
                        public boolean handleProcessingException(Exception error, CampaignManager campaignManager, Message message, Payload payload) {
                            super.handleProcessingException(error, campaignManager, message, payload);
                            return true;
                        }
                    }, singlesOnly, null)));

            // Expected: three executeException lines for failing, 2 × 3 sessionException lines for
            // uncreated and unhealthy, one line for each of the four routing failures, and one
            // sent line, from hooked.
            await(() -> example.log.lines("executeException").size() == ExamplePayloadHandler.ATTEMPTS
                    && example.log.lines("sessionException").size() == 2 * ExamplePayloadHandler.ATTEMPTS
                    && example.log.lines("dequeueException").size() + example.log.lines("noPayloadSender").size()
                    + example.log.lines("noPayloadHandler").size() + example.log.lines("noValidAccounts").size() == 4
                    && example.log.lines("sent").size() == 1
                    && campaigns.stream().allMatch(CampaignJobsTest::inFlightIsZero), "every error handled");
            assertEquals(List.of("orphan"), example.ids("dequeueException"));
            assertEquals(List.of("unsendable"), example.ids("noPayloadSender"));
            assertEquals(List.of("unhandled"), example.ids("noPayloadHandler"));
            assertEquals(List.of("lost"), example.ids("noValidAccounts"));
            assertEquals(List.of("failing", "failing", "failing"), example.ids("executeException"));
            // Only sick yields sessionInvalid, once for each of the three attempts; broken fails
            // before a session exists.
            assertEquals(List.of("unhealthy", "unhealthy", "unhealthy"), example.ids("sessionInvalid"));
            // Compared as a set, since the two accounts' attempts interleave.
            assertEquals(new HashSet<>(List.of("uncreated", "unhealthy")), new HashSet<>(example.ids("sessionException")));
            // A failed after-enqueue hook is handled without enqueueing the message again.
            assertEquals(List.of("hooked"), example.ids("processingException"));
            assertEquals(List.of("hooked"), example.ids("sent"));
        }
    }

    @Test
    void runsTheMonitorTaskEveryRefreshInterval() throws Exception {
        try (ExampleBroker example = new ExampleBroker()) {
            example.accounts("a1:10:1");
            // An empty source keeps the campaign running with nothing to send, so only the monitor
            // prints.
            example.start(configuration("c1", 10, "a1"), queue());
            await(() -> example.log.lines("monitor").size() >= 2, "two monitor runs");
            // The first run already sees the campaign as Running.
            assertEquals("monitor c1 Running", example.log.lines("monitor").get(0));
        }
    }

    @Test
    void updatesTheAccountsACampaignUses() throws Exception {
        try (ExampleBroker example = new ExampleBroker()) {
            example.accounts("a1:10:1", "a2:10:1");
            Queue<Message> source = queue("m1 single one", "m2 single two");
            // Kept so the test can later check that the broker still returns this same object.
            CampaignConfiguration<String> configuration = configuration("c1", 10, "a1");
            example.start(configuration, source);
            // Both first messages go out over a1 before the switch.
            await(() -> example.log.lines("sent").size() == 2, "two sent");

            example.broker.updateCampaignAccounts("c1", List.of("a2"));
            // Messages added after the switch must go through a2 alone.
            source.addAll(queue("m3 single three", "m4 single four"));
            await(() -> example.log.lines("sent").size() == 4, "four sent");
            List<String> sent = example.log.lines("sent");
            assertTrue(sent.subList(0, 2).stream().allMatch(line -> line.contains(" account=a1 ")), sent.toString());
            assertTrue(sent.subList(2, 4).stream().allMatch(line -> line.contains(" account=a2 ")), sent.toString());
            // The update keeps the configuration object rather than replacing it.
            assertSame(configuration, example.broker.getCampaignConfiguration("c1"));
        }
    }

    /**
     * Wraps the reflective read as an unchecked exception so it can be used inside the lambdas
     * passed to await.
     */
    static boolean inFlightIsZero(CampaignManager campaign) {
        try {
            return inFlight(campaign) == 0;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * A Message subclass with only UnsendableProcessor registered for it.
     */
    static class UnsendableMessage extends Message {
        UnsendableMessage(String identifier) {
            super(identifier);
        }
    }

    /**
     * Turns its messages into a payload that no sender takes.
     */
    @Component
    @Processor(messageClass = UnsendableMessage.class)
    static class UnsendableProcessor extends MessageProcessor {
        @Override
        public Payload process(Message message) {
            // An empty anonymous Payload has a class that no @PayloadSender names, which yields
            // noPayloadSender.
            return new Payload<String, Message>() {
            };
        }
    }

    /**
     * Account "broken" cannot open a session, account "sick" opens only unhealthy ones, and
     * elsewhere the gateway refuses the text "fail".
     */
    @Scope("prototype")
    static class FaultySessionManager extends ExampleSessionManager {

        FaultySessionManager(ExampleAccount account) {
            super(account);
        }

        @Override
        protected ExampleSession createSession() throws Exception {
            // broken fails before any session exists, so it yields sessionException without
            // sessionInvalid.
            if (account.getAccountId().equals("broken")) {
                throw new IllegalStateException("gateway unreachable");
            }
            // Every other account gets sessions named id-faulty that refuse the text fail and
            // otherwise send as usual.
            return new ExampleSession(account.getAccountId(), account.getAccountId() + "-faulty", log) {
                @Override
                public String send(Payload<String, ExampleMessage> payload, int batchSize) {
                    if (payload.getCommandModel().equals("fail")) {
                        throw new IllegalArgumentException("gateway refused the text");
                    }
                    return super.send(payload, batchSize);
                }
            };
        }

        @Override
        protected boolean checkSessionHealth(ExampleSession session) {
            // Ignores the session's open flag: sick is always unhealthy and every other account is
            // always healthy.
            return !account.getAccountId().equals("sick");
        }
    }
}
