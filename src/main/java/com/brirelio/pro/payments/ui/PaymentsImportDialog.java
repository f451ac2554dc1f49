/*
 * Runs a two-step modal import: a grid of dropdowns maps each constant of the enum F to a header
 * of the table, then a background read turns the chosen columns into a plan P. Subclasses render
 * that plan into the summary, preview table and options, and a second background task saves it
 * into a result R. The plan, the result and the busy flag are shared by both steps, and busy gates
 * Preview, Back, Import, the options and Escape, so only one worker runs at a time. A validation
 * failure while previewing marks the registered dropdowns; one while saving warns and goes back to
 * the column step.
 */
package com.brirelio.pro.payments.ui;

import com.brirelio.pro.collections.imports.CustomerImportTable;
import com.brirelio.pro.collections.imports.FieldChange;
import com.brirelio.pro.collections.imports.ImportColumn;
import com.brirelio.pro.payments.PaymentIssue;
import com.brirelio.pro.payments.PaymentValidationException;
import com.brirelio.pro.payments.imports.ImportKind;
import com.brirelio.view.AppDialogs;
import com.brirelio.view.custom.ScreenFit;
import com.brirelio.view.custom.WrappingLabel;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.IntFunction;

import javax.swing.BorderFactory;
import javax.swing.JButton;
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
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

/**
 * Guided import in two steps: map the file's columns to fields, then preview the rows and
 * import them. Mapping problems are shown next to the dropdown they concern. The concrete
 * dialogs say how the file is read, what the preview shows and how the rows are saved; this
 * class runs the reading and the saving off the EDT.
 */
abstract class PaymentsImportDialog<F extends Enum<F> & ImportColumn, P, R> extends JDialog {

    /** The dropdown's first entry, kept in one place: the wording, and the check for it. */
    static final String NOT_IN_FILE = "(not in file)";

    /**
     * Card keys for the two steps; the constructor, showPreview and showColumns switch between
     * them with these names.
     */
    private static final String STEP_COLUMNS = "columns";
    private static final String STEP_PREVIEW = "preview";

    /**
     * Kept at run time because the type parameter is erased, yet EnumMap and getEnumConstants need
     * the class.
     */
    private final Class<F> fieldType;
    // The steps of the dialog, shown one at a time in the same space.
    private final CardLayout steps = new CardLayout();
    private final JPanel stepPanel = new JPanel(steps);
    /**
     * Filled by columnsStep with one dropdown per constant; EnumMap iterates in declaration order,
     * so the suggestion loop and chosenColumns see fields in that order.
     */
    private final Map<F, JComboBox<String>> columnChoices;
    /** Where a mapping problem shows: under the dropdown it belongs to, not only in a list. */
    private final PaymentFieldErrors fieldErrors = new PaymentFieldErrors();
    /**
     * Hidden until a preview fails validation, and hidden again when a later preview succeeds.
     */
    private final JLabel mappingProblems = new WrappingLabel();
    private final JButton preview = new JButton("Preview…");

    private final JLabel summary = new WrappingLabel();
    private final JTable previewTable = new JTable();
    // A container, not one line: more than one option may be added.
    private final JPanel options = new JPanel(new MigLayout("insets 0, wrap 1, hidemode 3", "[grow,fill]"));
    private final JButton back = new JButton("Back");
    private final JButton importButton = PaymentsUi.primary(new JButton("Import"));

    /**
     * Null until the first successful preview, which keeps Import disabled; Back leaves it as it
     * is.
     */
    private P plan;
    /**
     * Written only when the import task returns without throwing, just before dispose; stays null
     * if the dialog is cancelled or the save fails.
     */
    private R result;
    /**
     * Written only through setBusy, from the EDT: before a worker starts and in its done().
     */
    private boolean busy;

    PaymentsImportDialog(final Window owner, final String title, final String context,
                         final CustomerImportTable table, final Class<F> fieldType,
                         final String guidance, final Map<F, String> suggested) {
        super(owner, title, ModalityType.DOCUMENT_MODAL);
        this.fieldType = fieldType;
        this.columnChoices = new EnumMap<>(fieldType);

        // Three rows: heading, subtitle 4px below it, then the step panel taking the rest of the
        // height.
        final JPanel root = new JPanel(new MigLayout("insets 20, fill, wrap 1", "[grow,fill]", "[]4[]14[grow,fill]"));

        final JLabel heading = new JLabel(title);
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, 15f));
        root.add(heading);

        // A wrapping note, so a long context does not widen the dialog.
        final JLabel subtitle = PaymentsUi.note(context);
        root.add(subtitle, "wmin 0");

        stepPanel.setOpaque(false);
        // columnsStep fills columnChoices, so it must run before the suggestion loop below, which
        // would otherwise find an empty map.
        stepPanel.add(columnsStep(table, guidance), STEP_COLUMNS);
        stepPanel.add(previewStep(), STEP_PREVIEW);
        root.add(stepPanel, "wmin 0");

        setContentPane(root);

        // A field with no suggestion gets NOT_IN_FILE; a suggested name that is not among the
        // headers leaves the first entry selected, because a non-editable JComboBox ignores items
        // outside its list.
        for (final Map.Entry<F, JComboBox<String>> entry : columnChoices.entrySet()) {
            final String column = suggested.get(entry.getKey());
            entry.getValue().setSelectedItem(column == null ? NOT_IN_FILE : column);
        }

        steps.show(stepPanel, STEP_COLUMNS);
        getRootPane().setDefaultButton(preview);
        // Escape is ignored while a worker runs; the Cancel buttons are not gated this way.
        getRootPane().registerKeyboardAction(e -> {
            if (!busy) {
                dispose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        setMinimumSize(new Dimension(760, 520));
        setSize(new Dimension(980, 640));
        setLocationRelativeTo(owner);
        ScreenFit.fit(this);
    }

    /** Reads the file with the chosen columns. */
    protected abstract P plan(Map<F, String> columns) throws Exception;

    /** Shows what the plan contains: the summary line and the preview table. */
    protected abstract void present(P plan);

    /** The saving to run off the EDT. */
    protected abstract Callable<R> importTask(P plan);

    /** Whether the plan has rows to save. */
    protected abstract boolean canImport(P plan);

    /**
     * The Import button's text for this plan, applied by updateImportButton.
     */
    protected abstract String importLabel(P plan);

    R result() {
        return result;
    }

    P plan() {
        return plan;
    }

    boolean isBusy() {
        return busy;
    }

    /**
     * Builds a labelled dropdown per field, in declaration order; each dropdown is registered
     * under the field's name, so an issue with that key marks it.
     */
    private JComponent columnsStep(final CustomerImportTable table, final String guidance) {
        final JPanel grid = new JPanel(new MigLayout("insets 0 0 0 8, wrap 2, fillx", "[right]12[grow,fill]"));
        grid.setOpaque(false);
        for (final F field : fieldType.getEnumConstants()) {
            final JComboBox<String> choice = new JComboBox<>();
            choice.addItem(NOT_IN_FILE);
            for (final String header : table.getHeaders()) {
                // Empty or whitespace-only headers are left out; duplicate headers appear twice
                // but both yield the same name.
                if (!header.trim().isEmpty()) {
                    choice.addItem(header);
                }
            }
            columnChoices.put(field, choice);
            fieldErrors.register(field.name(), choice);
            grid.add(new JLabel(field.getLabel() + (field.isRequired() ? " *" : "")));
            grid.add(choice, "wmin 160, wmax 300");
        }

        final JScrollPane scroll = new JScrollPane(grid);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.getVerticalScrollBar().setUnitIncrement(16);

        // Rows: guidance, the scrolling grid, the problems label, the buttons; hidemode 3 lets the
        // hidden problems label take no space.
        final JPanel panel = new JPanel(new MigLayout("insets 0, fill, wrap 1, hidemode 3",
                "[grow,fill]", "[]12[grow,fill]8[]12[]"));
        panel.setOpaque(false);
        panel.add(PaymentsUi.note(guidance), "wmin 0");
        panel.add(scroll, "wmin 0, hmin 120");
        mappingProblems.putClientProperty("FlatLaf.style", "foreground: $App.errorColor;");
        mappingProblems.setVisible(false);
        panel.add(mappingProblems, "wmin 0");
        final JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        preview.addActionListener(e -> showPreview());
        // No left-hand button here; buttons puts an empty label in that slot.
        panel.add(buttons(null, cancel, preview), "growx");
        return panel;
    }

    /** Registers the dropdowns of these fields as the ones to mark for problems with this key. */
    @SafeVarargs
    final void registerProblemField(final String key, final F... fields) {
        // A key may mark several dropdowns, on top of the per-field name registrations;
        // columnChoices is filled in the constructor, so a subclass can call this after super.
        for (final F field : fields) {
            fieldErrors.register(key, columnChoices.get(field));
        }
    }

    /** The dropdown the dialog offers for a field. */
    JComboBox<String> columnChoice(final F field) {
        return columnChoices.get(field);
    }

    /**
     * Only fields with a real header are included; those left at NOT_IN_FILE are absent. With
     * Amount on "Total" and Reference on "(not in file)" the result is {Amount=Total}.
     */
    private Map<F, String> chosenColumns() {
        final Map<F, String> columns = new EnumMap<>(fieldType);
        for (final Map.Entry<F, JComboBox<String>> entry : columnChoices.entrySet()) {
            final Object selected = entry.getValue().getSelectedItem();
            if (selected != null && !NOT_IN_FILE.equals(selected)) {
                columns.put(entry.getKey(), selected.toString());
            }
        }
        return columns;
    }

    void showPreview() {
        if (busy) {
            return;
        }
        // Read on the EDT before the worker starts, since the dropdowns are Swing state; the
        // worker only sees this map.
        final Map<F, String> chosen = chosenColumns();
        setBusy(true);
        new SwingWorker<P, Void>() {
            @Override
            protected P doInBackground() throws Exception {
                return plan(chosen);
            }

            @Override
            protected void done() {
                // Runs first so the controls come back whatever the outcome.
                setBusy(false);
                final P planned;
                try {
                    planned = get();
                } catch (InterruptedException | ExecutionException e) {
                    // ExecutionException wraps what plan threw; an InterruptedException normally
                    // has no cause, so it is reported itself.
                    final Throwable cause = e.getCause() != null ? e.getCause() : e;
                    if (cause instanceof PaymentValidationException) {
                        showMappingProblems(((PaymentValidationException) cause).getIssues());
                    } else {
                        AppDialogs.show(PaymentsImportDialog.this, "Preview not available",
                                "The import could not be previewed.\n" + cause.getMessage(), AppDialogs.Kind.ERROR);
                    }
                    return;
                }
                // Reached only on success: the plan is stored before updateImportButton, which
                // reads it, and Enter then triggers Import.
                plan = planned;
                mappingProblems.setVisible(false);
                fieldErrors.clearAll();
                present(planned);
                updateImportButton();
                steps.show(stepPanel, STEP_PREVIEW);
                getRootPane().setDefaultButton(importButton);
            }
        }.execute();
    }

    /**
     * The label's visibility changes the column step's layout, hence the revalidate at the end.
     */
    private void showMappingProblems(final List<PaymentIssue> issues) {
        final JComponent first = fieldErrors.show(issues);
        mappingProblems.setText(PaymentsUi.issuesHtml(issues));
        mappingProblems.setVisible(true);
        // Focus the first field with a problem.
        if (first != null) {
            first.requestFocusInWindow();
        }
        revalidate();
    }

    /** The mapping problems currently shown, or null. */
    String mappingProblemsText() {
        // Null while the problems label is hidden, whatever text it still holds.
        return mappingProblems.isVisible() ? mappingProblems.getText() : null;
    }

    private JComponent previewStep() {
        final JPanel panel = new JPanel(new MigLayout("insets 0, fill, wrap 1, hidemode 3", "[grow,fill]",
                "[]8[grow,fill]8[]12[]"));
        panel.setOpaque(false);
        panel.add(summary, "wmin 0");
        previewTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        previewTable.setFillsViewportHeight(true);
        // At least 26px, keeping a larger height the look and feel may already give.
        previewTable.setRowHeight(Math.max(previewTable.getRowHeight(), 26));
        // With the sorter, view rows can differ from model rows; ResultRenderer converts before
        // asking kindAt.
        previewTable.setAutoCreateRowSorter(true);
        // A small preferred size, so the table does not make the dialog grow.
        previewTable.setPreferredScrollableViewportSize(new Dimension(600, 120));
        final JScrollPane scroll = new JScrollPane(previewTable);
        panel.add(scroll, "wmin 0, hmin 90");
        options.setOpaque(false);
        panel.add(options, "wmin 0");
        back.addActionListener(e -> showColumns());
        importButton.addActionListener(e -> importRows());
        final JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        panel.add(buttons(back, cancel, importButton), "growx");
        return panel;
    }

    /**
     * Returns to the dropdowns without clearing the plan or the preview; Enter goes back to
     * Preview.
     */
    private void showColumns() {
        steps.show(stepPanel, STEP_COLUMNS);
        getRootPane().setDefaultButton(preview);
    }

    /** Adds a line of options the concrete dialog asks about. */
    void addOption(final JComponent option) {
        options.add(option, "wmin 0");
    }

    /**
     * Escaped to HTML with line breaks kept; null or empty text clears the label.
     */
    void setSummary(final String text) {
        summary.setText(PaymentsUi.htmlText(text));
    }

    /** What the summary label shows, as HTML. */
    String summaryText() {
        return summary.getText();
    }

    /** The preview table, as shown. */
    JTable previewTable() {
        return previewTable;
    }

    JButton importButton() {
        return importButton;
    }

    /** Sets the preview model, its column widths, and the renderers of the result and details columns. */
    void showModel(final TableModel model, final int[] widths, final int resultColumn, final int detailsColumn,
                   final IntFunction<ImportKind> kindAt) {
        // Widths apply to the first min(widths.length, column count) columns; extra widths are
        // ignored. resultColumn and detailsColumn must be valid column indexes, and kindAt is
        // called with model row indexes.
        previewTable.setModel(model);
        for (int i = 0; i < widths.length && i < model.getColumnCount(); i++) {
            previewTable.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }
        previewTable.getColumnModel().getColumn(resultColumn).setCellRenderer(new ResultRenderer(kindAt));
        previewTable.getColumnModel().getColumn(detailsColumn).setCellRenderer(new DetailsRenderer());
    }

    /**
     * Enabled only when idle, a plan exists and the subclass says it has rows; the label is
     * "Import" until a plan exists.
     */
    final void updateImportButton() {
        importButton.setEnabled(!busy && plan != null && canImport(plan));
        importButton.setText(plan == null ? "Import" : importLabel(plan));
    }

    /**
     * importTask is called on the EDT; only the returned Callable runs on the worker thread.
     */
    void importRows() {
        if (busy || plan == null || !canImport(plan)) {
            return;
        }
        final Callable<R> task = importTask(plan);
        setBusy(true);
        new SwingWorker<R, Void>() {
            @Override
            protected R doInBackground() throws Exception {
                return task.call();
            }

            @Override
            protected void done() {
                setBusy(false);
                try {
                    result = get();
                } catch (InterruptedException | ExecutionException e) {
                    final Throwable cause = e.getCause() != null ? e.getCause() : e;
                    // A validation failure during the save warns and returns to the column step;
                    // any other failure shows an error and leaves the preview in place. An
                    // IOException shows just its message, other throwables their String.valueOf
                    // form.
                    if (cause instanceof PaymentValidationException) {
                        AppDialogs.show(PaymentsImportDialog.this, "Nothing imported",
                                cause.getMessage(), AppDialogs.Kind.WARNING);
                        showColumns();
                    } else {
                        AppDialogs.show(PaymentsImportDialog.this, "Nothing imported",
                                "The Payments workspace could not be saved, so nothing was imported.\n"
                                        + (cause instanceof IOException ? cause.getMessage() : String.valueOf(cause)),
                                AppDialogs.Kind.ERROR);
                    }
                    return;
                }
                // The dialog closes only after a successful save.
                dispose();
            }
        }.execute();
    }

    /**
     * A null cursor makes the dialog use its parent's cursor again; the Cancel buttons stay
     * enabled.
     */
    private void setBusy(final boolean value) {
        busy = value;
        setCursor(value ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
        preview.setEnabled(!value);
        back.setEnabled(!value);
        previewTable.setEnabled(!value);
        // Only the direct children of the options panel are toggled, not components nested inside
        // them.
        for (final Component option : options.getComponents()) {
            option.setEnabled(!value);
        }
        updateImportButton();
    }

    /**
     * The column constraints put a push gap after the left slot and 8px between the first two
     * right-hand buttons.
     */
    private static JPanel buttons(final JButton left, final JButton... right) {
        final JPanel row = new JPanel(new MigLayout("insets 0", "[]push[]8[]"));
        row.setOpaque(false);
        row.add(left == null ? new JLabel() : left);
        for (final JButton button : right) {
            row.add(button);
        }
        return row;
    }

    /**
     * Kinds appear in enum declaration order; missing or zero counts are skipped. With NEW=3,
     * UPDATE=1, CONFLICT=0 the parts are "3 new" and "1 to update", joined by " · ", ordered as
     * the enum declares them.
     */
    static String counts(final Map<ImportKind, Integer> counts) {
        final StringBuilder text = new StringBuilder();
        // Declaration order, so the summary reads the same every time.
        for (final ImportKind kind : ImportKind.values()) {
            final Integer count = counts.get(kind);
            if (count != null && count > 0) {
                text.append(text.length() > 0 ? " · " : "").append(count).append(' ').append(outcome(kind));
            }
        }
        return text.length() == 0 ? "The file has no data rows." : text.toString();
    }

    /**
     * Any other kind uses its label lowercased with Locale.ROOT, so the text does not depend on
     * the default locale.
     */
    private static String outcome(final ImportKind kind) {
        switch (kind) {
            case NEW:
                return "new";
            case ADD:
                return "to add";
            case UPDATE:
                return "to update";
            case CONFLICT:
                return "in conflict";
            default:
                return kind.getLabel().toLowerCase(Locale.ROOT);
        }
    }

    /** Joins the issues, changes and notes of a row into one line. */
    static String details(final List<PaymentIssue> issues, final List<FieldChange> changes, final List<String> notes) {
        // Issues, then changes, then notes; empty lists give an empty string. DetailsRenderer
        // splits on the same " · ", so a part that contains it is split too.
        final List<String> parts = new ArrayList<>();
        for (final PaymentIssue issue : issues) {
            parts.add(issue.getMessage());
        }
        for (final FieldChange change : changes) {
            parts.add(change.toString());
        }
        parts.addAll(notes);
        final StringBuilder text = new StringBuilder();
        for (final String part : parts) {
            text.append(text.length() > 0 ? " · " : "").append(part);
        }
        return text.toString();
    }

    /** Colours the outcome word, but never the only thing saying it. */
    private static final class ResultRenderer extends DefaultTableCellRenderer {
        /**
         * Takes a model row index and gives that row's kind.
         */
        private final IntFunction<ImportKind> kindAt;

        ResultRenderer(final IntFunction<ImportKind> kindAt) {
            this.kindAt = kindAt;
        }

        @Override
        public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
                                                       final boolean hasFocus, final int row, final int column) {
            final Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Selected rows keep the selection foreground that super already set.
            if (!isSelected) {
                // The renderer is given a view row; it is converted because the preview table
                // sorts.
                final ImportKind kind = kindAt.apply(table.convertRowIndexToModel(row));
                // Blocked kinds get the error colour, UPDATE the warning colour, everything else
                // the table foreground; a missing UIManager colour also falls back to it. The
                // foreground is set on every call because the same component draws every cell.
                final String key = kind.isBlocked() ? "App.errorColor"
                        : (kind == ImportKind.UPDATE ? "App.warningColor" : null);
                component.setForeground(key != null && UIManager.getColor(key) != null
                        ? UIManager.getColor(key) : table.getForeground());
            }
            return component;
        }
    }

    /** Shows the full details on hover too: the column is not always wide enough for them. */
    private static final class DetailsRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
                                                       final boolean hasFocus, final int row, final int column) {
            // DefaultTableCellRenderer returns itself, a JLabel, so the cast holds.
            final JComponent component = (JComponent) super.getTableCellRendererComponent(table, value, isSelected,
                    hasFocus, row, column);
            // A null tooltip keeps empty cells from showing an empty tooltip.
            final String text = value == null ? "" : value.toString();
            // One part per line in the tooltip.
            component.setToolTipText(text.isEmpty() ? null : PaymentsUi.wrapHtml(text.replace(" · ", "\n"), 460));
            return component;
        }
    }
}
