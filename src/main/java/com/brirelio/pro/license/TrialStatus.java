package com.brirelio.pro.license;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Immutable point-in-time trial state.
 *
 * <p>The status explains itself through {@linkplain #state() a state}, {@linkplain #notices()
 * notices} and {@linkplain #remaining() remaining time}.
 */
public final class TrialStatus {

    public enum State {

        /** No trial history; starting one is allowed. */
        AVAILABLE,

        /** A trial is running. */
        ACTIVE,

        /** This trial has run out. */
        EXPIRED,

        /** A paid activation has been observed on this machine; the trial is consumed. */
        CONSUMED,

        /** The trial state could not be trusted; fail closed. */
        INVALID
    }

    /** Information about the trial state that may be worth surfacing. */
    public enum Notice {
        /** One location was empty and was rebuilt from the other. */
        COPY_RESTORED,
        /** A stored copy could not be read or its location was unavailable. */
        COPY_UNREADABLE,
        /** The copies described two different trials, which is treated as tampering. */
        CONFLICTING_TRIALS,
        /** The system clock stands before the last observation; the trial is paused. */
        CLOCK_BEHIND,
        /** The state could not be written to every location. */
        NOT_PERSISTED
    }

    private final State state;
    private final Instant startedAt;
    private final Instant expiresAt;
    private final Duration remaining;
    private final Set<Notice> notices;

    TrialStatus(State state, Instant startedAt, Instant expiresAt, Duration remaining,
                Set<Notice> notices) {
        this.state = state;
        this.startedAt = startedAt;
        this.expiresAt = expiresAt;
        // A remaining time is kept only for ACTIVE, so any other state always reports zero.
        this.remaining = state == State.ACTIVE ? remaining : Duration.ZERO;
        // The notices are copied because the caller's set is mutable; EnumSet.copyOf would fail on
        // an empty plain collection, hence the empty branch.
        this.notices = notices.isEmpty()
                ? Collections.emptySet() : Collections.unmodifiableSet(EnumSet.copyOf(notices));
    }

    public State state() {
        return state;
    }

    /** True while a trial is running. */
    public boolean isActive() {
        return state == State.ACTIVE;
    }

    /** Null when no trial is on record. */
    public Instant startedAt() {
        return startedAt;
    }

    /** Null when no trial is on record. */
    public Instant expiresAt() {
        return expiresAt;
    }

    /** Time left; {@link Duration#ZERO} when the trial is not running. */
    public Duration remaining() {
        return remaining;
    }

    /** The remaining time rounded up to whole days. */
    public long daysRemaining() {
        long days = remaining.toDays();
        // The value is rounded up: 2 days 1 hour gives 3, and exactly 2 days gives 2.
        return remaining.minusDays(days).isZero() ? days : days + 1;
    }

    /** Short text for the remaining time; under a day left it reads "last day". */
    public String remainingText() {
        // Under a day daysRemaining would read 1, so this text is used instead of "1 day left".
        if (remaining.compareTo(Duration.ofDays(1)) < 0) {
            return "last day";
        }
        long days = daysRemaining();
        return days + (days == 1 ? " day left" : " days left");
    }

    public Set<Notice> notices() {
        return notices;
    }

    @Override
    public String toString() {
        return "TrialStatus{" + state + ", startedAt=" + startedAt + ", expiresAt=" + expiresAt
                + ", remaining=" + remaining + ", notices=" + notices + '}';
    }
}
