package com.brirelio.pro.license;

/**
 * Immutable view of the current licensing state, tagged with the user-facing message the UI
 * displays verbatim.
 */
public final class LicenseSnapshot {

    /**
     * Fields are final, but the ActivationRecord itself has public mutable fields and is shared,
     * not copied.
     */
    private final LicenseStatus status;
    private final ActivationRecord record;
    private final String message;
    private final long graceDaysRemaining;

    /**
     * Package-private, so only the license package builds snapshots.
     */
    LicenseSnapshot(LicenseStatus status, ActivationRecord record, String message, long graceDaysRemaining) {
        this.status = status;
        this.record = record;
        this.message = message;
        this.graceDaysRemaining = graceDaysRemaining;
    }

    public LicenseStatus status() {
        return status;
    }

    /** The activation behind this state; null in the seatless states. */
    public ActivationRecord record() {
        return record;
    }

    /** User-facing explanation, or null when there is nothing to add. */
    public String message() {
        return message;
    }

    /** Days left in the offline grace window; 0 unless the status is ACTIVE_GRACE. */
    public long graceDaysRemaining() {
        return graceDaysRemaining;
    }

    /**
     * Follows the status alone: only ACTIVE and ACTIVE_GRACE allow use.
     */
    public boolean allowsUse() {
        return status.allowsUse();
    }
}
