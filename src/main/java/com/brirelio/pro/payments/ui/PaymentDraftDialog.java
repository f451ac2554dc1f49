/*
 * Edits one payment batch draft in a modal Swing dialog in one of three modes: a new batch, an
 * edit of an existing batch, or a repeat of a source batch built from a PaymentRepeatPlan. The
 * constructor prefills the form from the basis batch or plan, builds the layout, and records a
 * string snapshot of the form so that close requests can detect unsaved changes. Each change to
 * the lines model refreshes the totals and the invalid-amount count. Save calls the service method
 * for the mode, keeps the returned batch for saved() and disposes, while validation issues are
 * shown inline instead.
 */
package com.brirelio.pro.payments.ui;

import com.brirelio.model.PainVersion;
import com.brirelio.pro.format.RepeatedBatchName;
import com.brirelio.pro.payments.PaymentIssue;
import com.brirelio.pro.payments.PaymentValidationException;
import com.brirelio.pro.payments.PaymentsWorkspaceService;
import com.brirelio.pro.payments.model.Beneficiary;
import com.brirelio.pro.payments.model.PaymentBatch;
import com.brirelio.pro.payments.model.PaymentsWorkspace;
import com.brirelio.pro.payments.repeat.PaymentRepeatPlan;
import com.brirelio.pro.profile.DebtorProfile;
import com.brirelio.view.AppDialogs;
import com.brirelio.view.custom.FlatDatePickerField;
import com.brirelio.view.custom.ScreenFit;
import com.brirelio.view.custom.WrappingLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

/**
 * Modal editor for one payment draft. Used to create a batch, to edit an
 * existing one and to repeat a batch as a new draft. The form carries the
 * batch-level fields — name, debtor, execution date and format; the payments
 * are added in the table below (Delete removes the selection from the batch).
 * <p>
 * Nothing is saved until Save.
 */
final class PaymentDraftDialog extends JDialog {

    /** Fixed label for a batch whose debtor is no longer available. */
    static final String MISSING_COMPANY = "Debtor profile no longer available";

    /** Placeholder for the debtor picker when nothing is selected yet. */
    static final String CHOOSE_DEBTOR = "Choose the debtor\u2026";

    /** Error shown when a new batch is saved without a debtor. */
    static final String NO_DEBTOR_CHOSEN = "Choose the debtor that pays this batch.";

    /** At most this many validation problems are listed inline; the rest are counted. */
    static final int SHOWN_ISSUES = 3;

    /**
     * Used only in save(), which calls createDraft, updateDraft or createRepeatDraft depending on
     * which of existing and repeat is set.
     */
    private final PaymentsWorkspaceService service;
    /**
     * Supplies the saved beneficiaries offered by the picker; when that list is empty,
     * updateLineActions disables the add button.
     */
    private final PaymentsWorkspace workspace;
    /**
     * Batch being edited, or null for a new batch and for a repeat; together with repeat it picks
     * the title, the layout, the debtor widget and the save call.
     */
    private final PaymentBatch existing;
    /**
     * Non-null only when the dialog is built through forRepeat; every mode check tests it before
     * existing, so a repeat never behaves as an edit.
     */
    private final PaymentRepeatPlan repeat;
    /**
     * Holds the payment lines shown in the table; its total, invalid-amount count and state
     * signature feed the totals labels and the unsaved-changes check.
     */
    private final PaymentLinesTableModel lines;

    private final JLabel repeatNote = new WrappingLabel();
    /**
     * Made visible only when the repeat plan has missing lines; save passes true to
     * createRepeatDraft only when the box is both visible and ticked.
     */
    private final JCheckBox withoutMissing = new JCheckBox();
    private final JTextField name = new JTextField(24);
    private final JComboBox<DebtorProfile> company = new JComboBox<>();
    /** Shown instead of the debtor picker when editing or repeating a batch. */
    private final JLabel fixedCompany = new JLabel();
    /**
     * Assigned in the constructor with today and five years ahead as its bounds, so it can only be
     * built once today is known.
     */
    private final FlatDatePickerField executionDate;
    /**
     * The format choices offered, with .09 listed first; the renderer turns each value into its
     * display text.
     */
    private final JComboBox<PainVersion> version = new JComboBox<>(new PainVersion[]{
            PainVersion.PAIN_001_001_09, PainVersion.PAIN_001_001_03, PainVersion.PAIN_001_001_02});
    private final JButton addLines = PaymentsUi.primary(new JButton("Add beneficiaries\u2026"));
    private final JButton removeLines = new JButton("Remove from batch");
    private final JLabel totals = new JLabel();
    private final JLabel attention = new JLabel();
    /**
     * Lists the issues of the last failed save; it stays hidden until showProblems runs.
     */
    private final JLabel problems = new WrappingLabel();

    /**
     * Set by buildTable, which runs inside buildContent during construction; updateLineActions
     * still checks it for null because it is first called from buildTable.
     */
    private JTable table;
    /**
     * Snapshot of state() taken once construction is complete; it stays null for a repeat, which
     * makes hasUnsavedChanges report true until the dialog closes.
     */
    private String savedState;
    /**
     * Batch returned by the service on a successful save; it stays null when the dialog is closed
     * in any other way.
     */
    private PaymentBatch saved;

    /**
     * Opens a new-batch dialog when existing is null and an edit dialog otherwise;
     * preferredCompany is matched against debtor ids to preselect the picker, which is shown only
     * for a new batch.
     */
    PaymentDraftDialog(Window owner, PaymentsWorkspaceService service, PaymentsWorkspace workspace,
            List<DebtorProfile> companies, String preferredCompany, PaymentBatch existing) {
        this(owner, service, workspace, companies, preferredCompany, existing, null);
    }

    /**
     * Repeats an existing batch as a new draft, prefilled from the repeat
     * plan, with a suggested execution date and name.
     */
    static PaymentDraftDialog forRepeat(Window owner, PaymentsWorkspaceService service,
            PaymentsWorkspace workspace, List<DebtorProfile> companies, PaymentRepeatPlan plan) {
        return new PaymentDraftDialog(owner, service, workspace, companies, null, null, plan);
    }

    /**
     * Runs in a fixed order: mode fields and lines model first, then prefill of the debtor,
     * format, date and name, then the layout, close handling, the first totals refresh, the
     * unsaved-state snapshot, and finally the size and position.
     */
    private PaymentDraftDialog(Window owner, PaymentsWorkspaceService service,
            PaymentsWorkspace workspace, List<DebtorProfile> companies, String preferredCompany,
            PaymentBatch existing, PaymentRepeatPlan repeat) {
        // Document-modal, so the owner's window hierarchy is blocked while this dialog is shown.
        super(owner, titleFor(existing, repeat), Dialog.ModalityType.DOCUMENT_MODAL);
        this.service = service;
        this.workspace = workspace;
        this.existing = existing;
        this.repeat = repeat;
        // For a repeat, the lines come from the plan; otherwise the model is built from the
        // workspace and the existing batch, which is null for a new one.
        this.lines = repeat != null ? PaymentLinesTableModel.forRepeat(repeat)
                : new PaymentLinesTableModel(workspace, existing);
        // Read once so the date bound and both past-date checks below compare against the same
        // day.
        LocalDate today = LocalDate.now();
        this.executionDate = new FlatDatePickerField(today, today.plusYears(5),
                new Dimension(28, 24));

        for (DebtorProfile profile : companies) {
            company.addItem(profile);
        }
        // Preselect the preferred debtor, else the only available one. For an
        // edit or repeat the debtor of the batch is shown as fixed text.
        DebtorProfile preferred = find(companies, preferredCompany);
        company.setSelectedItem(preferred != null ? preferred
                : (companies.size() == 1 ? companies.get(0) : null));
        // For an edit or a repeat, the debtor label is derived from this batch. A debtor id that
        // is missing from the list gives the fixed MISSING_COMPANY text in the warning colour.
        PaymentBatch basis = repeat != null ? repeat.getSource() : existing;
        if (basis != null) {
            DebtorProfile current = find(companies, basis.getDebtorProfileId());
            fixedCompany.setText(current == null ? MISSING_COMPANY
                    : PaymentsFormat.companyLabel(current));
            if (current == null) {
                fixedCompany.putClientProperty("FlatLaf.style", "foreground: $App.warningColor;");
            }
        }
        if (repeat != null) {
            version.setSelectedItem(repeat.getSource().getVersion());
            // A suggested date in the past is replaced by today, so the date shown is never
            // earlier than today.
            executionDate.setDate(repeat.getSuggestedDate().isBefore(today) ? today : repeat.getSuggestedDate());
            // The suggestion gets the source name, the source date parsed to LocalDate (null if it
            // cannot be parsed) and the new execution date.
            name.setText(RepeatedBatchName.suggest(repeat.getSource().getName(),
                    parse(repeat.getSource().getExecutionDate()), executionDate.getDate()));
            repeatNote.setText(repeatNoteHtml(repeat));
            // Example: with 2 missing lines the checkbox reads "Create the new batch without these
            // 2 payments"; with 0 it is hidden.
            int missing = repeat.missingLines().size();
            withoutMissing.setText(missing == 1 ? "Create the new batch without this payment"
                    : "Create the new batch without these " + missing + " payments");
            withoutMissing.setVisible(missing > 0);
        } else if (existing != null) {
            name.setText(existing.getName());
            // An existing draft keeps its own format; a past execution date
            // is not restored.
            version.setSelectedItem(existing.getVersion());
            // A missing, unparseable or past date is not copied, so the picker keeps the value it
            // was built with.
            LocalDate date = parse(existing.getExecutionDate());
            if (date != null && !date.isBefore(today)) {
                executionDate.setDate(date);
            }
        } else {
            // A new batch starts with the current SEPA format and today's date.
            version.setSelectedItem(PainVersion.PAIN_001_001_09);
            executionDate.setDate(today);
        }

        setContentPane(buildContent());
        // Close requests (X, Escape) always go through an unsaved-changes
        // check, never straight to disposal.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                attemptClose();
            }
        });
        // Escape takes the same path as the window's close button, so it also asks before
        // discarding.
        getRootPane().registerKeyboardAction(e -> attemptClose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Registered after the layout exists, so every model change can write to the totals and
        // attention labels.
        lines.addTableModelListener(e -> refreshTotals());
        // Fills the labels for prefilled lines, because the model has fired no event yet.
        refreshTotals();
        // A repeated batch is not saved yet, so closing it always asks for
        // confirmation.
        savedState = repeat == null ? state() : null;

        // pack() sizes to content; the dialog is then widened to at least 960 by 620 and may not
        // shrink below 760 by 560. Example: a packed width of 800 becomes 960, while 1000 stays
        // 1000.
        pack();
        setMinimumSize(new Dimension(760, 560));
        setSize(new Dimension(Math.max(getWidth(), 960), Math.max(getHeight(), 620)));
        setLocationRelativeTo(owner);
        // Keep the dialog within the screen's work area.
        ScreenFit.fit(this);
    }

    /** @return the saved draft, or {@code null} if the dialog was cancelled. */
    PaymentBatch saved() {
        return saved;
    }

    /**
     * Builds the single-column layout; a repeat adds two rows for the note and the checkbox,
     * giving 12 rows instead of 10, and only the table row grows.
     */
    private JComponent buildContent() {
        JPanel root = new JPanel(new MigLayout("insets 20, fill, wrap 1",
                "[grow,fill]",
                repeat == null
                        ? "[]4[]14[]8[]12[]6[grow,fill]8[]4[]8[]14[]"
                        : "[]4[]10[]4[]12[]8[]12[]6[grow,fill]8[]4[]8[]14[]"));

        JLabel title = new JLabel(titleFor(existing, repeat));
        title.setFont(title.getFont().deriveFont(Font.BOLD, 15f));
        root.add(title);
        JLabel subtitle = new JLabel(repeat == null
                ? "Add the beneficiaries to pay and enter the exact amount for each. "
                        + "The draft is saved in the Payments workspace; no file is generated."
                : "Check the execution date and amounts, then save the new draft. "
                        + "Review it before generating the XML.");
        subtitle.setForeground(UIManager.getColor("Label.disabledForeground"));
        root.add(subtitle, "wmin 0");
        // True for a repeat whose note holds only the summary line, which is short enough to add
        // without a scroll pane.
        boolean missingAsText = repeat != null && !hasRepeatDetails(repeat);
        if (repeat != null && missingAsText) {
            // Nothing to scroll: the note and the checkbox stay visible.
            root.add(repeatNote, "wmin 0, gapbottom 8");
            // hidemode 3 takes the hidden checkbox out of the layout, so no space is left when
            // nothing is missing.
            root.add(withoutMissing, "wmin 0, hidemode 3");
        } else if (repeat != null) {
            // The note can list many changed details and missing
            // beneficiaries, so it scrolls within a bounded height.
            NotePanel info = new NotePanel();
            info.add(repeatNote, "wmin 0");
            JScrollPane scroll = new JScrollPane(info,
                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scroll.setBorder(BorderFactory.createEmptyBorder());
            scroll.setOpaque(false);
            scroll.getViewport().setOpaque(false);
            scroll.getVerticalScrollBar().setUnitIncrement(16);
            // The note may grow with the number of changed details, so its height is kept between
            // 100 and 150 pixels and the rest scrolls.
            root.add(scroll, "wmin 0, hmin 100, hmax 150");
            // In this layout, toggling the checkbox hides the problems from the last failed save.
            withoutMissing.addActionListener(e -> problems.setVisible(false));
            root.add(withoutMissing, "wmin 0, hidemode 3");
        }

        // Shows profiles by their company label and the null selection as CHOOSE_DEBTOR, so an
        // unselected picker still reads as a prompt.
        company.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value,
                    int index, boolean isSelected, boolean cellHasFocus) {
                Object label = value instanceof DebtorProfile
                        ? PaymentsFormat.companyLabel((DebtorProfile) value)
                        : (value == null ? CHOOSE_DEBTOR
                        : value);
                return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
            }
        });
        // Shows each PainVersion through PaymentsFormat.format instead of its default string.
        version.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value,
                    int index, boolean isSelected, boolean cellHasFocus) {
                Object label = value instanceof PainVersion
                        ? PaymentsFormat.format((PainVersion) value) : value;
                return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
            }
        });
        version.setToolTipText("pain.001.001.09 is the current SEPA format; choose .03 or "
                + ".02 only if your bank requires it.");

        name.putClientProperty("JTextField.placeholderText", "e.g. November 2026 suppliers");
        // First form row: name and debtor, with the two value columns sharing the extra width.
        JPanel first = new JPanel(new MigLayout("insets 0",
                "[]8[grow,fill]20[]8[grow,fill]"));
        first.setOpaque(false);
        first.add(new JLabel("Name"));
        first.add(name, "wmin 160");
        first.add(new JLabel("Debtor"));
        // Only a new batch gets the picker; edits and repeats show the fixed label set up in the
        // constructor.
        if (existing == null && repeat == null) {
            company.setToolTipText("The company that pays this batch. It cannot be changed once the batch is created.");
            first.add(company, "wmin 180, wmax 420");
        } else {
            fixedCompany.setToolTipText(repeat == null
                    ? "The debtor is fixed once the batch is created." : "A repeated batch is paid by the debtor of the original batch.");
            first.add(fixedCompany, "wmin 0");
        }
        root.add(first);

        // Second form row: the date column is fixed at 180 pixels and the format combo keeps its
        // preferred width.
        JPanel second = new JPanel(new MigLayout("insets 0", "[]8[180!]20[]8[]"));
        second.setOpaque(false);
        second.add(new JLabel("Execution date"));
        second.add(executionDate, "growx");
        second.add(new JLabel("Format"));
        second.add(version);
        root.add(second);

        root.add(buildToolbar());
        // The table gets at least 120 pixels and takes the growing layout row.
        root.add(new JScrollPane(buildTable()), "h 120::");

        totals.setFont(totals.getFont().deriveFont(Font.BOLD));
        root.add(totals);
        attention.putClientProperty("FlatLaf.style", "foreground: $App.errorColor;");
        root.add(attention);
        problems.putClientProperty("FlatLaf.style", "foreground: $App.errorColor;");
        problems.setVisible(false);
        // Hidden until a save fails; hidemode 2 keeps it from taking space while hidden.
        root.add(problems, "wmin 0, hidemode 2");

        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> attemptClose());
        JButton save = new JButton("Save draft");
        save.addActionListener(e -> save());
        // Enter anywhere in the dialog triggers Save unless a focused component consumes it.
        getRootPane().setDefaultButton(save);
        JPanel buttons = new JPanel(new MigLayout("insets 0", "[grow][]8[]"));
        buttons.setOpaque(false);
        JLabel keys = new JLabel("Delete: remove from batch \u00b7 F2: edit cell");
        keys.setForeground(UIManager.getColor("Label.disabledForeground"));
        buttons.add(keys, "growx, wmin 0");
        buttons.add(cancel);
        buttons.add(save);
        root.add(buttons);
        return root;
    }

    private JComponent buildToolbar() {
        addLines.setToolTipText("Choose saved beneficiaries to pay in this batch.");
        addLines.addActionListener(e -> addBeneficiaries());
        removeLines.setToolTipText("Remove the selected payments from this batch (Delete). "
                + "The beneficiaries stay saved.");
        removeLines.addActionListener(e -> removeSelected());
        JPanel bar = new JPanel(new MigLayout("insets 0", "[]8[]push"));
        bar.setOpaque(false);
        bar.add(addLines);
        bar.add(removeLines);
        return bar;
    }

    /**
     * Builds the lines table. Column indexes 0 to 4 are set directly, so the model must expose at
     * least five columns, with amounts in column 3.
     */
    private JTable buildTable() {
        table = new JTable(lines);
        table.setRowHeight(Math.max(table.getRowHeight(), 26));
        // With a sorter, view rows and model rows can differ, which is why every row index below
        // is converted before use.
        table.setRowSorter(new TableRowSorter<>(lines));
        // Commit an amount as soon as the cell loses focus.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        // Typing on a cell starts editing and moves focus into the editor, so amounts can be typed
        // without double-clicking.
        table.setSurrendersFocusOnKeystroke(true);
        table.getColumnModel().getColumn(0).setPreferredWidth(200);
        table.getColumnModel().getColumn(1).setPreferredWidth(230);
        table.getColumnModel().getColumn(2).setPreferredWidth(100);
        table.getColumnModel().getColumn(3).setPreferredWidth(110);
        table.getColumnModel().getColumn(3).setCellRenderer(new AmountRenderer());
        table.getColumnModel().getColumn(4).setPreferredWidth(240);
        // Delete removes the selected lines from the batch; the beneficiaries
        // stay saved in the workspace.
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "removeFromBatch");
        // Bound through the input map, so Delete works while focus is anywhere inside the table.
        table.getActionMap().put("removeFromBatch", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeSelected();
            }
        });
        // The remove button follows the selection; the initial call sets it for an empty
        // selection.
        table.getSelectionModel().addListSelectionListener(e -> updateLineActions());
        updateLineActions();
        return table;
    }

    /**
     * Converts each selected view row to its model row. Example: if sorting shows model row 2 at
     * the top, view row 0 maps to model row 2.
     */
    private int[] selectedModelRows() {
        int[] view = table.getSelectedRows();
        int[] model = new int[view.length];
        for (int i = 0; i < view.length; i++) {
            model[i] = table.convertRowIndexToModel(view[i]);
        }
        return model;
    }

    /**
     * Commits the edit in progress first; if the editor refuses its value, nothing is added. The
     * picker flags beneficiaries already in the batch.
     */
    private void addBeneficiaries() {
        if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
            return; // keep the row being edited instead of risking its value
        }
        List<Beneficiary> chosen = new BeneficiaryPicker(this,
                workspace.beneficiaries(), beneficiariesInBatch()).choose();
        if (chosen.isEmpty()) {
            return;
        }
        // The old row count is taken as the model index of the first added row, which is then
        // selected and scrolled into view at the amount column.
        int first = lines.getRowCount();
        lines.add(chosen);
        table.clearSelection();
        int view = table.convertRowIndexToView(first);
        // A negative view index means that row has no place in the view, so neither selection nor
        // scrolling is attempted.
        if (view >= 0) {
            table.setRowSelectionInterval(view, view);
            table.scrollRectToVisible(table.getCellRect(view, 3, true));
        }
    }

    /** The ids of the beneficiaries already in this draft. */
    private Set<String> beneficiariesInBatch() {
        // Collecting into a set collapses lines that share a beneficiary into one id.
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < lines.getRowCount(); i++) {
            ids.add(lines.row(i).beneficiaryId);
        }
        return ids;
    }

    /**
     * Commits the edit in progress before removing, so the editor does not act on a row that no
     * longer exists; rows are passed to the model as model indexes.
     */
    private void removeSelected() {
        if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
            return;
        }
        int[] selected = selectedModelRows();
        if (selected.length > 0) {
            lines.remove(selected);
        }
    }

    /**
     * The add button depends on whether any beneficiary is saved in the workspace, not on the
     * selection.
     */
    private void updateLineActions() {
        removeLines.setEnabled(table != null && table.getSelectedRowCount() > 0);
        addLines.setEnabled(!workspace.beneficiaries().isEmpty());
        if (workspace.beneficiaries().isEmpty()) {
            addLines.setToolTipText("Add beneficiaries first, in the Beneficiaries tab.");
        }
    }

    /**
     * A null total gives a dash with a hint instead of a sum. Example: 3 lines with valid amounts
     * read "3 payments · Total" followed by the euro sum; with 2 invalid amounts the attention
     * label reads "2 amounts to correct".
     */
    private void refreshTotals() {
        int count = lines.getRowCount();
        BigDecimal total = lines.total();
        totals.setText(payments(count) + "   \u00b7   Total "
                + (total == null ? "\u2014 (check the amounts)" : PaymentsFormat.euros(total)));
        int invalid = lines.invalidAmountCount();
        attention.setText(invalid == 0 ? ""
                : (invalid == 1 ? "1 amount to correct" : invalid + " amounts to correct"));
        attention.setVisible(invalid > 0);
        updateLineActions();
    }

    private static String payments(int count) {
        // Example: 1 gives "1 payment"; 0 and 2 give "0 payments" and "2 payments".
        return count + (count == 1 ? " payment" : " payments");
    }

    /**
     * Joins name, debtor id, date, format and the lines signature with '|'. The debtor id counts
     * only for a new batch, because the debtor is fixed otherwise; with no debtor chosen that part
     * is empty.
     */
    private String state() {
        Object selectedCompany = existing == null && repeat == null
                ? company.getSelectedItem() : null;
        return name.getText() + '|'
                + (selectedCompany instanceof DebtorProfile
                        ? ((DebtorProfile) selectedCompany).getId() : "") + '|'
                + executionDate.getDate() + '|'
                + version.getSelectedItem() + '|' + lines.stateSignature();
    }

    boolean hasUnsavedChanges() {
        // A null snapshot counts as changed, so a repeat always asks before closing.
        return savedState == null || !savedState.equals(state());
    }

    /**
     * Handles Cancel, Escape and the close button. The edit in progress is cancelled, not
     * committed, so it is left out of the comparison; when nothing changed the dialog closes
     * without asking.
     */
    private void attemptClose() {
        // Discard the edit in progress, then check for unsaved changes.
        if (table.isEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
        if (!hasUnsavedChanges()) {
            dispose();
            return;
        }
        // Only an OK answer disposes the dialog; any other answer keeps it open with its contents.
        int answer = AppDialogs.confirm(this, "Discard changes?",
                existing == null
                        ? "This new payment batch has not been saved. Discard it?"
                        : "Your changes to this payment batch have not been saved. Discard them?",
                AppDialogs.Kind.WARNING, JOptionPane.OK_OPTION);
        if (answer == JOptionPane.OK_OPTION) {
            dispose();
        }
    }

    /**
     * Commits the edit in progress, then saves according to the mode. saved is assigned before
     * dispose, so saved() returns the batch only after a successful call.
     */
    void save() {
        if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
            return; // keep the row being edited instead of risking its value
        }
        try {
            if (repeat != null) {
                saved = service.createRepeatDraft(repeat.getSource().getId(), name.getText(),
                        executionDate.getDate(), (PainVersion) version.getSelectedItem(),
                        lines.toInputs(), withoutMissing.isVisible()
                                && withoutMissing.isSelected());
            } else if (existing == null) {
                // For a new batch, a placeholder (null) selection stops the save with an inline
                // message before the service is called.
                Object selectedCompany = company.getSelectedItem();
                if (!(selectedCompany instanceof DebtorProfile)) {
                    // This issue has no line id, so it only fills the problems label.
                    showProblems(Collections.singletonList(
                            new PaymentIssue(null, NO_DEBTOR_CHOSEN)));
                    return;
                }
                String companyId = ((DebtorProfile) selectedCompany).getId();
                saved = service.createDraft(companyId, name.getText(), executionDate.getDate(),
                        (PainVersion) version.getSelectedItem(), lines.toInputs());
            } else {
                saved = service.updateDraft(existing.getId(), name.getText(), executionDate.getDate(),
                        (PainVersion) version.getSelectedItem(), lines.toInputs());
            }
            dispose();
        } catch (PaymentValidationException e) {
            showProblems(e.getIssues());
        } catch (IOException e) {
            AppDialogs.show(this, "Payment batch not saved",
                    "The payment batch could not be saved to the Payments workspace.\n"
                            + e.getMessage(), AppDialogs.Kind.ERROR);
        }
    }

    /**
     * Lists at most SHOWN_ISSUES issues in the label, then selects and scrolls to the first issue
     * whose line is present in the view.
     */
    private void showProblems(List<PaymentIssue> issues) {
        problems.setText(PaymentsUi.issuesHtml(issues, SHOWN_ISSUES));
        problems.setVisible(true);
        for (PaymentIssue issue : issues) {
            int index = lines.indexOfLine(issue.getLineId());
            // indexOfLine gives a negative index for a line not in the model, which is mapped to
            // -1 so the loop moves on to the next issue.
            int view = index < 0 ? -1 : table.convertRowIndexToView(index);
            if (view >= 0) {
                table.setRowSelectionInterval(view, view);
                table.scrollRectToVisible(table.getCellRect(view, 0, true));
                break;
            }
        }
        // Revalidation is needed because showing the label changes the layout height.
        revalidate();
        repaint();
    }

    // --- Accessors to the dialog's components. ---

    JCheckBox withoutMissingBox() {
        return withoutMissing;
    }

    String repeatNoteText() {
        return repeatNote.getText();
    }

    JTextField nameField() {
        return name;
    }

    JComboBox<DebtorProfile> companyCombo() {
        return company;
    }

    JLabel fixedCompanyLabel() {
        return fixedCompany;
    }

    FlatDatePickerField executionDateField() {
        return executionDate;
    }

    JComboBox<PainVersion> versionCombo() {
        return version;
    }

    PaymentLinesTableModel linesModel() {
        return lines;
    }

    JLabel problemsLabel() {
        return problems;
    }

    JLabel totalsLabel() {
        return totals;
    }

    JButton addBeneficiariesButton() {
        return addLines;
    }

    /**
     * repeat is tested first, so a repeat is never titled as an edit.
     */
    private static String titleFor(PaymentBatch existing, PaymentRepeatPlan repeat) {
        return repeat != null ? "Repeat as new batch"
                : existing == null ? "New payment batch" : "Edit payment batch";
    }

    /**
     * Whether the repeat carries anything to show besides the counts: a
     * beneficiary that no longer exists, or a field changed since the source
     * was exported. Only then is the note worth a scrollpane.
     */
    static boolean hasRepeatDetails(PaymentRepeatPlan plan) {
        // Only included lines count, so notes on excluded lines never bring in the scroll pane.
        if (!plan.missingLines().isEmpty()) {
            return true;
        }
        for (PaymentRepeatPlan.Line line : plan.getLines()) {
            if (line.isIncluded() && !line.getNotes().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Note of a repeat: it states that the source export stays unchanged,
     * shows the counts, lists the fields changed since the export, and warns
     * about missing beneficiaries.
     */
    static String repeatNoteHtml(PaymentRepeatPlan plan) {
        // Every value taken from batch data is escaped before it goes into the HTML; the counts
        // and total in the summary come from the plan's record, not from the current lines.
        PaymentBatch source = plan.getSource();
        StringBuilder html = new StringBuilder("<html>Repeats \u201c")
                .append(PaymentsUi.escape(source.getName())).append("\u201d (")
                .append(PaymentsFormat.date(source.getExecutionDate())).append(", ")
                .append(payments(plan.getRecord().getTransactionCount())).append(", ")
                .append(PaymentsFormat.euros(plan.getRecord().getTotalAmount()))
                .append("). Its export and history stay unchanged. Each payment uses the "
                        + "beneficiary\u2019s current saved details.");
        // Collects "beneficiary: note" entries from included lines only, in plan order.
        List<String> changed = new ArrayList<>();
        for (PaymentRepeatPlan.Line line : plan.getLines()) {
            if (line.isIncluded()) {
                for (String note : line.getNotes()) {
                    changed.add(PaymentsUi.escape(line.getBeneficiaryName()) + ": "
                            + PaymentsUi.escape(note));
                }
            }
        }
        List<PaymentRepeatPlan.Line> missing = plan.missingLines();
        if (!missing.isEmpty()) {
            // The colour is written as six hex digits with alpha masked off. Example: RGB 0x1A2B3C
            // becomes "#1a2b3c".
            html.append("<br><br><font color=\"")
                    .append(String.format("#%06x", warningColor().getRGB() & 0xffffff))
                    .append("\"><b>")
                    .append(missing.size() == 1 ? "1 payment cannot be repeated"
                            : missing.size() + " payments cannot be repeated")
                    .append("</b> because the beneficiary no longer exists. Add the "
                            + "beneficiary again and pay it from this draft, or confirm below "
                            + "to continue without it:");
            for (PaymentRepeatPlan.Line line : missing) {
                html.append("<br>\u2022 ").append(PaymentsUi.escape(line.getBeneficiaryName()))
                        .append(" \u00b7 ").append(PaymentsUi.escape(
                                PaymentsFormat.euros(line.getAmount())));
                // The remittance is appended only when present and non-empty, so lines without one
                // end after the amount.
                if (line.getRemittance() != null && !line.getRemittance().isEmpty()) {
                    html.append(" \u00b7 ").append(PaymentsUi.escape(line.getRemittance()));
                }
            }
            html.append("</font>");
        }
        if (!changed.isEmpty()) {
            html.append("<br><br><b>Changed since the export</b>");
            for (String line : changed) {
                html.append("<br>\u2022 ").append(line);
            }
        }
        return html.append("</html>").toString();
    }

    private static Color warningColor() {
        // Falls back to a fixed colour when the look and feel defines no App.warningColor.
        Color color = UIManager.getColor("App.warningColor");
        return color != null ? color : new Color(0xB7791F);
    }

    private static Color errorColor() {
        // Falls back to a fixed colour when the look and feel defines no App.errorColor.
        Color color = UIManager.getColor("App.errorColor");
        return color != null ? color : new Color(0xC0392B);
    }

    /**
     * Note content that follows the viewport width and scrolls vertically.
     */
    private static final class NotePanel extends JPanel implements Scrollable {
        NotePanel() {
            super(new MigLayout("insets 0, wrap 1", "[grow,fill]"));
            setOpaque(false);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            // The viewport asks for the full preferred size; the hmax 150 constraint on the scroll
            // pane is what bounds the height.
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // One block scroll moves by a whole visible page.
            return visibleRect.height;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    /** Renders amounts right aligned, red while invalid, with a placeholder when blank. */
    private final class AmountRenderer extends DefaultTableCellRenderer {
        AmountRenderer() {
            setHorizontalAlignment(SwingConstants.RIGHT);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            String problem = lines.amountProblem(table.convertRowIndexToModel(row));
            boolean blank = value == null || value.toString().isEmpty();
            super.getTableCellRendererComponent(table, blank ? "Enter amount" : value,
                    isSelected, hasFocus, row, column);
            // Selected rows keep the selection foreground so they stay readable; other rows are
            // red only while amountProblem returns text.
            if (!isSelected) {
                setForeground(problem != null ? errorColor() : table.getForeground());
            }
            // A null problem clears any tooltip left from another row, because this single
            // renderer is reused for every cell.
            setToolTipText(problem);
            return this;
        }
    }

    /**
     * Modal multi-selection picker: search by name, reference or IBAN and
     * select any number of beneficiaries at once. Rows already in the batch
     * are flagged.
     */
    static final class BeneficiaryPicker extends JDialog {
        private final RowsTableModel<Beneficiary> model = new RowsTableModel<>();
        private final JTable choices;
        private final JTextField search = new JTextField(22);
        /**
         * Starts empty, so closing by Cancel, Escape or the window button returns an empty list.
         */
        private List<Beneficiary> chosen = Collections.emptyList();

        BeneficiaryPicker(Window owner, List<Beneficiary> beneficiaries, Set<String> inBatch) {
            super(owner, "Add beneficiaries", Dialog.ModalityType.DOCUMENT_MODAL);
            List<Beneficiary> sorted = new ArrayList<>(beneficiaries);
            // Sorts case-insensitively with the root locale, so the order does not depend on the
            // user's locale.
            Collections.sort(sorted, Comparator.comparing(b -> b.getName().toLowerCase(Locale.ROOT)));
            model.column("Beneficiary", Beneficiary::getName);
            model.column("Reference", Beneficiary::getReference);
            model.column("IBAN", b -> PaymentsFormat.groupedIban(b.getIban()));
            model.column("Default amount", b -> PaymentsFormat.euros(b.getDefaultAmount()));
            // The flag is computed from the ids passed in, so beneficiaries already in the batch
            // stay selectable and are only marked.
            model.column("In this batch", b -> inBatch.contains(b.getId()) ? "Yes" : "");
            model.setRows(sorted);
            choices = PaymentsUi.table(model);
            choices.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            TableRowSorter<RowsTableModel<Beneficiary>> sorter = new TableRowSorter<>(model);
            choices.setRowSorter(sorter);

            search.putClientProperty("JTextField.placeholderText", "Search name, reference or IBAN");
            search.putClientProperty("JTextField.showClearButton", Boolean.TRUE);
            // Every text change re-applies the filter, including the clear button.
            search.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    filter(sorter);
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    filter(sorter);
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    filter(sorter);
                }
            });

            JPanel root = new JPanel(new MigLayout("insets 16, fill, wrap 1", "[grow,fill]", "[]8[]8[grow,fill]12[]"));
            JLabel hint = new JLabel("Select one or more beneficiaries (Ctrl or Shift for several). "
                    + "Their default amount and remittance prefill the new payments.");
            hint.setForeground(UIManager.getColor("Label.disabledForeground"));
            root.add(hint, "wmin 0");
            root.add(search, "growx 0");
            root.add(new JScrollPane(choices), "h 200::");
            JButton cancel = new JButton("Cancel");
            cancel.addActionListener(e -> dispose());
            JButton add = new JButton("Add selected");
            // Disabled until a row is selected; the selection listener keeps it in step.
            add.setEnabled(false);
            add.addActionListener(e -> accept());
            choices.getSelectionModel().addListSelectionListener(e ->
                    add.setEnabled(choices.getSelectedRowCount() > 0));
            // Double-click and Enter both go through accept.
            choices.addMouseListener(PaymentsUi.doubleClick(this::accept));
            getRootPane().setDefaultButton(add);
            JPanel buttons = new JPanel(new MigLayout("insets 0", "[grow][]8[]"));
            buttons.setOpaque(false);
            buttons.add(new JLabel(), "growx");
            buttons.add(cancel);
            buttons.add(add);
            root.add(buttons);
            setContentPane(root);
            getRootPane().registerKeyboardAction(e -> dispose(),
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

            pack();
            setMinimumSize(new Dimension(620, 380));
            setSize(new Dimension(Math.max(getWidth(), 760), Math.max(getHeight(), 460)));
            setLocationRelativeTo(owner);
        }

        /** @return the selected beneficiaries (empty when cancelled). */
        List<Beneficiary> choose() {
            // Blocks until the modal dialog is disposed, then returns whatever accept stored.
            setVisible(true);
            return chosen;
        }

        JTable choicesTable() {
            return choices;
        }

        /**
         * Converts selected view rows to model rows because of the sorter and filter; with nothing
         * selected the picker stays open.
         */
        void accept() {
            List<Beneficiary> selected = new ArrayList<>();
            for (int view : choices.getSelectedRows()) {
                selected.add(model.rowAt(choices.convertRowIndexToModel(view)));
            }
            if (selected.isEmpty()) {
                return;
            }
            chosen = selected;
            dispose();
        }

        /**
         * An empty query removes the filter. Names and references are matched on the lowercased
         * query, and IBANs on the query with spaces removed. Example: "ab12 34" matches an IBAN
         * containing "ab1234".
         */
        private void filter(TableRowSorter<RowsTableModel<Beneficiary>> sorter) {
            String query = search.getText().trim().toLowerCase(Locale.ROOT);
            String compactQuery = query.replace(" ", "");
            sorter.setRowFilter(query.isEmpty() ? null
                    : new RowFilter<RowsTableModel<Beneficiary>, Integer>() {
                        @Override
                        public boolean include(RowFilter.Entry<? extends RowsTableModel<Beneficiary>, ? extends Integer> entry) {
                            Beneficiary b = model.rowAt(entry.getIdentifier());
                            return contains(b.getName(), query)
                                    || contains(b.getReference(), query)
                                    || (!compactQuery.isEmpty() && contains(b.getIban(), compactQuery));
                        }
                    });
        }

        private static boolean contains(String value, String query) {
            // Null fields never match, and matching ignores case under the root locale.
            return value != null && value.toLowerCase(Locale.ROOT).contains(query);
        }
    }

    /**
     * Returns the first profile whose id equals id; a null id or no match gives null.
     */
    private static DebtorProfile find(List<DebtorProfile> companies, String id) {
        for (DebtorProfile profile : companies) {
            if (profile.getId().equals(id)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Returns null for a null or unparseable ISO date instead of throwing, so callers only need to
     * check for null.
     */
    private static LocalDate parse(String isoDate) {
        try {
            return isoDate == null ? null : LocalDate.parse(isoDate);
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
