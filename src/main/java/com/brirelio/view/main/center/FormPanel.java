/*
 * Turns a chosen CSV or Excel file into an XML payment file: the form collects the payment type,
 * input file, column mapping, output path, date and schema version, and the Generate button runs
 * the generator in a SwingWorker. Every edit of an input goes through inputsChanged, which hides
 * the last result, refreshes the warning line and the validation report button, and resets the
 * status. During a run the generator's callbacks store what it reported in the run fields on the
 * event thread. The worker's done step then picks failure, success or ready from those fields and
 * fills the result card. The cached headers of the input file feed the automatic mapping choice,
 * the warning line and the compatibility checks.
 */
package com.brirelio.view.main.center;

import com.brirelio.model.PainVersion;
import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.model.dd.DirectDebitVersion;
import com.brirelio.pro.collections.ui.ResponsivePage;
import com.brirelio.pro.format.HumanReadableMoneyFormatter;
import com.brirelio.pro.mapping.ImportMapping;
import com.brirelio.pro.mapping.MappingCompatibility;
import com.brirelio.pro.mapping.MappingStore;
import com.brirelio.pro.mapping.MappingSuggestion;
import com.brirelio.pro.mapping.PaymentKind;
import com.brirelio.pro.mapping.PaymentTypeHeaderGuard;
import com.brirelio.pro.profile.PaymentProfile;
import com.brirelio.pro.profile.active.ActiveProfileService;
import com.brirelio.pro.ui.GenerationReportActions;
import com.brirelio.pro.ui.MappedGenerationRunner;
import com.brirelio.pro.ui.MappingEditorDialog;
import com.brirelio.pro.ui.MappingManagerDialog;
import com.brirelio.pro.ui.MappingSelectionPreferences;
import com.brirelio.pro.ui.ProfileSelectorRow;
import com.brirelio.pro.ui.ValidationReportAction;
import com.brirelio.view.AppDialogs;
import com.brirelio.view.BusinessDataChanges;
import com.brirelio.view.CriticalOperations;
import com.brirelio.view.ExportFileNames;
import com.brirelio.view.GenerationFailureDialog;
import com.brirelio.view.GenerationView;
import com.brirelio.view.IGenerator;
import com.brirelio.view.custom.Cards;
import com.brirelio.view.custom.FlatDatePickerField;
import com.brirelio.view.custom.GenerationResultCard;
import com.brirelio.view.main.AppStatus;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

/**
 * The File Generator card: turns a CSV or Excel file into a pain.001 credit transfer or a
 * pain.008 direct debit file through the generator, with the standard columns or a saved column
 * mapping, for the active debtor or creditor profile.
 *
 * <p>The form is the generator's {@link GenerationView}: the results of a run arrive through its
 * callbacks, possibly off the event thread, and are presented once the run has returned.
 */
public final class FormPanel extends JPanel implements GenerationView {

    /** Shows a message to the user; tests replace it. */
    interface Messages {
        /**
         * The message is an Object, so a caller can pass plain text or a built component, such as
         * the content the failure path makes with GenerationFailureDialog.buildContent.
         */
        void show(String title, Object message, AppDialogs.Kind kind);
    }

    private static final String TITLE = "File Generator";

    /**
     * Read through get() each time it is needed, so it also works when the owner is still creating
     * its generator; MainFrame passes this::getGenerator before its generator field is assigned.
     */
    private final Supplier<IGenerator> generator;
    /**
     * setStatus passes each new status here; in MainFrame this updates the status line.
     */
    private final Consumer<AppStatus> statusListener;
    private final ActiveProfileService profiles = new ActiveProfileService();
    private final MappingStore mappingStore = new MappingStore();
    /**
     * Remembers one selected mapping id per payment kind, so switching the type brings back that
     * kind's last choice.
     */
    private final MappingSelectionPreferences mappingPreferences = new MappingSelectionPreferences();

    /**
     * Both buttons are in one ButtonGroup, so exactly one is selected; credit transfer starts
     * selected, and the kind is read only from directDebit.
     */
    final JRadioButton creditTransfer = new JRadioButton("Credit transfer", true);
    final JRadioButton directDebit = new JRadioButton("Direct debit");
    private final JLabel profileLabel = new JLabel();
    private final ProfileSelectorRow profileRow;
    private final JTextField inputField = new JTextField();
    /**
     * Item 0 is always null, which stands for the standard columns; the other items are the saved
     * mappings of the current kind only.
     */
    private final JComboBox<ImportMapping> mappingCombo = new JComboBox<>();
    /**
     * Holds HTML text built by updateHints and is hidden when there is nothing to warn about.
     */
    private final JLabel warning = new JLabel();
    private final JTextField outputField = new JTextField();
    private final JLabel dateLabel = new JLabel();
    private final FlatDatePickerField dateField;
    /**
     * Only one of the two version combos is visible at a time, but each keeps its selection while
     * hidden, so switching the type back restores it.
     */
    private final JComboBox<PainVersion> painVersion = new JComboBox<>(PainVersion.values());
    private final JComboBox<DirectDebitVersion> directDebitVersion =
            new JComboBox<>(DirectDebitVersion.values());
    private final JLabel schemeLabel = new JLabel("Scheme");
    private final JComboBox<DirectDebitScheme> scheme = new JComboBox<>(DirectDebitScheme.values());
    /**
     * Column 0 is a growing spacer, column 1 takes the validation report button and column 2 takes
     * Generate, which pushes both buttons to the right.
     */
    private final JPanel actions = new JPanel(new MigLayout("insets 0", "[grow][][]", "[]"));
    private final JButton generate = new JButton("Generate");
    private final GenerationReportActions reportActions;
    private final GenerationResultCard resultCard = new GenerationResultCard();

    /**
     * The default shows the dialog with this panel as its parent.
     */
    Messages messages = (title, message, kind) -> AppDialogs.show(this, title, message, kind);

    /**
     * Stays null until addValidationReport is called, which is why every use checks for null
     * first.
     */
    private ValidationReportAction validationReport;
    /**
     * Null until a file is picked; generate refuses to run without it.
     */
    private File inputFile;
    /** Headers of the input file; {@code null} while unknown. */
    private List<String> headers;
    /** The output follows the input folder and payment type until the user picks a file. */
    private boolean outputChosen;
    /** Set while the mapping list is rebuilt, so the rebuild is not taken as a user choice. */
    private boolean rebuildingMappings;
    /**
     * READY until the first run or input change; kept apart from the listener so inputsChanged can
     * see whether a run is in progress.
     */
    private AppStatus status = AppStatus.READY;

    /** What the generator reported for the run in progress. */
    private List<String> runTable;
    /**
     * The run fields are written only on the event thread by the GenerationView callbacks and are
     * cleared at the start of each run.
     */
    private String runSuccessMessage;
    private String runFile;
    private String runError;

    /**
     * @param generator      the generator, looked up on every run
     * @param statusListener told of each change of the form's status
     */
    public FormPanel(Supplier<IGenerator> generator, Consumer<AppStatus> statusListener) {
        super(new BorderLayout());
        setOpaque(false);
        this.generator = generator;
        this.statusListener = statusListener;
        LocalDate today = LocalDate.now();
        // The initial value is also the earliest date, so a form created on day D accepts dates
        // from D to D plus five years, and a typed past date reads as no date.
        this.dateField = new FlatDatePickerField(today, today.plusYears(5), new Dimension(28, 24));
        this.profileRow = new ProfileSelectorRow(profiles, new ProfileSelectorRow.Notifier() {
            @Override
            public void activationFailed(String message) {
                messages.show("Company profile", message, AppDialogs.Kind.WARNING);
            }

            @Override
            public void storeUnreadable(String message) {
                messages.show("Company profiles", message, AppDialogs.Kind.WARNING);
            }
        });
        // Given the same supplier, so the report actions see the same generator as the run.
        this.reportActions = new GenerationReportActions(generator);

        // One column: the form card, then the result card, and hidemode 3 lets the hidden result
        // card take no space.
        ResponsivePage page = new ResponsivePage(new MigLayout(
                "insets 16 20 16 20, fillx, wrap 1, hidemode 3", "[grow,fill]", "[]12[]12[]"));
        page.setOpaque(false);
        page.add(buildForm(), "wmin 0");
        resultCard.addFooter(reportActions.getComponent());
        // Hidden until a run succeeds; its footer holds the report actions.
        resultCard.setVisible(false);
        page.add(resultCard, "wmin 0");
        add(ResponsivePage.scrollPane(page), BorderLayout.CENTER);

        // Profile activations and mapping edits elsewhere change what the choices offer.
        BusinessDataChanges.addListener(() -> SwingUtilities.invokeLater(this::reloadChoices));
        // Runs last, because it reads and changes widgets that buildForm and profileRow create; it
        // sets the credit-transfer labels and visibility and loads the first choices.
        kindChanged();
    }

    private JPanel buildForm() {
        // Two columns, a label column and a growing field column; every row adds its label and
        // then its component, and wrap 2 ends the row.
        JPanel card = Cards.createCard(new MigLayout("insets 16 18 16 18, fillx, wrap 2, hidemode 3",
                "[][grow,fill]", "[]14[]"));
        JLabel title = new JLabel(TITLE);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 17f));
        card.add(title, "span 2");

        ButtonGroup type = new ButtonGroup();
        type.add(creditTransfer);
        type.add(directDebit);
        creditTransfer.setOpaque(false);
        directDebit.setOpaque(false);
        // Action events come from user clicks, not from setSelected, so only a real switch of the
        // type reloads the form.
        creditTransfer.addActionListener(e -> kindChanged());
        directDebit.addActionListener(e -> kindChanged());
        JPanel types = row("[]16[]");
        types.add(creditTransfer);
        types.add(directDebit);
        card.add(new JLabel("Payment type"));
        card.add(types);

        card.add(profileLabel);
        card.add(profileRow, "wmin 0");

        addFileRow(card, "Input file", inputField, "Browse\u2026", this::chooseInputFile);

        mappingCombo.setToolTipText("Read the input with the standard columns or a saved column mapping");
        mappingCombo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Shows the null item as the standard columns and every other item by its mapping
                // name.
                setText(value == null ? "Standard columns" : ((ImportMapping) value).getName());
                return this;
            }
        });
        // setModel and setSelectedItem fire this listener too; mappingChosen ignores those while
        // rebuildingMappings is set.
        mappingCombo.addActionListener(e -> mappingChosen());
        JButton mapColumns = new JButton("Map columns\u2026");
        mapColumns.setToolTipText("Save a column mapping for the columns of the input file");
        mapColumns.addActionListener(e -> mapColumns());
        JButton manage = new JButton("Manage\u2026");
        manage.setToolTipText("Edit, rename or delete the saved column mappings");
        manage.addActionListener(e -> manageMappings());
        JPanel mapping = row("[grow,fill]8[]8[]");
        mapping.add(mappingCombo, "wmin 0");
        mapping.add(mapColumns);
        mapping.add(manage);
        card.add(new JLabel("Columns"));
        card.add(mapping, "wmin 0");

        warning.putClientProperty("FlatLaf.style", "foreground: $App.warningColor;");
        // skip 1 leaves the label column empty, so the warning sits under the columns field.
        card.add(warning, "skip 1, wmin 0");

        addFileRow(card, "Output file", outputField, "Save as\u2026", this::chooseOutputFile);

        card.add(dateLabel);
        // growx 0 keeps the date field at its preferred width instead of filling the column.
        card.add(dateField, "growx 0");

        painVersion.setSelectedItem(PainVersion.DEFAULT);
        // Both renderers show the schema id instead of the enum name.
        painVersion.setRenderer(schemaIdRenderer());
        directDebitVersion.setSelectedItem(DirectDebitVersion.DEFAULT);
        directDebitVersion.setRenderer(schemaIdRenderer());
        JPanel version = row("[]8[]16[]8[]");
        version.add(painVersion);
        version.add(directDebitVersion);
        version.add(schemeLabel);
        version.add(scheme);
        card.add(new JLabel("Version"));
        card.add(version);

        actions.setOpaque(false);
        generate.putClientProperty("JButton.buttonType", "roundRect");
        generate.putClientProperty("FlatLaf.style", "minimumWidth:120; minimumHeight:36;");
        generate.addActionListener(e -> generate());
        actions.add(new JLabel(), "growx");
        // Generate sits in cell 2, so the validation report button added later to cell 1 lands to
        // its left.
        actions.add(generate, "cell 2 0");
        card.add(actions, "span 2, growx, gaptop 6");
        return card;
    }

    /** A labelled, read-only path field with the button that picks the file. */
    private static void addFileRow(JPanel card, String label, JTextField field, String buttonText,
                                   Runnable choose) {
        // Read-only, so the path changes only through the chooser or the automatic suggestion.
        field.setEditable(false);
        JButton button = new JButton(buttonText);
        button.addActionListener(e -> choose.run());
        JPanel row = row("[grow,fill]8[]");
        row.add(field, "wmin 0");
        row.add(button);
        card.add(new JLabel(label));
        card.add(row, "wmin 0");
    }

    private static JPanel row(String columns) {
        // hidemode 3 means a hidden component leaves no gap, which the version row needs when it
        // switches between its two sets of controls.
        JPanel row = new JPanel(new MigLayout("insets 0, hidemode 3", columns, "[]"));
        row.setOpaque(false);
        return row;
    }

    private static DefaultListCellRenderer schemaIdRenderer() {
        return new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof PainVersion) {
                    setText(((PainVersion) value).getSchemaId());
                } else if (value instanceof DirectDebitVersion) {
                    setText(((DirectDebitVersion) value).getSchemaId());
                }
                return this;
            }
        };
    }

    /**
     * Places the "Validation report" button beside Generate; the action reads this form, so it
     * can only be made once the form exists.
     */
    public void addValidationReport(ValidationReportAction action) {
        this.validationReport = action;
        actions.add(action.getButton(), "cell 1 0");
        // Sets the button's state at once from the current inputs, before any later change calls
        // it again.
        action.updateEnabled();
    }

    // --- the members the validation report reads ---

    /** The report can run once there is an input file the selected mapping can read. */
    public static boolean validationReportReady(boolean hasInputFile, boolean mappingIncompatible) {
        // For example, a file with a readable mapping gives true and a missing file gives false,
        // whatever the mapping.
        return hasInputFile && !mappingIncompatible;
    }

    /** True when a saved mapping is selected whose required columns the input file lacks. */
    public boolean isSelectedMappingIncompatible() {
        ImportMapping mapping = getSelectedMapping();
        // Only a saved mapping can be incompatible: the standard columns give false, and so do
        // unknown (null) headers, since there is nothing to check against.
        return mapping != null && headers != null
                && !MappingCompatibility.check(mapping, headers).isUsable();
    }

    public boolean hasInputFile() {
        return inputFile != null;
    }

    public String getInputFilePath() {
        return inputFile == null ? null : inputFile.getAbsolutePath();
    }

    /** The execution (credit transfer) or collection (direct debit) date; null when invalid. */
    public LocalDate getExecutionDate() {
        return dateField.getDate();
    }

    public PainVersion getSelectedPainVersion() {
        return (PainVersion) painVersion.getSelectedItem();
    }

    public boolean isDirectDebitSelected() {
        return directDebit.isSelected();
    }

    public DirectDebitScheme getSelectedDirectDebitScheme() {
        return (DirectDebitScheme) scheme.getSelectedItem();
    }

    /** The saved mapping to read the input with, or {@code null} for the standard columns. */
    public ImportMapping getSelectedMapping() {
        return (ImportMapping) mappingCombo.getSelectedItem();
    }

    /** The name of the active debtor (credit transfer) or creditor (direct debit) profile. */
    public String getActiveProfileName() {
        // Either resolver may return null when no profile is active, and the name is then null
        // too.
        PaymentProfile active = isDirectDebitSelected()
                ? profiles.resolveActiveCreditor() : profiles.resolveActiveDebtor();
        return active == null ? null : active.getName();
    }

    /** The status the form implies: the outcome of its last run, or ready. */
    public AppStatus status() {
        return status;
    }

    private PaymentKind kind() {
        return isDirectDebitSelected() ? PaymentKind.DIRECT_DEBIT : PaymentKind.CREDIT_TRANSFER;
    }

    // --- choices ---

    private void kindChanged() {
        boolean dd = isDirectDebitSelected();
        // The order matters: labels and visible controls first, then the choices for the new kind,
        // then a new output name, and only then the stale result is cleared.
        profileLabel.setText(dd ? "Creditor" : "Debtor");
        dateLabel.setText(dd ? "Collection date" : "Execution date");
        painVersion.setVisible(!dd);
        directDebitVersion.setVisible(dd);
        schemeLabel.setVisible(dd);
        scheme.setVisible(dd);
        reloadChoices();
        suggestOutput();
        inputsChanged();
    }

    private void reloadChoices() {
        profileRow.showForKind(kind());
        // Passing null makes reloadMappings fall back to the mapping remembered for the new kind.
        reloadMappings(null);
        updateHints();
        if (validationReport != null) {
            validationReport.updateEnabled();
        }
    }

    /**
     * Lists the saved mappings of the current kind and selects {@code select}, else the one
     * remembered for the kind, else the standard columns.
     */
    private void reloadMappings(String select) {
        // An explicit id wins over the remembered one.
        String id = select != null ? select : mappingPreferences.readSelected(kind());
        DefaultComboBoxModel<ImportMapping> model = new DefaultComboBoxModel<>();
        model.addElement(null);
        ImportMapping selected = null;
        for (ImportMapping mapping : mappingStore.list()) {
            if (mapping.getKind() == kind()) {
                model.addElement(mapping);
                // When the id is null or names no stored mapping of this kind, selected stays null
                // and the standard columns are chosen.
                if (mapping.getId().equals(id)) {
                    selected = mapping;
                }
            }
        }
        // setModel and setSelectedItem fire action events; the flag keeps mappingChosen from
        // saving them as a user choice, and finally clears it even if either call throws.
        rebuildingMappings = true;
        try {
            mappingCombo.setModel(model);
            mappingCombo.setSelectedItem(selected);
        } finally {
            rebuildingMappings = false;
        }
    }

    private void mappingChosen() {
        if (rebuildingMappings) {
            return;
        }
        ImportMapping mapping = getSelectedMapping();
        // A null id records that the standard columns were chosen for this kind.
        mappingPreferences.saveSelected(kind(), mapping == null ? null : mapping.getId());
        inputsChanged();
    }

    private void chooseInputFile() {
        // Opens in the folder of the current input; with no input, a null directory gives the
        // chooser its default folder.
        JFileChooser chooser = new JFileChooser(inputFile == null ? null : inputFile.getParentFile());
        chooser.setDialogTitle("Select the input file");
        chooser.setFileFilter(new FileNameExtensionFilter("CSV or Excel files (*.csv, *.xls, *.xlsx)",
                "csv", "xls", "xlsx"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            selectInputFile(chooser.getSelectedFile());
        }
    }

    /**
     * Takes a new input file: reads its headers, selects the only saved mapping that can read it
     * when the current choice cannot, and proposes an output file beside it.
     */
    void selectInputFile(File file) {
        inputFile = file;
        inputField.setText(file.getAbsolutePath());
        // Null when the generator cannot read headers or reading failed; then no mapping is
        // suggested and the hint checks are skipped.
        headers = readHeaders(file);
        // A suggestion is looked for only when the current selection cannot read the new file.
        if (headers != null && !selectionReads(headers)) {
            List<ImportMapping> sameKind = new ArrayList<>();
            // Starts at index 1 to skip the null standard-columns item; the combo holds only
            // mappings of the current kind.
            for (int i = 1; i < mappingCombo.getItemCount(); i++) {
                sameKind.add(mappingCombo.getItemAt(i));
            }
            MappingSuggestion suggestion = MappingSuggestion.evaluate(sameKind, headers);
            // The selection changes only when exactly one saved mapping fits; this fires
            // mappingChosen, which saves it as the kind's remembered mapping.
            if (suggestion.getOutcome() == MappingSuggestion.Outcome.ONE_COMPATIBLE) {
                mappingCombo.setSelectedItem(suggestion.getMapping());
            }
        }
        suggestOutput();
        inputsChanged();
    }

    private boolean selectionReads(List<String> fileHeaders) {
        ImportMapping mapping = getSelectedMapping();
        // With no saved mapping, the file is checked against the standard columns of the current
        // kind.
        return mapping == null
                ? MappingCompatibility.checkStandardColumns(kind(), fileHeaders).isUsable()
                : MappingCompatibility.check(mapping, fileHeaders).isUsable();
    }

    /** The headers through the generator (which also reads Excel files), or null when unknown. */
    private List<String> readHeaders(File file) {
        IGenerator current = generator.get();
        // Only a MappedGenerationRunner can read headers, so any other generator leaves them
        // unknown.
        if (!(current instanceof MappedGenerationRunner)) {
            return null;
        }
        try {
            return ((MappedGenerationRunner) current).readSourceHeaders(file.getAbsolutePath());
        } catch (Exception e) {
            // Failures here stay silent; headersForMapping is the path that shows a read error to
            // the user.
            return null;
        }
    }

    private void chooseOutputFile() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Save the XML file as");
        chooser.setFileFilter(new FileNameExtensionFilter("XML files (*.xml)", "xml"));
        // Preselects the current path, so the chooser opens in that folder with that name.
        if (!outputField.getText().isEmpty()) {
            chooser.setSelectedFile(new File(outputField.getText()));
        }
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File chosen = chooser.getSelectedFile();
        // The extension test ignores case, so "A.XML" is kept as it is, while "payments" becomes
        // "payments.xml" in the same folder.
        if (!chosen.getName().toLowerCase().endsWith(".xml")) {
            chosen = new File(chosen.getParentFile(), chosen.getName() + ".xml");
        }
        // From now on suggestOutput leaves the output alone, including after a successful run.
        outputChosen = true;
        outputField.setText(chosen.getAbsolutePath());
    }

    /** Names the output after the payment type, beside the input file, until one is chosen. */
    private void suggestOutput() {
        if (outputChosen || inputFile == null) {
            return;
        }
        // getAbsoluteFile gives a relative input path a parent folder too.
        File folder = inputFile.getAbsoluteFile().getParentFile();
        outputField.setText(new File(folder, ExportFileNames.suggested(isDirectDebitSelected()))
                .getAbsolutePath());
    }

    String getOutputFilePath() {
        // Once an input is selected, this holds either the chosen path or the suggested one.
        return outputField.getText();
    }

    private void mapColumns() {
        List<String> fileHeaders = headersForMapping();
        if (fileHeaders == null) {
            return;
        }
        MappingEditorDialog editor = new MappingEditorDialog(
                SwingUtilities.getWindowAncestor(this), kind(), fileHeaders, mappingStore);
        // getSavedMapping is read once setVisible returns; a null result means nothing was saved
        // and the form is left unchanged.
        editor.setVisible(true);
        ImportMapping saved = editor.getSavedMapping();
        if (saved != null) {
            mappingPreferences.saveSelected(kind(), saved.getId());
            // Reloads the list so the new mapping appears, and selects it by its id.
            reloadMappings(saved.getId());
            inputsChanged();
        }
    }

    private List<String> headersForMapping() {
        if (inputFile == null) {
            messages.show("Map columns", "Please select an input file first.", AppDialogs.Kind.INFO);
            return null;
        }
        IGenerator current = generator.get();
        if (!(current instanceof MappedGenerationRunner)) {
            messages.show("Map columns", "Column mapping is not available in this build.",
                    AppDialogs.Kind.WARNING);
            return null;
        }
        try {
            // Updates the cached headers too, so the hints match the file as it reads now.
            headers = ((MappedGenerationRunner) current).readSourceHeaders(inputFile.getAbsolutePath());
            return headers;
        } catch (Exception e) {
            // The exception message is shown after the fixed text.
            messages.show("Map columns", "The column headers of the input file could not be read:\n\n"
                    + e.getMessage(), AppDialogs.Kind.ERROR);
            return null;
        }
    }

    private void manageMappings() {
        ImportMapping selected = getSelectedMapping();
        // The manager gets the cached headers, which may be null when they are unknown.
        new MappingManagerDialog(SwingUtilities.getWindowAncestor(this), kind(), mappingStore,
                headers).setVisible(true);
        // Selects the mapping chosen before by its id; if the dialog deleted it, the id is no
        // longer found and the standard columns are selected.
        reloadMappings(selected == null ? null : selected.getId());
        inputsChanged();
    }

    /** Any change of the inputs makes the last result stale. */
    private void inputsChanged() {
        // Clears the report actions for the last run, so none of them act on a result that no
        // longer matches the inputs.
        reportActions.clear();
        resultCard.setVisible(false);
        updateHints();
        if (validationReport != null) {
            validationReport.updateEnabled();
        }
        // A change during a run leaves GENERATING in place, so the status line does not claim
        // Ready while the worker is still busy.
        if (status != AppStatus.GENERATING) {
            setStatus(AppStatus.READY);
        }
    }

    /** The warning under the columns: a direct-debit file in credit-transfer mode, or a mapping that cannot read the file. */
    private void updateHints() {
        String text = "";
        // The direct-debit hint applies only in credit-transfer mode with the standard columns; a
        // saved mapping is judged by its own compatibility check instead.
        if (headers != null && !isDirectDebitSelected() && getSelectedMapping() == null
                && PaymentTypeHeaderGuard.looksLikeDirectDebit(headers)) {
            text = PaymentTypeHeaderGuard.CREDIT_TRANSFER_MODE_MESSAGE;
        } else if (isSelectedMappingIncompatible()) {
            text = MappingCompatibility.check(getSelectedMapping(), headers)
                    .describeProblems(getSelectedMapping().getName());
        }
        // The ampersand is escaped first, so the entities made next are not escaped twice; for
        // example "A & <B>" becomes "A &amp; &lt;B>", and newlines become line breaks.
        warning.setText(text.isEmpty() ? "" : "<html>" + text.replace("&", "&amp;")
                .replace("<", "&lt;").replace("\n", "<br>") + "</html>");
        warning.setVisible(!text.isEmpty());
    }

    private void setStatus(AppStatus newStatus) {
        // Every status change, including READY, goes to the listener.
        status = newStatus;
        statusListener.accept(newStatus);
    }

    // --- generation ---

    /** Checks the inputs, then runs the generator in a worker and presents what it reported. */
    void generate() {
        // Each check shows its message and returns before any state is touched, so a refused run
        // leaves the last result as it was.
        if (inputFile == null) {
            messages.show("Generate", "Please select an input file first.", AppDialogs.Kind.INFO);
            return;
        }
        LocalDate date = getExecutionDate();
        if (date == null) {
            // Uses the current date label, which gives "Please enter a valid collection date." for
            // direct debits.
            messages.show("Generate", "Please enter a valid " + dateLabel.getText().toLowerCase() + ".",
                    AppDialogs.Kind.INFO);
            return;
        }
        IGenerator current = generator.get();
        ImportMapping mapping = getSelectedMapping();
        // Runs with a saved mapping need a MappedGenerationRunner, and this check makes the casts
        // in the worker hold.
        if (mapping != null && !(current instanceof MappedGenerationRunner)) {
            messages.show("Generate", "Saved column mappings are not available in this build.",
                    AppDialogs.Kind.WARNING);
            return;
        }
        // This uses the cached headers, so when they are unknown the check passes and the
        // generator has the final word.
        if (isSelectedMappingIncompatible()) {
            messages.show("Generate", MappingCompatibility.check(mapping, headers)
                    .describeProblems(mapping.getName()), AppDialogs.Kind.WARNING);
            return;
        }
        // These values are read here on the event thread, so the worker never reads the Swing
        // widgets.
        final String input = getInputFilePath();
        final String output = getOutputFilePath();
        final boolean dd = isDirectDebitSelected();
        final PainVersion version = getSelectedPainVersion();
        final DirectDebitVersion ddVersion = (DirectDebitVersion) directDebitVersion.getSelectedItem();
        final DirectDebitScheme ddScheme = getSelectedDirectDebitScheme();

        // The report actions get the same inputs the run uses.
        reportActions.prepare(input, output, date, version, dd, ddScheme, mapping, getActiveProfileName());
        resultCard.setVisible(false);
        // Cleared so nothing reported in a previous run is taken for this one.
        runTable = null;
        runSuccessMessage = null;
        runFile = null;
        runError = null;
        // Disabled until done, so a second run cannot start while one is in progress.
        generate.setEnabled(false);
        setStatus(AppStatus.GENERATING);
        // Paired with finished in done; while it counts, requestExit in MainFrame asks for
        // confirmation before exiting.
        CriticalOperations.started();
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                // Four cases, standard columns or a mapping times credit transfer or direct debit;
                // each uses the version of its own type.
                if (mapping == null && dd) {
                    current.generateDirectDebit(input, output, date, ddScheme, ddVersion);
                } else if (mapping == null) {
                    current.generate(input, output, date, version);
                } else if (dd) {
                    ((MappedGenerationRunner) current).generateDirectDebitWithMapping(
                            input, output, date, ddScheme, ddVersion, mapping);
                } else {
                    ((MappedGenerationRunner) current).generateWithMapping(input, output, date, version, mapping);
                }
                return null;
            }

            @Override
            protected void done() {
                // The callbacks of the run were queued on the event thread before this, so they
                // are all in.
                CriticalOperations.finished();
                generate.setEnabled(true);
                // An exception thrown by the run wins over a reported error; get wraps it, so its
                // cause is used, and toString stands in when the cause has no message.
                String failure = runError;
                try {
                    get();
                } catch (Exception e) {
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    failure = cause.getMessage() == null ? cause.toString() : cause.getMessage();
                }
                // Failure first; success needs a reported file; when the generator reported
                // neither, the form just goes back to ready.
                if (failure != null) {
                    failed(failure, dd);
                } else if (runFile != null) {
                    succeeded(dd, dd ? ddVersion.getSchemaId() : version.getSchemaId());
                } else {
                    setStatus(AppStatus.READY);
                }
            }
        }.execute();
    }

    private void succeeded(boolean dd, String schemaId) {
        // A blank or missing success message falls back to a fixed title.
        resultCard.setOutcome(runSuccessMessage == null || runSuccessMessage.trim().isEmpty()
                ? "XML generated" : runSuccessMessage, "circle-check.svg", "App.successColor");
        resultCard.setFile(new File(runFile));
        resultCard.setCountTitle(dd ? "Direct debits" : "Payments");
        resultCard.setDateTitle(dd ? "Collection date" : "Execution date");
        // The stats are filled only when the table has at least three entries: count, amount
        // formatted as euros, and date in that order; otherwise the last values stay.
        if (runTable != null && runTable.size() >= 3) {
            resultCard.setStats(runTable.get(0),
                    HumanReadableMoneyFormatter.format(runTable.get(1), HumanReadableMoneyFormatter.EUR),
                    runTable.get(2));
        }
        // Names the schema id of the version that was used for this run.
        resultCard.setXsdPassed(schemaId);
        resultCard.setVisible(true);
        // Revalidates so the page lays out again with the card that is now visible.
        revalidate();
        setStatus(AppStatus.GENERATED);
        reportActions.onGenerationSucceeded();
        // A fresh name, so the next run does not overwrite this file.
        suggestOutput();
    }

    private void failed(String message, boolean dd) {
        setStatus(AppStatus.GENERATION_FAILED);
        // The report actions can handle the failure themselves; only when they return false does
        // the failure dialog open here.
        if (!reportActions.onGenerationFailed(message, dd)) {
            messages.show("Generation failed", GenerationFailureDialog.buildContent(
                    GenerationFailureDialog.headlineFor(dd), message, false), AppDialogs.Kind.ERROR);
        }
    }

    // --- GenerationView: the generator may call these from its worker thread ---

    @Override
    public void showSuccessMessage(String message, String filePath) {
        onEventThread(() -> {
            runSuccessMessage = message;
            runFile = filePath;
        });
    }

    @Override
    public void showTableResult(List<String> message) {
        onEventThread(() -> runTable = message);
    }

    @Override
    public void showErrorMessage(String errorMessage) {
        onEventThread(() -> runError = errorMessage == null ? "The XML file could not be generated." : errorMessage);
    }

    private static void onEventThread(Runnable task) {
        // Runs at once on the event thread; from any other thread the task is queued with
        // invokeLater, keeping its order with other queued tasks.
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }
}
