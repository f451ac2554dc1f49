/*
 * Runs the review step before generation as a modal dialog over one CollectionReview. It only
 * records the user's choice; the caller reads outcome(), editMandateId() and
 * duplicateAcknowledged() after the dialog closes. The constructor builds a summary card and a set
 * of tabs: findings, payments, and changes from an earlier collection when a comparison exists.
 * Below them sit the duplicate-confirmation checkbox and a button row. updateActions is the one
 * place that enables Edit payment and Generate; it reruns whenever the finding selection changes
 * or the checkbox toggles.
 */
package com.brirelio.pro.collections.ui;

import com.brirelio.pro.collections.review.CollectionComparison;
import com.brirelio.pro.collections.review.CollectionReview;
import com.brirelio.pro.collections.review.ReviewFinding;
import com.brirelio.view.custom.Cards;
import com.brirelio.view.custom.ScreenFit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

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
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

/**
 * The review step before a collection XML is generated: a summary strip, a findings table
 * and a payments preview. Nothing about it writes a file — the caller reads
 * {@link #outcome()} after the dialog closes.
 */
final class CollectionReviewDialog extends JDialog {

    /** What the user chose to do on the way out. */
    enum Outcome { CLOSE, GENERATE, EDIT }

    /**
     * Source of every label, table row and rule in the dialog. It is also passed to
     * ReviewPresentation for the enablement checks.
     */
    private final CollectionReview review;
    /**
     * When false, Edit payment and Generate are kept disabled, and editSelectedPayment returns
     * without changing the outcome.
     */
    private final boolean writable;
    private final CollectionsPanel.ListTableModel<ReviewFinding> findingModel;
    private final JTable findingTable;
    /**
     * Starts as a single space rather than empty so the label keeps one line of height before any
     * finding is selected; it resets to a space when the selection clears.
     */
    private final JLabel findingDetail = new JLabel(" ");
    private final JCheckBox acknowledge = new JCheckBox(
            "I checked that these payments have not already been collected for this date, and I still "
                    + "want to generate this file.");
    private final JButton editPayment = new JButton("Edit payment…");
    private final JButton generate = new JButton("Generate & Save XML…");

    /**
     * Stays CLOSE unless Generate or a successful edit sets it before dispose, so Close, Escape or
     * closing the window all report CLOSE.
     */
    private Outcome outcome = Outcome.CLOSE;
    /**
     * Set only together with Outcome.EDIT; otherwise it stays null.
     */
    private String editMandateId;

    /**
     * duplicateAcknowledged restores a tick from an earlier pass through this dialog. writable
     * gates both actions that lead away from review.
     */
    CollectionReviewDialog(Window owner, CollectionReview review, boolean duplicateAcknowledged, boolean writable) {
        super(owner, "Review · " + review.getBatchName(), Dialog.ModalityType.DOCUMENT_MODAL);
        this.review = review;
        this.writable = writable;
        // The model and table are built before the layout because tabs() sizes columns and
        // attaches listeners on findingTable.
        this.findingModel = findingModel(review);
        findingModel.setRows(review.getFindings());
        this.findingTable = table(findingModel);
        acknowledge.setSelected(duplicateAcknowledged);

        // Rows: summary, the tabs (the only growing row), the checkbox, then the buttons.
        JPanel root = new JPanel(new MigLayout("insets 16, fill, wrap 1", "[grow,fill]", "[][grow,fill][][]"));
        root.add(summary());
        root.add(tabs(), "hmin 220");
        // hidemode 3 removes the checkbox and its gaps from the layout entirely while it is
        // hidden.
        root.add(acknowledge, "hidemode 3, wmin 0");
        root.add(buttons());

        // The checkbox is shown only when the review asks for a duplicate confirmation. Its
        // selected state is still passed to canGenerate in every case.
        acknowledge.setVisible(review.requiresDuplicateAcknowledgement());
        acknowledge.addActionListener(e -> updateActions());

        setContentPane(root);
        // Escape disposes the dialog without touching outcome, so it reports CLOSE.
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Sets the initial button states before any finding has been selected.
        updateActions();
        setMinimumSize(new Dimension(820, 560));
        setSize(new Dimension(1020, 680));
        setLocationRelativeTo(owner);
        ScreenFit.fit(this);
    }

    Outcome outcome() {
        return outcome;
    }

    /** The mandate the user asked to edit, when {@link #outcome()} is {@link Outcome#EDIT}. */
    String editMandateId() {
        return editMandateId;
    }

    /** Whether the duplicate confirmation is ticked now. */
    boolean duplicateAcknowledged() {
        return acknowledge.isSelected();
    }

    private JComponent summary() {
        JPanel card = Cards.createCard(new MigLayout("insets 12 16 12 16, fillx, wrap 1", "[grow,fill]"));
        JLabel status = new JLabel(ReviewPresentation.status(review));
        status.setFont(status.getFont().deriveFont(Font.BOLD));
        // In FlatLaf style syntax, "$" refers to a UI defaults key. ReviewPresentation supplies
        // the key that matches the review's status.
        status.putClientProperty("FlatLaf.style",
                "foreground: $" + ReviewPresentation.statusColorKey(review) + ";");
        card.add(status);
        card.add(new JLabel(ReviewPresentation.creditorLine(review)));
        card.add(new JLabel(ReviewPresentation.collectionLine(review)));
        JLabel totals = new JLabel(ReviewPresentation.totalsLine(review));
        totals.setFont(totals.getFont().deriveFont(Font.BOLD));
        card.add(totals);
        if (review.getComparison() != null) {
            // wmin 0 so a long comparison sentence wraps instead of widening the whole dialog
            // off-screen (JLabel isn't a Scrollable, so the scroll panes can't absorb the width).
            card.add(wrapped(ReviewPresentation.comparisonLine(review.getComparison())), "wmin 0");
        }
        return card;
    }

    private JComponent tabs() {
        JTabbedPane tabs = new JTabbedPane();

        // Findings tab: the table grows and the detail label sits below it, with at least 36
        // pixels for the wrapped message.
        JPanel findings = new JPanel(new MigLayout("insets 8 0 0 0, fill, wrap 1", "[grow,fill]", "[grow,fill][]"));
        findings.setOpaque(false);
        findings.add(new JScrollPane(findingTable));
        findings.add(findingDetail, "wmin 0, hmin 36");
        // The column indexes follow the order set in findingModel: 0 Type, 1 Payment, 2 Finding.
        // Reordering those columns means changing these indexes.
        findingTable.getColumnModel().getColumn(0).setCellRenderer(new SeverityRenderer());
        findingTable.getColumnModel().getColumn(0).setMaxWidth(110);
        findingTable.getColumnModel().getColumn(1).setPreferredWidth(220);
        findingTable.getColumnModel().getColumn(2).setPreferredWidth(620);
        // Long findings are clipped by the column; the tooltip shows the whole message.
        findingTable.getColumnModel().getColumn(2).setCellRenderer(new TooltipRenderer());
        // On every selection change, shows the selected finding's full message wrapped at 860
        // pixels. It then rechecks the buttons, because whether Edit payment is enabled depends on
        // which finding is selected.
        findingTable.getSelectionModel().addListSelectionListener(e -> {
            ReviewFinding finding = selectedFinding();
            findingDetail.setText(finding == null ? " " : CollectionsPanel.wrapHtml(finding.getMessage(), 860));
            updateActions();
        });
        // A left double-click takes the same path as the Edit payment button, but only while that
        // button is enabled.
        findingTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && editPayment.isEnabled()) {
                    editSelectedPayment();
                }
            }
        });
        tabs.addTab("Findings (" + review.getFindings().size() + ")", findings);

        // Payments preview: a line whose sequence type has not been decided yet shows "To choose"
        // instead of a sequence name.
        CollectionsPanel.ListTableModel<CollectionReview.Line> preview = new CollectionsPanel.ListTableModel<CollectionReview.Line>();
        preview.column("Customer", CollectionReview.Line::getCustomerName);
        preview.column("Mandate reference", CollectionReview.Line::getMandateReference);
        preview.column("Account", l -> CollectionsFormat.maskIban(l.getDebtorIban()));
        preview.column("Sequence", l -> l.getSequenceType() == null ? "To choose" : l.getSequenceType().name());
        preview.column("Amount", l -> CollectionsFormat.euros(l.getAmount()));
        preview.column("Remittance information", l -> l.getRemittance() == null ? "" : l.getRemittance());
        preview.setRows(review.getLines());
        JTable previewTable = table(preview);
        // Column 4 is Amount.
        rightAlign(previewTable, 4);
        tabs.addTab("Payments (" + review.getPaymentCount() + ")", new JScrollPane(previewTable));

        CollectionComparison comparison = review.getComparison();
        // The changes tab exists only when the review carries a comparison with an earlier
        // collection.
        if (comparison != null) {
            CollectionsPanel.ListTableModel<CollectionComparison.Line> diffModel = new CollectionsPanel.ListTableModel<CollectionComparison.Line>();
            diffModel.column("Change", l -> l.getChange().getLabel());
            diffModel.column("Customer", CollectionComparison.Line::getCustomerName);
            diffModel.column("Mandate reference", CollectionComparison.Line::getMandateReference);
            diffModel.column("Before", l -> CollectionsFormat.euros(l.getPreviousAmount()));
            diffModel.column("Now", l -> CollectionsFormat.euros(l.getCurrentAmount()));
            diffModel.column("Difference", l -> ReviewPresentation.signed(l.getAmountDifference()));
            diffModel.column("Details", CollectionComparison.Line::getDescription);
            diffModel.setRows(comparison.getDifferences());
            JTable diffTable = table(diffModel);
            // Columns 3, 4 and 5 are Before, Now and Difference; column 6 is Details.
            rightAlign(diffTable, 3, 4, 5);
            // "Details" holds a full sentence, so it gets a wider column and a tooltip.
            diffTable.getColumnModel().getColumn(6).setPreferredWidth(420);
            diffTable.getColumnModel().getColumn(6).setCellRenderer(new TooltipRenderer());
            JPanel diffPanel = new JPanel(new MigLayout("insets 8 0 0 0, fill, wrap 1",
                    "[grow,fill]", "[grow,fill][]"));
            diffPanel.setOpaque(false);
            diffPanel.add(new JScrollPane(diffTable));
            // An empty difference list gets a "no differences" sentence naming the source
            // collection. Otherwise the note explains what "Not included" means.
            diffPanel.add(note(comparison.getDifferences().isEmpty()
                    ? "No differences from “" + comparison.getSourceName() + "”."
                    : "“Not included” only means the payment is not in this collection; the customer and "
                    + "mandate are kept. The earlier collection and its XML are not changed."), "wmin 0");
            tabs.addTab("Changes from “" + comparison.getSourceName() + "” ("
                    + comparison.getDifferences().size() + ")", diffPanel);
        }
        return tabs;
    }

    private JComponent buttons() {
        // Edit payment sits at the left, the note takes the growing column, and Close and Generate
        // sit at the right.
        JPanel row = new JPanel(new MigLayout("insets 0", "[][grow][][]"));
        row.setOpaque(false);
        editPayment.setToolTipText("Open the draft with this payment selected.");
        editPayment.addActionListener(e -> editSelectedPayment());
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        generate.putClientProperty("FlatLaf.style",
                "background: $Component.accentColor; foreground: #ffffff;");
        // The outcome is set before dispose, so the caller sees GENERATE once the modal dialog
        // returns.
        generate.addActionListener(e -> {
            outcome = Outcome.GENERATE;
            dispose();
        });
        row.add(editPayment);
        row.add(note("Errors block generation. Warnings need your attention but do not block it."), "growx, wmin 0");
        row.add(close);
        row.add(generate);
        // Close, not Generate, is the default button, so pressing Enter never starts generation.
        getRootPane().setDefaultButton(close);
        return row;
    }

    /**
     * Reached from the button and from a double-click. It re-resolves the mandate and rechecks
     * writable, so a call with no matching mandate leaves the dialog open and unchanged.
     */
    private void editSelectedPayment() {
        String mandateId = ReviewPresentation.mandateOf(review, selectedFinding());
        if (mandateId == null || !writable) {
            return;
        }
        editMandateId = mandateId;
        outcome = Outcome.EDIT;
        dispose();
    }

    private void updateActions() {
        // Edit payment needs both writability and a mandate resolved from the selected finding.
        // Generate needs writability and ReviewPresentation's verdict for the current checkbox
        // state.
        editPayment.setEnabled(writable && ReviewPresentation.mandateOf(review, selectedFinding()) != null);
        generate.setEnabled(writable && ReviewPresentation.canGenerate(review, acknowledge.isSelected()));
        // Errors take priority in the tooltip; when a writable review is blocked without errors, it
        // is read as a missing duplicate confirmation, and otherwise there is no tooltip.
        generate.setToolTipText(review.hasErrors() ? "Correct the errors first."
                : generate.isEnabled() || !writable ? null : "Confirm the possible duplicate first.");
    }

    private ReviewFinding selectedFinding() {
        // Because the table is single-selection, this is the only selected row. The view index is
        // converted through the table's row sorter if there is one; without a sorter it is
        // unchanged.
        int view = findingTable.getSelectedRow();
        return view < 0 ? null : findingModel.rowAt(findingTable.convertRowIndexToModel(view));
    }

    private CollectionsPanel.ListTableModel<ReviewFinding> findingModel(CollectionReview review) {
        CollectionsPanel.ListTableModel<ReviewFinding> model = new CollectionsPanel.ListTableModel<ReviewFinding>();
        // The Type column returns the Severity value itself rather than text, because
        // SeverityRenderer casts the cell value back to Severity.
        model.column("Type", f -> f.getSeverity());
        model.column("Payment", f -> ReviewPresentation.paymentLabel(review, f));
        model.column("Finding", ReviewFinding::getMessage);
        return model;
    }

    private static JTable table(CollectionsPanel.ListTableModel<?> model) {
        // Shared table setup: single selection, an empty area that still fills the viewport, and
        // rows at least 26 pixels high.
        JTable table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFillsViewportHeight(true);
        table.setRowHeight(Math.max(table.getRowHeight(), 26));
        return table;
    }

    private static void rightAlign(JTable table, int... columns) {
        // One renderer instance is shared by all the listed columns.
        DefaultTableCellRenderer right = new DefaultTableCellRenderer();
        right.setHorizontalAlignment(SwingConstants.RIGHT);
        for (int column : columns) {
            table.getColumnModel().getColumn(column).setCellRenderer(right);
        }
    }

    private static JLabel note(String text) {
        JLabel label = wrapped(text);
        label.setForeground(UIManager.getColor("Label.disabledForeground"));
        return label;
    }

    /** Width-bounded HTML so any JLabel in this dialog word-wraps instead of forcing the window wide. */
    private static JLabel wrapped(String text) {
        return new JLabel(CollectionsPanel.wrapHtml(text, 860));
    }

    /** The full message of a cropped table cell, as a hover tooltip — word-wrapped so it never
     *  itself produces a screen-wide one-liner. */
    private static final class TooltipRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // The renderer is reused for every cell, so the tooltip is reset on each call. A null
            // value clears it, and text is wrapped at 480 pixels.
            setToolTipText(value == null ? null : CollectionsPanel.wrapHtml(String.valueOf(value), 480));
            return this;
        }
    }

    /**
     * Shows the severity's label, bold for every severity except INFO (including a null one),
     * coloured from the App.* UI keys.
     */
    private static final class SeverityRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            ReviewFinding.Severity severity = (ReviewFinding.Severity) value;
            super.getTableCellRendererComponent(table, severity == null ? "" : severity.getLabel(),
                    isSelected, hasFocus, row, column);
            setFont(getFont().deriveFont(severity == ReviewFinding.Severity.INFO ? Font.PLAIN : Font.BOLD));
            // Selected rows keep the selection foreground set by super. An unselected row uses the
            // colour key for its severity, or the table foreground when that key is undefined. The
            // else branch resets the reused renderer's colour for rows with no severity.
            if (!isSelected && severity != null) {
                Color color = UIManager.getColor(severity == ReviewFinding.Severity.ERROR ? "App.errorColor"
                        : severity == ReviewFinding.Severity.WARNING ? "App.warningColor" : "App.infoColor");
                setForeground(color == null ? table.getForeground() : color);
            } else if (!isSelected) {
                setForeground(table.getForeground());
            }
            return this;
        }
    }
}
