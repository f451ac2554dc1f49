/*
 * Modal Swing dialog for creating or editing one direct-debit collection draft: it sets the name,
 * date, scheme and format fields, edits a table of payment lines, and saves through the workspace
 * service. The constructor fills the fields from an existing batch, from a repeat plan, or from
 * defaults. It then builds the layout and wires the table model so that every model change
 * refreshes the totals, hints and button states. Filtering goes through a TableRowSorter, so line
 * actions convert view rows to model rows before changing the model. Closing compares a state
 * snapshot taken at open time; save() picks one of three service calls and disposes only on
 * success.
 */
package com.brirelio.pro.collections.ui;

import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.model.dd.DirectDebitVersion;
import com.brirelio.model.dd.SequenceType;
import com.brirelio.pro.collections.CollectionsWorkspaceService;
import com.brirelio.pro.collections.export.CollectionValidationException;
import com.brirelio.pro.collections.imports.AmountImportLine;
import com.brirelio.pro.collections.imports.AmountImportTemplate;
import com.brirelio.pro.collections.imports.CustomerImportTable;
import com.brirelio.pro.collections.model.CollectionBatch;
import com.brirelio.pro.collections.model.CollectionsWorkspace;
import com.brirelio.pro.collections.repeat.RepeatPlan;
import com.brirelio.pro.format.RepeatedBatchName;
import com.brirelio.view.AppDialogs;
import com.brirelio.view.custom.FlatDatePickerField;
import com.brirelio.view.custom.Links;
import com.brirelio.view.custom.ScreenFit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

/**
 * Create or edit a collection draft: choose the mandates to collect, enter their amounts,
 * and set the collection date, scheme and export format.
 */
@SuppressWarnings("serial")
final class CollectionDraftDialog extends JDialog {

    private final CollectionsWorkspaceService service;
    private final CollectionsPanel panel;
    private final String creditorProfileId;
    private final CollectionBatch existing;
    private final RepeatPlan repeat;
    /**
     * Banner text shown under the subtitle; null means no banner row is added to the layout.
     */
    private final String repeatIntro;
    private final DraftLinesTableModel lines;

    private final JTextField name = new JTextField(24);
    private final FlatDatePickerField collectionDate;
    private final JComboBox<DirectDebitScheme> scheme = new JComboBox<>(DirectDebitScheme.values());
    private final JComboBox<DirectDebitVersion> version = new JComboBox<>(DirectDebitVersion.values());
    private final JTextField search = new JTextField(18);
    private final JCheckBox includedOnly = new JCheckBox("Show only included payments");
    private final JButton addLines = new JButton("Add to collection");
    private final JButton removeLines = new JButton("Remove from collection");
    private final JButton importAmounts = new JButton("Import amounts…");
    private final JButton amountTemplate = Links.linkButton("Get input template...");
    private final JLabel totals = new JLabel();
    private final JLabel attention = new JLabel();
    private final JLabel problems = new JLabel();

    private JTable table;
    private TableRowSorter<DraftLinesTableModel> sorter;
    /**
     * Snapshot from state() taken at open time, compared on close; null forces the discard prompt.
     */
    private String savedState;
    /**
     * Set only by a successful save(); stays null when the dialog is cancelled or closed.
     */
    private CollectionBatch saved;

    CollectionDraftDialog(Window owner, CollectionsPanel panel, CollectionsWorkspaceService service,
            CollectionsWorkspace workspace, String creditorProfileId, CollectionBatch existing) {
        // Editing or creating without a repeat plan: a new draft (existing == null) gets no
        // banner, and an existing one gets the banner from repeatedFromIntro, which is null unless
        // the draft was itself repeated.
        this(owner, panel, service, creditorProfileId, existing, null,
                new DraftLinesTableModel(workspace, creditorProfileId, existing),
                existing == null ? null : repeatedFromIntro(workspace, existing));
    }

    /** Opens a new draft prefilled from a repeat plan of an earlier collection. */
    static CollectionDraftDialog forRepeat(Window owner, CollectionsPanel panel,
            CollectionsWorkspaceService service, CollectionsWorkspace workspace, RepeatPlan plan) {
        // Passes existing as null so that titleFor, the field setup and save() all take their
        // repeat branches, using the plan's source for the creditor profile.
        return new CollectionDraftDialog(owner, panel, service,
                plan.getSource().getCreditorProfileId(), null, plan,
                DraftLinesTableModel.forRepeat(workspace, plan), repeatIntro(plan));
    }

    private CollectionDraftDialog(Window owner, CollectionsPanel panel,
            CollectionsWorkspaceService service, String creditorProfileId,
            CollectionBatch existing, RepeatPlan repeat, DraftLinesTableModel lines,
            String repeatIntro) {
        // titleFor is static because it runs before any field is assigned; DOCUMENT_MODAL blocks
        // the owner's window tree while the dialog is open.
        super(owner, titleFor(existing, repeat), ModalityType.DOCUMENT_MODAL);
        this.panel = panel;
        this.service = service;
        this.creditorProfileId = creditorProfileId;
        this.existing = existing;
        this.repeat = repeat;
        this.lines = lines;
        this.repeatIntro = repeatIntro;

        // Tomorrow is the earliest collection date offered, and the picker reaches at most five
        // years ahead.
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        this.collectionDate = new FlatDatePickerField(tomorrow, LocalDate.now().plusYears(5),
                new Dimension(28, 24));
        if (existing != null) {
            name.setText(existing.getName());
            scheme.setSelectedItem(existing.getScheme());
            version.setSelectedItem(existing.getVersion());
            LocalDate date = parse(existing.getCollectionDate());
            // A stored date is only restored when it parses and is tomorrow or later; a missing,
            // malformed, past or today's date leaves the picker's initial value, so an old draft
            // is reopened with a valid future date.
            if (date != null && !date.isBefore(tomorrow)) {
                collectionDate.setDate(date);
            }
        } else if (repeat != null) {
            scheme.setSelectedItem(repeat.getSource().getScheme());
            version.setSelectedItem(repeat.getSource().getVersion());
            collectionDate.setDate(repeat.getSuggestedDate());
            String sourceName = repeat.getSource().getName();
            // The suggested name is derived from the source name and the old and new dates; it is
            // only used when it differs from the source name, otherwise the name field is left
            // empty with its placeholder.
            String suggested = RepeatedBatchName.suggest(sourceName,
                    parse(repeat.getSource().getCollectionDate()), collectionDate.getDate());
            if (suggested != null && !suggested.equals(sourceName)) {
                name.setText(suggested);
            }
        } else {
            scheme.setSelectedItem(DirectDebitScheme.CORE);
            version.setSelectedItem(DirectDebitVersion.DEFAULT);
        }
        // The scheme is locked for a repeat and for any saved draft that records a source batch,
        // so the copied lines keep the scheme they came from.
        boolean schemeFixed = repeat != null
                || (existing != null && existing.getSourceBatchId() != null);
        scheme.setEnabled(!schemeFixed);
        if (schemeFixed) {
            scheme.setToolTipText("Kept from the repeated collection.");
        }
        // Seeds the model with the initial scheme before the listener exists; after that the
        // listener keeps the model in step with every selection change.
        this.lines.setScheme((DirectDebitScheme) scheme.getSelectedItem());
        scheme.addActionListener(event -> this.lines.setScheme((DirectDebitScheme) scheme.getSelectedItem()));

        setContentPane(buildContent());
        // The window close button goes through attemptClose, like Escape and Cancel, so unsaved
        // changes are confirmed first.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                attemptClose();
            }
        });
        getRootPane().registerKeyboardAction(event -> attemptClose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Any model change, such as inclusion, amount or sequence edits, recomputes the totals
        // line, the hints and the button states.
        lines.addTableModelListener(event -> refreshTotals());
        refreshTotals();
        savedState = repeat == null ? state() : null; // a repeat is unsaved until Save draft
        pack();
        // The minimum size keeps the settings grid and the table usable; the size is then raised
        // to at least 1040 x 640 and finally adjusted by ScreenFit to the screen.
        setMinimumSize(new Dimension(880, 560));
        setSize(new Dimension(Math.max(getWidth(), 1040), Math.max(getHeight(), 640)));
        setLocationRelativeTo(owner);
        ScreenFit.fit(this);
    }

    /** The saved draft, or {@code null} when the dialog was cancelled. */
    CollectionBatch saved() {
        // Read by the caller after the modal dialog returns.
        return saved;
    }

    private static String titleFor(CollectionBatch existing, RepeatPlan repeat) {
        // Repeat takes precedence, since a repeat always has existing == null.
        if (repeat != null) {
            return "Repeat as new collection";
        }
        return existing == null ? "New collection" : "Edit collection";
    }

    /** Intro text describing the collection being repeated and the lines that could not be kept. */
    static String repeatIntro(RepeatPlan plan) {
        // Builds the repeat banner in three parts: the source name and date with the previous
        // count and total, then the lines whose mandate is gone, then the lines that were kept but
        // not included.
        CollectionBatch source = plan.getSource();
        StringBuilder text = new StringBuilder();
        text.append("Based on “").append(source.getName()).append("” (")
                .append(CollectionsFormat.date(source.getCollectionDate())).append("): ")
                .append(payments(plan.getRecord().getTransactionCount()))
                .append(", total ").append(CollectionsFormat.euros(plan.getRecord().getTotalAmount()))
                .append(". The exported collection and its XML stay unchanged. ")
                .append("SEPA Generator does not know whether your bank collected those payments.");
        List<RepeatPlan.Line> missing = plan.missingLines();
        if (!missing.isEmpty()) {
            // Grammar switches on the count; the trailing "s" is added only in the singular,
            // giving "mandate no longer exists" for 1 and "mandates no longer exist" for 2 or
            // more.
            text.append(' ').append(missing.size() == 1
                            ? "1 payment could not be copied because its mandate"
                            : missing.size() + " payments could not be copied because their mandates")
                    .append(" no longer exist").append(missing.size() == 1 ? "s" : "").append(": ");
            // Lists each missing line as name (mandate reference), separated by commas, e.g. "A
            // (R1), B (R2)".
            for (int i = 0; i < missing.size(); i++) {
                RepeatPlan.Line line = missing.get(i);
                text.append(i == 0 ? "" : ", ").append(line.getCustomerName())
                        .append(" (").append(line.getPrevious().getMandateReference()).append(')');
            }
            text.append('.');
        }
        // Only lines that still have a mandate but are not included are counted here; lines
        // without a mandate were already reported as missing above.
        int notIncluded = 0;
        for (RepeatPlan.Line line : plan.getLines()) {
            if (line.getMandate() != null && !line.isIncluded()) {
                notIncluded++;
            }
        }
        if (notIncluded > 0) {
            text.append(' ').append(payments(notIncluded))
                    .append(notIncluded == 1 ? " is" : " are")
                    .append(" not included because the mandate is no longer eligible; see Notes.");
        }
        return text.toString();
    }

    /** Banner for a draft repeated from another batch; {@code null} for ordinary drafts. */
    static String repeatedFromIntro(CollectionsWorkspace workspace, CollectionBatch draft) {
        // Ordinary drafts have no source batch and get no banner.
        if (draft.getSourceBatchId() == null) {
            return null;
        }
        CollectionBatch source = workspace.findBatch(draft.getSourceBatchId());
        // When the source batch can no longer be found in the workspace, a generic sentence
        // replaces its name and date.
        if (source == null) {
            return "Repeated from an earlier collection.";
        }
        return "Repeated from “" + source.getName() + "” ("
                + CollectionsFormat.date(source.getCollectionDate())
                + "). That exported collection and its XML stay unchanged.";
    }

    private static String payments(int count) {
        return count + (count == 1 ? " payment" : " payments");
    }

    private JComponent buildContent() {
        // Rows are title, subtitle, optional intro, settings, toolbar, table (the only growing
        // row), totals, attention, problems and buttons; the extra "8[]" row is inserted only when
        // the intro label is added, so each row constraint matches its component.
        JPanel root = new JPanel(new MigLayout("insets 20, fill, wrap 1", "[grow,fill]",
                "[]4[]" + (repeatIntro == null ? "" : "8[]") + "14[]12[]6[grow,fill]8[]4[]8[]14[]"));

        JLabel title = new JLabel(titleFor(existing, repeat));
        title.setFont(title.getFont().deriveFont(Font.BOLD, 15f));
        root.add(title);
        JLabel subtitle = new JLabel("Tick the customers to collect and enter the exact amount for each. "
                + "Only ticked lines are included.");
        subtitle.setForeground(UIManager.getColor("Label.disabledForeground"));
        root.add(subtitle);
        if (repeatIntro != null) {
            JLabel intro = new JLabel(CollectionsPanel.wrapHtml(repeatIntro, 900));
            root.add(intro);
        }

        // Shows each format by its schema id instead of the enum's own text.
        version.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                Object label = value instanceof DirectDebitVersion
                        ? ((DirectDebitVersion) value).getSchemaId() : value;
                return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
            }
        });

        // Settings grid.
        name.putClientProperty("JTextField.placeholderText", "e.g. November 2026");
        // Label/field column pairs for name (growing), date (fixed 180 px), scheme and format.
        JPanel settings = new JPanel(new MigLayout("insets 0",
                "[]8[grow,fill]20[]8[180!]20[]8[]20[]8[]"));
        settings.setOpaque(false);
        settings.add(new JLabel("Name"));
        settings.add(name);
        settings.add(new JLabel("Collection date"));
        settings.add(collectionDate, "growx");
        settings.add(new JLabel("Scheme"));
        settings.add(scheme);
        settings.add(new JLabel("Format"));
        settings.add(version);
        root.add(settings);

        root.add(buildToolbar());
        // Keeps the table at least 200 px high when the dialog is small.
        root.add(new JScrollPane(buildTable()), "h 200::");
        totals.setFont(totals.getFont().deriveFont(Font.BOLD));
        root.add(totals);
        attention.putClientProperty("FlatLaf.style", "foreground: $App.errorColor;");
        root.add(attention);
        problems.putClientProperty("FlatLaf.style", "foreground: $App.errorColor;");
        // Stays hidden until save() receives validation issues.
        problems.setVisible(false);
        root.add(problems);

        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(event -> attemptClose());
        JButton save = new JButton("Save draft");
        save.addActionListener(event -> save());
        // Makes Enter in the dialog's fields trigger Save draft.
        getRootPane().setDefaultButton(save);
        JPanel buttons = new JPanel(new MigLayout("insets 0", "[grow][]8[]"));
        buttons.setOpaque(false);
        JLabel keys = new JLabel("Space: include or exclude selected · Delete: remove from collection · F2: edit cell");
        keys.setForeground(UIManager.getColor("Label.disabledForeground"));
        buttons.add(keys, "growx");
        buttons.add(cancel);
        buttons.add(save);
        root.add(buttons);
        return root;
    }

    private JComponent buildToolbar() {
        search.putClientProperty("JTextField.placeholderText", "Search customer or mandate");
        search.putClientProperty("JTextField.showClearButton", Boolean.TRUE);
        // Every insert, removal or attribute change in the search text rebuilds the row filter, so
        // the table narrows as the user types.
        search.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                applyFilter();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                applyFilter();
            }
        });
        includedOnly.addActionListener(event -> applyFilter());
        addLines.setToolTipText("Include the selected active mandates in this collection (Space).");
        addLines.addActionListener(event -> includeSelected(true));
        removeLines.setToolTipText("Remove the selected payments from this collection (Delete). "
                + "The customer stays in Customers & Mandates.");
        removeLines.addActionListener(event -> includeSelected(false));
        // Both import controls are hidden when there is no panel or it cannot read import files;
        // the "hidemode 3" constraints below then take up no space.
        boolean importable = collectionsPanel() != null && collectionsPanel().importFileReader() != null;
        importAmounts.setToolTipText("Update the amounts of this draft from a CSV or Excel file.");
        importAmounts.addActionListener(event -> importAmounts());
        amountTemplate.setToolTipText("Save an empty CSV with the columns Import amounts… recognizes.");
        amountTemplate.addActionListener(event -> saveAmountTemplate());
        importAmounts.setVisible(importable);
        amountTemplate.setVisible(importable);
        JPanel bar = new JPanel(new MigLayout("insets 0", "[]12[]push[]8[]16[]8[]"));
        bar.setOpaque(false);
        bar.add(search);
        bar.add(includedOnly);
        bar.add(amountTemplate, "hidemode 3");
        bar.add(importAmounts, "hidemode 3");
        bar.add(addLines);
        bar.add(removeLines);
        return bar;
    }

    /** The Collections window the dialog was opened from: it owns the import capabilities, the
     *  saved mapping preferences and the template-saving destination dialog. */
    private CollectionsPanel collectionsPanel() {
        return panel;
    }

    private void saveAmountTemplate() {
        // Delegates to the panel, which picks the destination and writes the CSV header with the
        // instructions text.
        CollectionsPanel window = collectionsPanel();
        if (window != null) {
            window.saveTemplate(this, "Save amounts template", "collections-amounts-template.csv",
                    AmountImportTemplate.csv(), AMOUNT_TEMPLATE_INSTRUCTIONS);
        }
    }

    static final String AMOUNT_TEMPLATE_INSTRUCTIONS = "Add one row per payment with its "
            + "mandate reference (RUM) and amount; the customer reference may replace the RUM for "
            + "customers with a single mandate. Keep the commas between columns (or save from "
            + "Excel as .xlsx or “CSV UTF-8”), then choose Import amounts….";

    /** Entry point of the amounts import: choose a file, read it off the EDT, then classify
     *  the rows in {@link AmountImportDialog}. */
    private void importAmounts() {
        // Because && binds tighter than ||, this returns when there is no reader, or when an edit
        // is in progress and its value cannot be committed.
        CollectionsPanel window = collectionsPanel();
        CustomerImportFileReader reader = window == null ? null : window.importFileReader();
        if (reader == null || table.isEditing() && !table.getCellEditor().stopCellEditing()) {
            return;
        }
        File file = window.chooseImportFile(this, "Import amounts");
        if (file == null) {
            return;
        }
        // Re-enabled in done() whether the read succeeded or failed; the wait cursor is cleared
        // there too.
        importAmounts.setEnabled(false); // one read at a time
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new SwingWorker<CustomerImportTable, Void>() {
            @Override
            protected CustomerImportTable doInBackground() throws Exception {
                // The file is read on a worker thread, so a large spreadsheet does not freeze the
                // dialog.
                return reader.readCustomerImportTable(file.getAbsolutePath());
            }

            @Override
            protected void done() {
                // done() runs on the event thread, so the components can be updated here.
                importAmounts.setEnabled(true);
                setCursor(null);
                CustomerImportTable read;
                try {
                    read = get();
                } catch (InterruptedException | ExecutionException e) {
                    // get() wraps the reader's failure in an ExecutionException; its cause carries
                    // the message shown to the user.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    AppDialogs.show(CollectionDraftDialog.this, "File not read",
                            file.getName() + " could not be read.\n" + cause.getMessage(),
                            AppDialogs.Kind.ERROR);
                    return;
                }
                showAmountImport(window, file, read);
            }
        }.execute();
    }

    /** Runs after the file is read: opens the mapping dialog and applies the chosen amounts
     *  to the draft's table model. Does nothing once the dialog is closed. */
    private void showAmountImport(CollectionsPanel window, File file, CustomerImportTable read) {
        // The user may have closed the dialog while the file was being read; a disposed dialog is
        // no longer displayable, and the result is dropped.
        if (!isDisplayable()) {
            return;
        }
        // A file with a header row but no data rows stops here with advice instead of opening an
        // empty mapping dialog.
        if (read.getRows().isEmpty()) {
            AppDialogs.show(this, "Nothing to import",
                    file.getName() + " has a header row but no payment rows.\n"
                            + "Add one row per payment below the header, then import the file again.",
                    AppDialogs.Kind.INFO);
            return;
        }
        // lines::importLines lets the mapping dialog match file rows against this draft's lines;
        // the column mapping is remembered through the panel's preferences.
        AmountImportDialog dialog = new AmountImportDialog(this, service, creditorProfileId,
                file.getName(), read, lines::importLines,
                new AmountImportMappingPreferences(window.preferences()));
        dialog.setVisible(true);
        // Read after setVisible returns; null or an empty map means there is nothing to apply and
        // the draft stays unchanged.
        Map<String, AmountImportLine> changed = dialog.result();
        if (changed == null || changed.isEmpty()) {
            return;
        }
        // The model change fires the table listener, so totals and hints refresh before the
        // success message appears.
        lines.applyImported(changed);
        // Counts the updated payments, e.g. 3 gives "3 payments were updated in this draft.".
        AppDialogs.show(this, "Amounts updated", changed.size()
                + (changed.size() == 1 ? " payment was" : " payments were")
                + " updated in this draft.\nReview them, then choose Save draft to keep the changes.",
                AppDialogs.Kind.SUCCESS);
    }

    private JTable buildTable() {
        // Columns are addressed by fixed model index: 0 narrow, 5 amount, 6 sequence type with a
        // combo-box editor, 7 widened, 8 notes.
        table = new JTable(lines);
        table.setRowHeight(Math.max(table.getRowHeight(), 26));
        sorter = new TableRowSorter<>(lines);
        table.setRowSorter(sorter);
        // Ends an edit when focus leaves the table, so a typed amount is not left pending in the
        // editor.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        table.setSurrendersFocusOnKeystroke(true); // the cell editor takes focus when typing starts
        table.getColumnModel().getColumn(0).setMaxWidth(70);
        table.getColumnModel().getColumn(6).setCellEditor(
                new DefaultCellEditor(new JComboBox<>(SequenceType.values())));
        table.getColumnModel().getColumn(6).setCellRenderer(new SequenceRenderer());
        table.getColumnModel().getColumn(5).setCellRenderer(new AmountRenderer());
        table.getColumnModel().getColumn(7).setPreferredWidth(200);
        table.getColumnModel().getColumn(8).setPreferredWidth(260); // notes
        table.getColumnModel().getColumn(8).setCellRenderer(new NotesRenderer());

        // Space and Delete are bound in the ancestor map so they also work while focus is on a
        // component inside the table.
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggleIncluded");
        table.getActionMap().put("toggleIncluded", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                toggleSelected();
            }
        });
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "removeFromCollection");
        table.getActionMap().put("removeFromCollection", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                includeSelected(false);
            }
        });
        // Every selection change re-evaluates which of the two line buttons may be enabled.
        table.getSelectionModel().addListSelectionListener(event -> updateLineActions());
        updateLineActions();
        return table;
    }

    private void applyFilter() {
        // The query is trimmed and lowercased once; the filter below compares against lowercased
        // row text, so matching ignores case.
        String query = search.getText().trim().toLowerCase(Locale.ROOT);
        boolean onlyIncluded = includedOnly.isSelected();
        // A new filter object captures the current query and checkbox state; the sorter re-filters
        // immediately.
        sorter.setRowFilter(new RowFilter<DraftLinesTableModel, Integer>() {
            @Override
            public boolean include(Entry<? extends DraftLinesTableModel, ? extends Integer> entry) {
                DraftLinesTableModel.Row row = lines.row(entry.getIdentifier());
                // The included-only check comes first, so an excluded row is hidden even when its
                // name matches.
                if (onlyIncluded && !row.included) {
                    return false;
                }
                // An empty query keeps every remaining row; otherwise "dup" matches a customer
                // "Dupont" or any reference containing it, and a null reference matches only by
                // name.
                return query.isEmpty()
                        || row.customerName.toLowerCase(Locale.ROOT).contains(query)
                        || row.reference != null && row.reference.toLowerCase(Locale.ROOT).contains(query);
            }
        });
    }

    /** Selected model rows; rows hidden by the current filter are skipped, never included. */
    private int[] selectedModelRows() {
        // A view selection only covers rows that pass the filter, so hidden rows never reach the
        // model operations.
        int[] view = table.getSelectedRows();
        int[] model = new int[view.length];
        for (int i = 0; i < view.length; i++) {
            model[i] = table.convertRowIndexToModel(view[i]);
        }
        return model;
    }

    /** Space toggles: include the selection unless every selected line is already included. */
    private void toggleSelected() {
        int[] selected = selectedModelRows();
        // Starts false for an empty selection, so nothing selected leads to includeSelected(true),
        // which then returns at once.
        boolean allIncluded = selected.length > 0;
        for (int index : selected) {
            // Example: two selected rows with one already included gives allIncluded false, so
            // both are included; if both are included, both are excluded.
            allIncluded &= lines.row(index).included;
        }
        includeSelected(!allIncluded);
    }

    private void includeSelected(boolean include) {
        if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
            return; // keep the invalid amount visible rather than dropping it silently
        }
        int[] selected = selectedModelRows();
        if (selected.length == 0) {
            return;
        }
        // Model indices are copied before the change, because the model event can reset the table
        // selection; reselect restores it afterwards.
        List<Integer> keep = new ArrayList<>();
        for (int index : selected) {
            keep.add(index);
        }
        if (include) {
            lines.include(selected);
        } else {
            lines.exclude(selected);
        }
        reselect(keep);
    }

    /** Bring one mandate's line into view, selected and focused. */
    void focusMandate(String mandateId) {
        // An index of -1 comes from a null id or an unknown mandate; then nothing is selected or
        // scrolled.
        int index = mandateId == null ? -1 : lines.indexOfMandate(mandateId);
        if (index < 0 || table == null) {
            return;
        }
        reselect(Collections.singletonList(index));
        // A row hidden by the current filter converts to -1: it is neither selected by reselect
        // nor scrolled to.
        int view = table.convertRowIndexToView(index);
        if (view >= 0) {
            table.scrollRectToVisible(table.getCellRect(view, 0, true));
            // Focus is requested on a later event so that it happens after the current event
            // finishes.
            SwingUtilities.invokeLater(table::requestFocusInWindow);
        }
    }

    private void reselect(List<Integer> modelRows) {
        // Rebuilds the selection from model rows, skipping any row the filter hides, then
        // refreshes the line buttons.
        table.clearSelection();
        for (int index : modelRows) {
            int view = table.convertRowIndexToView(index);
            if (view >= 0) {
                table.addRowSelectionInterval(view, view);
            }
        }
        updateLineActions();
    }

    private void updateLineActions() {
        // Guarded against running before the table exists; with no selection both buttons are
        // disabled.
        boolean any = table != null && table.getSelectedRowCount() > 0;
        boolean canAdd = false;
        boolean canRemove = false;
        if (any) {
            for (int index : selectedModelRows()) {
                // Add needs at least one selected row that is excluded and eligible; Remove needs
                // at least one selected row that is included.
                canAdd |= !lines.row(index).included && lines.isEligible(index);
                canRemove |= lines.row(index).included;
            }
        }
        addLines.setEnabled(canAdd);
        removeLines.setEnabled(canRemove);
    }

    private void refreshTotals() {
        int count = lines.includedCount();
        BigDecimal total = lines.includedTotal();
        // A null total from the model is shown as a prompt to check the amounts instead of a
        // number.
        totals.setText(payments(count) + "   ·   Total "
                + (total == null ? "— (check the amounts)" : CollectionsFormat.euros(total)));
        // Each non-zero count becomes one hint, joined with a dot separator, e.g. "1 amount to
        // correct · 2 sequence types to choose"; the attention line is hidden when no hint
        // applies.
        List<String> hints = new ArrayList<>();
        int invalid = lines.invalidAmountCount();
        if (invalid > 0) {
            hints.add(invalid == 1 ? "1 amount to correct" : invalid + " amounts to correct");
        }
        int toChoose = lines.sequencesToChooseCount();
        if (toChoose > 0) {
            hints.add(toChoose == 1 ? "1 sequence type to choose" : toChoose + " sequence types to choose");
        }
        int ineligible = lines.ineligibleIncludedCount();
        if (ineligible > 0) {
            hints.add(payments(ineligible) + " cannot be exported as is (see Notes)");
        }
        // Lines whose mandate disappeared are counted separately; their removal is kept only once
        // the draft is saved.
        if (lines.missingInDraft() > 0) {
            hints.add(payments(lines.missingInDraft())
                    + " removed because the mandate no longer exists (saved when you save the draft)");
        }
        attention.setText(String.join("   ·   ", hints));
        attention.setVisible(!hints.isEmpty());
        // Inclusion may have changed without a selection event, so the button states are
        // re-evaluated here.
        updateLineActions();
    }

    private String state() {
        // Signature of the editable state: name, date, format and the model's line signature
        // joined with '|'; equal strings mean nothing to save.
        return name.getText() + '|' + collectionDate.getDate() + '|'
                + version.getSelectedItem() + '|' + lines.stateSignature();
    }

    private void attemptClose() {
        // An open edit is cancelled, not committed, so half-typed text is discarded and does not
        // count as a change.
        if (table.isEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
        // Unchanged since open closes without asking; a repeat has a null snapshot and always
        // asks.
        if (savedState != null && savedState.equals(state())) {
            dispose();
            return;
        }
        int answer = AppDialogs.confirm(this, "Discard changes?", repeat != null
                ? "This new collection has not been saved. Discard it?"
                : "Your changes to this collection have not been saved. Discard them?",
                AppDialogs.Kind.WARNING, 0);
        // Only an answer of 0 closes; any other answer keeps the dialog open with its changes.
        if (answer == 0) {
            dispose();
        }
    }

    private void save() {
        // An uncommitted invalid edit blocks saving, so the cell stays in edit mode.
        if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
            return; // the invalid-amount warning stays in sight
        }
        try {
            // A repeat is created from the source batch id and passes no scheme, which matches the
            // locked scheme combo; new and existing drafts pass the selected scheme.
            if (repeat != null) {
                saved = service.createRepeatDraft(repeat.getSource().getId(), name.getText(),
                        collectionDate.getDate(), (DirectDebitVersion) version.getSelectedItem(),
                        lines.toInputs());
            } else if (existing == null) {
                saved = service.createDraft(creditorProfileId, name.getText(), collectionDate.getDate(),
                        (DirectDebitScheme) scheme.getSelectedItem(), (DirectDebitVersion) version.getSelectedItem(),
                        lines.toInputs());
            } else {
                saved = service.updateDraft(existing.getId(), name.getText(), collectionDate.getDate(),
                        (DirectDebitScheme) scheme.getSelectedItem(), (DirectDebitVersion) version.getSelectedItem(),
                        lines.toInputs());
            }
            // Disposes only after the service returned, so saved() is non-null exactly when a save
            // succeeded.
            dispose();
        } catch (CollectionValidationException ex) {
            // Validation issues appear in the red problems label, and the dialog stays open for
            // corrections.
            problems.setText(CollectionsPanel.issuesHtml(ex.getIssues(), 760));
            problems.setVisible(true);
            revalidate();
        } catch (IOException ex) {
            // A storage failure shows the exception message; the dialog stays open and saved stays
            // unset.
            AppDialogs.show(this, "Collection not saved",
                    "The collection could not be saved to the Collections workspace.\n" + ex.getMessage(),
                    AppDialogs.Kind.ERROR);
        }
    }

    private static Color errorColor() {
        // Falls back to a fixed red when the look and feel does not define the key.
        Color color = UIManager.getColor("App.errorColor");
        return color != null ? color : new Color(0xC0392B);
    }

    /** Right-aligned amounts; problems are shown in the error color and explained in a tooltip. */
    private final class AmountRenderer extends DefaultTableCellRenderer {
        AmountRenderer() {
            setHorizontalAlignment(SwingConstants.RIGHT);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // The renderer gets a view row, which is converted to a model row before asking the
            // model for the amount's problem.
            String problem = lines.amountProblem(table.convertRowIndexToModel(row));
            // The renderer component is reused for every cell, so the foreground is reset on each
            // call; selected rows keep the selection colors.
            if (problem != null && !isSelected) {
                setForeground(errorColor());
            } else if (!isSelected) {
                setForeground(table.getForeground());
            }
            // A null problem clears the tooltip left over from a previous cell.
            setToolTipText(problem);
            return this;
        }
    }

    /** An empty sequence type is shown as a prompt to choose. */
    private final class SequenceRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            // A null sequence type is displayed as the text "Choose…".
            boolean toChoose = value == null;
            super.getTableCellRendererComponent(table, toChoose ? "Choose…" : value, isSelected, hasFocus,
                    row, column);
            boolean included = lines.row(table.convertRowIndexToModel(row)).included;
            if (!isSelected) {
                // An unset type is red on included lines, where it blocks export, and grey on
                // excluded lines.
                setForeground(toChoose && included ? errorColor()
                        : toChoose ? UIManager.getColor("Label.disabledForeground")
                        : table.getForeground());
            }
            setToolTipText(toChoose ? "Choose RCUR, FRST, OOFF or FNAL for this payment." : null);
            return this;
        }
    }

    /** Full notes on hover; long notes wrap at a readable width. */
    private static final class NotesRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Null and empty notes give no tooltip; other notes are wrapped as HTML at 420 px.
            String text = value == null ? "" : value.toString();
            setToolTipText(text.isEmpty() ? null : CollectionsPanel.wrapHtml(text, 420));
            return this;
        }
    }

    private static LocalDate parse(String isoDate) {
        try {
            // Accepts ISO yyyy-MM-dd text; a null or unparsable value yields null, which callers
            // treat as no date.
            return isoDate == null ? null : LocalDate.parse(isoDate);
        } catch (DateTimeParseException ex) {
            return null;
        }
    }
}
