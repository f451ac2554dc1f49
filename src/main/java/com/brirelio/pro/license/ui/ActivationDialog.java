/*
 * Collects a license key and a device name in a modal Swing dialog and activates the key on a
 * worker thread. Callers use one of the static showAndActivate entry points. Each builds the
 * dialog, blocks in setVisible until the dialog is disposed, then reads the activated flag.
 * Pressing Activate or Enter trims the inputs and calls the service's activate off the event
 * dispatch thread; when the key is accepted it also records the paid activation with the trial
 * service, if one was given. It then returns to the event dispatch thread to either close the
 * dialog or show the returned message. Escape, the cancel button and the window close button all
 * just dispose the dialog, which leaves activated false.
 */
package com.brirelio.pro.license.ui;

import com.brirelio.pro.license.LicenseService;
import com.brirelio.pro.license.LicenseSnapshot;
import com.brirelio.pro.license.TrialService;
import com.brirelio.pro.license.lemonsqueezy.LemonSqueezyConfig;
import com.brirelio.view.ExternalLinks;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog asking for a license key (and a device name). The activation itself runs off the
 * Event Dispatch Thread; the buttons are disabled while it runs. On success the dialog closes and
 * {@link #showAndActivate} returns {@code true}.
 */
public final class ActivationDialog extends JDialog {

    private static final Logger LOGGER = Logger.getLogger(ActivationDialog.class.getName());

    private final LicenseService service;
    private final TrialService trial;
    private final javax.swing.JTextField keyField = new javax.swing.JTextField();
    private final javax.swing.JTextField deviceField = new javax.swing.JTextField();
    private final JLabel errorLabel = new JLabel();
    private final JButton activateButton = new JButton("Activate");
    private final JButton cancelButton;

    /**
     * Written only inside the invokeLater callback on the event dispatch thread. It is read by
     * showAndActivate once the modal setVisible call has returned.
     */
    private boolean activated;

    /** Shows the dialog modally and reports whether a license was activated. */
    public static boolean showAndActivate(Window owner, LicenseService service) {
        // With a null trial service, recordPaidActivation does nothing. The cancel button is
        // labelled Quit here, but it only disposes the dialog, exactly like Cancel.
        ActivationDialog dialog = new ActivationDialog(owner, service, null, "Quit");
        // Blocks because the dialog is application-modal, and returns once any path has called
        // dispose.
        dialog.setVisible(true);
        return dialog.activated;
    }

    /** Shows the dialog opened from the trial state and reports whether a license was activated. */
    public static boolean showAndActivate(Window owner, LicenseService service, TrialService trial) {
        ActivationDialog dialog = new ActivationDialog(owner, service, trial, "Cancel");
        dialog.setVisible(true);
        return dialog.activated;
    }

    private ActivationDialog(Window owner, LicenseService service, TrialService trial, String cancelLabel) {
        super(owner, "Activate SEPA Generator Pro", Dialog.ModalityType.APPLICATION_MODAL);
        this.service = service;
        this.trial = trial;
        this.cancelButton = new JButton(cancelLabel);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // A single column of wrapped rows: the row constraints put 2px gaps between each label and
        // its field and larger gaps between groups.
        JPanel content = new JPanel(new MigLayout("insets 20, fillx, wrap 1, gapy 6", "[grow,fill]",
                "[]2[]12[]2[]10[]2[]8[]6[]"));

        JLabel title = new JLabel("Activate your license");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 15f));

        JLabel subtitle = new JLabel("Enter the license key you received after purchasing SEPA Generator Pro.");
        subtitle.setForeground(UIManager.getColor("Label.disabledForeground"));

        JLabel keyLabel = new JLabel("License key");
        keyField.putClientProperty("JTextField.placeholderText", "XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX");

        JLabel deviceLabel = new JLabel("Device name");
        deviceField.setText(defaultDeviceName());
        JLabel deviceHint = new JLabel("Shown in your license overview so you can recognise this computer.");
        deviceHint.setForeground(UIManager.getColor("Label.disabledForeground"));
        deviceHint.setFont(deviceHint.getFont().deriveFont(deviceHint.getFont().getSize2D() - 1f));

        errorLabel.setForeground(UIManager.getColor("App.errorColor"));
        errorLabel.setVisible(false);

        content.add(title);
        content.add(subtitle);
        content.add(keyLabel);
        content.add(keyField, "growx");
        content.add(deviceLabel);
        content.add(deviceField, "growx");
        content.add(deviceHint);
        // hidemode 3 takes the hidden error label out of the layout entirely, so it uses no space
        // until showError makes it visible.
        content.add(errorLabel, "growx, hidemode 3");
        content.add(createButtonsRow(), "growx");

        setContentPane(content);
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Pressing Enter in either text field triggers Activate through the default button.
        getRootPane().setDefaultButton(activateButton);

        pack();
        Dimension packed = getSize();
        // Applies a 460px minimum width: a packed width of 410 becomes 460, while 520 stays 520,
        // and the height stays as packed.
        int width = Math.max(packed.width, 460);
        setMinimumSize(new Dimension(width, packed.height));
        setSize(width, packed.height);
        setResizable(false);
        setLocationRelativeTo(owner);
    }

    private JComponent createButtonsRow() {
        JPanel row = new JPanel(new MigLayout("insets 8 0 0 0", "[][grow][][]", "[]"));
        row.setOpaque(false);
        JButton buyLink = new JButton("Don't have a license yet?");
        buyLink.putClientProperty("JButton.buttonType", "borderless");
        buyLink.setFocusable(false);
        buyLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        buyLink.setForeground(UIManager.getColor("Component.accentColor"));
        buyLink.addActionListener(e -> com.brirelio.view.ExternalLinks.open(
                com.brirelio.pro.license.lemonsqueezy.LemonSqueezyConfig.CHECKOUT_URL, this));
        cancelButton.addActionListener(e -> dispose());
        activateButton.addActionListener(e -> activateAsync());
        row.add(buyLink);
        row.add(new JLabel(), "growx, pushx");
        row.add(cancelButton, "gapright 8");
        row.add(activateButton);
        return row;
    }

    private void activateAsync() {
        // An empty or whitespace-only key is rejected before any worker starts, so the service is
        // never called without a key.
        String key = keyField.getText() == null ? "" : keyField.getText().trim();
        // A blank device field falls back to the same host-or-user name that prefilled the field.
        String device = deviceField.getText() == null || deviceField.getText().trim().isEmpty()
                ? defaultDeviceName() : deviceField.getText().trim();
        if (key.isEmpty()) {
            showError("Please enter your license key.");
            return;
        }
        // Disables the buttons and fields so a second activation cannot start while this one runs.
        // The callback below re-enables them whether activation succeeds or fails.
        setBusy(true);
        Thread worker = new Thread(() -> {
            LicenseSnapshot result = service.activate(key, device);
            if (result.allowsUse()) {
                // This runs on the worker before the hop back to the event dispatch thread, so the
                // trial record is written before showAndActivate reports success.
                recordPaidActivation();
            }
            // Swing components are updated only on the event dispatch thread, so every UI change
            // after the blocking call happens inside this callback.
            SwingUtilities.invokeLater(() -> {
                setBusy(false);
                if (result.allowsUse()) {
                    activated = true;
                    dispose();
                } else {
                    showError(result.message() != null
                            ? result.message()
                            : "Activation failed. Please try again.");
                }
            });
        }, "license-activation");
        // As a daemon thread, the worker does not keep the JVM alive if the application exits
        // during activation.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Records the paid activation with the trial service. Never fails the activation: a failure is
     * only logged. Runs on the activation worker thread, off the event dispatch thread.
     */
    private void recordPaidActivation() {
        // Only the trial-state entry point supplies a trial service.
        if (trial == null) {
            return;
        }
        try {
            trial.recordPaidActivation();
        } catch (RuntimeException e) {
            // Logs only the exception's class name and swallows the error, so a successful
            // activation still closes the dialog.
            LOGGER.log(Level.WARNING,
                    "Paid activation could not be recorded for the trial ({0})", e.getClass().getSimpleName());
        }
    }

    private void setBusy(boolean busy) {
        activateButton.setEnabled(!busy);
        cancelButton.setEnabled(!busy);
        keyField.setEnabled(!busy);
        deviceField.setEnabled(!busy);
        setCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
        // The error is hidden only when the dialog becomes busy. Leaving the busy state does not
        // restore it; showError does.
        if (busy) {
            errorLabel.setVisible(false);
        }
    }

    private void showError(String message) {
        // Wrapping the text in html lets a long message break across lines instead of stretching
        // the label.
        errorLabel.setText("<html>" + message + "</html>");
        errorLabel.setVisible(true);
        // Re-packs so the dialog grows tall enough for the now-visible label, then applies the
        // 460px width floor again, since pack can shrink the width.
        pack();
        setSize(Math.max(getWidth(), 460), getHeight());
    }

    private static String defaultDeviceName() {
        try {
            // Any failure of the local host lookup falls through to the user-name form below.
            String host = InetAddress.getLocalHost().getHostName();
            if (host != null && !host.trim().isEmpty()) {
                return host.trim();
            }
        } catch (Exception ignored) {
            // fall through to the user name
        }
        String user = System.getProperty("user.name", "");
        // For example, user name "admin" gives "admin's computer", while an empty or missing
        // user.name gives "My computer".
        return user.isEmpty() ? "My computer" : user + "'s computer";
    }
}
