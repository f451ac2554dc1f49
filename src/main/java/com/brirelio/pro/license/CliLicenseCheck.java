/*
 * Decides whether one command-line conversion may run by combining the paid license with the
 * trial. It first asks the license service for a snapshot, which contacts the provider only when
 * the heartbeat is due. It then reads the trial status, treating a read failure as null, and lets
 * ProEntitlement choose the branch. Paid and trial decisions print an optional notice and return
 * true; every other decision prints a refusal and returns false.
 */
package com.brirelio.pro.license;

import java.io.PrintStream;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The SEPA Generator Pro entitlement gate for a CLI invocation: the paid branch is checked first,
 * then the trial branch.
 */
public final class CliLicenseCheck {
    private static final Logger LOGGER = Logger.getLogger(CliLicenseCheck.class.getName());
    /**
     * Always formats in UTC regardless of the machine's zone, as year-month-day, hour:minute, then
     * the literal "UTC".
     */
    private static final DateTimeFormatter TRIAL_END = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm 'UTC'").withZone(ZoneOffset.UTC);

    private CliLicenseCheck() {
    }

    /**
     * @return {@code true} when a conversion may run; {@code false} otherwise, with the reason printed.
     */
    public static boolean check(LicenseService service, TrialService trial) {
        return check(service, trial, System.out, System.err);
    }

    /**
     * Package-private overload that takes the output streams, so the printed text can be captured
     * instead of going to the console.
     */
    static boolean check(LicenseService service, TrialService trial, PrintStream out, PrintStream err) {
        // This may block on the provider when revalidation is due; otherwise it is a local read.
        LicenseSnapshot snapshot = service.revalidateIfDue();
        TrialStatus trialStatus = readTrial(trial);
        switch (ProEntitlement.decide(snapshot.status(), trialStatus)) {
            case PAID_LICENSE:
                // Only the grace state with a message adds a notice; a plain ACTIVE paid license
                // runs silently.
                if (snapshot.status() == LicenseStatus.ACTIVE_GRACE && snapshot.message() != null) {
                    out.println("Notice: " + snapshot.message());
                }
                return true;
            case TRIAL:
                err.println("SEPA Generator Pro free trial: " + trialStatus.remainingText()
                        + " (ends " + TRIAL_END.format(trialStatus.expiresAt()) + ").");
                return true;
            default:
                // Refusals split by license state: missing or released activations get activation
                // guidance on err, while denied or grace-expired ones print the snapshot message,
                // or a generic line if it has none, on out.
                switch (snapshot.status()) {
                    case NOT_ACTIVATED:
                    case DEACTIVATED:
                        err.println(notActivatedMessage(snapshot.status(), trialStatus));
                        break;
                    default:
                        String reason = snapshot.message() != null
                                ? snapshot.message()
                                : "The SEPA Generator Pro license is not valid on this computer.";
                        out.println(reason);
                        break;
                }
                return false;
        }
    }

    private static String notActivatedMessage(LicenseStatus paid, TrialStatus trial) {
        String activate = "Start SEPA Generator Pro without arguments to enter your license key.";
        // Trial-specific wording is used only when nothing was ever activated and the trial status
        // could be read; DEACTIVATED or a null trial gets the generic text.
        if (paid != LicenseStatus.NOT_ACTIVATED || trial == null) {
            return "SEPA Generator Pro is not activated on this computer. " + activate;
        }
        // AVAILABLE offers the free trial, EXPIRED says it has ended, and any other trial state
        // falls back to the generic text.
        switch (trial.state()) {
            case AVAILABLE:
                return "SEPA Generator Pro is not activated on this computer. Start the application"
                        + " without arguments to start your 14-day free trial or enter your license key.";
            case EXPIRED:
                return "Your SEPA Generator Pro free trial has ended. " + activate;
            default:
                return "SEPA Generator Pro is not activated on this computer. " + activate;
        }
    }

    /** A trial read failure is logged and treated as no trial status. */
    private static TrialStatus readTrial(TrialService trial) {
        try {
            return trial.status();
        } catch (RuntimeException error) {
            // Only the exception's simple class name is logged, not its message, and only runtime
            // exceptions are caught here.
            LOGGER.log(Level.WARNING, "Trial status could not be read ({0})",
                    error.getClass().getSimpleName());
            return null;
        }
    }
}
