/*
 * Counts the critical operations running across the process in one atomic counter. Callers pair
 * started with finished, and inProgress reports whether any remain.
 */
package com.brirelio.view;

import java.util.concurrent.atomic.AtomicInteger;

/** Process-wide count of critical operations currently in progress. */
public final class CriticalOperations {
    private static final AtomicInteger RUNNING = new AtomicInteger();

    private CriticalOperations() {
    }

    public static void started() {
        RUNNING.incrementAndGet();
    }

    public static void finished() {
        // Clamps at zero, so an unmatched finished cannot push the count negative.
        RUNNING.updateAndGet(count -> Math.max(0, count - 1));
    }

    public static boolean inProgress() {
        return RUNNING.get() > 0;
    }
}
