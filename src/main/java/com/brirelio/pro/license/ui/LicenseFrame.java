/*
 * Shows the license and trial state and offers actions that change it. Each call to refresh reads
 * a LicenseSnapshot, reads the trial only when no activation exists, and decides the entitlement.
 * It then rebuilds the status line, the optional message, the details card and which buttons are
 * visible, and repacks the window. The Enter key and Check again actions call the service and pass
 * the resulting snapshot back to refresh. Deactivating instead disposes this window and hands
 * control to LicenseGate.run. exitApplication runs only when the gate returns false.
 */
package com.brirelio.pro.license.ui;

import com.brirelio.pro.license.ActivationRecord;
import com.brirelio.pro.license.LicenseService;
import com.brirelio.pro.license.LicenseSnapshot;
import com.brirelio.pro.license.LicenseStatus;
import com.brirelio.pro.license.ProEntitlement;
import com.brirelio.pro.license.ProLicensing;
import com.brirelio.pro.license.TrialService;
import com.brirelio.pro.license.TrialStatus;
import com.brirelio.pro.license.lemonsqueezy.LemonSqueezyConfig;
import com.brirelio.view.AppDialogs;
import com.brirelio.view.AppLinks;
import com.brirelio.view.ExternalLinks;
import com.brirelio.view.custom.Cards;
import com.brirelio.view.custom.Links;
import com.brirelio.view.custom.ScreenFit;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * The license window the toolbar pill opens: the license or trial state, the key and this
 * device's activation, with the actions to enter a key, check the license again, deactivate this
 * device, buy, see the local data and contact support.
 *
 * <p>Modal despite its name, so the caller can re-read the state once {@code setVisible(true)}
 * returns. A deactivation leaves the running program without a license, so this window then runs
 * the {@link LicenseGate} again and ends the program when the gate refuses.
 */
public final class LicenseFrame extends JDialog {

    /**
     * Supplied by the caller and run only from gateAgain, when the gate refuses after a
     * deactivation or a local clear.
     */
    private final Runnable exitApplication;
    /**
     * Fetched once for this window; every refresh and every action goes through this service and
     * the trial service below.
     */
    private final LicenseService service = ProLicensing.service();
    private final TrialService trial = ProLicensing.trial();

    private final JLabel status = new JLabel();
    private final JLabel message = new JLabel();
    /**
     * Two columns, a dimmed name and its value; refresh empties and refills it on every call.
     */
    private final JPanel details = Cards.createCard(new MigLayout(
            "fillx, insets 12 16 12 16, wrap 2, gapy 4", "[][grow,fill]", ""));
    /**
     * Button texts come from the gate dialog, so each action has the same name in both windows.
     */
    private final JButton enterKey = new JButton(LicenseGateDialog.label(LicenseGate.Choice.ENTER_KEY));
    private final JButton checkAgain = new JButton(LicenseGateDialog.label(LicenseGate.Choice.CHECK_AGAIN));
    private final JButton deactivate = new JButton("Deactivate this device…");

    public LicenseFrame(Window owner, Runnable exitApplication) {
        super(owner, "SEPA Generator Pro license", Dialog.ModalityType.APPLICATION_MODAL);
        this.exitApplication = exitApplication;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel content = new JPanel(new MigLayout(
                "insets 20, fillx, wrap 1, gapy 6", "[grow,fill]", "[]2[]4[]10[]10[]14[]"));
        JLabel title = new JLabel("Your license");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 15f));
        status.setFont(status.getFont().deriveFont(Font.BOLD));
        content.add(title);
        content.add(status);
        content.add(message, "hidemode 3");
        content.add(details);
        content.add(createActionsRow());
        content.add(createButtonsRow(), "growx");
        setContentPane(content);
        // Escape closes the window the same way as Close.
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // The current snapshot is read again after the activation dialog returns, whatever the
        // result, so the window reflects what the dialog did.
        enterKey.addActionListener(e -> {
            ActivationDialog.showAndActivate(this, service, trial);
            refresh(service.current());
        });
        // The snapshot that whileChecking returns is shown directly, with no second read from the
        // service.
        checkAgain.addActionListener(e -> refresh(LicenseGate.whileChecking(this, service::revalidate)));
        deactivate.addActionListener(e -> deactivate());

        // refresh packs the window, so it runs before centring and screen fitting, which then see
        // the final size. A minimum height of 0 leaves the height to pack.
        refresh(service.current());
        setMinimumSize(new Dimension(480, 0));
        setLocationRelativeTo(owner);
        ScreenFit.fit(this);
    }

    private JComponent createActionsRow() {
        JPanel row = new JPanel(new MigLayout("insets 0, gapx 8", "", "[]"));
        row.setOpaque(false);
        row.add(enterKey, "hidemode 3");
        row.add(checkAgain, "hidemode 3");
        row.add(deactivate, "hidemode 3");
        return row;
    }

    private JComponent createButtonsRow() {
        // Links on the left, Close on the right, as in the gate dialog.
        JPanel row = new JPanel(new MigLayout("insets 0, gapx 8", "", "[]"));
        row.setOpaque(false);
        JButton buy = Links.linkButton(LicenseGateDialog.label(LicenseGate.Choice.BUY));
        buy.addActionListener(e -> ExternalLinks.open(LemonSqueezyConfig.CHECKOUT_URL, this));
        JButton localData = Links.linkButton(LicenseGateDialog.LOCAL_DATA_LABEL);
        localData.addActionListener(e -> LocalDataDialog.show(this));
        JButton support = Links.linkButton(LicenseGateDialog.label(LicenseGate.Choice.CONTACT_SUPPORT));
        support.addActionListener(e -> ExternalLinks.open(AppLinks.PRO_SUPPORT, this));
        row.add(buy);
        row.add(localData);
        row.add(support);
        // This empty label takes all spare width, which pushes Close to the right edge.
        row.add(new JLabel(), "growx, pushx");
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        row.add(close);
        // Enter triggers Close.
        getRootPane().setDefaultButton(close);
        return row;
    }

    /** Shows {@code snapshot} and, while no license is on record, the trial. */
    private void refresh(LicenseSnapshot snapshot) {
        ActivationRecord record = snapshot.record();
        // The trial is read only when no activation exists. For every other status trialStatus
        // stays null and the entitlement depends on the license status alone.
        TrialStatus trialStatus = snapshot.status() == LicenseStatus.NOT_ACTIVATED
                ? LicenseGate.readTrial(trial) : null;
        ProEntitlement entitlement = ProEntitlement.decide(snapshot.status(), trialStatus);

        status.setText(statusText(snapshot, trialStatus, entitlement));
        // An entitlement of TRIAL with 3 or fewer days left shows the warning colour: 3 days
        // remaining warns, 4 does not. A grace period or no entitlement also warns.
        boolean attention = entitlement == ProEntitlement.NONE
                || snapshot.status() == LicenseStatus.ACTIVE_GRACE
                || entitlement == ProEntitlement.TRIAL && trialStatus.daysRemaining() <= 3;
        status.setForeground(UIManager.getColor(attention ? "App.warningColor" : "App.successColor"));
        // The message is wrapped in a 400px HTML block so long text wraps instead of widening the
        // window. With hidemode 3 the hidden label takes no space.
        message.setText(snapshot.message() == null ? ""
                : "<html><div style='width:400px'>" + snapshot.message() + "</div></html>");
        message.setVisible(snapshot.message() != null);

        // The rows are rebuilt on each call, because a later snapshot can switch between license,
        // trial and empty details.
        details.removeAll();
        if (record != null) {
            addDetail("License key", record.maskedKey());
            addDetail("This device", record.instanceName);
            addDetail("Activated", formatDate(record.activatedAt));
            addDetail("Last checked", formatDate(record.lastValidatedAt));
            // An expiresAt of 0 means the license does not expire.
            addDetail("Expires", record.expiresAt == 0 ? "Never" : formatDate(record.expiresAt));
        } else if (trialStatus != null && trialStatus.startedAt() != null) {
            addDetail("Free trial started", formatDate(trialStatus.startedAt().toEpochMilli()));
            addDetail("Free trial ends", formatDate(trialStatus.expiresAt().toEpochMilli()));
        } else {
            addDetail("License key", "None on this computer");
        }

        // A key can be entered while none is usable; checking and releasing need one on record.
        enterKey.setVisible(!snapshot.allowsUse());
        checkAgain.setVisible(record != null);
        deactivate.setVisible(record != null);
        // The window is repacked because rows were added and buttons may have been shown or
        // hidden.
        pack();
    }

    private static String statusText(LicenseSnapshot snapshot, TrialStatus trialStatus,
                                     ProEntitlement entitlement) {
        // A running trial takes priority over the license status text.
        if (entitlement == ProEntitlement.TRIAL) {
            return "Free trial: " + trialStatus.remainingText();
        }
        switch (snapshot.status()) {
            case ACTIVE:
                return "Licensed";
            case ACTIVE_GRACE:
                return "Licensed, check needed";
            case GRACE_EXPIRED:
                return "License check needed";
            case EXPIRED:
                return "License expired";
            case INVALID:
                return "License not valid";
            case DEACTIVATED:
                return "This device is deactivated";
            default:
                // The default branch covers NOT_ACTIVATED and any status not listed above. A trial
                // read as expired shows that the trial ended rather than "Not activated".
                if (trialStatus != null && trialStatus.state() == TrialStatus.State.EXPIRED) {
                    return "Free trial ended";
                }
                return "Not activated";
        }
    }

    private void addDetail(String name, String value) {
        JLabel label = new JLabel(name);
        label.setForeground(UIManager.getColor("Label.disabledForeground"));
        details.add(label);
        // A null or empty value shows a dash instead of an empty cell.
        details.add(new JLabel(value == null || value.isEmpty() ? "—" : value));
    }

    private static String formatDate(long epochMillis) {
        // Zero or negative timestamps show a dash. Other values are formatted as a medium date in
        // the default locale.
        return epochMillis <= 0 ? "—"
                : DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(epochMillis));
    }

    /**
     * Releases this device after a confirmation. When the service cannot be reached the license can
     * still be removed from this computer only. Either way the gate decides at once whether the
     * program may go on.
     */
    private void deactivate() {
        int answer = AppDialogs.confirm(this, "Deactivate this device",
                "Release the license from this computer?\n\nSEPA Generator Pro stops working here"
                        + " until a license is activated again, and the license can be used on"
                        + " another computer.",
                AppDialogs.Kind.WARNING, JOptionPane.YES_NO_OPTION);
        // Any answer other than Yes returns with nothing changed.
        if (answer != JOptionPane.YES_OPTION) {
            return;
        }
        LicenseSnapshot result = LicenseGate.whileChecking(this, service::deactivate);
        // The device was released. The user sees the service's message, then the gate decides
        // whether the program goes on.
        if (result.status() == LicenseStatus.DEACTIVATED) {
            AppDialogs.show(this, "Device deactivated", result.message(), AppDialogs.Kind.INFO);
            gateAgain();
            return;
        }
        // No record remains, so there is nothing to clear locally and the window only shows the
        // new state.
        if (result.record() == null) {
            // Nothing was on record any more.
            refresh(result);
            return;
        }
        // The release failed while the record still exists. The service's message explains why,
        // and a second confirmation offers a local removal.
        int clear = AppDialogs.confirm(this, "Deactivate this device",
                result.message() + "\n\nRemove the license from this computer anyway? The"
                        + " activation then still counts for your license until it is released"
                        + " from your account or by support.",
                AppDialogs.Kind.WARNING, JOptionPane.YES_NO_OPTION);
        if (clear == JOptionPane.YES_OPTION) {
            // Only the local record is removed; the activation is not released with the service.
            service.forceClearLocal();
            gateAgain();
        } else {
            // The user kept the license, so the window stays open and shows the failed attempt.
            refresh(result);
        }
    }

    /** Closes this window and runs the gate; the program ends unless it lets the user in. */
    private void gateAgain() {
        // This window is disposed before the gate runs so that it does not stay up beneath the
        // gate. The owner is still available afterwards to parent the gate's UI.
        dispose();
        if (!LicenseGate.run(service, trial, new LicenseGate.SwingUi(getOwner()))) {
            // The gate refused, so the caller's exit action ends the program.
            exitApplication.run();
        }
    }
}
