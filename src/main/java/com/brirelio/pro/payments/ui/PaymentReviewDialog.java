/*
 * Shows a modal report of one payment batch and records the user's final choice and the state of
 * the two confirmation boxes, which the caller reads after the dialog closes. The constructor
 * builds a summary card, a bank-detail card, tabbed tables and a button row, then calls
 * updateActions so that Generate matches the current ticks. The bank-detail card is shown only
 * when the review asks for that confirmation. Each checkbox toggle runs updateActions again, and
 * PaymentReviewPresentation decides whether generation is allowed. Edit and Generate set the
 * outcome before they dispose the dialog; Close and Escape keep the default CLOSE.
 */
package com.brirelio.pro.payments.ui;

import com.brirelio.pro.payments.review.BankDetailChange;
import com.brirelio.pro.payments.review.PaymentComparison;
import com.brirelio.pro.payments.review.PaymentFinding;
import com.brirelio.pro.payments.review.PaymentReview;
import com.brirelio.view.custom.Cards;
import com.brirelio.view.custom.ScreenFit;
import com.brirelio.view.custom.WrappingLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * A pre-flight report of the whole batch. Its outcome never changes the underlying draft: the
 * dialog merely tells the caller what to do next.
 */
final class PaymentReviewDialog extends JDialog {

    /** The single terminal decision the caller has to act upon. */
    enum Outcome { CLOSE, GENERATE, EDIT }

    private final PaymentReview review;
    /**
     * When false, Edit draft and Generate both stay disabled, whatever boxes are ticked.
     */
    private final boolean writable;
    /**
     * The selection listener in tabs() reads rows back from this model to fill findingDetail.
     */
    private final RowsTableModel<PaymentFinding> findingModel;
    private final JTable findingTable;
    private final JLabel findingDetail = new JLabel(" ");
    private final JCheckBox confirmBankDetails = new JCheckBox(
            PaymentReviewPresentation.BANK_DETAIL_CONFIRMATION);
    private final JCheckBox acknowledge = new JCheckBox(
            PaymentReviewPresentation.DUPLICATE_ACKNOWLEDGEMENT);
    private final JButton editDraft = new JButton("Edit draft…");
    private final JButton generate = new JButton("Generate & Save XML…");
    /**
     * Starts as CLOSE, so any way of leaving other than Edit or Generate reports CLOSE.
     */
    private Outcome outcome = Outcome.CLOSE;

    /**
     * The two boolean flags preload the checkboxes, which lets the caller restore ticks the user
     * gave when the same review was opened before.
     */
    PaymentReviewDialog(Window owner, PaymentReview review, boolean duplicateAcknowledged,
                        boolean bankDetailsConfirmed, boolean writable) {
        super(owner, "Review · " + review.getBatchName(), ModalityType.DOCUMENT_MODAL);
        this.review = review;
        this.writable = writable;
        findingModel = findingModel(review);
        // Rows go into the model before the table is built on it.
        findingModel.setRows(review.getFindings());
        findingTable = table(findingModel);
        acknowledge.setSelected(duplicateAcknowledged);
        confirmBankDetails.setSelected(bankDetailsConfirmed);

        // With hidemode 3, an invisible component takes no space, so hiding the bank-detail card
        // or the duplicate box closes up its row. Only the third row, which holds the tabs, grows.
        JPanel root = new JPanel(new MigLayout("insets 16, fill, wrap 1, hidemode 3",
                "[grow,fill]", "[][][grow,fill][][]"));
        root.add(summary());
        JComponent bankDetails = bankDetails();
        bankDetails.setVisible(review.requiresBankDetailConfirmation());
        root.add(bankDetails, "wmin 0");
        root.add(tabs(), "hmin 120");
        root.add(acknowledge, "wmin 0");
        root.add(buttons());

        // The box is added first and hidden afterwards. Because of hidemode 3 its row then
        // collapses when no acknowledgement is needed.
        acknowledge.setVisible(review.requiresDuplicateAcknowledgement());
        acknowledge.addActionListener(e -> updateActions());
        confirmBankDetails.addActionListener(e -> updateActions());

        setContentPane(root);
        // Escape disposes without touching outcome, so the caller sees CLOSE.
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Runs once before any toggle so that the enabled state and the tooltip already reflect
        // the preloaded ticks.
        updateActions();
        setMinimumSize(new Dimension(820, 560));
        setSize(new Dimension(1020, 700));
        setLocationRelativeTo(owner);
        ScreenFit.fit(this);
    }

    /**
     * Meaningful once the modal dialog has returned; it stays CLOSE unless Edit or Generate was
     * pressed.
     */
    Outcome outcome() {
        return outcome;
    }

    boolean duplicateAcknowledged() {
        return acknowledge.isSelected();
    }

    boolean bankDetailsConfirmed() {
        return confirmBankDetails.isSelected();
    }

    /** The changed bank targets confirmed in this session. Empty unless the confirmation box is ticked. */
    Set<String> confirmedBankDetailKeys() {
        return confirmBankDetails.isSelected() ? review.bankDetailConfirmationKeys() : Collections.<String>emptySet();
    }

    JButton generateButton() {
        return generate;
    }

    JCheckBox bankDetailsCheckBox() {
        return confirmBankDetails;
    }

    JCheckBox duplicateCheckBox() {
        return acknowledge;
    }

    /**
     * Builds the top card. The verdict is bold and coloured through a FlatLaf style that names the
     * theme key chosen by statusColorKey. The comparison line is added only when the review
     * carries a comparison.
     */
    private JComponent summary() {
        JPanel card = Cards.createCard(
                new MigLayout("insets 12 16 12 16, fillx, wrap 1", "[grow,fill]"));
        JLabel status = new JLabel(PaymentReviewPresentation.status(review));
        status.setFont(status.getFont().deriveFont(Font.BOLD));
        // Builds, for example, "foreground: $App.errorColor;" when the review has errors.
        status.putClientProperty("FlatLaf.style", "foreground: $"
                + PaymentReviewPresentation.statusColorKey(review) + ";");
        card.add(status);
        card.add(new JLabel(PaymentReviewPresentation.companyLine(review)));
        card.add(new JLabel(PaymentReviewPresentation.batchLine(review)));
        JLabel totals = new JLabel(PaymentReviewPresentation.totalsLine(review));
        totals.setFont(totals.getFont().deriveFont(Font.BOLD));
        card.add(totals);
        if (review.getComparison() != null) {
            // A wrapping label with wmin 0 can shrink below its text width, so a long comparison
            // sentence wraps instead of widening the dialog.
            card.add(wrapped(PaymentReviewPresentation.comparisonLine(review.getComparison())),
                    "wmin 0");
        }
        return card;
    }

    /**
     * Lists every bank-detail change as HTML, with the beneficiary name in bold and the before and
     * after details below it, then adds the confirmation box.
     */
    private JComponent bankDetails() {
        JPanel card = Cards.createCard(new MigLayout("insets 12 16 12 16, fillx, wrap 1",
                "[grow,fill]", "[]4[]6[]6[]"));
        JLabel heading = new JLabel(PaymentReviewPresentation.bankDetailHeading(review));
        heading.setFont(heading.getFont().deriveFont(Font.BOLD));
        heading.putClientProperty("FlatLaf.style", "foreground: $App.warningColor;");
        card.add(heading);
        card.add(note("Changed bank details are a common sign of payment fraud. Check the new "
                + "details with the beneficiary using contact details you already trust, not "
                + "those in the message that announced the change."), "wmin 0");

        StringBuilder html = new StringBuilder("<html>");
        for (BankDetailChange change : review.getBankDetailChanges()) {
            String text = PaymentReviewPresentation.bankDetailText(change);
            // bankDetailText always puts a newline straight after the name, so nameEnd is never -1
            // here. For "Name\nIBAN: …", the bold part is "Name" and everything after the first
            // newline follows the break.
            int nameEnd = text.indexOf('\n');
            html.append("<b>").append(PaymentsUi.escape(text.substring(0, nameEnd)))
                    .append("</b><br>")
                    .append(PaymentsUi.escape(text.substring(nameEnd + 1))).append("<br><br>");
        }
        JLabel list = new JLabel(html.append("</html>").toString());
        list.setVerticalAlignment(JLabel.TOP);
        JScrollPane scroll = new JScrollPane(list);
        scroll.setBorder(null);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        // hmax 132 caps the list's height, so many changes scroll inside the card instead of
        // pushing the tabs down.
        card.add(scroll, "wmin 0, hmin 48, hmax 132");
        card.add(confirmBankDetails, "wmin 0");
        return card;
    }

    /**
     * Builds the Findings and Payments tabs, plus a Changes tab when the review holds a
     * comparison.
     */
    private JComponent tabs() {
        JTabbedPane tabs = new JTabbedPane();

        JPanel findings = new JPanel(new MigLayout("insets 8 0 0 0, fill, wrap 1",
                "[grow,fill]", "[grow,fill][]"));
        findings.setOpaque(false);
        findings.add(new JScrollPane(findingTable));
        findings.add(findingDetail, "wmin 0, hmin 36");
        // Column indexes follow the order in findingModel: 0 is Type, 1 is Payment and 2 is
        // Finding.
        findingTable.getColumnModel().getColumn(0).setCellRenderer(new SeverityRenderer());
        findingTable.getColumnModel().getColumn(0).setMaxWidth(110);
        findingTable.getColumnModel().getColumn(1).setPreferredWidth(200);
        findingTable.getColumnModel().getColumn(2).setPreferredWidth(640);
        findingTable.getColumnModel().getColumn(2).setCellRenderer(new TooltipRenderer());
        // Converts the selected view row to a model row before calling rowAt. With no selection
        // the detail falls back to a single space.
        findingTable.getSelectionModel().addListSelectionListener(e -> {
            int view = findingTable.getSelectedRow();
            PaymentFinding finding = view < 0 ? null
                    : findingModel.rowAt(findingTable.convertRowIndexToModel(view));
            findingDetail.setText(finding == null ? " "
                    : PaymentsUi.wrapHtml(finding.getMessage(), 860));
        });
        tabs.addTab("Findings (" + review.getFindings().size() + ")", findings);

        // Collects the ids of beneficiaries whose bank details changed, so the Payments table can
        // flag their rows by id. Duplicate ids collapse in the set.
        Set<String> changed = new HashSet<>();
        for (BankDetailChange change : review.getBankDetailChanges()) {
            changed.add(change.getBeneficiaryId());
        }
        RowsTableModel<PaymentReview.Line> payments = new RowsTableModel<>();
        payments.column("Beneficiary", PaymentReview.Line::getBeneficiaryName);
        payments.column("IBAN", l -> PaymentsFormat.groupedIban(l.getIban()));
        payments.column("BIC", l -> l.getBic() == null ? "" : l.getBic());
        payments.column("Amount", l -> PaymentsFormat.euros(l.getAmount()));
        payments.column("Remittance information", l -> l.getRemittance() == null ? "" : l.getRemittance());
        payments.column("Bank details", l -> changed.contains(l.getBeneficiaryId())
                ? "Changed since last payment" : "");
        payments.setRows(review.getLines());
        JTable paymentTable = table(payments);
        // Column 3 is Amount; column 1, IBAN, gets extra width for the grouped form.
        rightAlign(paymentTable, 3);
        paymentTable.getColumnModel().getColumn(1).setPreferredWidth(240);
        tabs.addTab("Payments (" + review.getPaymentCount() + ")",
                new JScrollPane(paymentTable));

        PaymentComparison comparison = review.getComparison();
        // Columns 2, 3 and 4 hold Before, Now and Difference and are right-aligned. Column 5,
        // Details, gets a tooltip with its full text.
        if (comparison != null) {
            RowsTableModel<PaymentComparison.Line> changes = new RowsTableModel<>();
            changes.column("Change", l -> l.getChange().getLabel());
            changes.column("Beneficiary", PaymentComparison.Line::getBeneficiaryName);
            changes.column("Before", l -> PaymentsFormat.euros(l.getPreviousAmount()));
            changes.column("Now", l -> PaymentsFormat.euros(l.getCurrentAmount()));
            changes.column("Difference", l -> PaymentsFormat.signed(l.getAmountDifference()));
            changes.column("Details", PaymentComparison.Line::getDescription);
            changes.setRows(comparison.getDifferences());
            JTable changeTable = table(changes);
            rightAlign(changeTable, 2, 3, 4);
            changeTable.getColumnModel().getColumn(5).setPreferredWidth(420);
            changeTable.getColumnModel().getColumn(5).setCellRenderer(new TooltipRenderer());
            JPanel panel = new JPanel(new MigLayout("insets 8 0 0 0, fill, wrap 1",
                    "[grow,fill]", "[grow,fill][]"));
            panel.setOpaque(false);
            panel.add(new JScrollPane(changeTable));
            // With no differences the note names the source batch; otherwise it explains what "Not
            // included" means.
            panel.add(note(comparison.getDifferences().isEmpty()
                    ? "No differences from “" + comparison.getSourceName() + "”."
                    : "“Not included” only means the payment is not in this batch; the "
                            + "beneficiary is kept. The earlier batch and its XML are not changed."),
                    "wmin 0");
            tabs.addTab("Changes from “" + comparison.getSourceName() + "” ("
                    + comparison.getDifferences().size() + ")", panel);
        }
        return tabs;
    }

    /**
     * The note sits in the growing middle column between Edit draft and the Close/Generate pair.
     * Close is the default button, so Enter closes the dialog instead of generating.
     */
    private JComponent buttons() {
        JPanel row = new JPanel(new MigLayout("insets 0", "[][grow][][]"));
        row.setOpaque(false);
        editDraft.setToolTipText("Close the review and continue editing this draft.");
        editDraft.addActionListener(e -> {
            outcome = Outcome.EDIT;
            dispose();
        });
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        PaymentsUi.primary(generate);
        generate.addActionListener(e -> {
            outcome = Outcome.GENERATE;
            dispose();
        });
        row.add(editDraft);
        row.add(note("Errors block generation. Changed bank details and possible duplicates "
                + "must be confirmed first; other warnings do not block it."),
                "growx, wmin 0");
        row.add(close);
        row.add(generate);
        getRootPane().setDefaultButton(close);
        return row;
    }

    /**
     * Recomputes both buttons from the current ticks. For example, with writable set, no errors, a
     * bank change to confirm and the box unticked, Generate is disabled with the tooltip "Confirm
     * the changed bank details first." Ticking the box enables it, and the null reason clears the
     * tooltip.
     */
    private void updateActions() {
        editDraft.setEnabled(writable);
        boolean allowed = PaymentReviewPresentation.canGenerate(review,
                acknowledge.isSelected(), confirmBankDetails.isSelected());
        generate.setEnabled(writable && allowed);
        generate.setToolTipText(PaymentReviewPresentation.blockedReason(
                review, acknowledge.isSelected(), confirmBankDetails.isSelected()));
    }

    /**
     * The Payment column captures the review so it can turn each finding's line id into a
     * beneficiary name.
     */
    private static RowsTableModel<PaymentFinding> findingModel(PaymentReview review) {
        RowsTableModel<PaymentFinding> model = new RowsTableModel<>();
        model.column("Type", PaymentFinding::getSeverity);
        model.column("Payment", f -> PaymentReviewPresentation.paymentLabel(review, f));
        model.column("Finding", PaymentFinding::getMessage);
        return model;
    }

    /**
     * Allows single selection only, and raises the row height to at least 26 without lowering a
     * larger look-and-feel default.
     */
    private static JTable table(RowsTableModel<?> model) {
        JTable table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFillsViewportHeight(true);
        table.setRowHeight(Math.max(table.getRowHeight(), 26));
        return table;
    }

    /**
     * One renderer instance is shared by all the listed columns.
     */
    private static void rightAlign(JTable table, int... columns) {
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.RIGHT);
        for (int column : columns) {
            table.getColumnModel().getColumn(column).setCellRenderer(renderer);
        }
    }

    private static JLabel note(String text) {
        return PaymentsUi.note(text);
    }

    private static JLabel wrapped(String text) {
        JLabel label = new WrappingLabel();
        label.setText(PaymentsUi.htmlText(text));
        return label;
    }

    /** Shows the full cell text, wrapped, as a tooltip. */
    private static final class TooltipRenderer extends DefaultTableCellRenderer {
        /**
         * The renderer is reused for every cell, so the tooltip is set on each call. A null value
         * clears it, so the last cell's tooltip does not linger.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setToolTipText(value == null ? null : PaymentsUi.wrapHtml(String.valueOf(value), 480));
            return this;
        }
    }

    /** Colours the severity label with the theme's error, warning or info colour. */
    private static final class SeverityRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // Any value that is not a Severity is drawn as an empty cell.
            PaymentFinding.Severity severity = value instanceof PaymentFinding.Severity
                    ? (PaymentFinding.Severity) value : null;
            super.getTableCellRendererComponent(table,
                    severity == null ? "" : severity.getLabel(), isSelected, hasFocus, row, column);
            // INFO is drawn in the plain font; ERROR, WARNING and a missing severity are drawn in
            // bold.
            setFont(getFont().deriveFont(severity == PaymentFinding.Severity.INFO
                    ? Font.PLAIN : Font.BOLD));
            if (!isSelected && severity != null) {
                Color color = UIManager.getColor(
                        severity == PaymentFinding.Severity.ERROR ? "App.errorColor"
                                : severity == PaymentFinding.Severity.WARNING
                                        ? "App.warningColor" : "App.infoColor");
                // Falls back to the table's foreground when the theme defines no such colour key.
                setForeground(color == null ? table.getForeground() : color);
            } else if (!isSelected) {
                // Resets the colour for empty cells, because the shared renderer would otherwise
                // keep the previous cell's severity colour. Selected cells keep the selection
                // colour that super applied.
                setForeground(table.getForeground());
            }
            return this;
        }
    }
}
