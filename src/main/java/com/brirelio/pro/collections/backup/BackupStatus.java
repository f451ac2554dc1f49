package com.brirelio.pro.collections.backup;

import java.nio.file.Path;
import java.time.Instant;

/**
 * Snapshot of the secure backup for the status surfaces: where it goes, how it
 * is protected, whether it is current, and–when it is not–why and when the next
 * attempt is due. An immutable value.
 */
public final class BackupStatus {

    public enum State {
        /** No destination folder chosen yet. */
        NOT_CONFIGURED,
        /** Destination configured but backups cannot run right now. */
        LOCKED,
        /** Destination configured and every change has been backed up. */
        UP_TO_DATE,
        /** Destination configured; an automatic backup is due. */
        PENDING,
        /** An automatic backup is running now. */
        IN_PROGRESS,
        /** The last automatic backup failed, or the destination is unusable. */
        FAILED
    }

    /**
     * Nothing here checks that the state agrees with the other fields; callers keep them
     * consistent, and the null-returning getters below rely on that.
     */
    private final State state;
    private final Path destination;
    private final DestinationCheck.Protection protection;
    private final Instant lastBackupAt;
    private final String lastBackupFile;
    private final boolean pendingChanges;
    private final boolean sourceAttached;
    private final String lastError;
    private final Instant nextAttempt;

    /**
     * Stores every argument as given; a null destination or protection is expected only while the
     * state is NOT_CONFIGURED.
     */
    public BackupStatus(State state, Path destination, DestinationCheck.Protection protection,
            Instant lastBackupAt, String lastBackupFile, boolean pendingChanges, boolean sourceAttached,
            String lastError, Instant nextAttempt) {
        this.state = state;
        this.destination = destination;
        this.protection = protection;
        this.lastBackupAt = lastBackupAt;
        this.lastBackupFile = lastBackupFile;
        this.pendingChanges = pendingChanges;
        this.sourceAttached = sourceAttached;
        this.lastError = lastError;
        this.nextAttempt = nextAttempt;
    }

    public State getState() {
        return state;
    }

    /** The chosen folder, or {@code null} before one is configured. */
    public Path getDestination() {
        return destination;
    }

    /** The folder's protection level, or {@code null} before one is configured. */
    public DestinationCheck.Protection getProtection() {
        return protection;
    }

    /** When the last successful backup finished, or {@code null} if none yet. */
    public Instant getLastBackupAt() {
        return lastBackupAt;
    }

    /** The last successful backup file name, or {@code null} if none yet. */
    public String getLastBackupFile() {
        return lastBackupFile;
    }

    /**
     * Meaningful only once configured; it tells UP_TO_DATE apart from PENDING for the status
     * surfaces.
     */
    public boolean hasPendingChanges() {
        return pendingChanges;
    }

    public boolean isSourceAttached() {
        return sourceAttached;
    }

    /** Why the last run failed, or {@code null}. */
    public String getLastError() {
        return lastError;
    }

    /** When the next automatic attempt is due, or {@code null} when none. */
    public Instant getNextAttempt() {
        return nextAttempt;
    }

    /**
     * Every state except NOT_CONFIGURED counts as configured, so LOCKED and FAILED are configured
     * too.
     */
    public boolean isConfigured() {
        return state != State.NOT_CONFIGURED;
    }

    /** Whether the state is neither unconfigured nor locked. */
    public boolean isUnlocked() {
        // FAILED counts as unlocked: a failed run still leaves the destination usable for the next
        // attempt.
        return state != State.NOT_CONFIGURED && state != State.LOCKED;
    }
}
