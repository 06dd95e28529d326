/*
 * Runs a RateThread over an AccountManager built directly with a null load balancer. The manager's
 * queue is filled through enqueue first, and what the thread passes on is read with
 * executionQueueTake. One test checks that no more than the rate goes through per second and that
 * an interrupt ends the thread. The other checks that batched senders are grouped per class until
 * full or until the queue runs out, while a plain sender goes on alone.
 */
package com.vallator.genericbroker.core;

import com.vallator.genericbroker.core.Fixtures.BatchedSender;
import com.vallator.genericbroker.core.Fixtures.OtherBatchedSender;
import com.vallator.genericbroker.core.Fixtures.Sender;
import com.vallator.genericbroker.core.Fixtures.TestAccount;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RateThreadTest {

    private final CampaignManager<String> campaign = Fixtures.campaign("c1");

    /**
     * Commands are queued before the thread starts, so it finds all of them at once, which the
     * grouping test relies on.
     */
    private RateThread start(AccountManager manager, Integer rate, Sender... commands) throws InterruptedException {
        for (Sender command : commands) {
            assertTrue(manager.enqueue(command));
        }
        RateThread thread = new RateThread(rate, manager);
        thread.start();
        return thread;
    }

    @Test
    void dispatchesNoMoreThanTheRateEachSecondAndEndsOnInterrupt() throws Exception {
        AccountManager manager = new AccountManager(new TestAccount("a1", 3, 1), null);
        Sender[] commands = new Sender[5];
        for (int i = 0; i < commands.length; i++) {
            commands[i] = new Sender().as(campaign, "m" + i, null);
        }
        RateThread thread = start(manager, 3, commands);

        // At rate 3 the first three go through in one window and the fourth waits for the next.
        // Timing starts after the first take, and the bound is 900 ms to allow for jitter.
        manager.executionQueueTake();
        long first = System.currentTimeMillis();
        manager.executionQueueTake();
        manager.executionQueueTake();
        assertSame(commands[3], manager.executionQueueTake());
        assertTrue(System.currentTimeMillis() - first >= 900, "the fourth waited for the next second");

        thread.interrupt();
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    @Test
    void groupsBatchedCommandsPerSenderClassUntilFullOrTheQueueRunsEmpty() throws Exception {
        // A rate of 50 keeps the rate from delaying any of the six. s1 is not batched and comes
        // out first. a1 gathers a2 and a3, reaches three and goes next. b1 has only b2 and goes
        // once the queue is empty.
        AccountManager manager = new AccountManager(new TestAccount("a1", 50, 1), null);
        Sender a1 = new BatchedSender().as(campaign, "a1", null);
        Sender b1 = new OtherBatchedSender().as(campaign, "b1", null);
        Sender a2 = new BatchedSender().as(campaign, "a2", null);
        Sender single = new Sender().as(campaign, "s1", null);
        Sender a3 = new BatchedSender().as(campaign, "a3", null);
        Sender b2 = new OtherBatchedSender().as(campaign, "b2", null);
        RateThread thread = start(manager, 50, a1, b1, a2, single, a3, b2);

        assertSame(single, manager.executionQueueTake());
        AccountPayloadSender full = manager.executionQueueTake();
        assertSame(a1, full);
        assertEquals(List.of(a2, a3), full.getBatchList());
        assertEquals(3, full.getBatchSize());
        AccountPayloadSender flushed = manager.executionQueueTake();
        assertSame(b1, flushed);
        assertEquals(List.of(b2), flushed.getBatchList());

        thread.interrupt();
        thread.join(2000);
    }
}
