package com.brirelio.pro.license;

import java.util.concurrent.TimeUnit;

/** Heartbeat and offline-grace policy; the current time is always passed in. */
public final class LicensePolicy {

    /** How often a committed activation is re-validated. */
    public static final long VALIDATION_INTERVAL_DAYS = 7;

    /** How long the last positive validation keeps a license usable without a server. */
    public static final long OFFLINE_GRACE_DAYS = 30;

    /** How far before the grace expiry the warning is shown. */
    public static final long GRACE_WARNING_DAYS = 7;

    /** Where the locally-stored last positive validation sits against the offline grace window. */
    public enum Grace {
        /** Within grace, more than {@value LicensePolicy#GRACE_WARNING_DAYS} days remain. */
        OK,
        /** Within grace, at most {@value LicensePolicy#GRACE_WARNING_DAYS} days remain. */
        WARNING,
        /** The grace window has elapsed since the last positive validation. */
        EXPIRED
    }

    private LicensePolicy() {
    }

    /** Whether a re-validation is due at {@code nowEpochMillis}. */
    public static boolean isValidationDue(long lastValidatedAtEpochMillis, long nowEpochMillis) {
        // When the clock runs behind the last validation, validation is reported due at once.
        if (nowEpochMillis < lastValidatedAtEpochMillis) {
            // The clock moved backwards; trust no "not due yet" answer.
            return true;
        }
        return nowEpochMillis - lastValidatedAtEpochMillis >= TimeUnit.DAYS.toMillis(VALIDATION_INTERVAL_DAYS);
    }

    /** Where {@code nowEpochMillis} sits against the offline grace window. */
    public static Grace grace(long lastValidatedAtEpochMillis, long nowEpochMillis) {
        // elapsed is clamped at 0, so a backwards clock counts as just validated for grace.
        long elapsed = elapsed(lastValidatedAtEpochMillis, nowEpochMillis);
        long graceMillis = TimeUnit.DAYS.toMillis(OFFLINE_GRACE_DAYS);
        if (elapsed >= graceMillis) {
            return Grace.EXPIRED;
        }
        // With 30 grace days and 7 warning days, WARNING begins 23 days after the last validation
        // and EXPIRED at 30.
        long warningFromMillis = graceMillis - TimeUnit.DAYS.toMillis(GRACE_WARNING_DAYS);
        return elapsed >= warningFromMillis ? Grace.WARNING : Grace.OK;
    }

    /** Days left before grace expires, rounded down; 0 once expired. */
    public static long graceDaysRemaining(long lastValidatedAtEpochMillis, long nowEpochMillis) {
        long remaining = TimeUnit.DAYS.toMillis(OFFLINE_GRACE_DAYS)
                - elapsed(lastValidatedAtEpochMillis, nowEpochMillis);
        // Rounded down, e.g. 29.5 days elapsed leaves 0.5 days, reported as 0.
        return remaining <= 0 ? 0 : TimeUnit.MILLISECONDS.toDays(remaining);
    }

    private static long elapsed(long lastValidatedAtEpochMillis, long nowEpochMillis) {
        return Math.max(0, nowEpochMillis - lastValidatedAtEpochMillis);
    }
}
