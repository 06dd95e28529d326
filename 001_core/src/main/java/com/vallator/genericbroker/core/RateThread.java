/*
 * Meters one account's commands from its account queue into its executors, at up to rate commands
 * per one-second window. It blocks for the first command when idle and then polls; an empty poll
 * flushes all open batches and returns to blocking. Batchable commands are grouped per sender
 * class under the first command of that class. A group is dispatched when it is full, or all
 * groups are dispatched when pending members use up the window's remaining budget. Plain commands
 * are dispatched at once, and commands of campaigns stopping now or stopped go to the exception
 * handlers.
 */
package com.vallator.genericbroker.core;

import com.vallator.genericbroker.core.defines.Defines;
import com.vallator.genericbroker.core.exception.CampaignStoppedException;
import com.vallator.genericbroker.integration.enums.MessageState;
import com.google.common.base.Stopwatch;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RateThread extends Thread {

    /**
     * volatile because setRate may be called from another thread; a new value takes effect at the
     * next window refresh.
     */
    private volatile Integer rate;
    private final AccountManager accountManager;
    /**
     * One open batch per sender class, held by the first command of that class.
     */
    private HashMap<Class, AccountPayloadSender> currentBatchSenders = null;
    private AccountPayloadSender command = null;
    /**
     * Set after an empty poll, so the next read blocks instead of spinning.
     */
    private boolean wait = true;
    /**
     * Commands in open batches not yet dispatched; they are charged to runRate only when
     * dispatched.
     */
    private Integer totalBatchesSize = 0;
    /**
     * Budget left in the current window, refreshed from rate.
     */
    private Integer runRate;

    public RateThread(Integer rate, AccountManager accountManager) {
        this.rate = rate;
        this.accountManager = accountManager;
        currentBatchSenders = new HashMap<>();
    }

    @Override
    public void run() {
        Stopwatch stopwatch = Stopwatch.createUnstarted();
        runRate = this.rate;
        while (true) {
            try {
                if (this.wait) {
                    this.command = this.accountManager.accountQueueTake();
                    this.wait = false;
                } else {
                    this.command = this.accountManager.accountQueuePoll();
                }
                if (this.command == null) {
                    wait = true;
                    if (currentBatchSenders != null) {
                        // Nothing more is queued, so partial batches are dispatched rather than
                        // held.
                        clearCurrentBatches();
                    }
                    continue;
                } else {
                    command.getPayloadModel().getMessage().setLastCompletedStage(MessageState.Sending.dequeuedFromAccountQueue);
                    // Such commands are not charged against the budget.
                    if (this.command.getCampaignManager().getState() == Defines.CampaignState.StoppingNow
                            || this.command.getCampaignManager().getState() == Defines.CampaignState.Stopped) {
                        this.accountManager.submitTaskToHandlers(new ExceptionHandlerTask(this.command,
                                new CampaignStoppedException("Campaign is shuttingdown now or already stopped"),
                                Defines.Stage.RateThread, accountManager.getAccount().getAccountId()));
                        continue;
                    }
                }

                // refresh the per-second budget once a second has passed
                if ((stopwatch.isRunning() && stopwatch.elapsed(TimeUnit.MILLISECONDS) >= 1000)
                        || !stopwatch.isRunning()) {
                    stopwatch.reset().start();
                    runRate = rate;
                }
                processCommand();
                if (runRate <= 0) {
                    // Example: with the budget used up 300 ms into the window, the thread sleeps
                    // 700 ms, and the next command starts a fresh window.
                    Long timeToSleep = 1000 - stopwatch.elapsed(TimeUnit.MILLISECONDS);
                    if (timeToSleep > 0) {
                        BrokerLogger.operation.debug("Cap reached. sleeping for [" + timeToSleep + "]ms");
                        Thread.sleep(timeToSleep);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends the thread; pending batches still go on to the executors.
                try {
                    clearCurrentBatches();
                } catch (InterruptedException ex) {
                    BrokerLogger.logException(ex);
                }
                return;
            } catch (Exception e) {
                BrokerLogger.logException(e);
                if (this.command != null) {
                    this.accountManager.submitTaskToHandlers(new ExceptionHandlerTask(command, e, Defines.Stage.RateThread,
                            accountManager.getAccount().getAccountId()));

                }
            } catch (Throwable e) {
                BrokerLogger.logException(e);
                if (this.command != null) {
                    this.accountManager.submitTaskToHandlers(new ExceptionHandlerTask(command, e, Defines.Stage.RateThread,
                            accountManager.getAccount().getAccountId()));
                }
                // Rethrowing ends the thread.
                throw e;
            }
        }
    }

    /**
     * Dispatches one class batch and takes its size off both runRate and the pending count.
     * Example: runRate 10 and totalBatchesSize 7 with a full batch of 4 leave 6 and 3.
     */
    private void clearClassBatch(AccountPayloadSender classHead) throws InterruptedException {
        currentBatchSenders.remove(classHead.getClass());
        accountManager.dispatchToExecutors(classHead);
        int batchSize = classHead.getBatchSize();
        runRate -= batchSize;
        totalBatchesSize -= batchSize;

    }

    /**
     * Dispatches every open batch, charges all pending members to runRate at once, then starts
     * again with an empty map.
     */
    private void clearCurrentBatches() throws InterruptedException {
        for (Map.Entry<Class, AccountPayloadSender> entry : currentBatchSenders.entrySet()) {
            accountManager.dispatchToExecutors(entry.getValue());
        }
        runRate -= totalBatchesSize;
        currentBatchSenders = new HashMap<>();
        totalBatchesSize = 0;

    }

    /**
     * Example with runRate 5 and only batched commands: the fifth one brings totalBatchesSize to
     * 5, so runRate minus pending equals 0. All batches are dispatched, runRate drops to 0, and
     * run then sleeps out the window.
     */
    private void processCommand() throws InterruptedException {
        boolean batchFull = false;
        AccountPayloadSender commandClassHead = null;
        if (this.command.isBatched()) {
            Class commandClass = this.command.getClass();
            commandClassHead = currentBatchSenders.get(command.getClass());
            if (commandClassHead == null) {
                this.currentBatchSenders.put(commandClass, command);
                commandClassHead = command;
                // A new head counts as a batch of one, and batchFull(1) tells whether that already
                // fills it.
                batchFull = command.batchFull(1);
                command.getPayloadModel().getMessage().setLastCompletedStage(MessageState.Sending.addedToBatchFirst);
            } else {
                batchFull = commandClassHead.addCommandToBatch(command);
                command.getPayloadModel().getMessage().setLastCompletedStage(MessageState.Sending.addedToBatch);
            }
            totalBatchesSize++;
        } else {
            // Plain commands cost one unit each; command is cleared so the error handlers do not
            // act on an already dispatched command.
            this.accountManager.dispatchToExecutors(this.command);
            runRate--;
            this.command = null;
        }
        // Equality is required: everything is flushed only when pending members exactly use up the
        // remaining budget; otherwise just a full class batch is sent.
        if (runRate - totalBatchesSize == 0) {
            clearCurrentBatches();
        } else {
            if (batchFull) {
                clearClassBatch(commandClassHead);
            }
        }

    }

    void setRate(Integer rate) {
        this.rate = rate;
    }
}
