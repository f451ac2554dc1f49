package com.brirelio.view;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Process-wide notice that business data (profiles, mappings, the active configuration) changed.
 * Listeners run synchronously on the thread that fires, which need not be the EDT.
 */
public final class BusinessDataChanges {

    private static final Logger LOGGER = Logger.getLogger(BusinessDataChanges.class.getName());
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    private BusinessDataChanges() {
    }

    public static void addListener(Runnable listener) {
        if (listener != null) {
            LISTENERS.add(listener);
        }
    }

    public static void removeListener(Runnable listener) {
        LISTENERS.remove(listener);
    }

    /** Runs every listener; one that fails is logged and does not stop the others. */
    public static void fire() {
        for (Runnable listener : LISTENERS) {
            try {
                listener.run();
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "A business-data listener failed", e);
            }
        }
    }
}
