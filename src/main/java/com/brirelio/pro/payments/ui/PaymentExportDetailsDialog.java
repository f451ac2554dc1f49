/*
 * Shows one recorded payment export as a modal, read-only window, all of it built once in the
 * constructor. A summary card lists the record's context: debtor, account, date, totals, format,
 * identifiers, where the file went and the upload note. Below it, a table shows the record's lines
 * through a RowsTableModel with one value extractor per column. The Close button, Enter and Escape
 * all dispose the dialog, and paymentModel() exposes the table model to package code.
 */
package com.brirelio.pro.payments.ui;

import com.brirelio.pro.payments.model.DebtorSnapshot;
import com.brirelio.pro.payments.model.ExportedPayment;
import com.brirelio.pro.payments.model.PaymentDestinationState;
import com.brirelio.pro.payments.model.PaymentExportRecord;
import com.brirelio.view.custom.Cards;
import com.brirelio.view.custom.ScreenFit;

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

/**
 * Read-only details of one payment export: the recorded context and the
 * exact payments, never an editor. States where the XML was saved, or that
 * it is only kept in the Payments workspace.
 */
final class PaymentExportDetailsDialog extends JDialog {

    /**
     * Filled once in the constructor from the record's lines; nothing changes its rows afterwards.
     */
    private final RowsTableModel<ExportedPayment> paymentModel = new RowsTableModel<>();

    PaymentExportDetailsDialog(Window owner, PaymentExportRecord record) {
        // DOCUMENT_MODAL blocks input to the owner's window hierarchy while the details are open.
        super(owner, "Export details · " + record.getBatchName(), ModalityType.DOCUMENT_MODAL);

        // One column. The three rows are the summary at its natural height, the table taking the
        // spare height, and the button bar at its natural height.
        JPanel root = new JPanel(new MigLayout("insets 16, fill, wrap 1", "[grow,fill]",
                "[][grow,fill][]"));

        root.add(summary(record));

        paymentModel.column("Beneficiary", ExportedPayment::getBeneficiaryName);
        paymentModel.column("IBAN", p -> PaymentsFormat.groupedIban(p.getIban()));
        // A missing BIC or remittance shows as an empty cell instead of a null value.
        paymentModel.column("BIC", p -> p.getBic() == null ? "" : p.getBic());
        paymentModel.column("Amount", p -> PaymentsFormat.euros(p.getAmount()));
        paymentModel.column("Remittance", p -> p.getRemittance() == null ? "" : p.getRemittance());
        paymentModel.column("End-to-end ID", ExportedPayment::getEndToEndId);
        paymentModel.setRows(record.getLines());
        JTable table = PaymentsUi.table(paymentModel);
        // hmin 90 keeps a few payment rows visible when a tall summary card takes most of the
        // height.
        root.add(new JScrollPane(table), "hmin 90");

        JPanel buttons = new JPanel(new MigLayout("insets 0", "[grow,fill][]"));
        buttons.setOpaque(false);
        // wmin 0 lets the long note shrink and wrap inside the growing column instead of forcing
        // the dialog wider.
        buttons.add(PaymentsUi.note("Recorded when the XML was generated. Later changes to the debtor or "
                + "beneficiaries do not change this record or its original XML."), "wmin 0");
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        buttons.add(close);
        root.add(buttons);

        setContentPane(root);
        // Enter triggers Close as the default button, and Escape disposes from anywhere in the
        // window.
        getRootPane().setDefaultButton(close);
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // The size is 960×640 at first and never below 760×520. The dialog is centred on the owner
        // before ScreenFit.fit runs, so fit works on the final size and position.
        setMinimumSize(new Dimension(760, 520));
        setSize(new Dimension(960, 640));
        setLocationRelativeTo(owner);
        ScreenFit.fit(this);
    }

    RowsTableModel<ExportedPayment> paymentModel() {
        return paymentModel;
    }

    private static JComponent summary(PaymentExportRecord record) {
        JPanel card = Cards.createCard(new MigLayout("insets 12 16 12 16, fillx, wrap 2",
                "[]12[grow,fill]"));
        JLabel title = new JLabel(record.getBatchName());
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        card.add(title, "span 2");

        DebtorSnapshot debtor = record.getDebtor();
        // No debtor gives an empty value. The profile name is appended only when it is set and
        // differs from the debtor name: debtor "Acme", profile "Main" gives Acme (debtor profile
        // “Main”).
        row(card, "Paid from", debtor == null ? "" : debtor.getDebtorName()
                + (debtor.getProfileName() != null && !debtor.getProfileName().equals(debtor.getDebtorName())
                ? " (debtor profile “" + debtor.getProfileName() + "”)" : ""));
        // The BIC suffix appears only when a BIC is present and non-empty.
        row(card, "Account", debtor == null ? "" : PaymentsFormat.groupedIban(debtor.getIban())
                + (debtor.getBic() != null && !debtor.getBic().isEmpty() ? " · BIC " + debtor.getBic() : ""));
        row(card, "Execution date", PaymentsFormat.date(record.getExecutionDate()));
        row(card, "Payments", record.getTransactionCount() + " · "
                + PaymentsFormat.euros(record.getTotalAmount()));
        row(card, "Format", PaymentsFormat.format(record.getVersion())
                + " · checked against the official XSD");
        row(card, "Generated", PaymentsFormat.timestamp(record.getCreatedAt()));
        row(card, "Message ID", record.getMessageId());
        row(card, "SHA-256", record.getSha256());
        // The path is shown only for the SAVED state; every other state gets the workspace
        // sentence instead.
        row(card, "Saved to", record.getDestinationState() == PaymentDestinationState.SAVED
                ? record.getDestinationPath()
                : "Not saved to a folder yet — kept in the Payments workspace");
        // The upload mark is the user's own note, so its time is labelled as not a bank
        // confirmation.
        row(card, "Uploaded to bank", record.isUploadReported()
                ? "Your note: yes, " + PaymentsFormat.timestamp(record.getUploadReportedAt().longValue())
                + " (not a bank confirmation)" : "Not marked");
        return card;
    }

    private static void row(JPanel card, String label, String value) {
        JLabel name = new JLabel(label);
        name.putClientProperty("FlatLaf.style", "foreground: $Label.disabledForeground;");
        // A borderless, transparent, non-editable text field looks like a label but lets values
        // such as the SHA-256 or the path be selected and copied.
        JTextField text = new JTextField(value == null ? "" : value);
        text.setEditable(false);
        text.setBorder(null);
        text.setOpaque(false);
        card.add(name);
        // wmin 0 lets long values shrink inside the growing column instead of widening the card.
        card.add(text, "wmin 0");
    }
}
