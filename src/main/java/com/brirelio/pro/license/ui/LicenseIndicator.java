package com.brirelio.pro.license.ui;

import com.brirelio.pro.license.LicenseSnapshot;
import com.brirelio.pro.license.LicenseStatus;
import com.brirelio.pro.license.ProEntitlement;
import com.brirelio.pro.license.ProLicensing;
import com.brirelio.pro.license.TrialStatus;
import com.brirelio.view.AppDialogs;
import com.brirelio.view.CriticalOperations;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Toolbar button summarising the license at a glance — {@code "License"} while a license is fully in
 * order, the free trial's countdown (in the warning style in its last three days) or
 * {@code "Trial ended"} once it ran out, and a license warning when periodic revalidation fails
 * — click to manage it.
 *
 * <p>While the free trial runs it counts down, checking every minute and re-reading the trial file
 * at most every ten minutes; the trial is read off the event dispatch thread.
 */
public final class LicenseIndicator extends JButton {

    /** FlatLaf pill style for the normal state. */
    private static final String STYLE_NORMAL =
            "arc: 999; font: -1; margin: 3,12,3,12; toolbar.margin: 3,12,3,12; focusWidth: 0; innerFocusWidth: 0;"
                    + " borderWidth: 1; background: null;"
                    + " borderColor: $Component.borderColor;"
                    + " foreground: $Label.disabledForeground;"
                    + " hoverBackground: fade($Label.foreground,10%);"
                    + " pressedBackground: fade($Label.foreground,18%);";
    private static final String STYLE_ATTENTION =
            "arc: 999; font: -1; margin: 3,12,3,12; toolbar.margin: 3,12,3,12; focusWidth: 0; innerFocusWidth: 0;"
                    + " borderWidth: 1; background: null;"
                    + " borderColor: $App.warningColor;"
                    + " foreground: $App.warningColor;"
                    + " hoverBackground: fade($App.warningColor,15%);"
                    + " pressedBackground: fade($App.warningColor,25%);";

    /** At or below this much trial remaining the pill switches to the warning style. */
    private static final Duration TRIAL_ATTENTION = Duration.ofDays(3);
    /** While the pill shows a countdown, how often to check whether it should expire. */
    private static final Duration TRIAL_CHECK = Duration.ofMinutes(1);
    /** How long a trial read is trusted before the trial file is read again. */
    private static final Duration TRIAL_REREAD = Duration.ofMinutes(10);

    /** How often a deferred trial-end gate re-tries while a task runs or a modal dialog is up. */
    private static final int GATE_RETRY_MILLIS = 1500;

    private final Component dialogParent;
    private final Runnable exitApplication;
    private final Timer trialRefresh;
    private final Timer gateRetry;
    private final TrialSessionGuard sessionGuard;

    /** The paid snapshot as last received; kept to re-render when the trial state arrives. */
    private LicenseSnapshot paid;
    /** The trial state as last read; {@code null} while unread or no longer active. */
    private TrialStatus trial;
    /** When {@code trial} was last read. */
    private Instant trialReadAt = Instant.EPOCH;

    /** {@code dialogParent} anchors every dialog this indicator opens. */
    public LicenseIndicator(Component dialogParent, Runnable exitApplication) {
        super("License");
        this.dialogParent = dialogParent;
        this.exitApplication = exitApplication;
        // One-shot with its delay set on each schedule, so only one trial check is ever pending.
        trialRefresh = new Timer(0, e -> checkTrial());
        trialRefresh.setRepeats(false);
        sessionGuard = new TrialSessionGuard(new SessionHost());
        // One-shot: the guard calls retryLater again while it still has to wait, and restart
        // collapses repeated calls into one.
        gateRetry = new Timer(GATE_RETRY_MILLIS, e -> sessionGuard.enforce());
        gateRetry.setRepeats(false);
        if (dialogParent instanceof Window) {
            // Coming back to the app with a deferred gate pending enforces it at once.
            ((Window) dialogParent).addWindowListener(new WindowAdapter() {
                @Override
                public void windowActivated(WindowEvent e) {
                    if (sessionGuard.isPending()) {
                        SwingUtilities.invokeLater(sessionGuard::enforce);
                    }
                }
            });
        }
        setFocusable(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setToolTipText("Manage your SEPA Generator Pro license");
        applyStyle(false);
        addActionListener(e -> openManagement());
    }

    /**
     * Updates the label and tooltip from the paid snapshot. Never blocks, so callers may use it
     * from the event dispatch thread.
     */
    public void apply(LicenseSnapshot snapshot) {
        paid = snapshot;
        render();
    }

    /** Paints the pill from the last paid snapshot and the known trial state; cheap, never blocks. */
    private void render() {
        if (paid == null) {
            return;
        }
        // Trial wins over the paid state only when the entitlement decision says so; trial is
        // non-null on this branch.
        if (ProEntitlement.decide(paid.status(), trial) == ProEntitlement.TRIAL) {
            setText("Trial: " + trial.remainingText());
            setToolTipText("Free trial ends " + formatDateTime(trial.expiresAt())
                    + ". Click to buy or enter a license key.");
            // Three days or less remaining switches to the warning style; e.g. 2 days 23 hours is
            // warned, 3 days 1 hour is not.
            applyStyle(trial.remaining().compareTo(TRIAL_ATTENTION) <= 0);
        } else if (paid.status() == LicenseStatus.ACTIVE_GRACE) {
            long days = paid.graceDaysRemaining();
            // Zero or negative grace days show no count; e.g. 1 gives "License check needed (1
            // day)", 4 gives "(4 days)".
            setText("License check needed" + (days > 0 ? " (" + days + (days == 1 ? " day)" : " days)") : ""));
            setToolTipText(paid.message());
            applyStyle(true);
        } else if (sessionGuard.isPending() && !paid.allowsUse()) {
            // The trial ended this session and its gate is still pending.
            setText("Trial ended");
            setToolTipText("Your free trial has ended. Click to buy or enter a license key.");
            applyStyle(true);
        } else {
            setText("License");
            setToolTipText("Manage your SEPA Generator Pro license");
            applyStyle(false);
        }
        // The text length changes, so the toolbar must re-lay out the pill.
        revalidate();
        repaint();
    }

    private void applyStyle(boolean attention) {
        // FlatLaf style keys live on the JButton UI delegate, so they apply to this subclass.
        putClientProperty("FlatLaf.style", attention ? STYLE_ATTENTION : STYLE_NORMAL);
    }

    /**
     * Paints the cached snapshot instantly, then refreshes — the trial read hops to a background
     * thread and, when validation is due, the paid key is revalidated in the background.
     */
    public void startBackgroundRevalidation() {
        apply(ProLicensing.service().current());
        refreshTrialAsync();
        // The cached snapshot and trial are always painted; only the network revalidation depends
        // on being due.
        if (!ProLicensing.service().isValidationDue()) {
            return;
        }
        ProLicensing.service().revalidateInBackground(snapshot -> {
            apply(snapshot);
            if (snapshot.status() == LicenseStatus.EXPIRED || snapshot.status() == LicenseStatus.INVALID) {
                AppDialogs.show(dialogParent, "License problem", snapshot.message(), AppDialogs.Kind.WARNING);
            }
        });
    }

    private boolean trialInUse() {
        return paid != null && ProEntitlement.decide(paid.status(), trial) == ProEntitlement.TRIAL;
    }

    /**
     * Re-reads the trial when it is not in use, has reached its end or the last read is too old;
     * otherwise schedules the next check.
     */
    private void checkTrial() {
        Instant now = Instant.now();
        // Re-read when the trial is not in use, has expired, or the last read is ten minutes or
        // more old; otherwise only reschedule.
        if (!trialInUse() || !now.isBefore(trial.expiresAt()) || !now.isBefore(trialReadAt.plus(TRIAL_REREAD))) {
            refreshTrialAsync();
        } else {
            scheduleTrialCheck();
        }
    }

    /** Next watch is the trial's end or one interval away, whichever is nearer. */
    private void scheduleTrialCheck() {
        // One second past the end so the check lands after expiry; e.g. 30 s left gives 31 000 ms,
        // capped at 60 000 and floored at 1 000.
        long untilEnd = Duration.between(Instant.now(), trial.expiresAt()).toMillis() + 1000;
        // The int cast is safe because the value is bounded to between 1 000 and 60 000.
        trialRefresh.setInitialDelay((int) Math.max(1000, Math.min(TRIAL_CHECK.toMillis(), untilEnd)));
        trialRefresh.restart();
    }

    private void refreshTrialAsync() {
        // Stops any pending check so a re-read and a timer check cannot overlap.
        trialRefresh.stop();
        // The trial file is read only when no paid license is activated; otherwise the trial is
        // cleared at once.
        if (paid != null && paid.status() == LicenseStatus.NOT_ACTIVATED) {
            Thread worker = new Thread(() -> {
                TrialStatus status;
                try {
                    status = ProLicensing.trial().status();
                } catch (RuntimeException e) {
                    // An unreadable trial is reported as no status.
                    status = null;
                }
                TrialStatus result = status;
                SwingUtilities.invokeLater(() -> applyTrial(result));
            }, "trial-status");
            worker.setDaemon(true);
            worker.start();
        } else {
            trial = null;
            render();
        }
    }

    private void applyTrial(TrialStatus status) {
        Instant now = Instant.now();
        // A read that ends the trial is applied even when it returned no status.
        boolean ended = paid != null && TrialSessionGuard.hasEnded(paid.status(), trial, status, now);
        // A failed read keeps the last known trial while it is still in use, so one read error
        // does not hide the countdown.
        if (status != null || ended || !trialInUse()) {
            trial = status;
            trialReadAt = now;
        }
        render();
        if (ended) {
            // Notified only after state and render, so the guard sees the cleared trial when it
            // enforces.
            sessionGuard.trialEnded();
            // Re-render now that the guard knows the trial ended.
            render();
        } else if (trialInUse()) {
            scheduleTrialCheck();
        }
    }

    private static String formatDateTime(Instant instant) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(instant.toEpochMilli()));
    }

    private Window ownerWindow() {
        // Falls back to dialogParent while the button is not yet in a window.
        Window owner = SwingUtilities.getWindowAncestor(this);
        if (owner == null && dialogParent instanceof Window) {
            owner = (Window) dialogParent;
        }
        return owner;
    }

    private void openManagement() {
        // The frame is shown first; the cache is re-read afterwards on the assumption that
        // setVisible blocks while it is open.
        LicenseFrame frame = new LicenseFrame(ownerWindow(), exitApplication);
        frame.setVisible(true);
        // Repaint from the fresh cache immediately, then re-read the trial — activating/deactivating
        // may have changed either side of the state.
        apply(ProLicensing.service().current());
        refreshTrialAsync();
    }

    /** Whether any modal dialog is showing, so no gate may pop behind it. */
    private static boolean modalDialogOpen() {
        for (Window window : Window.getWindows()) {
            // Hidden and modeless dialogs do not block a gate.
            if (window instanceof Dialog && window.isShowing()
                    && ((Dialog) window).getModalityType() != Dialog.ModalityType.MODELESS) {
                return true;
            }
        }
        return false;
    }

    /** Wires UI state to the {@link TrialSessionGuard}. */
    private final class SessionHost implements TrialSessionGuard.Host {

        @Override
        public boolean mustWait() {
            // Waiting during a critical operation or a modal dialog avoids interrupting work or
            // opening a gate behind another dialog.
            return CriticalOperations.inProgress() || modalDialogOpen();
        }

        @Override
        public boolean runGate() {
            return LicenseGate.run(ProLicensing.service(), ProLicensing.trial(),
                    new LicenseGate.SwingUi(ownerWindow()));
        }

        @Override
        public void retryLater() {
            gateRetry.restart();
        }

        @Override
        public void resumed() {
            apply(ProLicensing.service().current());
            refreshTrialAsync();
        }

        @Override
        public void exitApplication() {
            // Renders once more before exiting, with the final state.
            render();
            exitApplication.run();
        }
    }
}
