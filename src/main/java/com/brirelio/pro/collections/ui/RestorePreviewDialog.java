/*
 * Shows a modal confirmation screen that compares a verified backup with the business data now on
 * this computer, and returns the user's choice as a Decision. ask builds the dialog and blocks in
 * setVisible until the dialog is disposed, then reads the decision field. The constructor stacks
 * text cards built by RestorePreviewText above a confirmation strip. In that strip, the checkboxes
 * shown depend on whether current data exists and whether a safety copy can be made, and
 * updateRestore gates the restore button on them. Every way of closing the dialog except the
 * restore button leaves the decision at CANCEL.
 */
package com.brirelio.pro.collections.ui;

import com.brirelio.pro.collections.backup.CurrentBusinessData;
import com.brirelio.pro.collections.backup.VerifiedBackup;
import com.brirelio.view.custom.Cards;
import com.brirelio.view.custom.ScreenFit;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.time.ZoneId;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

final class RestorePreviewDialog extends JDialog {

    /**
     * RESTORE_UNPROTECTED is reported instead of RESTORE when the user had to accept that no
     * restorable safety copy exists, so the caller can tell the two restores apart.
     */
    enum Decision { CANCEL, RESTORE, RESTORE_UNPROTECTED }

    private final JCheckBox understand =
            new JCheckBox("I understand that my current data will be replaced, not merged");
    private final JCheckBox unprotected =
            new JCheckBox("Replace it even though no restorable safety copy can be made");
    private final JButton restore = new JButton("Restore and close the app");
    /**
     * Only the restore button's listener changes this value, so the window close button, Escape
     * and Cancel all report CANCEL.
     */
    private Decision decision = Decision.CANCEL;

    static Decision ask(Window owner, VerifiedBackup backup, CurrentBusinessData current) {
        RestorePreviewDialog dialog = new RestorePreviewDialog(owner, backup, current);
        // Because the dialog is document-modal, setVisible returns only after dispose, so the
        // decision read next is final.
        dialog.setVisible(true);
        return dialog.decision;
    }

    private RestorePreviewDialog(Window owner, VerifiedBackup backup, CurrentBusinessData current) {
        super(owner, "Restore backup", Dialog.ModalityType.DOCUMENT_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel content = new JPanel(new MigLayout("insets 16 20 8 20, fillx, wrap 1", "[grow,fill]"));
        JLabel title = new JLabel("Backup verified");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 14f));
        title.putClientProperty("FlatLaf.style", "foreground: $App.successColor;");
        content.add(title);
        content.add(BackupPasswordDialog.paragraph(
                RestorePreviewText.created(backup, ZoneId.systemDefault())
                        + " The password is correct and every file in the backup passed its"
                        + " integrity check."));
        content.add(BackupPasswordDialog.muted(
                BackupPasswordDialog.paragraph(backup.getFile().toString())), "gapbottom 8");
        content.add(card("In this backup", RestorePreviewText.contents(backup)));
        // A protection problem also counts as data to replace. The "Will be replaced" card and the
        // understand checkbox then still appear even when hasData() alone is false.
        boolean hasData = current.hasData() || current.getProtectionProblem() != null;
        if (hasData) {
            content.add(card("Will be replaced on this computer",
                    RestorePreviewText.replaced(current, backup)));
        }
        content.add(card("Stays unchanged", RestorePreviewText.unchanged(backup)));

        JPanel important = Cards.createCard(new MigLayout("insets 12 16 12 16, fillx, wrap 1", "[grow,fill]"));
        important.add(heading("Before you continue"));
        important.add(BackupPasswordDialog.paragraph(RestorePreviewText.replaceNotMerge(backup)));
        String paymentsNotice = RestorePreviewText.paymentsNotice(backup, current);
        // paymentsNotice returns null for a backup that includes Payments, so this warning appears
        // only for backups without Payments.
        if (paymentsNotice != null) {
            important.add(warning(paymentsNotice));
        }
        important.add(warning(RestorePreviewText.BANK_WARNING));
        JLabel safety = BackupPasswordDialog.paragraph(RestorePreviewText.safety(current));
        // The safety text turns to the error colour in exactly the case where the extra
        // unprotected checkbox is shown below.
        if (current.getProtectionProblem() != null) {
            safety.putClientProperty("FlatLaf.style", "foreground: $App.errorColor;");
        }
        important.add(safety);
        for (String note : backup.getWarnings()) {
            important.add(warning(note));
        }
        important.add(BackupPasswordDialog.muted(
                BackupPasswordDialog.paragraph(RestorePreviewText.RESTART)));
        content.add(important);

        JScrollPane scroll = new JScrollPane(content);
        scroll.setBorder(null);
        scroll.getVerticalScrollBar().setUnitIncrement(16);

        JPanel root = new JPanel(new MigLayout("insets 0 0 16 0, fill, wrap 1",
                "[grow,fill]", "[grow,fill][]"));
        root.add(scroll);
        // The first flag controls the understand checkbox, and the second controls the checkbox
        // that accepts a restore without a safety copy.
        root.add(confirmation(hasData, current.getProtectionProblem() != null), "gapx 20 20");
        setContentPane(root);
        // Escape disposes the dialog without touching decision, so it behaves like Cancel.
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        pack();
        Dimension size = getSize();
        // The width is at least 560 and the height at most 720. For example, a packed 480×900
        // becomes 560×720, and the scroll pane takes the vertical overflow.
        setSize(new Dimension(Math.max(size.width, 560), Math.min(size.height, 720)));
        setLocationRelativeTo(owner);
        ScreenFit.fit(this);
    }

    private JComponent confirmation(boolean hasData, boolean unprotectedData) {
        JPanel panel = new JPanel(new MigLayout("insets 8 0 0 0, fillx, wrap 1, hidemode 3",
                "[grow,fill]"));
        // With hidemode 3 in the panel layout, a hidden checkbox takes no space.
        understand.setVisible(hasData);
        unprotected.setVisible(unprotectedData);
        understand.addActionListener(e -> updateRestore());
        unprotected.addActionListener(e -> updateRestore());
        panel.add(understand);
        panel.add(unprotected);

        JPanel row = new JPanel(new MigLayout("insets 0", "[grow][]8[]"));
        row.setOpaque(false);
        row.add(new JLabel(), "growx");
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        restore.addActionListener(e -> {
            // unprotected is visible exactly when a protection problem exists, and restore is
            // enabled only once it is ticked. A RESTORE_UNPROTECTED result therefore means the
            // user explicitly accepted that risk.
            decision = unprotected.isVisible()
                    ? Decision.RESTORE_UNPROTECTED : Decision.RESTORE;
            dispose();
        });
        row.add(cancel);
        row.add(restore);
        panel.add(row, "gaptop 8");
        // Cancel is the default button, so pressing Enter never starts a restore.
        getRootPane().setDefaultButton(cancel);
        // Sets the starting state. With no visible checkbox, restore starts enabled; otherwise it
        // stays disabled until the visible boxes are ticked.
        updateRestore();
        return panel;
    }

    private void updateRestore() {
        // Every visible checkbox must be selected, and a hidden one never blocks. For example,
        // understand ticked with unprotected visible but unticked leaves restore disabled.
        restore.setEnabled((!understand.isVisible() || understand.isSelected())
                && (!unprotected.isVisible() || unprotected.isSelected()));
    }

    private static JPanel card(String title, List<String> lines) {
        JPanel card = Cards.createCard(new MigLayout("insets 12 16 12 16, fillx, wrap 1", "[grow,fill]"));
        card.add(heading(title));
        // Each line becomes a bulleted paragraph, so an empty list yields a card with only its
        // heading.
        for (String line : lines) card.add(BackupPasswordDialog.paragraph("• " + line));
        return card;
    }

    private static JLabel heading(String text) {
        JLabel heading = new JLabel(text);
        heading.setFont(heading.getFont().deriveFont(Font.BOLD));
        return heading;
    }

    private static JLabel warning(String text) {
        JLabel label = BackupPasswordDialog.paragraph(text);
        label.putClientProperty("FlatLaf.style", "foreground: $App.warningColor;");
        return label;
    }
}
