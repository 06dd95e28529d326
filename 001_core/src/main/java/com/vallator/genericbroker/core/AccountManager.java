/*
 * Runs one account's sending as a prototype bean: senders enter a bounded account queue through
 * enqueue, move to a bounded execution queue through dispatchToExecutors, and are taken by one
 * ExecutorThread per session, with a RateThread built from the account rate and this manager. Both
 * threads get this manager and reach the queues only through the package-level poll, take and
 * dispatch methods. Spring must inject the properties cache and session manager before initialize
 * runs, and initialize must run before any task is submitted. The isShuttingDown flag is shared
 * with enqueue, so a started shutdown turns new senders away.
 */
package com.vallator.genericbroker.core;

import com.vallator.balancer.managers.SmartLoadBalancer;
import com.vallator.genericbroker.core.cache.BrokerProperties;
import com.vallator.genericbroker.integration.model.Account;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class AccountManager {

    private ExecutorThread[] executorThreads;
    /**
     * Volatile because compareAndUpdate swaps both queue references while producer and consumer
     * threads keep reading them.
     */
    private volatile ArrayBlockingQueue<AccountPayloadSender> accountQueue;
    private volatile ArrayBlockingQueue<AccountPayloadSender> executionQueue;
    private RateThread rateThread;
    private final Account account;
    private final SmartLoadBalancer<String> loadBalancer;
    private final AtomicBoolean isShuttingDown;
    private BrokerProperties propertiesCache;
    private SessionManager sessionManager;
    /**
     * Created only in initialize, so submitTaskToHandlers before that call throws
     * NullPointerException.
     */
    private ThreadPoolExecutor exceptionHandlers;

    public AccountManager(Account account, SmartLoadBalancer<String> loadBalancer) {
        this.account = account;
        this.loadBalancer = loadBalancer;
        // Capacity is twice the rate, e.g. rate 50 gives 100 slots; a rate of 0 makes
        // ArrayBlockingQueue throw IllegalArgumentException.
        this.accountQueue = new ArrayBlockingQueue<>(2 * account.getRate());
        this.executionQueue = new ArrayBlockingQueue<>(2 * account.getRate());
        this.isShuttingDown = new AtomicBoolean(false);
        // The slots stay null until startupExecutorThreads fills them.
        this.executorThreads = new ExecutorThread[account.getSessionsCount()];
    }

    void submitTaskToHandlers(ExceptionHandlerTask task) {
        this.exceptionHandlers.execute(task);
    }

    boolean getShutdownFlag() {
        return isShuttingDown.get();
    }

    @Autowired
    public void setSessionManager(ObjectProvider<SessionManager> sessionManagers) {
        // The account is passed as a constructor argument, so each manager gets its own
        // SessionManager.
        this.sessionManager = sessionManagers.getObject(account);
    }
    
    @Autowired
    public void setPropertiesCache(BrokerProperties propertiesCache) {
        this.propertiesCache = propertiesCache;
    }

    AccountManager initialize() {
        // Threads above the core count are made only when the bounded queue is full and die after
        // 10 idle seconds; with the queue full and all max threads busy, execute rejects the task.
        this.exceptionHandlers = new ThreadPoolExecutor(
                this.propertiesCache.getHandlersCount(),
                this.propertiesCache.getMaxHandlerCount(),
                10,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue(this.propertiesCache.getHandlersPoolSize()));

        this.rateThread = new RateThread(account.getRate(), this);
        this.rateThread.start();

        this.startupExecutorThreads();

        return this;
    }

    public ArrayList<AccountPayloadSender> shutdown(boolean interrupt) throws InterruptedException {
        // Set first, so enqueue refuses new senders while the queues are being emptied.
        isShuttingDown.set(true);

        ArrayList<AccountPayloadSender> drainedMessages = new ArrayList<>();

        // Campaign is being shutdown forcefully.
        if (interrupt) {
            this.rateThread.interrupt();
            this.rateThread.join();
            // The forced path never calls sessionManager.shutdown.
            shutdownExecutorThreads();

            // draining all the pending messages that were not processed
            accountQueue.drainTo(drainedMessages);
            executionQueue.drainTo(drainedMessages);
            // A batch head carries its members, which are still queued too.
            for (AccountPayloadSender head : new ArrayList<>(drainedMessages)) {
                // Iterates a copy because addAll grows drainedMessages, which would break
                // iteration over the list itself.
                if (head.getBatchList() != null) {
                    drainedMessages.addAll(head.getBatchList());
                }
            }
        } else {
            // waiting for account queue to drain first
            while (!accountQueue.isEmpty()) {
                // Polls every 500 ms with no timeout, so it waits as long as items remain.
                Thread.sleep(500);
            }

            //waiting for ratethread to shutdown gracefully
            rateThread.interrupt();
            this.rateThread.join();
            
            // waiting for executor threads to exit gracefully
            while (!executionQueue.isEmpty()) {
                Thread.sleep(500);
            }
            
            this.shutdownExecutorThreads();
            // The graceful path returns an empty list, since everything was processed.
            this.sessionManager.shutdown();
        }
        // Queued handler tasks still run, but no new ones are accepted.
        this.exceptionHandlers.shutdown();
        
        return drainedMessages;        
    }

    protected Boolean enqueue(AccountPayloadSender aps) throws InterruptedException {
        
        if (this.isShuttingDown.get()) {
            return false;
        }
        
        // A local copy of the reference lets the check below notice a swap made by
        // compareAndUpdate.
        ArrayBlockingQueue<AccountPayloadSender> queue = this.accountQueue;
        if (!queue.offer(aps, 1, TimeUnit.SECONDS)) {
            return false;
        }
        // A rate increase that replaced the queue during the offer has already moved its items
        // on, so a sender that landed in the old queue follows them.
        if (queue != this.accountQueue && queue.remove(aps)) {
            // A sender that was already moved makes remove return false, so it is not offered
            // twice.
            return this.accountQueue.offer(aps, 1, TimeUnit.SECONDS);
        }
        return true;
    }

    SessionManager getSessionManager() {
        return this.sessionManager;
    }

    AccountPayloadSender accountQueuePoll() throws InterruptedException {
        // Returns null at once when the queue is empty.
        return this.accountQueue.poll();
    }

    AccountPayloadSender accountQueueTake() throws InterruptedException {
        return this.accountQueue.take();
    }

    AccountPayloadSender executionQueueTake() throws InterruptedException {
        return this.executionQueue.take();
    }

    void dispatchToExecutors(AccountPayloadSender accountPayloadSender) throws InterruptedException {
        // An interrupt waits for the hand-over to finish, so no command is lost on shutdown.
        Uninterruptibles.putUninterruptibly(this.executionQueue, accountPayloadSender);
    }

    SmartLoadBalancer<String> getLoadBalancer() {
        return this.loadBalancer;
    }

    public Account getAccount() {
        return this.account;
    }

    /**
     * Interrupts every thread before joining any, so they stop side by side.
     */
    private void shutdownExecutorThreads() {
        for (Thread thread : executorThreads) {
            thread.interrupt();
        }
        
        for (Thread thread : executorThreads) {
            try {
                thread.join();
            } catch (InterruptedException ex) {
                Logger.getLogger(AccountManager.class.getName()).log(Level.SEVERE, null, ex);
                // The interrupt is kept for the caller; the joins left return at once.
                Thread.currentThread().interrupt();
            }
        }
    }

    void startupExecutorThreads() {
        if (this.executorThreads == null) {
            this.executorThreads = new ExecutorThread[this.account.getSessionsCount()];
        }

        // Each slot gets a new thread; after shutdownExecutorThreads the old joined threads are
        // simply replaced.
        for (int i = 0; i < executorThreads.length; i++) {
            executorThreads[i] = new ExecutorThread(this);
            executorThreads[i].start();
        }
    }

    void compareAndUpdate(Account newAccount) throws InterruptedException {
        boolean sessionWasModified = false;

        // A changed rate is handled before a changed session count.
        if(this.account.isEqual(newAccount)) return;

        if(!Objects.equals(this.account.getRate(), newAccount.getRate())) {
            // If rate is updated, update rate thread and grow the queues when the rate increased
            this.rateThread.setRate(newAccount.getRate());

            // A rate decrease keeps the larger queues and only tells the rate thread.
            if (this.account.getRate() < newAccount.getRate()) {
                // The threads end on interrupt while the old queues are still in place, so the
                // executors take what the rate thread is still handing over; once the old items are
                // moved over, new threads take from the new queues.
                this.rateThread.interrupt();
                this.rateThread.join();
                this.shutdownExecutorThreads();

                //Create new blocking queue here
                ArrayBlockingQueue<AccountPayloadSender> oldAccountQueue = this.accountQueue;
                ArrayBlockingQueue<AccountPayloadSender> oldExecutionQueue = this.executionQueue;
                // Example: rate 50 to 80 gives new queues of 160 slots each.
                this.accountQueue = new ArrayBlockingQueue<>(2 * newAccount.getRate());
                this.executionQueue = new ArrayBlockingQueue<>(2 * newAccount.getRate());
                // drainTo keeps the items in FIFO order ahead of anything enqueued later.
                oldAccountQueue.drainTo(this.accountQueue);
                oldExecutionQueue.drainTo(this.executionQueue);
                this.rateThread = new RateThread(newAccount.getRate(), this);
                this.rateThread.start();
                this.startupExecutorThreads();
            } else {
                BrokerLogger.operation.debug("Queues were not modified");
            }

            // The stored rate changes only after the queues and threads are rebuilt.
            this.account.setRate(newAccount.getRate());
        }

        if(!Objects.equals(this.account.getSessionsCount(), newAccount.getSessionsCount())) {
            sessionWasModified = true;

            int oldSize = this.account.getSessionsCount();
            int newSize = newAccount.getSessionsCount();

            // Checked before any thread is touched, so a refused update leaves the executors as
            // they were.
            if(newSize <= 0) {
                throw new IllegalArgumentException("Sessions count must be positive");
            }

            // Growing, e.g. 3 to 5, keeps threads 0 to 2 running and starts new threads in slots 3
            // and 4.
            if(oldSize < newSize) {

                ExecutorThread[] newExcutorThreads = new ExecutorThread[newSize];

                for(int i=0; i < newSize; i++) {
                    if(i < oldSize) {
                        // copy old sessions
                        newExcutorThreads[i] = this.executorThreads[i];
                    } else {
                        // create new sessions
                        newExcutorThreads[i] = new ExecutorThread(this);
                        newExcutorThreads[i].start();
                    }
                }

                this.executorThreads = newExcutorThreads;

            } else {
                // Shrinking, e.g. 5 to 3, keeps threads 0 to 2 and interrupts threads 3 and 4
                // without joining them.
                ExecutorThread[] newExcutorThreads = new ExecutorThread[newSize];
                for(int i = 0; i < oldSize; i++) {
                    if(i < newSize) {
                        // copy old sessions
                        newExcutorThreads[i] = this.executorThreads[i];
                    } else {
                        // kill executor thread
                        this.executorThreads[i].interrupt();
                    }
                }

                this.executorThreads = newExcutorThreads;
            }
            this.account.setSessionsCount(newAccount.getSessionsCount());
        }

        // Only update the sessions, if it really was modified
        if(sessionWasModified) {
            // Runs only after the session count has changed and the executor array is resized.
            this.sessionManager.handleAccountUpdate();
        }
    }

}
