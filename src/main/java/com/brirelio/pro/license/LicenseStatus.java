package com.brirelio.pro.license;

/**
 * The states the licensing UI reasons about.
 */
public enum LicenseStatus {

    /** No activation has been committed on this device. */
    NOT_ACTIVATED,

    /** An activation exists and is recently verified or still well within the offline grace window. */
    ACTIVE,

    /**
     * The activation is committed but the last positive validation is older than the interval and
     * at most {@code LicensePolicy.GRACE_WARNING_DAYS} days of the offline grace window remain.
     * Conversion keeps working; the UI warns.
     */
    ACTIVE_GRACE,

    /**
     * The offline grace window elapsed without a successful validation. A successful
     * re-validation restores {@link #ACTIVE}.
     */
    GRACE_EXPIRED,

    /** The provider reported the key as expired. */
    EXPIRED,

    /** The provider denied the key or its usage for a reason other than expiry. */
    INVALID,

    /** The activation was released; the license can be used on another computer. */
    DEACTIVATED;

    /** Whether conversion may run in this state. */
    public boolean allowsUse() {
        // Every other status blocks conversion, including GRACE_EXPIRED, which a positive
        // revalidation can still restore to ACTIVE.
        return this == ACTIVE || this == ACTIVE_GRACE;
    }
}
