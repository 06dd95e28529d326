/*
 * Checks a counter that allows up to a cap per time window. With cap 2 and a 300 ms window, two
 * increments pass. A third is refused with a wait of at most 300 ms and leaves the value at 2.
 * After that wait, the next increment opens a new window with a count of 1 and the full 300 ms
 * left. A cap of zero is refused when the counter is built.
 */
package com.vallator.genericbroker.core.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CounterTest {

    @Test
    void permitsUpToTheCapWithinAWindowThenWaitsForTheNextOne() throws Exception {
        Counter counter = new Counter(2, 300L);
        assertFalse(counter.incrementIfBelowCapAndGetWaitTime().isCapReached());
        assertFalse(counter.incrementIfBelowCapAndGetWaitTime().isCapReached());

        Counter.TimeAndPermit refused = counter.incrementIfBelowCapAndGetWaitTime();
        assertTrue(refused.isCapReached());
        assertTrue(refused.getRemainingTime() > 0 && refused.getRemainingTime() <= 300, "wait " + refused.getRemainingTime());
        assertEquals(2, counter.getValue());

        // Sleeps 20 ms past the reported wait so the window has surely ended.
        Thread.sleep(refused.getRemainingTime() + 20);
        Counter.TimeAndPermit renewed = counter.incrementIfBelowCapAndGetWaitTime();
        assertFalse(renewed.isCapReached());
        assertEquals(300, renewed.getRemainingTime());
        assertEquals(1, counter.getValue());

        assertThrows(IllegalArgumentException.class, () -> new Counter(0, 1000L));
    }
}
