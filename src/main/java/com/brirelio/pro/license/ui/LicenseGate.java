package com.brirelio.pro.license.ui;

import com.brirelio.pro.license.LicenseService;
import com.brirelio.pro.license.LicenseSnapshot;
import com.brirelio.pro.license.LicenseStatus;
import com.brirelio.pro.license.ProEntitlement;
import com.brirelio.pro.license.TrialService;
import com.brirelio.pro.license.TrialStatus;
import com.brirelio.pro.license.lemonsqueezy.LemonSqueezyConfig;
import com.brirelio.view.AppDialogs;
import com.brirelio.view.AppLinks;
import com.brirelio.view.ExternalLinks;

import java.awt.Dialog;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * The SEPA Generator Pro licensing gate, run before the main window opens and again when the trial
 * ends while the program runs: it lets the program in only when {@link ProEntitlement#decide}
 * allows use, and otherwise shows the screen that fits the state until the user is licensed or
 * quits.
 *
 * <p>Every choice does its own work and is then followed by a fresh decision; no button lets the
 * program in by itself, and the trial starts only when the user clicks to start it. The gate
 * holds no Swing code itself; the {@link Ui} draws it ({@link SwingUi} in the program).
 */
public final class LicenseGate {

    private static final Logger LOGGER = Logger.getLogger(LicenseGate.class.getName());

    /** What the user picked on a gate screen; {@link #QUIT} also stands for closing it. */
    public enum Choice { QUIT, START_TRIAL, ENTER_KEY, BUY, LOCAL_DATA, CONTACT_SUPPORT, CHECK_AGAIN }

    /** The gate's screens; {@link LicenseGateDialog#contentFor} holds their words and actions. */
    public enum Screen {
        /** No license and no trial yet: the trial may be started. */
        WELCOME,
        /** The trial has run out. */
        TRIAL_EXPIRED,
        /** The trial record could not be read or trusted. */
        TRIAL_UNVERIFIED,
        /** A license was used here before, or the license on record does not allow use. */
        LICENSE_REQUIRED
    }

    /** How the gate talks to the user; all calls come from the thread that runs the gate. */
    public interface Ui {
        /** Runs a blocking licence call and returns its result, keeping the user informed. */
        <T> T busy(Supplier<T> task);

        /**
         * Shows {@code screen} and returns the user's choice.
         *
         * @param message the license service's explanation of the state, or {@code null}
         */
        Choice choose(Screen screen, String message);

        /** Asks for a license key and activates it; the gate decides again afterwards. */
        void enterKey(LicenseService service, TrialService trial);

        /** Opens the checkout page. */
        void openCheckout();

        /** Shows where the user's local data is. */
        void showLocalData();

        /** Opens the support page. */
        void contactSupport();

        /** Reports a failure the user must know about. */
        void showError(String title, String message);
    }

    private LicenseGate() {
    }

    /**
     * Runs the gate until use is allowed or the user quits.
     *
     * @return {@code true} only when a fresh entitlement decision allows use; {@code false} when
     *         the user quits or the gate itself fails
     */
    public static boolean run(LicenseService service, TrialService trial, Ui ui) {
        try {
            // A due heartbeat is checked online first, so a license past its offline grace gets a
            // retry on every start.
            LicenseSnapshot snapshot = ui.busy(service::revalidateIfDue);
            while (true) {
                // The trial is read even when a license is on record, which records the paid
                // activation in the trial state.
                TrialStatus trialStatus = readTrial(trial);
                if (ProEntitlement.decide(snapshot.status(), trialStatus).allowsUse()) {
                    return true;
                }
                Choice choice = ui.choose(screenFor(snapshot.status(), trialStatus), snapshot.message());
                switch (choice) {
                    case START_TRIAL:
                        TrialStatus started = trial.start();
                        if (!started.isActive()
                                && started.notices().contains(TrialStatus.Notice.NOT_PERSISTED)) {
                            ui.showError("Free trial", "The free trial could not be saved on this"
                                    + " computer, so it could not be started. Please check that your"
                                    + " home folder can be written to and try again.");
                        }
                        break;
                    case ENTER_KEY:
                        ui.enterKey(service, trial);
                        break;
                    case BUY:
                        ui.openCheckout();
                        break;
                    case LOCAL_DATA:
                        ui.showLocalData();
                        break;
                    case CONTACT_SUPPORT:
                        ui.contactSupport();
                        break;
                    case CHECK_AGAIN:
                        snapshot = ui.busy(service::revalidate);
                        continue;
                    default:
                        return false;
                }
                snapshot = service.current();
            }
        } catch (RuntimeException | LinkageError failure) {
            // A gate that cannot finish refuses: the program must not run on a failed check.
            LOGGER.log(Level.SEVERE, "The license check failed; use is refused", failure);
            return false;
        }
    }

    /** The screen for a state that does not allow use. */
    static Screen screenFor(LicenseStatus paid, TrialStatus trial) {
        if (paid != LicenseStatus.NOT_ACTIVATED) {
            return Screen.LICENSE_REQUIRED;
        }
        if (trial == null) {
            return Screen.TRIAL_UNVERIFIED;
        }
        switch (trial.state()) {
            case AVAILABLE:
                return Screen.WELCOME;
            case EXPIRED:
                return Screen.TRIAL_EXPIRED;
            case INVALID:
                return Screen.TRIAL_UNVERIFIED;
            default:
                return Screen.LICENSE_REQUIRED;
        }
    }

    /** A trial that cannot be read counts as unverified, never as running. */
    static TrialStatus readTrial(TrialService trial) {
        try {
            return trial.status();
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "Trial status could not be read ({0})", e.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Runs a blocking licence call off the event dispatch thread behind a small modal "Checking"
     * dialog; on any other thread it simply runs the call.
     */
    static <T> T whileChecking(Window owner, Supplier<T> task) {
        if (!SwingUtilities.isEventDispatchThread()) {
            return task.get();
        }
        JDialog wait = new JDialog(owner, "SEPA Generator Pro", Dialog.ModalityType.APPLICATION_MODAL);
        wait.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        JPanel panel = new JPanel(new MigLayout("insets 20 24 20 24, wrap 1", "[grow,fill]"));
        panel.add(new JLabel("Checking your license…"));
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        panel.add(bar, "w 260!");
        wait.setContentPane(panel);
        wait.pack();
        wait.setResizable(false);
        wait.setLocationRelativeTo(owner);

        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                result.set(task.get());
            } catch (RuntimeException | Error e) {
                failure.set(e);
            } finally {
                // Queued on the event dispatch thread, which is busy until setVisible below has
                // started the dialog's own event loop, so the dialog is never closed before it opens.
                SwingUtilities.invokeLater(wait::dispose);
            }
        }, "license-check");
        worker.setDaemon(true);
        worker.start();
        wait.setVisible(true);
        Throwable thrown = failure.get();
        if (thrown instanceof RuntimeException) {
            throw (RuntimeException) thrown;
        }
        if (thrown instanceof Error) {
            throw (Error) thrown;
        }
        return result.get();
    }

    /** The gate drawn with {@link LicenseGateDialog} and the program's own dialogs. */
    public static final class SwingUi implements Ui {

        private final Window owner;

        /** {@code owner} may be {@code null} before the main window exists. */
        public SwingUi(Window owner) {
            this.owner = owner;
        }

        @Override
        public <T> T busy(Supplier<T> task) {
            return whileChecking(owner, task);
        }

        @Override
        public Choice choose(Screen screen, String message) {
            // A license on record that needs attention says why first and offers to check it
            // again online, before the gate screen with its other ways in.
            if (message != null && screen == Screen.LICENSE_REQUIRED) {
                int answer = AppDialogs.confirm(owner, "License check",
                        message + "\n\n" + LicenseGateDialog.label(Choice.CHECK_AGAIN) + " now?",
                        AppDialogs.Kind.WARNING, JOptionPane.YES_NO_OPTION);
                if (answer == JOptionPane.YES_OPTION) {
                    return Choice.CHECK_AGAIN;
                }
            }
            return LicenseGateDialog.choose(owner, screen);
        }

        @Override
        public void enterKey(LicenseService service, TrialService trial) {
            // The form with the trial records the paid activation, which ends the trial for good.
            ActivationDialog.showAndActivate(owner, service, trial);
        }

        @Override
        public void openCheckout() {
            ExternalLinks.open(LemonSqueezyConfig.CHECKOUT_URL, owner);
        }

        @Override
        public void showLocalData() {
            LocalDataDialog.show(owner);
        }

        @Override
        public void contactSupport() {
            ExternalLinks.open(AppLinks.PRO_SUPPORT, owner);
        }

        @Override
        public void showError(String title, String message) {
            AppDialogs.show(owner, title, message, AppDialogs.Kind.ERROR);
        }
    }
}
