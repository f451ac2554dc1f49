package com.brirelio.pro.license.ui;

import com.brirelio.pro.license.LicenseStatus;
import com.brirelio.pro.license.ProEntitlement;
import com.brirelio.pro.license.TrialStatus;

import java.time.Instant;

/**
 * Enforces the end of a trial while the application is already open: once the trial ends, the
 * licensing gate is shown and the session either resumes licensed or exits.
 *
 * <p>Contains no Swing code; the host supplies whether it must wait and how to show the gate.</p>
 */
final class TrialSessionGuard {

    /** Coupling to the frame the gate is shown over. */
    interface Host {
        /** True while enforcement has to be postponed. */
        boolean mustWait();

        /** Shows the licensing gate; returns whether the user came back licensed. */
        boolean runGate();

        /** Calls enforcement again later. */
        void retryLater();

        /** The gate came back licensed. */
        void resumed();

        /** The gate was dismissed without a licence: the session ends. */
        void exitApplication();
    }

    private final Host host;
    private boolean pending;
    /** Re-entrancy latch: enforcement can be requested again while the gate it triggered is showing. */
    private boolean gateShowing;
    /** Once true the session is ending; later triggers are inert. */
    private boolean exiting;

    TrialSessionGuard(Host host) {
        this.host = host;
    }

    /**
     * Whether the trial in use has ended. Only applies while the session runs on the trial; with no
     * freshly read status, the expiry time of the trial in use decides.
     */
    static boolean hasEnded(LicenseStatus paid, TrialStatus inUse, TrialStatus read, Instant now) {
        // A session not running on the trial (for example a paid licence decides) never counts as
        // ended here.
        if (inUse == null || ProEntitlement.decide(paid, inUse) != ProEntitlement.TRIAL) {
            return false;
        }
        // With no fresh status, the trial ends at its expiry instant inclusive: now == expiresAt
        // already counts as ended.
        if (read == null) {
            return !now.isBefore(inUse.expiresAt());
        }
        // A fresh status is judged together with the paid licence, so a licence bought meanwhile
        // keeps the session usable.
        return !ProEntitlement.decide(paid, read).allowsUse();
    }

    /** Requests enforcement; safe to call redundantly. */
    void trialEnded() {
        // pending is set before enforce() so a postponed run can be retried through retryLater().
        pending = true;
        enforce();
    }

    boolean isPending() {
        return pending;
    }

    void enforce() {
        // Blocks re-entry while the gate is open and makes every trigger inert once exiting.
        if (!pending || gateShowing || exiting) {
            return;
        }
        if (host.mustWait()) {
            host.retryLater();
            return;
        }
        gateShowing = true;
        boolean licensed;
        try {
            licensed = host.runGate();
        } catch (RuntimeException unexpected) {
            // Any failure of the gate counts as a dismissal.
            licensed = false;
        } finally {
            // Cleared in finally so even an Error from the gate does not leave the latch stuck.
            gateShowing = false;
        }
        if (licensed) {
            pending = false;
            host.resumed();
        } else {
            // exiting is set before exitApplication() so triggers fired during shutdown return at
            // once; pending stays true.
            exiting = true;
            host.exitApplication();
        }
    }
}
