/*
 * Runs one campaign's lifecycle. Start, stop, stop-now and restart events are accepted by
 * dispatchEvent according to the volatile state, then carried out one at a time on a single-thread
 * events executor. A started campaign has an optional monitor pool, a scheduled pool of Dequeuer
 * tasks that pass each dequeued message to processMessage, and a bounded processor pool that runs
 * one MessageProcessor per message. executeMessage picks a PayloadHandler by payload class and
 * hands the sender to the AccountsManager. msgProcessingCount counts messages between enqueue and
 * release so that a graceful stop can wait for them, and both stop paths end by removing the
 * campaign from the GenericBrokerManager.
 */
package com.vallator.genericbroker.core;

import com.vallator.concurrent.factory.CustomThreadFactory;
import com.vallator.concurrent.rejection.BackPressurePolicy;
import com.vallator.genericbroker.core.defines.Defines;
import com.vallator.genericbroker.core.exception.NoSuitableHandlerForPayloadException;
import com.vallator.genericbroker.core.exception.NoValidCampaignAccountsException;
import com.vallator.genericbroker.core.handler.CampaignEventsHandler;
import com.vallator.genericbroker.core.handler.DequeuerEventsHandler;
import com.vallator.genericbroker.core.handler.PayloadHandler;
import com.vallator.genericbroker.core.handler.ProcessorEventsHandler;
import com.vallator.genericbroker.core.model.CampaignConfiguration;
import com.vallator.genericbroker.core.model.Counter;
import com.vallator.genericbroker.core.model.SafeInteger;
import com.vallator.genericbroker.integration.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class CampaignManager<CampaignType> {

    private ProcessorFactory processorFactory;
    private AccountsManager accountsManager;
    /**
     * Read without a lock by dequeuers and callers of getState; it is written by dispatchEvent
     * under the object lock and by the command methods on the events thread.
     */
    private volatile Defines.CampaignState state;
    /**
     * Messages handed towards the processor pool and not yet released; stepMsgProcessingCount
     * changes it, and a graceful stop polls it down to zero.
     */
    private final SafeInteger msgProcessingCount = new SafeInteger(0);
    private final CampaignConfiguration<CampaignType> configuration;
    private final CampaignEventsHandler campaignEventsHandler;
    private final DequeuerEventsHandler dequeuerEventsHandler;
    private final ProcessorEventsHandler processorEventsHandler;
    private final CampaignMonitorTask monitorTask;
    private ScheduledThreadPoolExecutor monitorPool;
    private ScheduledThreadPoolExecutor dequeuersPool;
    private ThreadPoolExecutor processorsPool;
    /**
     * Single thread, so commands run strictly in the order dispatchEvent queued them. A stop shuts
     * it down and Start replaces it.
     */
    private ExecutorService campaignEvents;
    /**
     * Keyed by the exact runtime class of a payload model; a subclass finds no entry of its own.
     */
    private final HashMap<Class, PayloadHandler> payloadHandlers;
    private List<String> accounts;
    private Counter rateCounter;
    /**
     * Set only through setBrokerManager, never in the constructor, so it must be set before a stop
     * command runs.
     */
    private GenericBrokerManager bm;

    public CampaignManager(CampaignConfiguration<CampaignType> configuration, CampaignEventsHandler campaignEventsHandler, DequeuerEventsHandler dequeuerEventsHandler, ProcessorEventsHandler processorEventsHandler, HashMap<Class, PayloadHandler> payloadHandlers, CampaignMonitorTask monitorTask) {
        this.campaignEventsHandler = campaignEventsHandler;
        this.dequeuerEventsHandler = dequeuerEventsHandler;
        this.processorEventsHandler = processorEventsHandler;
        this.configuration = configuration;
        this.monitorTask = monitorTask;
        this.payloadHandlers = payloadHandlers;
        this.accounts = configuration.getAccounts();

        state = Defines.CampaignState.Idle;
        campaignEvents = Executors.newSingleThreadExecutor(new CustomThreadFactory("campaign[" + configuration.getIdentifier() + "]-events-pool"));
    }

    /*
   * Purpose: dispatch a campaign event.
   */
    synchronized boolean dispatchEvent(Defines.CampaignEvent campaignEvent) {
        // The transitional state is set here, under the lock and before the command is queued, so
        // a second event arriving before the command runs sees, say, Starting and is refused with
        // false instead of being queued twice.
        switch (campaignEvent) {
            case Start:
                // Only Idle, the state after construction, and Stopped can start. Every other
                // event requires Running.
                if (getState().equals(Defines.CampaignState.Stopped) || getState().equals(Defines.CampaignState.Idle)) {
                    setState(Defines.CampaignState.Starting);
                    // A stop ends the events executor, so a stopped campaign gets a new one.
                    if (campaignEvents.isShutdown()) {
                        campaignEvents = Executors.newSingleThreadExecutor(new CustomThreadFactory("campaign[" + configuration.getIdentifier() + "]-events-pool"));
                    }
                    campaignEvents.execute(this::startCommand);
                    return true;
                } else {
                    return false;
                }
            case Stop:
                if (getState().equals(Defines.CampaignState.Running)) {
                    setState(Defines.CampaignState.Stopping);
                    campaignEvents.execute(this::stopCommand);
                    return true;
                } else {
                    return false;
                }
            case StopNow:
                if (getState().equals(Defines.CampaignState.Running)) {
                    setState(Defines.CampaignState.StoppingNow);
                    campaignEvents.execute(this::stopNowCommand);
                    return true;
                } else {
                    return false;
                }
            case Restart:
                if (getState().equals(Defines.CampaignState.Running)) {
                    setState(Defines.CampaignState.Restarting);
                    campaignEvents.execute(this::restartCommand);
                    return true;
                } else {
                    return false;
                }
        }

        // Reached only for an event with no case above; such an event is refused.
        return false;
    }

    //region campaign commands
    /*
    * Purpose: enqueue campaign start command to the events pool for execution.
    */
    void start() {
        dispatchEvent(Defines.CampaignEvent.Start);
    }

    /*
   * Purpose: enqueue campaign stop command to the events pool for execution.
   */
    boolean stop(boolean interrupt) {
        // interrupt=true maps to StopNow and false to the graceful Stop.
        if (interrupt) {
            return dispatchEvent(Defines.CampaignEvent.StopNow);
        } else {
            return dispatchEvent(Defines.CampaignEvent.Stop);
        }
    }

    /*
   * Purpose: enqueue campaign restart command to the events pool for execution.
   */
    void restart() {
        dispatchEvent(Defines.CampaignEvent.Restart);
    }

    /*
    * Purpose: execute the sequence of steps required to start the campaign
    * Called: by CampaignManager.start() method
    */
    private void startCommand() {
        BrokerLogger.operation.debug("Start command initiated");

        try {
            if (monitorTask != null) {
                // The monitor gets the manager reference before startInternal schedules it, so its
                // first run already has a campaign to work on.
                monitorTask.setCampaignManager(this);
            }
            // A new counter is built on each start from the configured rate and 1000L, so a
            // restart keeps the earlier counter; getRateCounter returns null until the first
            // start.
            rateCounter = new Counter(configuration.getRate(), 1000L);
            campaignEventsHandler.beforeStart(this);
            startInternal();
            campaignEventsHandler.afterStart(this);
        } catch (Exception ex) {
            BrokerLogger.logException("Exception while starting", ex);
            // Cleanup happens before the handler is told, so handleStartException already sees
            // Stopped. If the failure came from afterStart, the state is already Running and
            // nothing is shut down.
            stopAfterFailure(Defines.CampaignState.Starting);
            campaignEventsHandler.handleStartException(this, ex);
        }
        BrokerLogger.operation.debug("Start command completed");
    }

    /*
    * Purpose: execute the sequence of steps required to restart the campaign
    */
    private void restartCommand() {
        try {
            campaignEventsHandler.beforeRestart(this);
            restartInternal();
            campaignEventsHandler.afterRestart(this);
        } catch (Exception ex) {
            BrokerLogger.logException("Exception while restarting", ex);
            // Cleanup only happens while the state is still Restarting. A failure in afterRestart,
            // after restartInternal has set Running, leaves the campaign running.
            stopAfterFailure(Defines.CampaignState.Restarting);
            campaignEventsHandler.handleRestartException(this, ex);
        }
    }

    /*
    * Purpose: a start or restart that failed before Running shuts down what the campaign runs on,
    * the events executor included, and leaves it Stopped, so that it can be started again.
    */
    private void stopAfterFailure(Defines.CampaignState failedState) {
        // Compares against the state the failed command set. Example: a start that threw inside
        // startDequeuersPool is still Starting, so its pools and events executor are shut down;
        // one that reached Running is left alone.
        if (getState() == failedState) {
            for (ExecutorService pool : new ExecutorService[]{monitorPool, processorsPool, dequeuersPool, campaignEvents}) {
                // A pool is null when the first start failed before creating it. shutdown lets the
                // task now running, this command, finish.
                if (pool != null) {
                    pool.shutdown();
                }
            }
            setState(Defines.CampaignState.Stopped);
        }
    }

    private void stopCommand() {
        BrokerLogger.operation.debug("Stop command initiated");
        try {
            campaignEventsHandler.beforeStop(this);
        } catch (Exception ex) {
            BrokerLogger.logException("Exception in beforeStopNow", ex);
        }

        // Graceful stop: dequeuers finish their current run and in-flight messages are waited for.
        // Hook exceptions above and below are only logged, so the stop always reaches
        // removeCampaign.
        stopInternal(false);

        try {
            campaignEventsHandler.afterStop(this);
        } catch (Exception ex) {
            BrokerLogger.logException("Exception in afterStop", ex);
        }

        // The campaign is removed whether or not the afterStop hook failed.
        bm.removeCampaign(configuration.getIdentifier());
        BrokerLogger.operation.debug("Stop command completed");
    }

    private void stopNowCommand() {
        BrokerLogger.operation.debug("Stop-now command initiated");
        try {
            campaignEventsHandler.beforeStopNow(this);
        } catch (Exception ex) {
            BrokerLogger.logException("Exception in beforeStopNow", ex);
        }

        // This also shuts down the events executor; a later start gets a new one.
        List<Message> messages = stopNowInternal();

        try {
            // messages holds what the processor pool had queued but not started, so the handler
            // can deal with work that was never processed.
            campaignEventsHandler.afterStopNow(this, messages);
        } catch (Exception ex) {
            BrokerLogger.logException("Exception in afterStopNow", ex);
        }

        bm.removeCampaign(configuration.getIdentifier());
        BrokerLogger.operation.debug("Stop-now command completed");
    }

    //region internal
    /*
    * Purpose: perform actual start operations
    * Called: by CampaignManager.startCommand() method
    */
    private void startInternal() {
        setState(Defines.CampaignState.Starting, Defines.CampaignState.Idle, Defines.CampaignState.Stopped);

        if (monitorTask != null) {
            // One thread runs the monitor at the configured refresh interval, first after one full
            // interval.
            monitorPool = new ScheduledThreadPoolExecutor(1, new CustomThreadFactory("campaign[" + configuration.getIdentifier() + "]-refresh Thread"));
            monitorPool.scheduleAtFixedRate(monitorTask, configuration.getRefreshInterval(), configuration.getRefreshInterval(), configuration.getRefreshIntervalTimeunit());
        }

        // Processors are created before dequeuers, because a dequeuer's first run calls
        // processMessage on processorsPool.
        startProcessorsPool();
        startDequeuersPool();

        // A no-op during a restart, since the state is then Restarting; restartInternal sets
        // Running itself.
        setState(Defines.CampaignState.Running, Defines.CampaignState.Starting);
    }

    /*
    * Purpose: perform actual stop operation. Parameter 'forceStop', if true, will kill (interrupt) all tasks in progress
    * Called: by CampaignManager.stopCommand() method
    */
    private List<MessageProcessor> stopInternal(boolean forceStop) {
        List<MessageProcessor> drainedTasks = null;
        // Has effect only from Running. Stop, stop-now and restart have already moved the state
        // away from Running, so for them it changes nothing and their own state stays visible.
        setState(Defines.CampaignState.Stopping, Defines.CampaignState.Running);

        if (monitorTask != null) {
            monitorPool.shutdown();
            try {
                // Waits without a practical bound, so a monitor run that never returns blocks the
                // stop.
                monitorPool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }

        // Only a real stop ends the events executor; a restart keeps it for later commands.
        if (getState() != Defines.CampaignState.Restarting) {
            campaignEvents.shutdown();
        }

        try {
            // Dequeuers are stopped first so that no new message reaches the processor pool while
            // the in-flight count drains.
            this.stopDequeuersPool(Long.MAX_VALUE, TimeUnit.DAYS, forceStop);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }

        //Waits until all the messages belonging to this campaign in accounts pool are done.
        if (!forceStop) {
            // Polls once a second. A count that never returns to zero keeps a graceful stop here
            // until the thread is interrupted; an interrupt ends only the waiting and clears the
            // flag.
            while (msgProcessingCount.get() > 0) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ex) {
                    BrokerLogger.operation.debug("Thread interupted while awaiting termination of campaign messages" + ex);
                    break;
                }
            }
        }

        try {
            // Null for a graceful stop; with forceStop it lists the processors that were queued
            // but never started.
            drainedTasks = this.stopProcessorsPool(Long.MAX_VALUE, TimeUnit.DAYS, forceStop);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }

        // Only moves Stopping to Stopped. Restarting and StoppingNow are left for restartInternal
        // and stopNowInternal to resolve.
        setState(Defines.CampaignState.Stopped, Defines.CampaignState.Stopping);

        BrokerLogger.operation.debug("Campaign messages still in the pipeline " + msgProcessingCount.get());

        return drainedTasks;
    }

    /*
    * Purpose: stop stop-now of a campaign. drains all messages and campaign resources
    * Called: by CampaignManager.stopNowCommad()
    */
    private List<Message> stopNowInternal() {
        setState(Defines.CampaignState.StoppingNow, Defines.CampaignState.Running);

        // drainedTasks comes from shutdownNow, so for a forced stop it is a list, possibly empty.
        List<MessageProcessor> drainedTasks = stopInternal(true);

        List<Message> drainedMessages = new ArrayList<>(drainedTasks.size());

        for (MessageProcessor task : drainedTasks) {
            drainedMessages.add(task.getMessage());
        }

        setState(Defines.CampaignState.Stopped, Defines.CampaignState.StoppingNow);

        return drainedMessages;
    }

    /*
    * Purpose: perform actual restart operation.
    * Called: by CampaignManager.restartCommand()
    */
    private void restartInternal() {
        // Set unconditionally; while it holds, every guarded setState inside stopInternal and
        // startInternal is skipped, and the events executor stays open.
        setState(Defines.CampaignState.Restarting);

        stopInternal(false);

        // Creates new monitor, processor and dequeuer pools; the old ones were shut down by
        // stopInternal.
        startInternal();

        setState(Defines.CampaignState.Running);
    }

    /*
    * Purpose: performs the actual operation of starting campaign dequeuerTasks pool.
    * Called: by CampaignManager.startInternal() method
    */
    private void startDequeuersPool() {
        // One thread per dequeuer. Dequeuer i gets id i (0 to count-1), first runs after one
        // second, and then runs again one second after each run ends.
        dequeuersPool = new ScheduledThreadPoolExecutor(configuration.getDequeuersCount(), new CustomThreadFactory("campaign[" + configuration.getIdentifier() + "]-dequeuer"), new BackPressurePolicy());
        for (int i = 0; i < configuration.getDequeuersCount(); i++) {
            dequeuersPool.scheduleWithFixedDelay(new Dequeuer(dequeuerEventsHandler, this, i), 1, 1, TimeUnit.SECONDS);
        }
    }

    /*
    * Purpose: performs the actual operation of starting campaign processorTasks pool.
    * Called: by CampaignManager.startInternal() method
    */
    private void startProcessorsPool() {
        // Fixed size equal to processorsCount with a queue of processorsQueueSize. A full queue
        // goes to BackPressurePolicy instead of growing the pool.
        processorsPool = new ThreadPoolExecutor(configuration.getProcessorsCount(), configuration.getProcessorsCount(), 1, TimeUnit.MINUTES, new ArrayBlockingQueue(configuration.getProcessorsQueueSize()), new CustomThreadFactory("campaign[" + configuration.getIdentifier() + "]-processor"), new BackPressurePolicy());
        // Idle threads, core ones included, end after one minute, so a quiet campaign holds no
        // processor threads.
        processorsPool.allowCoreThreadTimeOut(true);
    }

    void processMessage(Message message) throws Exception {
        // The processor is chosen by the message's runtime class. The caller has already added one
        // to msgProcessingCount, and if this throws the caller takes it back.
        this.processorsPool.execute(this.processorFactory.getMessageProcessor(message.getClass())
            .setCampaignManager(this)
            .setProcessorEventsHandler(this.processorEventsHandler)
            .setMessage(message)
        );
    }

    /*
    * Purpose: Gets the associated payload handler based on payload and executes it.
    */
    void executeMessage(AccountPayloadSender accountPayloadSender) throws NoSuitableHandlerForPayloadException, NoValidCampaignAccountsException, InterruptedException {
        PayloadHandler payloadHandler = payloadHandlers.get(accountPayloadSender.getPayloadModel().getClass());
        if (payloadHandler == null) {
            // The processor's finally releases this message's in-flight count.
            throw new NoSuitableHandlerForPayloadException("No payload-handler found for message [" + accountPayloadSender.payloadModel.getMessage().getClass() + "]");
        }

        // Reads the accounts field on every call, so a list given to setAccounts applies to the
        // next message without a restart.
        accountsManager.executePayload(accountPayloadSender.setPayloadHandler(payloadHandler).setAvailableAccounts(accounts).setCampaignManager(this));
    }

    /*
   * Purpose: perform the operation of shutting down campaign pool of dequeuerTasks.
   * Caller: by CampaignManager.stopInternal() method
   */
    private void stopDequeuersPool(long waitTimeout, TimeUnit waitTimeunit, boolean forceStop) throws InterruptedException {
        BrokerLogger.operation.debug("Stopping dequeuers pool");
        if (forceStop) {
            dequeuersPool.shutdownNow();
        } else {
            dequeuersPool.shutdown();
        }
        // Waits without a practical bound for the current dequeuer runs to end.
        dequeuersPool.awaitTermination(waitTimeout, waitTimeunit);
        BrokerLogger.operation.debug("Dequeuers pool stopped");
    }

    /*
   * Purpose: perform the operation of shutting down campaign pool of processorTasks.
   * Caller: by CampaignManager.stopInternal() method
   */
    private List<MessageProcessor> stopProcessorsPool(long waitTimeout, TimeUnit waitTimeunit, boolean forceStop) throws InterruptedException {
        List<MessageProcessor> drainedMessages = null;

        BrokerLogger.operation.debug("Stopping processors pool");
        if (forceStop) {
            // shutdownNow returns the queued Runnables, which are the MessageProcessor objects
            // passed to execute, hence the raw cast.
            drainedMessages = (List<MessageProcessor>) (List) processorsPool.shutdownNow();
        } else {
            processorsPool.shutdown();
        }

        processorsPool.awaitTermination(waitTimeout, waitTimeunit);
        BrokerLogger.operation.debug("Processors pool stopped");

        return drainedMessages;
    }

    /**
     * With from-states, the state changes only if the current one matches one of them; otherwise
     * nothing happens and nothing is reported. Example: current Restarting, setState(Stopped,
     * Stopping) leaves Restarting. With no from-states the change is unconditional.
     */
    private void setState(Defines.CampaignState state, Defines.CampaignState... fromStatuses) {
        if (fromStatuses != null && fromStatuses.length > 0) {
            for (Defines.CampaignState fromStatus : fromStatuses) {
                if (getState().equals(fromStatus)) {
                    this.state = state;
                    return;
                }
            }
        } else {
            this.state = state;
        }
    }
    //endregion

    public Defines.CampaignState getState() {
        return state;
    }

    List<String> getAccounts() {
        return accounts;
    }

    public String getCampaignIdentifier() {
        return this.configuration.getIdentifier();
    }

    public CampaignType getCampaignEntity() {
        return this.configuration.getEntity();
    }

    /**
     * Maps each drained processor to its message, keeping order. A null list, as a graceful stop
     * returns, throws NullPointerException.
     */
    List<Message> extractMessages(List<MessageProcessor> drainedTasks) {
        List<Message> drainedMessages = new ArrayList<Message>(drainedTasks.size());
        for (MessageProcessor task : drainedTasks) {
            drainedMessages.add(task.getMessage());
        }
        return drainedMessages;
    }

    //region setters
    public void setAccounts(List<String> accounts) {
        this.accounts = accounts;
    }

    void setBrokerManager(GenericBrokerManager bm) {
        this.bm = bm;
    }
    //endregion

    @Autowired
    void setProcessorFactory(ProcessorFactory processorFactory) {
        this.processorFactory = processorFactory;
    }

    @Autowired
    void setAccountsManager(AccountsManager accountsManager) {
        this.accountsManager = accountsManager;
    }

    public CampaignConfiguration getConfiguration() {
        return configuration;
    }

    public Counter getRateCounter() {
        return rateCounter;
    }

    /**
     * A positive value increments by that amount; zero or a negative value decrements by its
     * magnitude, so -1 decrements by 1. A null value throws on unboxing.
     */
    void stepMsgProcessingCount(Integer value) {
        // The count's lock is taken with the interrupt flag cleared, so a thread that is being
        // stopped still counts its message; the flag is restored afterwards.
        boolean interrupted = Thread.interrupted();
        // increment or decrement based on value
        if (value > 0) {
            msgProcessingCount.increment(value);
        } else {
            msgProcessingCount.decrement(-value);
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
