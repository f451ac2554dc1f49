package com.brirelio.pro.license;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Local 14-day trial.
 *
 * <p>The trial state is kept in two copies, the preferences store and a marker file, which
 * are read, merged and written back on every call.</p>
 *
 * <ul>
 *   <li>an {@link TrialStatus.State#EXPIRED expired} trial is not restarted by
 *       {@link #start()};</li>
 *   <li>once a paid activation has been seen, the trial reads as
 *       {@link TrialStatus.State#CONSUMED consumed} and {@link #start()} is refused.</li>
 * </ul>
 *
 * <h2>The clock</h2>
 *
 * Time elapsed since the trial start is measured against the last observed time, a
 * monotonic high-water mark. Rolling the clock back therefore cannot extend the trial.
 *
 * @see TrialStore
 * @see TrialStatus
 */
public final class TrialService {

    private static final Logger LOGGER = Logger.getLogger(TrialService.class.getName());

    /** The length of a trial. */
    public static final Duration TRIAL_LENGTH = Duration.ofDays(14);

    /**
     * How far the clock must land behind the last observation before a
     * {@link TrialStatus.Notice#CLOCK_BEHIND} notice is raised.
     */
    static final Duration CLOCK_TOLERANCE = Duration.ofMinutes(5);

    /** The smallest advance of the observed time that is written back to storage. */
    static final Duration OBSERVED_TIME_RESOLUTION = Duration.ofMinutes(1);

    private final TrialStore store;
    private final Clock clock;
    private final BooleanSupplier paidActivationHistory;

    /**
     * A service for the current user, on the default persisted locations, using the store's
     * paid activation history as the denial signal.
     */
    public static TrialService forCurrentUser() {
        TrialStore store = TrialStore.forCurrentUser();
        // The store's own paid activation history serves as the denial signal, so a past
        // activation blocks the trial even without a live license.
        return new TrialService(store, Clock.systemUTC(), store::hasPaidActivationHistory);
    }

    /** For tests: an explicit store, clock and paid activation history. */
    TrialService(TrialStore store, Clock clock, BooleanSupplier paidActivationHistory) {
        this.store = store;
        this.clock = clock;
        this.paidActivationHistory = paidActivationHistory;
    }

    /** The local marker file that carries the trial. */
    public static Path defaultMarkerFile() {
        return TrialStore.defaultMarkerFile();
    }

    /** Current trial status, reconciling and persisting the two copies as a side effect. */
    public synchronized TrialStatus status() {
        return reconcile(false);
    }

    /**
     * Starts the trial if and only if the current status is
     * {@link TrialStatus.State#AVAILABLE}.
     *
     * <p>In any other state the current status is returned unchanged and the clock is never
     * reset. If neither copy can be written, the status stays available with a
     * {@link TrialStatus.Notice#NOT_PERSISTED} notice.</p>
     */
    public synchronized TrialStatus start() {
        TrialStatus current = reconcile(false);
        if (current.state() != TrialStatus.State.AVAILABLE) {
            return current;
        }
        // The start is the current clock instant, with lastSeenAt equal to it; a new random id
        // marks this trial.
        TrialRecord record = TrialRecord.started(UUID.randomUUID().toString(), clock.millis());
        boolean persisted = store.writePreferences(record);
        boolean marked = store.writeMarker(record);
        // One successful write is enough; the following reconcile copies the record to the other
        // location.
        if (!persisted && !marked) {
            LOGGER.log(Level.WARNING,
                    "The trial could not be started: its state could not be saved");
            return new TrialStatus(TrialStatus.State.AVAILABLE, null, null, Duration.ZERO,
                    EnumSet.of(TrialStatus.Notice.NOT_PERSISTED));
        }
        return reconcile(false);
    }

    /** Records that a paid activation has been observed, thereby denying any future trial. */
    public synchronized TrialStatus recordPaidActivation() {
        return reconcile(true);
    }

    private TrialStatus reconcile(boolean observedPaidActivation) {
        TrialStore.Copy preferences = store.readPreferences();
        TrialStore.Copy marker = store.readMarker();

        Set<TrialStatus.Notice> notices = EnumSet.noneOf(TrialStatus.Notice.class);
        TrialRecord merged = merge(preferences, marker, notices);

        // The denial is applied before the null check below, so a paid activation with no trial on
        // record still gets persisted.
        if (observedPaidActivation || paidActivationHistory.getAsBoolean()) {
            if (merged == null) {
                // No trial is recorded, but the paid activation still has to be remembered
                // so that no trial can begin later.
                merged = TrialRecord.denialOnly();
            }
            merged.paidActivationSeen = true;
        }

        if (merged == null) {
            // With nothing on record, an unavailable location could be hiding a trial, so the
            // status fails closed instead of reading as available.
            if (preferences.kind == TrialStore.Copy.Kind.UNAVAILABLE
                    || marker.kind == TrialStore.Copy.Kind.UNAVAILABLE) {
                notices.add(TrialStatus.Notice.COPY_UNREADABLE);
                return new TrialStatus(TrialStatus.State.INVALID, null, null, Duration.ZERO,
                        notices);
            }
            return new TrialStatus(TrialStatus.State.AVAILABLE, null, null, Duration.ZERO, notices);
        }

        if (merged.hasTrial()) {
            observe(merged, notices);
        }
        persist(merged, preferences, marker, notices);
        return evaluate(merged, notices);
    }

    /**
     * Advances the last observation against the system clock. It only ever moves forward:
     * a clock that stands behind the last observation pauses the trial rather than
     * extending it, and that is reported as a notice.
     */
    private void observe(TrialRecord merged, Set<TrialStatus.Notice> notices) {
        long now = clock.millis();
        // Only a clock more than five minutes behind raises the notice; either way max() keeps the
        // observation from going back.
        if (now < merged.lastSeenAt - CLOCK_TOLERANCE.toMillis()) {
            notices.add(TrialStatus.Notice.CLOCK_BEHIND);
            LOGGER.log(Level.WARNING, "System clock is behind the last observed time; "
                            + "trial time is based on the last observed time");
        }
        merged.lastSeenAt = Math.max(merged.lastSeenAt, now);
    }

    /**
     * Combines the two copies.
     *
     * <p>An unreadable copy revokes the trial. A single valid copy is taken as is; two valid
     * copies are combined field by field, and revoked when they describe different
     * trials.</p>
     */
    private static TrialRecord merge(TrialStore.Copy preferences, TrialStore.Copy marker,
                                     Set<TrialStatus.Notice> notices) {
        TrialStore.Copy.Kind pkind = preferences.kind;
        TrialStore.Copy.Kind mkind = marker.kind;

        if (pkind == TrialStore.Copy.Kind.UNREADABLE || mkind == TrialStore.Copy.Kind.UNREADABLE) {
            notices.add(TrialStatus.Notice.COPY_UNREADABLE);
            // The surviving valid copy keeps its fields, but the record is marked revoked either
            // way.
            TrialRecord survivor = pkind == TrialStore.Copy.Kind.VALID
                    ? preferences.record
                    : mkind == TrialStore.Copy.Kind.VALID ? marker.record : null;
            TrialRecord revoked = survivor != null ? survivor.copy() : TrialRecord.denialOnly();
            revoked.revoked = true; // A damaged peer voids this
            return revoked;
        }

        // Absent and UNAVAILABLE are equivalent here: both say only that this store offered
        // nothing this time, and neither invalidates what the other store remembers.
        if (pkind == TrialStore.Copy.Kind.VALID && mkind == TrialStore.Copy.Kind.VALID) {
            TrialRecord a = preferences.record;
            TrialRecord b = marker.record;
            TrialRecord merged = combine(a, b);
            // Only two copies that both hold a trial can conflict; a denial-only copy merges
            // without revoking.
            if (a.hasTrial() && b.hasTrial() && !a.trialId.equals(b.trialId)) {
                // Two intact copies for two different trials are treated as tampering.
                notices.add(TrialStatus.Notice.CONFLICTING_TRIALS);
                LOGGER.log(Level.WARNING, "Stored trial copies describe different trials");
                merged.revoked = true;
            }
            return merged;
        }

        if (pkind == TrialStore.Copy.Kind.VALID) {
            return preferences.record.copy();
        }
        if (mkind == TrialStore.Copy.Kind.VALID) {
            return marker.record.copy();
        }
        return null;
    }

    /**
     * Each field keeps the value least favourable to the trial: the earliest start, the
     * latest observation, and any denial recorded in either copy.
     */
    private static TrialRecord combine(TrialRecord a, TrialRecord b) {
        TrialRecord source;
        if (a.hasTrial() && b.hasTrial()) {
            // On equal starts the preferences copy is kept; the trial id follows whichever copy
            // started earlier.
            source = a.startedAt <= b.startedAt ? a : b;
        } else {
            source = a.hasTrial() ? a : b;
        }
        TrialRecord merged = source.copy();
        merged.lastSeenAt = Math.max(a.lastSeenAt, b.lastSeenAt);
        merged.paidActivationSeen = a.paidActivationSeen || b.paidActivationSeen;
        merged.revoked = a.revoked || b.revoked;
        return merged;
    }

    private void persist(TrialRecord merged, TrialStore.Copy preferences, TrialStore.Copy marker,
                         Set<TrialStatus.Notice> notices) {
        boolean succeeded = true;
        if (needsWrite(preferences, merged)) {
            boolean wrote = store.writePreferences(merged);
            // Any failed write sets NOT_PERSISTED even if the other location was written.
            succeeded &= wrote;
            if (wrote && preferences.kind == TrialStore.Copy.Kind.ABSENT
                    && marker.kind == TrialStore.Copy.Kind.VALID) {
                notices.add(TrialStatus.Notice.COPY_RESTORED);
            }
        }
        if (needsWrite(marker, merged)) {
            boolean wrote = store.writeMarker(merged);
            succeeded &= wrote;
            if (wrote && marker.kind == TrialStore.Copy.Kind.ABSENT
                    && preferences.kind == TrialStore.Copy.Kind.VALID) {
                notices.add(TrialStatus.Notice.COPY_RESTORED);
            }
        }
        if (!succeeded) {
            notices.add(TrialStatus.Notice.NOT_PERSISTED);
        }
    }

    private static boolean needsWrite(TrialStore.Copy copy, TrialRecord merged) {
        if (copy.kind == TrialStore.Copy.Kind.UNREADABLE
                || copy.kind == TrialStore.Copy.Kind.UNAVAILABLE) {
            // Unreadable or unavailable copies are left untouched.
            return false;
        }
        if (copy.kind == TrialStore.Copy.Kind.ABSENT) {
            return true;
        }
        TrialRecord stored = copy.record;
        // The stored and merged records are compared with lastSeenAt ignored, so a change to any
        // other field forces a write.
        TrialRecord sameObservation = merged.copy();
        sameObservation.lastSeenAt = stored.lastSeenAt;
        if (!sameObservation.equals(stored)) {
            return true;
        }
        // Advances of the observed time are written once they reach the resolution.
        long advance = merged.lastSeenAt - stored.lastSeenAt;
        // Smaller advances are skipped to cut down on writes, which can lose up to a minute of
        // observed time between runs.
        if (advance >= OBSERVED_TIME_RESOLUTION.toMillis()) {
            return true;
        }
        // The observation that reaches the expiry is always written, so the expiry is kept.
        long expiry = expiryMillis(merged);
        // For example, stored lastSeenAt is 30s before expiry and merged is 10s after: the advance
        // is below a minute, but it is still written so expiry persists.
        return merged.hasTrial() && stored.lastSeenAt < expiry && merged.lastSeenAt >= expiry;
    }

    private static TrialStatus evaluate(TrialRecord record, Set<TrialStatus.Notice> notices) {
        Instant startedAt = record.hasTrial() ? Instant.ofEpochMilli(record.startedAt) : null;
        Instant expiresAt = startedAt != null ? startedAt.plus(TRIAL_LENGTH) : null;

        // CONSUMED is checked first, so a paid activation outranks revocation and expiry.
        if (record.paidActivationSeen) {
            // A paid activation ends any trial, whether started before it or not.
            return new TrialStatus(TrialStatus.State.CONSUMED, startedAt, expiresAt, Duration.ZERO, notices);
        }
        if (record.revoked || !record.hasTrial()) {
            return new TrialStatus(TrialStatus.State.INVALID, startedAt, expiresAt, Duration.ZERO, notices);
        }
        // Expiry is inclusive: at exactly start plus 14 days the trial reads as expired.
        if (record.lastSeenAt >= expiryMillis(record)) {
            return new TrialStatus(TrialStatus.State.EXPIRED, startedAt, expiresAt, Duration.ZERO, notices);
        }
        Duration remaining = Duration.ofMillis(expiryMillis(record) - record.lastSeenAt);
        return new TrialStatus(TrialStatus.State.ACTIVE, startedAt, expiresAt, remaining, notices);
    }

    private static long expiryMillis(TrialRecord record) {
        return record.startedAt + TRIAL_LENGTH.toMillis();
    }
}
