/*
 * One ReentrantReadWriteLock guards all four fields: the increment method and both setters take
 * the write lock, the getters the read lock, each acquiring interruptibly. No timer ends a window;
 * a new one begins only when an increment arrives after the current one has elapsed, or when
 * setResetFrequency restarts the clock.
 */
package com.vallator.genericbroker.core.model;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A Counter counts requests up to a cap within a time window that starts anew once the reset frequency has elapsed.
 * Callers decide on the spot whether to wait, using the remaining time of the current window.
 */
public class Counter {

    private long value;
    private long cap;
    private long resetFrequencyInMillis;
    /**
     * Start of the current window in epoch milliseconds; with resetFrequencyInMillis it fixes when
     * the window ends.
     */
    private long lastResetTime;

    private ReentrantReadWriteLock rwLock;

    public Counter(long cap, long resetFrequency) {
        this(cap, resetFrequency, TimeUnit.MILLISECONDS);
    }

    public Counter(long cap, long resetFrequency, TimeUnit resetFrequencyTimeUnit) {
        capArgumentCheck(cap);
        resetFrequencyArgumentCheck(resetFrequency, resetFrequencyTimeUnit);

        this.cap = cap;
        // Sub-millisecond frequencies truncate, e.g. 500 microseconds becomes 0; with 0 every
        // increment finds the window elapsed and is granted as the first of a new window.
        this.resetFrequencyInMillis = resetFrequencyTimeUnit.toMillis(resetFrequency);
        this.value = 0;
        this.lastResetTime = System.currentTimeMillis();

        this.rwLock = new ReentrantReadWriteLock();
    }

    /**
     * Increments the counter if the cap has not been reached within the current window;
     * once the window has elapsed, a new one starts with this request counted.
     *
     * @return whether the cap was reached, and the time remaining in the current window
     */
    public TimeAndPermit incrementIfBelowCapAndGetWaitTime() throws InterruptedException {
        final long currentTime = System.currentTimeMillis();
        final ReentrantReadWriteLock.WriteLock wLock = this.rwLock.writeLock();
        final TimeAndPermit tp = new TimeAndPermit();

        // Starts true; only the two granting branches clear it, so the full-cap branch needs no
        // assignment.
        tp.setCapReached(true);
        long timeToWait = 0;
        try {
            wLock.lockInterruptibly();
            // Example: a 1000 ms window started at T and a call at T+300 gives 700; with value 4
            // and cap 5 the value becomes 5 and the permit is granted, while a call at T+400 finds
            // 5 of 5 and returns capReached with 600 left.
            timeToWait = resetFrequencyInMillis - (currentTime - lastResetTime);

            if (timeToWait > 0) {
                if (value < cap) {
                    ++value;
                    tp.setCapReached(false);
                }
            } else {
                // Counts this call as the first permit of the new window, so a call at T+1200 in
                // the example gets value 1 and the full 1000 ms as remaining time.
                value = 1L;
                lastResetTime = System.currentTimeMillis();
                timeToWait = resetFrequencyInMillis;
                tp.setCapReached(false);
            }
        } finally {
            // lockInterruptibly may throw before the lock is held; unlocking without holding it
            // would throw IllegalMonitorStateException and replace the InterruptedException.
            if (wLock.isHeldByCurrentThread()) {
                wLock.unlock();
            }
        }

        tp.setRemainingTime(timeToWait);
        return tp;
    }

    public void setCap(long newCap) throws InterruptedException {
        capArgumentCheck(newCap);

        final ReentrantReadWriteLock.WriteLock wLock = this.rwLock.writeLock();

        try {
            wLock.lockInterruptibly();
            // A cap lowered below the current value denies further increments until the window
            // elapses.
            cap = newCap;
        } finally {
            if (wLock.isHeldByCurrentThread()) {
                wLock.unlock();
            }
        }
    }

    public long getCap() throws InterruptedException {
        final ReentrantReadWriteLock.ReadLock rLock = this.rwLock.readLock();
        long tempCap;

        try {
            rLock.lockInterruptibly();
            tempCap = cap;
        } finally {
            // getReadHoldCount is per thread, so this unlocks only a read lock this thread
            // actually acquired.
            if (this.rwLock.getReadHoldCount() > 0) {
                rLock.unlock();
            }
        }

        return tempCap;
    }

    public long getValue() throws InterruptedException {
        final ReentrantReadWriteLock.ReadLock rLock = this.rwLock.readLock();
        long tempValue;

        try {
            rLock.lockInterruptibly();
            tempValue = value;
        } finally {
            if (this.rwLock.getReadHoldCount() > 0) {
                rLock.unlock();
            }
        }

        return tempValue;
    }

    public long getResetFrequencyInMillis() throws InterruptedException {
        final ReentrantReadWriteLock.ReadLock rLock = this.rwLock.readLock();
        long tempResetFrequencyInMillis;

        try {
            rLock.lockInterruptibly();
            tempResetFrequencyInMillis = resetFrequencyInMillis;
        } finally {
            if (this.rwLock.getReadHoldCount() > 0) {
                rLock.unlock();
            }
        }

        return tempResetFrequencyInMillis;
    }

    public void setResetFrequency(long resetFrequency, TimeUnit resetFrequencyTimeUnit) throws InterruptedException {
        resetFrequencyArgumentCheck(resetFrequency, resetFrequencyTimeUnit);

        final ReentrantReadWriteLock.WriteLock wLock = this.rwLock.writeLock();

        try {
            wLock.lockInterruptibly();
            resetFrequencyInMillis = resetFrequencyTimeUnit.toMillis(resetFrequency);
            // Restarts the window timing but leaves value unchanged, so permits already counted
            // still count against the cap in the new window.
            lastResetTime = System.currentTimeMillis();
        } finally {
            if (wLock.isHeldByCurrentThread()) {
                wLock.unlock();
            }
        }
    }

    private void capArgumentCheck(long cap) {
        if (cap <= 0) throw new IllegalArgumentException("Cap cannot be less than 1");
    }

    private void resetFrequencyArgumentCheck(long resetFrequency, TimeUnit resetFrequencyTimeUnit) {
        // Only the sign is checked; a null unit fails with NullPointerException at the toMillis
        // call that follows.
        if (resetFrequency < 0) throw new IllegalArgumentException("Reset frequency cannot be negative");
    }

    /**
     * Result of one increment attempt; remainingTime is in milliseconds and is the time left in
     * the window after the attempt.
     */
    public static class TimeAndPermit {
        private boolean capReached;
        private long remainingTime;

        public boolean isCapReached() {
            return capReached;
        }

        public void setCapReached(boolean capReached) {
            this.capReached = capReached;
        }

        public long getRemainingTime() {
            return remainingTime;
        }

        public void setRemainingTime(long remainingTime) {
            this.remainingTime = remainingTime;
        }
    }
}
