package com.brirelio.pro.license;

/**
 * The local record of the single trial, as persisted in each storage location.
 *
 * <p>A small data structure so that the merge/validate/evaluate operations can be exercised
 * without touching any storage.</p>
 */
final class TrialRecord {

    /** Identifies the record and rejects unrelated data placed at the storage location. */
    static final String KIND = "trial";

    /** Current persisted revision only. Older and newer revisions are both rejected. */
    static final int CURRENT_FORMAT_VERSION = 1;

    /** Non-final so a copy can be mutated by {@link TrialService} while merging/observing. */
    String kind = KIND;
    /**
     * Records that carry another version fail isWellFormed and are rejected.
     */
    int formatVersion = CURRENT_FORMAT_VERSION;

    /** Absent only in a denial-only record, which has no trial of its own. */
    String trialId;

    /** Start of the trial and the latest observed time, both in epoch milliseconds. */
    long startedAt;
    /**
     * lastSeenAt never moves backwards in TrialService, so it acts as a monotonic high-water mark.
     */
    long lastSeenAt;

    /** Set once a paid activation has been observed. */
    boolean paidActivationSeen;

    /**
     * Set when the trial can never be presented again: an unreadable copy, or two intact
     * copies carrying different trial ids.
     */
    boolean revoked;

    /** A brand-new record, started the instant the trial is explicitly begun. */
    static TrialRecord started(String trialId, long nowEpochMillis) {
        TrialRecord record = new TrialRecord();
        record.trialId = trialId;
        record.startedAt = nowEpochMillis;
        record.lastSeenAt = nowEpochMillis;
        return record;
    }

    /** An otherwise empty record, used only to persist a denial. */
    static TrialRecord denialOnly() {
        // The caller must then set paidActivationSeen or revoked, otherwise the record is not
        // well-formed.
        return new TrialRecord();
    }

    TrialRecord copy() {
        TrialRecord copy = new TrialRecord();
        copy.kind = kind;
        copy.formatVersion = formatVersion;
        copy.trialId = trialId;
        copy.startedAt = startedAt;
        copy.lastSeenAt = lastSeenAt;
        copy.paidActivationSeen = paidActivationSeen;
        copy.revoked = revoked;
        return copy;
    }

    /** Whether a trial is on record, as opposed to only a denial. */
    boolean hasTrial() {
        return trialId != null;
    }

    /**
     * Whether this record is internally consistent.
     *
     * <p>A denial-only record (no trial id, no start, {@code paidActivationSeen} or
     * {@code revoked}) is well-formed in its own right. A record with a trial needs a
     * non-empty id, a positive start and a last observation not before the start.</p>
     */
    boolean isWellFormed() {
        // A negative lastSeenAt is rejected before anything else, whether or not the record has a
        // trial.
        if (!KIND.equals(kind) || formatVersion != CURRENT_FORMAT_VERSION || lastSeenAt < 0L) {
            return false;
        }
        if (trialId == null) {
            // Only a denial may exist without a trial.
            return startedAt == 0L && (paidActivationSeen || revoked);
        }
        // For example, startedAt 1000 with lastSeenAt 999 is rejected as a record observed before
        // its start.
        return !trialId.isEmpty() && startedAt > 0L && lastSeenAt >= startedAt;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TrialRecord)) {
            return false;
        }
        TrialRecord that = (TrialRecord) other;
        // Every persisted field takes part, which needsWrite relies on to detect any change other
        // than the observed time.
        return formatVersion == that.formatVersion
                && startedAt == that.startedAt
                && lastSeenAt == that.lastSeenAt
                && paidActivationSeen == that.paidActivationSeen
                && revoked == that.revoked
                && java.util.Objects.equals(kind, that.kind)
                && java.util.Objects.equals(trialId, that.trialId);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(kind, formatVersion, trialId, startedAt, lastSeenAt,
                paidActivationSeen, revoked);
    }
}
