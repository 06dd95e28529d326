/*
 * Tests an account manager that a Spring context builds with a prototype-scoped session manager.
 * It checks that account updates change the rate and the number of live executor threads, that a
 * rate increase while both queues are full still sends every sender, and that a batch drops
 * members of a stopped campaign. Each test calls start() once, because the context can be
 * refreshed only once. shutdown() runs after every test and needs the manager that start() set.
 * TestSessionManager records each session count it handles in one static list.
 */
package com.vallator.genericbroker.core;

import com.vallator.balancer.managers.SmartLoadBalancer;
import com.vallator.genericbroker.core.Fixtures.BatchedSender;
import com.vallator.genericbroker.core.Fixtures.RecordingPayloadHandler;
import com.vallator.genericbroker.core.Fixtures.Sender;
import com.vallator.genericbroker.core.Fixtures.TestAccount;
import com.vallator.genericbroker.core.cache.BrokerProperties;
import com.vallator.genericbroker.core.defines.Defines;
import com.vallator.genericbroker.core.model.Payload;
import com.vallator.genericbroker.integration.model.Account;
import com.vallator.genericbroker.integration.model.Message;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Scope;

import static com.vallator.genericbroker.core.Fixtures.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AccountManagerTest {

    /**
     * Created empty so start() can register the beans before the single refresh that this context
     * type allows.
     */
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private final SmartLoadBalancer<String> loadBalancer = new SmartLoadBalancer<>(1);
    private final RecordingPayloadHandler handler = new RecordingPayloadHandler();
    /**
     * The manager keeps and updates this same object, so the test reads the rate and session count
     * from it after each compareAndUpdate to see what was applied.
     */
    private final Account account = new TestAccount("a1", 2, 1);
    private AccountManager manager;

    /**
     * Registers the manager, the session manager and broker properties with one handler, a maximum
     * of one and a pool of ten. It refreshes the context and then gets the manager with the
     * account and load balancer as constructor arguments; initialize() returns the manager itself.
     */
    private AccountManager start() {
        context.register(AccountManager.class, TestSessionManager.class);
        context.registerBean(BrokerProperties.class, () -> new BrokerProperties() {
        }.setHandlersCount(1).setMaxHandlerCount(1).setHandlersPoolSize(10));
        context.refresh();
        manager = context.getBean(AccountManager.class, account, loadBalancer).initialize();
        return manager;
    }

    /**
     * If a test never called start(), manager is still null here. Executors end asynchronously, so
     * this waits for them before the balancer and the context are closed.
     */
    @AfterEach
    void shutdown() throws InterruptedException {
        manager.shutdown(false);
        await(() -> executorThreads() == 0, "the executors to end");
        loadBalancer.shutdown();
        context.close();
    }

    /**
     * Counts every live ExecutorThread in the JVM, not only this manager's, so a thread left
     * running by an earlier test would change the counts the tests assert.
     */
    static long executorThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof ExecutorThread && thread.isAlive()).count();
    }

    @Test
    void appliesRateAndSessionChangesAndRefusesNoSessions() throws Exception {
        start();
        // A rate-only update with the same identifier changes the held account's rate in place,
        // from 2 to 5.
        manager.compareAndUpdate(new TestAccount("a1", 5, 1));
        assertEquals(5, account.getRate());
        Sender sender = new Sender().as(Fixtures.campaign("c1"), "m1", handler);
        assertTrue(manager.enqueue(sender));
        await(() -> sender.executed.equals(List.of("m1")), "m1 sent at the new rate");

        // Raising sessions to 3 gives three executor threads as soon as the call returns, so no
        // wait is needed. Dropping back to 1 lets two executors end later, which is why that step
        // awaits.
        manager.compareAndUpdate(new TestAccount("a1", 5, 3));
        assertEquals(3, executorThreads());
        manager.compareAndUpdate(new TestAccount("a1", 5, 1));
        await(() -> executorThreads() == 1, "two executors to end");
        // The list ends as [3, 1], so the rate-only update above recorded nothing and each session
        // count change recorded its new count.
        assertEquals(List.of(3, 1), TestSessionManager.updates);

        // A session count of zero is refused and changes neither the account's session count nor
        // the number of executors.
        assertThrows(IllegalArgumentException.class, () -> manager.compareAndUpdate(new TestAccount("a1", 5, 0)));
        assertEquals(1, account.getSessionsCount());
        assertEquals(1, executorThreads());
    }

    @Test
    void aRateIncreaseOnFullQueuesReturnsAndSendsEverySender() throws Exception {
        // A rate of one set before start() keeps the rate thread slow, so the queues fill up.
        account.setRate(1);
        start();
        CampaignManager<String> campaign = Fixtures.campaign("c1");
        CountDownLatch release = new CountDownLatch(1);
        // With one session there is one executor, and this sender holds it inside execute until
        // release opens.
        manager.dispatchToExecutors(new Sender() {
            @Override
            protected Object execute(Object session, Payload<String, Message> payload) {
                Uninterruptibles.awaitUninterruptibly(release);
                return super.execute(session, payload);
            }
        }.as(campaign, "m0", handler));
        await(() -> handler.calls.contains("before m0"), "m0 sending");
        manager.dispatchToExecutors(new Sender().as(campaign, "m1", handler));
        manager.dispatchToExecutors(new Sender().as(campaign, "m2", handler));
        for (int i = 3; i <= 5; i++) {
            assertTrue(manager.enqueue(new Sender().as(campaign, "m" + i, handler)));
        }
        // Both queues are full, the rate thread waits to hand m3 over and m6 waits for room.
        FutureTask<Boolean> late = new FutureTask<>(() -> manager.enqueue(new Sender().as(campaign, "m6", handler)));
        Thread offering = new Thread(late);
        offering.start();
        await(() -> offering.getState() == Thread.State.TIMED_WAITING, "m6 waiting");
        // The update runs on another thread because it may block while the queues are full. The
        // sleep gives it time to begin before m0 is let go.
        FutureTask<Boolean> update = new FutureTask<>(() -> {
            manager.compareAndUpdate(new TestAccount("a1", 5, 1));
            return true;
        });
        new Thread(update).start();
        Thread.sleep(100);
        release.countDown();

        // The update must finish within five seconds and m6's enqueue must succeed. Seven
        // successes means m0 through m6 were all sent.
        assertTrue(update.get(5, TimeUnit.SECONDS));
        assertTrue(late.get());
        await(() -> handler.calls.stream().filter(call -> call.startsWith("afterSuccessfulExecute")).count() == 7, "every sender sent");
    }

    @Test
    void sendsABatchWithoutTheMembersOfAStoppedCampaignAndCountsEachMessageOutOfItsOwnCampaign() throws Exception {
        start();
        CampaignManager<String> running = Fixtures.campaign("running");
        CampaignManager<String> stopped = Fixtures.campaign("stopped");
        // The state is set directly, so the campaign counts as stopping without running any
        // transition.
        Fixtures.setState(stopped, Defines.CampaignState.StoppingNow);
        Sender head = new BatchedSender().as(running, "head", handler);
        head.addCommandToBatch(new BatchedSender().as(stopped, "dropped", handler));
        head.addCommandToBatch(new BatchedSender().as(running, "second", handler));
        head.addCommandToBatch(new BatchedSender().as(running, "third", handler));
        // The in-flight counts are raised by hand, one per message, three for running and one for
        // stopped. The final wait needs both back at zero, so the dropped member must be counted
        // out of its own campaign.
        running.stepMsgProcessingCount(3);
        stopped.stepMsgProcessingCount(1);

        manager.dispatchToExecutors(head);
        // A single batched execute sends head, second and third, with the dropped member left out
        // and its campaign shutdown reported to the handler.
        await(() -> head.executed.equals(List.of("head+second+third")) && handler.calls.contains("handleCampaignShutdown dropped"), "the batch");
        await(() -> Fixtures.inFlight(running) == 0 && Fixtures.inFlight(stopped) == 0, "every message counted out");
    }

    /**
     * Prototype scope gives each getBean a new instance, and the constructor clears the static
     * list, so the list holds only the counts seen since the latest instance was built. Sessions
     * are plain objects that always pass the health check, and closing them does nothing.
     */
    @Scope("prototype")
    static class TestSessionManager extends SessionManager<Account, Object> {
        static final List<Integer> updates = new java.util.concurrent.CopyOnWriteArrayList<>();

        TestSessionManager(Account account) {
            super(account);
            updates.clear();
        }

        @Override
        protected void handleAccountUpdate() {
            updates.add(account.getSessionsCount());
        }

        @Override
        protected Object createSession() {
            return new Object();
        }

        @Override
        protected boolean checkSessionHealth(Object session) {
            return true;
        }

        @Override
        protected void closeSession(Object session) {
        }

        @Override
        protected void shutdown() {
        }
    }
}
