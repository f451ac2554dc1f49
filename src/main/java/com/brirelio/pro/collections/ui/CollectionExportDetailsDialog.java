/*
 * Shows one recorded export, read-only, in a modal dialog: a summary card built from the stored
 * ExportRecord above a table of its exported lines, with a note and a Close button below. The
 * constructor does all the work in one pass. summary lays out label and value pairs through row,
 * and the lines table reads each ExportedLine through column extractors registered on lineModel
 * before setRows hands it the record's lines. The Close button, Enter (through the default button)
 * and Escape all dispose the dialog.
 */
package com.brirelio.pro.collections.ui;

import com.brirelio.pro.collections.model.CreditorSnapshot;
import com.brirelio.pro.collections.model.DestinationState;
import com.brirelio.pro.collections.model.ExportRecord;
import com.brirelio.pro.collections.model.ExportedLine;
import com.brirelio.view.custom.Cards;
import com.brirelio.view.custom.ScreenFit;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/** Read-only view of one recorded export. */
final class CollectionExportDetailsDialog extends JDialog {

    /**
     * Table model for the exported lines. Its columns are registered in the constructor before the
     * rows are set, and lineModel() hands out this same instance.
     */
    private final CollectionsPanel.ListTableModel<ExportedLine> lineModel = new CollectionsPanel.ListTableModel<ExportedLine>();

    CollectionExportDetailsDialog(Window owner, ExportRecord record) {
        // The record must be non-null, because its batch name is read here. DOCUMENT_MODAL blocks
        // input to the owner's window hierarchy only, not to other top-level windows.
        super(owner, "Export details · " + record.getBatchName(), Dialog.ModalityType.DOCUMENT_MODAL);

        // Single column. The rows are the summary card, the lines table (the only row that grows
        // vertically) and the note-and-button bar.
        JPanel root = new JPanel(new MigLayout("insets 16, fill, wrap 1", "[grow,fill]", "[][grow,fill][]"));
        root.add(summary(record));

        lineModel.column("Customer", ExportedLine::getDebtorName);
        lineModel.column("Mandate reference", ExportedLine::getMandateReference);
        // Only the first and last four characters of the debtor IBAN are shown; a null BIC or
        // remittance is displayed as an empty cell.
        lineModel.column("Account", l -> CollectionsFormat.maskIban(l.getDebtorIban()));
        lineModel.column("BIC", l -> l.getDebtorBic() == null ? "" : l.getDebtorBic());
        lineModel.column("Sequence", ExportedLine::getSequenceType);
        lineModel.column("Amount", l -> CollectionsFormat.euros(l.getAmount()));
        lineModel.column("Remittance", l -> l.getRemittance() == null ? "" : l.getRemittance());
        lineModel.column("End-to-end ID", ExportedLine::getEndToEndId);
        lineModel.setRows(record.getLines());
        JTable table = CollectionsPanel.table(lineModel);
        // hmin 90 keeps at least 90 pixels of the table visible when the dialog is shrunk to its
        // minimum size.
        root.add(new JScrollPane(table), "hmin 90");

        JPanel buttons = new JPanel(new MigLayout("insets 0", "[grow,fill][]"));
        buttons.setOpaque(false);
        // wmin 0 lets the note's column shrink below its preferred width, so the long sentence
        // cannot set the dialog's minimum width.
        buttons.add(CollectionsPanel.note(
                "Recorded when the XML was generated. Later changes to the creditor, customers or mandates do not "
                        + "change this record or its original XML."), "wmin 0");
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        buttons.add(close);
        root.add(buttons);

        setContentPane(root);
        // Enter triggers Close through the default button, and Escape is bound for the whole
        // window, so both simply dispose the dialog.
        getRootPane().setDefaultButton(close);
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // The minimum is 760x520 and the starting size is 960x640. The dialog is centred on the
        // owner before ScreenFit.fit runs, so that call sees the final size and position.
        setMinimumSize(new Dimension(760, 520));
        setSize(new Dimension(960, 640));
        setLocationRelativeTo(owner);
        ScreenFit.fit(this);
    }

    /** The model behind the lines table. */
    CollectionsPanel.ListTableModel<ExportedLine> lineModel() {
        return lineModel;
    }

    /**
     * Two-column card: labels take their natural width, followed by a 12-pixel gap and a growing
     * value column; the bold batch name spans both columns.
     */
    private static JComponent summary(ExportRecord record) {
        JPanel card = Cards.createCard(new MigLayout("insets 12 16 12 16, fillx, wrap 2", "[]12[grow,fill]"));
        JLabel title = new JLabel(record.getBatchName());
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        card.add(title, "span 2");

        CreditorSnapshot creditor = record.getCreditor();
        // The profile name is appended only when it is set and differs from the creditor name. For
        // example, creditor "Tennis Club" with profile "Club main" shows "Tennis Club (creditor
        // profile “Club main”)". A null creditor blanks all three creditor rows.
        row(card, "Collected by", creditor == null ? ""
                : creditor.getCreditorName()
                + (creditor.getProfileName() != null && !creditor.getProfileName().equals(creditor.getCreditorName())
                ? " (creditor profile “" + creditor.getProfileName() + "”)" : ""));
        // The BIC suffix is added only when the BIC is non-null and non-empty; otherwise just the
        // masked IBAN shows.
        row(card, "Account", creditor == null ? "" : CollectionsFormat.maskIban(creditor.getIban())
                + (creditor.getBic() == null || creditor.getBic().isEmpty() ? "" : " · BIC " + creditor.getBic()));
        row(card, "Creditor identifier", creditor == null ? "" : creditor.getCreditorId());
        row(card, "Collection date", CollectionsFormat.date(record.getCollectionDate()));
        row(card, "Scheme", String.valueOf(record.getScheme()));
        row(card, "Payments", record.getTransactionCount() + " · " + CollectionsFormat.euros(record.getTotalAmount()));
        row(card, "Format", (record.getVersion() == null ? "" : record.getVersion().getSchemaId())
                + " · checked against the official XSD");
        row(card, "Generated", CollectionsFormat.timestamp(record.getCreatedAt()));
        row(card, "Message ID", record.getMessageId());
        row(card, "SHA-256", record.getSha256());
        // Only the SAVED state shows the stored path; every other destination state shows the
        // workspace sentence instead.
        row(card, "Saved to", record.getDestinationState() == DestinationState.SAVED ? record.getDestinationPath()
                : "Not saved to a folder yet — kept in the Collections workspace");
        // Shows the user's own upload note with its time only when it was reported, labelled as
        // not coming from the bank.
        row(card, "Uploaded to bank", record.isUploadReported()
                ? "Your note: yes, " + CollectionsFormat.timestamp(record.getUploadReportedAt())
                + " (not a bank confirmation)" : "Not marked");
        return card;
    }

    /**
     * Each value goes into a borderless, transparent, non-editable text field rather than a label,
     * so it looks like text but can still be selected and copied. A null value becomes empty. wmin
     * 0 lets long values such as the hash or path be clipped instead of widening the card.
     */
    private static void row(JPanel card, String label, String value) {
        JLabel name = new JLabel(label);
        // FlatLaf style property that dims the label to the look-and-feel's disabled label colour.
        name.putClientProperty("FlatLaf.style", "foreground: $Label.disabledForeground;");
        JTextField text = new JTextField(value == null ? "" : value);
        text.setEditable(false);
        text.setBorder(null);
        text.setOpaque(false);
        card.add(name);
        card.add(text, "wmin 0");
    }
}
