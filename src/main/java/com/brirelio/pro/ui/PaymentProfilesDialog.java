/*
 * Shows a modal entry dialog with two buttons, each opening a profile manager for one payment
 * direction, plus a Close button. The constructor builds the content, binds Escape to dispose,
 * then sizes the dialog from its packed preferred size. Each entry button builds a fresh
 * ProfileManagementController for its PaymentKind around the one ActiveProfileService held here,
 * so every manager opened from this dialog works against the same service.
 */
package com.brirelio.pro.ui;

import com.brirelio.pro.mapping.PaymentKind;
import com.brirelio.pro.profile.active.ActiveProfileService;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * <h2>Company profiles dialog</h2>
 *
 * <p>Entry point for the saved payment profiles: debtor profiles for credit
 * transfers and creditor profiles for direct debits.</p>
 *
 * <p>This dialog only exposes the two management entries; listing, creating
 * and editing profiles are the job of the manager it opens.</p>
 */
public final class PaymentProfilesDialog extends JDialog {

    static final String TITLE = "Company profiles";
    /** Short explanation of the purpose. */
    static final String DESCRIPTION = "Manage your organisation's bank details used "
            + "to send credit transfers or collect direct debits.";

    /**
     * Not used by the dialog itself; it is only handed to each controller built in openManager.
     */
    private final ActiveProfileService service;

    public PaymentProfilesDialog(Window owner, ActiveProfileService service) {
        super(owner, TITLE, ModalityType.APPLICATION_MODAL);
        this.service = service;
        setContentPane(buildContent());
        // Registered on the root pane with WHEN_IN_FOCUSED_WINDOW, so Escape closes the dialog
        // whichever child has focus.
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        // pack must run first so that getWidth and getHeight below hold the preferred size.
        pack();
        // Width is raised to at least 420 while height stays as packed, e.g. a packed width of 380
        // becomes 420 and one of 500 stays 500.
        setMinimumSize(new Dimension(Math.max(420, getWidth()), getHeight()));
        setResizable(false);
        setLocationRelativeTo(owner);
    }

    private JComponent buildContent() {
        // Five rows, one for each add below: gaps of 4 between title and subtitle, 16 before the
        // first entry button, 8 between the two entries and 16 before the Close row.
        JPanel root = new JPanel(new MigLayout("insets 20, fillx, wrap 1",
                "[grow,fill]",
                "[]4[]16[]8[]16[]"));

        JLabel title = new JLabel(TITLE);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 15f));

        // The HTML body width makes the label wrap the description at about 300 px instead of
        // drawing it as one long line.
        JLabel subtitle = new JLabel("<html><body style='width:300px'>" + DESCRIPTION + "</body></html>");
        subtitle.setForeground(UIManager.getColor("Label.disabledForeground"));

        // ─── The two management entries ───
        JButton debtors = new JButton("Debtor profiles…");
        // Credit transfers map to debtor profiles, direct debits to creditor profiles.
        debtors.addActionListener(e -> openManager(PaymentKind.CREDIT_TRANSFER));
        JButton creditors = new JButton("Creditor profiles…");
        creditors.addActionListener(e -> openManager(PaymentKind.DIRECT_DEBIT));

        // ─── Close ───
        JPanel buttons = new JPanel(new MigLayout("insets 0", "[grow][]8[]", "[]"));
        buttons.setOpaque(false);
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        // Enter closes the dialog, since Close is the default button.
        getRootPane().setDefaultButton(close);
        // The empty label takes the growing first column, which pushes Close to the right edge.
        buttons.add(new JLabel(), "growx");
        buttons.add(close);

        root.add(title);
        root.add(subtitle);
        root.add(debtors, "growx");
        root.add(creditors, "growx");
        root.add(buttons, "growx");
        return root;
    }

    /**
     * A new controller is created on every click, so no state is kept between two openings of the
     * manager.
     */
    private void openManager(PaymentKind kind) {
        ProfileManagerDialog manager = new ProfileManagerDialog(this,
                new ProfileManagementController(kind, service));
        manager.setVisible(true);
    }
}
