package com.brirelio.pro.collections.ui;

import com.brirelio.pro.collections.backup.BackupService;
import com.brirelio.pro.collections.store.CollectionsStore;

/**
 * Process-wide plumbing shared by the Collections dialogs: the single
 * {@link BackupService} and the one-shot latch for offering the unlock prompt.
 */
final class CollectionsBackup {

    /**
     * Created lazily on first use; both methods are synchronized so two threads can never create
     * two services.
     */
    private static BackupService service;
    private static boolean unlockOffered;

    private CollectionsBackup() {
    }

    /**
     * Always returns the same instance for the rest of the process, rooted at the store's default
     * directory.
     */
    static synchronized BackupService service() {
        if (service == null) {
            service = new BackupService(CollectionsStore.defaultDirectory());
        }
        return service;
    }

    /**
     * Returns true only on the first call in this process, so the unlock prompt is offered once.
     */
    static synchronized boolean offerUnlockOnce() {
        if (unlockOffered) {
            return false;
        }
        unlockOffered = true;
        return true;
    }
}
