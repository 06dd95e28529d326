/*
 * Int value shared between threads: every mutator takes the write lock and get takes the read lock
 * of one ReentrantReadWriteLock. An interrupt while waiting for a lock surfaces as a
 * RuntimeException wrapping the InterruptedException, so no method declares a checked exception.
 */
package com.vallator.genericbroker.core.model;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SafeInteger {
    private int value;

    /**
     * readLock and writeLock are views of this one lock, so a writer excludes readers and other
     * writers.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    private final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

    /**
     * Leaves value at Java's default of 0.
     */
    public SafeInteger() {
    }

    public SafeInteger(int initialValue) {
        value = initialValue;
    }

    // Direct operation methods

    public int addAndGet(final Integer deltaValue) {
        // Returns the value read under the same write lock, so value 5 with delta 3 yields 8 even
        // if other threads change it right after; increment followed by get could observe their
        // changes instead.
        try {
            writeLock.lockInterruptibly();

            // A null delta throws NullPointerException on unboxing, and the finally still releases
            // the lock; sums wrap, so Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
            value += deltaValue;

            return value;
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        } finally {
            // Checked because lockInterruptibly may throw before acquiring; unlocking an unheld
            // lock would throw IllegalMonitorStateException.
            if (writeLock.isHeldByCurrentThread()) {
                writeLock.unlock();
            }
        }
    }

    public void increment(final Integer incValue) {
        try {
            writeLock.lockInterruptibly();

            value += incValue;
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        } finally {
            if (writeLock.isHeldByCurrentThread()) {
                writeLock.unlock();
            }
        }
    }

    public void decrement(final Integer decValue) {
        try {
            writeLock.lockInterruptibly();

            value -= decValue;
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        } finally {
            if (writeLock.isHeldByCurrentThread()) {
                writeLock.unlock();
            }
        }
    }

    public void increment() {
        try {
            writeLock.lockInterruptibly();

            ++value;
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        } finally {
            if (writeLock.isHeldByCurrentThread()) {
                writeLock.unlock();
            }
        }
    }

    public void decrement() {
        try {
            writeLock.lockInterruptibly();

            --value;
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        } finally {
            if (writeLock.isHeldByCurrentThread()) {
                writeLock.unlock();
            }
        }
    }

    public void set(int value) {
        try {
            writeLock.lockInterruptibly();

            this.value = value;
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        } finally {
            if (writeLock.isHeldByCurrentThread()) {
                writeLock.unlock();
            }
        }
    }

    public int get() {
        try {
            readLock.lockInterruptibly();
            return value;
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        } finally {
            // getReadHoldCount counts only this thread's holds, so the read lock is released just
            // when this thread took it.
            if (lock.getReadHoldCount() > 0) {
                readLock.unlock();
            }
        }
    }
}
