package com.brirelio.pro.collections.backup;

import com.brirelio.pro.collections.store.WorkspaceLock;
import com.brirelio.pro.collections.store.WorkspaceLockedException;
import com.brirelio.pro.payments.store.PaymentsStore;

import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The recovery hook for the restore transaction: when a replacement was
 * interrupted, it is rolled back to the previous protected state.
 */
public final class RestoreRecovery {

    private static final Logger LOGGER = Logger.getLogger(RestoreRecovery.class.getName());
    /** Lock name of the Payments workspace. */
    private static final String PAYMENTS = "Payments";

    private RestoreRecovery() {
    }

    /** True when an interrupted replacement is waiting to be rolled back. */
    public static boolean restorePending(Path collectionsDirectory) {
        return RestoreTransaction.pending(collectionsDirectory);
    }

    /**
     * Rolls an interrupted transaction back to the previous protected state.
     * Does nothing when none is present. Propagates {@link IOException}s.
     */
    public static void recover(Path collectionsDirectory) throws IOException {
        recover(collectionsDirectory, PaymentsStore.defaultDirectory());
    }

    /**
     * The payments-aware rollback: it runs under the Payments workspace lock.
     */
    public static void recover(Path collectionsDirectory, Path paymentsDirectory) throws IOException {
        // Checked before locking, so startup with no pending restore never waits on the Payments
        // lock.
        if (!RestoreTransaction.pending(collectionsDirectory)) {
            return;
        }
        // Holding the Payments lock keeps the Payments application out of its workspace while the
        // rollback rewrites it.
        try (WorkspaceLock payments = WorkspaceLock.acquire(paymentsDirectory, PAYMENTS)) {
            RestoreTransaction.recover(collectionsDirectory);
        }
    }

    /**
     * The startup hook variant: acquires the workspace lock, recovers, and
     * swallows failures after logging a warning. A busy workspace is left for
     * the next start.
     */
    public static void recoverAtStartup(Path collectionsDirectory) {
        recoverAtStartup(collectionsDirectory, PaymentsStore.defaultDirectory());
    }

    /** The payments-aware startup hook: both locks are taken before the rollback. */
    public static void recoverAtStartup(Path collectionsDirectory, Path paymentsDirectory) {
        if (!RestoreTransaction.pending(collectionsDirectory)) {
            return;
        }
        // The Collections lock is taken first, then the Payments lock inside recover; other
        // callers taking both should keep this order.
        try (WorkspaceLock lock = WorkspaceLock.acquire(collectionsDirectory)) {
            recover(collectionsDirectory, paymentsDirectory);
        } catch (WorkspaceLockedException e) {
            // Locked workspaces are not an error; the pending transaction stays for the next
            // start.
            LOGGER.info("A workspace is in use; restore recovery deferred");
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Could not recover an interrupted restore", e);
        }
    }
}
