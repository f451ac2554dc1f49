/*
 * Runs a two-step, document-modal import of payment amounts from an already parsed file table. In
 * the first step the user maps file columns to import fields. The combo boxes start from the
 * remembered mapping, and Preview builds a plan on a SwingWorker from the current draft lines. A
 * validation failure is shown at the matching combos; a successful preview remembers the mapping
 * and fills a table whose ticked updates Apply writes onto freshly read draft lines. The caller
 * reads result() once the dialog closes. The busy flag, set while the worker runs, blocks a second
 * preview, an apply and Escape.
 */
package com.brirelio.pro.collections.ui;

import com.brirelio.pro.collections.CollectionsWorkspaceService;
import com.brirelio.pro.collections.export.CollectionValidationException;
import com.brirelio.pro.collections.imports.AmountImportField;
import com.brirelio.pro.collections.imports.AmountImportLine;
import com.brirelio.pro.collections.imports.AmountImportMapping;
import com.brirelio.pro.collections.imports.AmountImportPlan;
import com.brirelio.pro.collections.imports.AmountImportRow;
import com.brirelio.pro.collections.imports.CustomerImportTable;
import com.brirelio.view.AppDialogs;
import com.brirelio.view.custom.ScreenFit;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

/** Imports payment amounts and remittances from a file, matched by mandate or customer reference. */
final class AmountImportDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /** Shown by every column choice for "the file has no such column". */
    private static final String NOT_IN_FILE = "(not in file)";
    /**
     * Card names for the CardLayout; each must match the name used when the card is added and
     * every steps.show call.
     */
    private static final String STEP_COLUMNS = "columns";
    private static final String STEP_PREVIEW = "preview";

    /** UI-free step guidance for this screen. */
    static final String COLUMNS_GUIDANCE =
            "Choose the column of your file that holds each value; the amount is required,"
                    + " with a mandate reference (RUM) or a customer reference to find the"
                    + " payment. A customer reference works only for customers with a single"
                    + " mandate; names are never used. Amounts: e.g. 45 or 45.50, at most 2"
                    + " decimals. A blank remittance keeps the current text.\n"
                    + "Payments missing from the file and excluded payments stay as they are."
                    + " Nothing changes before you review the preview and apply the changes"
                    + " you tick.";

    private final CollectionsWorkspaceService service;
    private final String creditorProfileId;
    /**
     * The parsed file: its headers fill the column combos, its row count goes into the subtitle,
     * and it is passed whole to the preview service.
     */
    private final CustomerImportTable table;
    /** Provider, not a snapshot: read again at preview and at apply time. */
    private final Supplier<List<AmountImportLine>> draftLines;
    /**
     * Seeds the combos once at construction and records a mapping only after a preview has
     * succeeded with it.
     */
    private final AmountImportMappingPreferences mappingPreferences;

    private final CardLayout steps = new CardLayout();
    private final JPanel stepPanel = new JPanel(steps);

    // step 1
    private final Map<AmountImportField, JComboBox<String>> columnChoices =
            new EnumMap<AmountImportField, JComboBox<String>>(AmountImportField.class);
    private final JLabel mappingProblems = new JLabel();
    /**
     * Maps field keys to their combos so validation issues can be highlighted on the matching
     * control.
     */
    private final FieldErrorHighlighter fieldErrors = new FieldErrorHighlighter();
    /**
     * Kept as a field because it is the default button of the first step and is disabled while
     * busy.
     */
    private final JButton preview = new JButton("Preview…");

    // step 2
    private final JLabel summary = new JLabel();
    private final JLabel totals = new JLabel();
    private final JTable previewTable = new JTable();
    private final JCheckBox applyAll = new JCheckBox("Apply all proposed changes");
    private final JButton back = new JButton("Back");
    private final JButton applyButton = new JButton("Apply");

    /**
     * Null until the first successful preview, replaced by each later preview, and set back to
     * null when applying finds it out of date.
     */
    private AmountImportPlan plan;
    private AmountImportPreviewModel previewModel;
    /**
     * Set only by a successful applyChanges, so it stays null after Cancel, Escape or a failed
     * apply.
     */
    private Map<String, AmountImportLine> result;
    /**
     * True only between setBusy(true) before a preview worker starts and setBusy(false) in its
     * done().
     */
    private boolean busy;

    AmountImportDialog(final Window owner, final CollectionsWorkspaceService service,
                       final String creditorProfileId, final String fileName,
                       final CustomerImportTable table,
                       final Supplier<List<AmountImportLine>> draftLines,
                       final AmountImportMappingPreferences mappingPreferences) {
        // DOCUMENT_MODAL blocks input to the windows under the owner's top-level window while this
        // dialog is open.
        super(owner, "Import amounts", Dialog.ModalityType.DOCUMENT_MODAL);
        this.service = service;
        this.creditorProfileId = creditorProfileId;
        this.table = table;
        this.draftLines = draftLines;
        this.mappingPreferences = mappingPreferences;

        final JPanel root = new JPanel(new MigLayout("insets 20, fill, wrap 1", "[grow,fill]", "[]4[]14[grow,fill]"));
        final JLabel title = new JLabel("Import amounts");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 15f));
        root.add(title);
        // The subtitle counts the data rows, e.g. 1 gives "1 data row" and 3 gives "3 data rows".
        final int rows = table.getRows().size();
        root.add(CustomerImportDialog.subtitle(fileName + " · " + rows
                + (rows == 1 ? " data row" : " data rows")));
        stepPanel.setOpaque(false);
        // Both cards must be built before fillColumns runs, because columnsStep is what fills
        // columnChoices.
        stepPanel.add(columnsStep(), STEP_COLUMNS);
        stepPanel.add(previewStep(), STEP_PREVIEW);
        root.add(stepPanel);
        setContentPane(root);

        fillColumns(mappingPreferences.initialMapping(table.getHeaders()));
        steps.show(stepPanel, STEP_COLUMNS);
        getRootPane().setDefaultButton(preview);
        // Escape is ignored while a preview is running.
        getRootPane().registerKeyboardAction(e -> { if (!busy) { dispose(); } },
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        setMinimumSize(new Dimension(720, 480));
        setSize(new Dimension(900, 600));
        setLocationRelativeTo(owner);
        // The 900x600 size is set first and then adjusted to the screen by ScreenFit.
        ScreenFit.fit(this);
    }

    /** The amount lines with the applied changes, or null when cancelled. */
    Map<String, AmountImportLine> result() {
        return result;
    }

    // ---- step 1: columns --------------------------------------------------

    private JComponent columnsStep() {
        final JPanel panel = new JPanel(new MigLayout("insets 0, wrap 2, fillx", "[right]12[grow,fill]"));
        panel.setOpaque(false);
        panel.add(CustomerImportDialog.subtitle(CustomerImportDialog.html(COLUMNS_GUIDANCE, 640)),
                "span 2, left, wrap 12");
        // Each field's combo lists NOT_IN_FILE first, so it is selected by default, followed by
        // every non-blank header; required fields get a " *" label.
        for (final AmountImportField field : AmountImportField.values()) {
            final JComboBox<String> choice = new JComboBox<String>();
            choice.addItem(NOT_IN_FILE);
            for (final String header : table.getHeaders()) {
                if (!header.trim().isEmpty()) {
                    choice.addItem(header);
                }
            }
            columnChoices.put(field, choice);
            // Registered under the enum constant's name, the key this dialog gives fieldErrors for
            // that field's combo.
            fieldErrors.register(field.name(), choice);
            panel.add(new JLabel(field.getLabel() + (field.isRequired() ? " *" : "")));
            panel.add(choice, "w 260!, growx 0");
        }
        /* Identifier problems point at the mandate reference column. */
        fieldErrors.register("identifier",
                columnChoices.get(AmountImportField.MANDATE_REFERENCE));
        // FlatLaf style string; the label takes the theme's error colour.
        mappingProblems.putClientProperty("FlatLaf.style", "foreground: $App.errorColor;");
        mappingProblems.setVisible(false);
        panel.add(mappingProblems, "span 2, left, gaptop 10");

        final JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        preview.addActionListener(e -> showPreview());
        panel.add(CustomerImportDialog.buttons(cancel, preview), "span 2, growx, gaptop 16");
        return panel;
    }

    /**
     * A non-editable combo ignores a value it does not list and keeps its selection, so a column
     * name missing from the headers leaves that field at NOT_IN_FILE.
     */
    private void fillColumns(final AmountImportMapping initial) {
        for (final Map.Entry<AmountImportField, JComboBox<String>> entry : columnChoices.entrySet()) {
            final String column = initial.column(entry.getKey());
            entry.getValue().setSelectedItem(column == null ? NOT_IN_FILE : column);
        }
        fieldErrors.clearAll();
    }

    /**
     * Fields left at NOT_IN_FILE are omitted, so with only the amount mapped to a header "Montant"
     * the mapping holds a single entry.
     */
    private AmountImportMapping chosenMapping() {
        final Map<AmountImportField, String> columns =
                new EnumMap<AmountImportField, String>(AmountImportField.class);
        for (final Map.Entry<AmountImportField, JComboBox<String>> entry : columnChoices.entrySet()) {
            final Object selected = entry.getValue().getSelectedItem();
            if (selected != null && !NOT_IN_FILE.equals(selected)) {
                columns.put(entry.getKey(), selected.toString());
            }
        }
        return new AmountImportMapping(columns);
    }

    private void showPreview() {
        if (busy) {
            return;
        }
        // The mapping and the draft lines are read here on the event thread, so the background
        // task touches no Swing component.
        final AmountImportMapping chosen = chosenMapping();
        final List<AmountImportLine> lines = draftLines.get();
        setBusy(true);
        new SwingWorker<AmountImportPlan, Void>() {
            @Override
            protected AmountImportPlan doInBackground() throws Exception {
                // Runs off the event thread; whatever this throws surfaces in done() through
                // get().
                return service.previewAmountImport(creditorProfileId, lines, table, chosen);
            }

            @Override
            protected void done() {
                // Busy is cleared before the result is checked, so the controls come back on both
                // success and failure.
                setBusy(false);
                try {
                    plan = get();
                } catch (final InterruptedException | ExecutionException e) {
                    // ExecutionException wraps what doInBackground threw; an exception without a
                    // cause is reported as itself.
                    final Throwable cause = e.getCause() != null ? e.getCause() : e;
                    // Validation failures are shown next to the combos; any other failure shows an
                    // error dialog, and either way the dialog stays on the columns step.
                    if (cause instanceof CollectionValidationException) {
                        showMappingProblems((CollectionValidationException) cause);
                    } else {
                        AppDialogs.show(AmountImportDialog.this, "Preview not available",
                                "The amounts could not be previewed.\n" + cause.getMessage(),
                                AppDialogs.Kind.ERROR);
                    }
                    return;
                }
                // Only a mapping the service accepted is remembered.
                mappingPreferences.remember(chosen);
                mappingProblems.setVisible(false);
                fieldErrors.clearAll();
                presentPlan();
                steps.show(stepPanel, STEP_PREVIEW);
                // Enter now triggers Apply instead of Preview.
                getRootPane().setDefaultButton(applyButton);
            }
        }.execute();
    }

    private void showMappingProblems(final CollectionValidationException e) {
        // show returns the first component it highlighted, or null, which decides where focus
        // goes.
        final JComponent first = fieldErrors.show(e.getIssues());
        mappingProblems.setText(CollectionsPanel.issuesHtml(e.getIssues(), 600));
        mappingProblems.setVisible(true);
        if (first != null) {
            first.requestFocusInWindow();
        }
    }

    // ---- step 2: preview then apply ---------------------------------------

    private JComponent previewStep() {
        // Rows: summary, totals, the table, the apply-all checkbox, and the button row.
        final JPanel panel = new JPanel(new MigLayout("insets 0, fill, wrap 1", "[grow,fill]", "[]2[]8[grow,fill]8[]8[]"));
        panel.setOpaque(false);
        panel.add(summary);
        panel.add(totals);
        previewTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        previewTable.setFillsViewportHeight(true);
        previewTable.setRowHeight(Math.max(previewTable.getRowHeight(), 26));
        // With a sorter, view row indexes can differ from model indexes, which is why
        // ResultRenderer converts them.
        previewTable.setAutoCreateRowSorter(true);
        panel.add(new JScrollPane(previewTable));
        // Ticks or unticks every update row; the null check covers a click before any preview has
        // built a model.
        applyAll.addActionListener(e -> {
            if (previewModel != null) {
                previewModel.acceptAllUpdates(applyAll.isSelected());
                updateApplyButton();
            }
        });
        panel.add(applyAll);

        // Going back keeps the current plan and model; a new Preview replaces both.
        back.addActionListener(e -> {
            steps.show(stepPanel, STEP_COLUMNS);
            getRootPane().setDefaultButton(preview);
        });
        applyButton.putClientProperty("FlatLaf.style", "background: $Component.accentColor; foreground: #ffffff;");
        applyButton.addActionListener(e -> applyChanges());
        final JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        final JPanel row = new JPanel(new MigLayout("insets 0", "[]push[]8[]"));
        row.setOpaque(false);
        row.add(back);
        row.add(cancel);
        row.add(applyButton);
        panel.add(row, "growx");
        return panel;
    }

    private void presentPlan() {
        // A fresh model starts with no ticks, and its listener refreshes the Apply button and
        // totals on every tick change.
        previewModel = new AmountImportPreviewModel(plan);
        previewModel.addTableModelListener(e -> updateApplyButton());
        // setModel rebuilds the table's columns from the model, so the renderers and widths below
        // must be set after it.
        previewTable.setModel(previewModel);
        previewTable.getColumnModel().getColumn(AmountImportPreviewModel.APPLY)
                .setCellRenderer(new CustomerImportDialog.ApplyRenderer(
                        previewTable.getDefaultRenderer(Boolean.class)));
        previewTable.getColumnModel().getColumn(AmountImportPreviewModel.RESULT)
                .setCellRenderer(new ResultRenderer());
        previewTable.getColumnModel().getColumn(AmountImportPreviewModel.DETAILS)
                .setCellRenderer(new CustomerImportDialog.DetailsRenderer());
        // Preferred widths in model column order: Apply, Row, Result, Customer, Identifier,
        // Details.
        final int[] widths = {52, 48, 120, 180, 150, 460};
        for (int i = 0; i < widths.length; i++) {
            previewTable.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }

        summary.setText(CustomerImportDialog.html(summaryText(plan), 600));
        final int updates = plan.count(AmountImportRow.Kind.UPDATE);
        // Unticked to match the new model's empty selection, and hidden when the plan has no
        // update rows.
        applyAll.setSelected(false);
        applyAll.setVisible(updates > 0);
        // e.g. 1 update reads "Apply the proposed change" and 3 read "Apply all 3 proposed
        // changes".
        applyAll.setText(updates == 1 ? "Apply the proposed change"
                : "Apply all " + updates + " proposed changes");
        updateApplyButton();
    }

    /** The one summary sentence. */
    static String summaryText(final AmountImportPlan plan) {
        final StringBuilder text = new StringBuilder();
        for (final AmountImportRow.Kind kind : AmountImportRow.Kind.values()) {
            final int count = plan.count(kind);
            if (count > 0) {
                if (text.length() > 0) {
                    text.append(" · ");
                }
                text.append(count).append(' ').append(kind.getLabel().toLowerCase());
            }
        }
        if (text.length() == 0) {
            text.append("The file has no data rows.");
        }
        final int missing = plan.getMissingFromFile();
        if (missing > 0) {
            text.append(" · ").append(missing).append(missing == 1
                    ? " included payment is not in the file and stays unchanged"
                    : " included payments are not in the file and stay unchanged");
        }
        if (plan.count(AmountImportRow.Kind.UPDATE) > 0) {
            text.append(". Tick the changes to apply.");
        }
        return text.toString();
    }

    /** The collection total "before → after", recomputed for the ticked changes. */
    static String totalsText(final AmountImportPlan plan, final Set<Integer> accepted) {
        return "Collection total: " + CollectionsFormat.euros(plan.getTotalBefore())
                + " → " + CollectionsFormat.euros(plan.totalAfter(accepted))
                + " (" + plan.getIncludedCount()
                + (plan.getIncludedCount() == 1 ? " payment)" : " payments)");
    }

    /**
     * Called from setBusy, the model listener, the apply-all box and presentPlan; e.g. 0 ticks
     * leave "Apply" disabled, while 2 ticks give an enabled "Apply 2 changes" unless busy.
     */
    private void updateApplyButton() {
        final int accepted = previewModel == null ? 0 : previewModel.acceptedUpdates().size();
        applyButton.setEnabled(!busy && accepted > 0);
        applyButton.setText(accepted == 0 ? "Apply"
                : "Apply " + accepted + (accepted == 1 ? " change" : " changes"));
        if (plan != null) {
            totals.setText(totalsText(plan, previewModel.acceptedUpdates()));
        }
    }

    /**
     * Ignored while a preview is running or when no current plan exists.
     */
    private void applyChanges() {
        if (busy || plan == null) {
            return;
        }
        try {
            /* Applied to the current lines; a plan that no longer fits them
               refuses with an IllegalStateException. */
            result = plan.applyTo(draftLines.get(), previewModel.acceptedUpdates());
        } catch (final IllegalStateException e) {
            AppDialogs.show(this, "Preview out of date", e.getMessage(), AppDialogs.Kind.WARNING);
            /* The stale plan is dropped: restart at the mapping. */
            plan = null;
            steps.show(stepPanel, STEP_COLUMNS);
            getRootPane().setDefaultButton(preview);
            return;
        }
        // Closes only after a successful apply, so result() then returns the new lines.
        dispose();
    }

    /**
     * A null cursor makes the dialog inherit its parent's cursor again; the Apply button is
     * handled by updateApplyButton, which also checks busy.
     */
    private void setBusy(final boolean value) {
        busy = value;
        setCursor(value ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
        preview.setEnabled(!value);
        back.setEnabled(!value);
        applyAll.setEnabled(!value);
        previewTable.setEnabled(!value);
        updateApplyButton();
    }

    /** Outcome words carry a colour only with a theme key; plain on a palette
     * that lacks it. */
    private static final class ResultRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(final JTable table, final Object value,
                                                       final boolean isSelected, final boolean hasFocus,
                                                       final int row, final int column) {
            final Component component = super.getTableCellRendererComponent(table, value, isSelected,
                    hasFocus, row, column);
            // Selected rows keep the selection colours.
            if (!isSelected) {
                // The row index is a view index under the sorter, so it is converted before
                // reading the model.
                final AmountImportRow importRow = ((AmountImportPreviewModel) table.getModel())
                        .rowAt(table.convertRowIndexToModel(row));
                // Blocked kinds use the error colour and updates the warning colour; every other
                // case resets to the table's foreground, because the same renderer component is
                // reused across cells.
                final String key = isBlocked(importRow.getKind()) ? "App.errorColor"
                        : importRow.isUpdate() ? "App.warningColor" : null;
                component.setForeground(key != null && UIManager.getColor(key) != null
                        ? UIManager.getColor(key) : table.getForeground());
            }
            return component;
        }
    }

    /** Blocking outcomes get the error colour. */
    static boolean isBlocked(final AmountImportRow.Kind kind) {
        return kind == AmountImportRow.Kind.INVALID || kind == AmountImportRow.Kind.UNKNOWN
                || kind == AmountImportRow.Kind.AMBIGUOUS || kind == AmountImportRow.Kind.DUPLICATE;
    }
}
