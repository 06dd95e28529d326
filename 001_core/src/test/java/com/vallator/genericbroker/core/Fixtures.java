/*
 * Shared test doubles for the core tests. It provides proxy handlers that log to one static list,
 * a polling wait, a small campaign factory, and reflection helpers that set a campaign's private
 * state or read its in-flight count. A Sender is set up with as() before use. Its execute throws
 * while failures is above zero and records each message it sends, and batched subclasses treat
 * three commands as a full batch. RecordingPayloadHandler keeps its own call list per instance,
 * apart from the static list the proxies share.
 */
package com.vallator.genericbroker.core;

import com.vallator.genericbroker.core.defines.Defines;
import com.vallator.genericbroker.core.handler.CampaignEventsHandler;
import com.vallator.genericbroker.core.handler.DequeuerEventsHandler;
import com.vallator.genericbroker.core.handler.PayloadHandler;
import com.vallator.genericbroker.core.handler.ProcessorEventsHandler;
import com.vallator.genericbroker.core.model.CampaignConfiguration;
import com.vallator.genericbroker.core.model.Payload;
import com.vallator.genericbroker.core.model.SafeInteger;
import com.vallator.genericbroker.integration.model.Account;
import com.vallator.genericbroker.integration.model.Message;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Test doubles for the caller's side: handlers, messages, accounts and senders.
 */
final class Fixtures {

    /**
     * The calls a handler proxy received, as "method [arguments]".
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * A handler that records each call and answers from the map by method name; otherwise false
     * or null.
     */
    @SuppressWarnings("unchecked")
    static <T> T handler(Class<T> type, Map<String, Object> answers) {
        // Answers are looked up by method name alone, so overloads share an answer. An unmapped
        // hook returning primitive boolean gets false, because a null returned for a primitive
        // result would throw when unboxed.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Each argument is shown by its own toString, for example "afterSuccessfulDequeue
            // [<campaign>, 7, 1]".
            calls.add(method.getName() + " " + (args == null ? "[]" : Arrays.toString(args)));
            return answers.getOrDefault(method.getName(), method.getReturnType() == boolean.class ? false : null);
        });
    }

    /**
     * Polls every 10 ms and fails the test once 10 seconds pass without the condition holding.
     */
    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static CampaignManager<String> campaign(String identifier) {
        CampaignConfiguration<String> configuration = new CampaignConfiguration<>(identifier, identifier, 1, 1, 10, 10, 100, 1L, TimeUnit.SECONDS);
        // The three handlers are proxies with no answers, so each boolean hook returns false and
        // every other hook returns null. Their calls go to the static list.
        return new CampaignManager<>(configuration, handler(CampaignEventsHandler.class, Map.of()),
                handler(DequeuerEventsHandler.class, Map.of()), handler(ProcessorEventsHandler.class, Map.of()), new HashMap<>(), null);
    }

    /**
     * Writes the private field directly, without dispatchEvent, so no transition or handler call
     * happens.
     */
    static void setState(CampaignManager<?> campaign, Defines.CampaignState state) throws ReflectiveOperationException {
        Field field = CampaignManager.class.getDeclaredField("state");
        field.setAccessible(true);
        field.set(campaign, state);
    }

    /**
     * Reflection failures are rethrown unchecked so this can be called inside BooleanSupplier
     * lambdas, which cannot throw checked exceptions.
     */
    static int inFlight(CampaignManager<?> campaign) {
        try {
            Field field = CampaignManager.class.getDeclaredField("msgProcessingCount");
            field.setAccessible(true);
            return ((SafeInteger) field.get(campaign)).get();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static class TestAccount extends Account {
        TestAccount(String identifier, Integer rate, Integer sessionsCount) {
            super(identifier, rate, sessionsCount);
        }
    }

    static class TestMessage extends Message {
        TestMessage(String identifier) {
            super(identifier);
        }
    }

    static class TestPayload extends Payload<String, Message> {
    }

    /**
     * Sends alone; records what it executed, and throws while failures are left.
     */
    static class Sender extends AccountPayloadSender<String, Message, Object> {
        /**
         * Thread-safe because executor threads append while the test thread reads.
         */
        final List<String> executed = new CopyOnWriteArrayList<>();
        /**
         * Each execute decrements it and throws while it was above zero. For example, 2 makes the
         * first two calls throw and the third succeed.
         */
        int failures;

        /**
         * Gives the sender a new payload carrying a test message with the given identifier, plus
         * the campaign and handler. It returns this so a test can build it in one expression.
         */
        Sender as(CampaignManager<?> campaign, String messageIdentifier, PayloadHandler handler) {
            TestPayload payload = new TestPayload();
            payload.setMessage(new TestMessage(messageIdentifier));
            setPayloadModel(payload);
            setCampaignManager(campaign);
            setPayloadHandler(handler);
            return this;
        }

        String id() {
            return getPayloadModel().getMessage().getIdentifier();
        }

        @Override
        protected Object execute(Object session, Payload<String, Message> payload) {
            if (failures-- > 0) {
                throw new IllegalStateException("refused");
            }
            executed.add(id());
            return "sent";
        }

        @Override
        protected Object executeBatched(Object session, ArrayList<AccountPayloadSender<String, Message, Object>> batchList) {
            // Records one entry for the whole batch: the head's id followed by "+id" for each
            // member, for example "head+second+third".
            StringBuilder batch = new StringBuilder(id());
            for (AccountPayloadSender<String, Message, Object> command : batchList) {
                batch.append('+').append(((Sender) command).id());
            }
            executed.add(batch.toString());
            return "sent";
        }

        @Override
        protected boolean batchFull(int batchSize) {
            // Full at three, which RateThreadTest shows as a head with two members.
            return batchSize >= 3;
        }

        @Override
        protected boolean isBatched() {
            // A plain sender is passed on alone; BatchedSender returns true so it is grouped.
            return false;
        }
    }

    static class BatchedSender extends Sender {
        @Override
        protected boolean isBatched() {
            return true;
        }
    }

    /**
     * A separate class, so grouping by sender class keeps its commands apart from BatchedSender's.
     */
    static class OtherBatchedSender extends BatchedSender {
    }

    /**
     * Records each call; retries an execute or a session while fewer than three attempts were
     * made.
     */
    static class RecordingPayloadHandler extends PayloadHandler<AccountPayloadSender> {
        final List<String> calls = new CopyOnWriteArrayList<>();

        /**
         * Logs the call with the payload's message id; the cast needs every payload passed in to
         * be a Sender.
         */
        private boolean record(String call, AccountPayloadSender payload, boolean answer) {
            calls.add(call + " " + ((Sender) payload).id());
            return answer;
        }

        @Override
        public boolean before(CampaignManager campaignManager, String accountId, String session, AccountPayloadSender payload) {
            return record("before", payload, true);
        }

        @Override
        public boolean afterSuccessfulExecute(CampaignManager campaignManager, String accountId, String session, AccountPayloadSender payload, Object response) {
            return record("afterSuccessfulExecute", payload, false);
        }

        @Override
        public boolean handleExecuteException(Exception exception, CampaignManager campaignManager, String accountId, String session, AccountPayloadSender payload, Object response, Integer attempt) {
            // Retries while the attempt is below three. As AccountPayloadSenderTest shows, that
            // allows three execute attempts in all.
            return record("handleExecuteException", payload, attempt < 3);
        }

        @Override
        public boolean handleSessionException(Exception exception, CampaignManager campaignManager, String accountId, String session, AccountPayloadSender payload, Integer attempt) {
            return record("handleSessionException", payload, attempt < 3);
        }

        @Override
        public boolean isSuccessfulResponse(Object response) {
            // Any non-null response counts as success, including Sender's "sent".
            return response != null;
        }

        @Override
        public void handleCampaignShutdown(Throwable exception, String accountId, Object response, AccountPayloadSender payload) {
            record("handleCampaignShutdown", payload, false);
        }

        @Override
        public void handlePayloadError(Throwable exception, Defines.Stage stage, AccountPayloadSender payload) {
            record("handlePayloadError", payload, false);
        }

        @Override
        public boolean handleSessionInvalidOnCreate(AccountPayloadSender payload, String accountId) {
            return record("handleSessionInvalidOnCreate", payload, false);
        }
    }

    private Fixtures() {
    }
}
