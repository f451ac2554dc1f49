package com.brirelio.pro.license;

/**
 * What the user is currently allowed to use.
 *
 * <p>The licensing model is two-tier: a paid LemonSqueezy license and a local trial.
 * {@link #decide} returns {@link #PAID_LICENSE} whenever a paid activation is usable. The
 * trial only grants use while the license is not activated at all.
 *
 * @see #decide(LicenseStatus, TrialStatus)
 * @see TrialService
 */
public enum ProEntitlement {

    /** A paid activation is usable right now. */
    PAID_LICENSE,

    /** A local trial is active and no license is activated. */
    TRIAL,

    /** Neither is available; the user is blocked from Pro functionality. */
    NONE;

    /**
     * Merges the two independent states into the current entitlement.
     *
     * <p>A usable paid activation wins unconditionally. The trial grants use only when the
     * license is {@link LicenseStatus#NOT_ACTIVATED} and the trial is active.
     *
     * @param license the current LemonSqueezy state; may be {@code null}
     * @param trial   the current trial state; may be {@code null}
     */
    public static ProEntitlement decide(LicenseStatus license, TrialStatus trial) {
        // A usable paid license is checked first, so it wins even when a trial is also running.
        if (license != null && license.allowsUse()) {
            return PAID_LICENSE;
        }
        // The trial counts only for NOT_ACTIVATED; any other non-usable license state, or a null
        // one, yields NONE even with an active trial.
        if (license == LicenseStatus.NOT_ACTIVATED && trial != null && trial.isActive()) {
            return TRIAL;
        }
        return NONE;
    }

    /** Whether this entitlement permits use. */
    public boolean allowsUse() {
        return this != NONE;
    }
}
