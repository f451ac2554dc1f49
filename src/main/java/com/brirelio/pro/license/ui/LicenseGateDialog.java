/*
 * Shows one modal screen for a license-gate Screen and returns the action the user picked. choose
 * builds a Content through contentFor, and the constructor lays out the title, the HTML message
 * and a row of buttons. Each button stores its Choice in the choice field and disposes the dialog,
 * so choose can read that field once setVisible returns. Closing with Escape or the window's close
 * button leaves the initial QUIT in place. contentFor and label are static mappings from Screen
 * and Choice to wording, so they work without a dialog.
 */
package com.brirelio.pro.license.ui;

import com.brirelio.view.custom.ScreenFit;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * The SEPA Generator Pro startup dialog: a title, a message and the screen's actions, with Quit
 * always offered. Text and actions come from {@link #contentFor} and {@link #label}.
 */
final class LicenseGateDialog extends JDialog {

    /** The escape hatch to the local-access prompt; one label for button and menu. */
    static final String LOCAL_DATA_LABEL = "Access my local data…";

    /**
     * Appended after a paragraph break to the three screens that also offer LOCAL_DATA.
     */
    private static final String DATA_UNCHANGED = "Your customers, payments, profiles and files "
            + "remain on this computer, unchanged.";

    /** A screen's words and permitted actions; {@code links} are secondary text-buttons. */
    static final class Content {

        final String title;
        final String message;
        /**
         * Becomes the rightmost button and the dialog's default button.
         */
        final LicenseGate.Choice primary;
        /**
         * When null, only Quit and the primary button appear on the right.
         */
        final LicenseGate.Choice secondary;
        final List<LicenseGate.Choice> links;

        Content(String title, String message, LicenseGate.Choice primary,
                LicenseGate.Choice secondary, LicenseGate.Choice... links) {
            this.title = title;
            this.message = message;
            this.primary = primary;
            this.secondary = secondary;
            // Wraps the varargs array as a fixed-size list. A call with no links gives an empty
            // list, so no link buttons appear.
            this.links = Arrays.asList(links);
        }
    }

    /** Quit is the choice reported when the dialog is closed any other way. */
    private LicenseGate.Choice choice = LicenseGate.Choice.QUIT;

    /** Shows the modal dialog for {@code screen} and returns the user's choice. */
    static LicenseGate.Choice choose(Window owner, LicenseGate.Screen screen) {
        // setVisible blocks because the dialog is application-modal, so choice is settled by the
        // time it is read.
        LicenseGateDialog dialog = new LicenseGateDialog(owner, contentFor(screen));
        dialog.setVisible(true);
        return dialog.choice;
    }

    /** The screen's wording and actions. */
    static Content contentFor(LicenseGate.Screen screen) {
        // Any Screen value not listed here falls to the default license-required wording.
        switch (screen) {
            case WELCOME:
                // The messages use br and b tags because the constructor wraps them in an html
                // div. Welcome offers the trial as primary, the key as secondary and Buy as a
                // link.
                return new Content("Welcome to SEPA Generator Pro",
                        "Try every Pro feature free for 14 days: Collections, Payments, the File Generator, "
                                + "XML tools and the command line.<br><br>No payment card or account is needed. "
                                + "The trial starts only when you click <b>Start 14-day free trial</b>."
                                + "<br><br>Already purchased SEPA Generator Pro? Enter your license key.",
                        LicenseGate.Choice.START_TRIAL, LicenseGate.Choice.ENTER_KEY, LicenseGate.Choice.BUY);
            case TRIAL_EXPIRED:
                return new Content("Your free trial has ended",
                        "Thank you for trying SEPA Generator Pro. To continue, buy a license or enter your "
                                + "license key.<br><br>" + DATA_UNCHANGED,
                        LicenseGate.Choice.BUY, LicenseGate.Choice.ENTER_KEY, LicenseGate.Choice.LOCAL_DATA);
            // This is the only screen with two links: LOCAL_DATA is followed by CONTACT_SUPPORT,
            // to the left of the buttons.
            case TRIAL_UNVERIFIED:
                return new Content("Free trial unavailable",
                        "The free trial information on this computer could not be verified, so the trial "
                                + "cannot be used. Enter your license key to continue, or contact support if "
                                + "you think this is a mistake.<br><br>" + DATA_UNCHANGED,
                        LicenseGate.Choice.ENTER_KEY, LicenseGate.Choice.BUY, LicenseGate.Choice.LOCAL_DATA,
                        LicenseGate.Choice.CONTACT_SUPPORT);
            default:
                return new Content("A license is required",
                        "A SEPA Generator Pro license has been used on this computer before, so the free "
                                + "trial is not available. Enter your license key to continue, or buy a "
                                + "license.<br><br>" + DATA_UNCHANGED,
                        LicenseGate.Choice.ENTER_KEY, LicenseGate.Choice.BUY, LicenseGate.Choice.LOCAL_DATA);
        }
    }

    /** Button and menu label for a choice. */
    static String label(LicenseGate.Choice choice) {
        // QUIT, and any choice not listed, gets the Quit label through the default branch.
        switch (choice) {
            case START_TRIAL:
                return "Start 14-day free trial";
            case ENTER_KEY:
                return "Enter license key";
            case BUY:
                return "Buy Pro";
            case LOCAL_DATA:
                return LOCAL_DATA_LABEL;
            case CONTACT_SUPPORT:
                return "Contact support";
            case CHECK_AGAIN:
                return "Check again";
            default:
                return "Quit";
        }
    }

    LicenseGateDialog(Window owner, Content content) {
        super(owner, "SEPA Generator Pro", Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JPanel panel = new JPanel(new MigLayout("insets 22 24 18 24, fillx, wrap 1", "[grow,fill]", "[]10[]18[]"));

        JLabel title = new JLabel(content.title);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 17f));

        // The fixed 400px div width makes the HTML label wrap its text instead of laying out the
        // whole message on one line. This width is what sets the dialog's width.
        JLabel message = new JLabel("<html><div style='width:400px'>" + content.message + "</div></html>");

        panel.add(title);
        panel.add(message);
        panel.add(createButtonsRow(content), "growx");

        setContentPane(panel);
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        pack();
        // Setting the minimum to the packed size keeps the layout from being squeezed below what
        // pack computed.
        setMinimumSize(new Dimension(getWidth(), getHeight()));
        setResizable(false);
        setLocationRelativeTo(owner);
        com.brirelio.view.custom.ScreenFit.fit(this);
    }

    private JComponent createButtonsRow(Content content) {
        // With no column constraints, MigLayout gives each component its own column. The empty
        // pushx label takes up the spare width, so the links stay on the left and Quit, secondary
        // and primary sit at the right edge.
        JPanel row = new JPanel(new MigLayout("insets 0, gapx 8", "", "[]"));
        row.setOpaque(false);
        for (LicenseGate.Choice link : content.links) {
            row.add(linkButton(link), "gapright 4");
        }
        row.add(new JLabel(), "growx, pushx");
        // Quit is added on every screen, whatever the content lists.
        row.add(choiceButton(LicenseGate.Choice.QUIT));
        if (content.secondary != null) {
            row.add(choiceButton(content.secondary));
        }
        JButton primary = choiceButton(content.primary);
        row.add(primary);
        // Pressing Enter triggers the primary action.
        getRootPane().setDefaultButton(primary);
        return row;
    }

    private JButton choiceButton(LicenseGate.Choice value) {
        JButton button = new JButton(label(value));
        button.addActionListener(e -> {
            // Set before dispose so the value is in place when choose resumes after setVisible.
            choice = value;
            dispose();
        });
        return button;
    }

    private JButton linkButton(LicenseGate.Choice value) {
        // Built on choiceButton, so a link records its choice and closes the dialog exactly like a
        // full button; only its look differs.
        JButton link = choiceButton(value);
        link.putClientProperty("JButton.buttonType", "borderless");
        link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        link.setForeground(UIManager.getColor("Component.accentColor"));
        return link;
    }
}
