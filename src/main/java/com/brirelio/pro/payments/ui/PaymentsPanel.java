/*
 * Runs the credit-transfer Payments screen. A card layout switches between the tabbed workspace
 * and a page shown when the workspace cannot be opened. The workspace service is opened on a
 * background worker, and every saved change then leads to refresh. refresh takes a fresh snapshot,
 * filters batches and export records by the debtor chosen in the combo box, and rebuilds the three
 * table models while selection listeners are muted. It then restores each selection by id. A
 * review runs off the event thread and is kept in lastReview with two confirmation flags, and
 * generating an XML file goes ahead only while that review still matches the selected draft, its
 * beneficiaries and its debtor. The busy, writable and selection state all feed updateActions,
 * which is called after each of these steps to enable or disable the buttons.
 */
package com.brirelio.pro.payments.ui;

import com.brirelio.pro.collections.backup.BackupService;
import com.brirelio.pro.collections.imports.CustomerImportTable;
import com.brirelio.pro.collections.store.WorkspaceLockedException;
import com.brirelio.pro.collections.ui.BackupUi;
import com.brirelio.pro.collections.ui.CustomerImportFileReader;
import com.brirelio.pro.collections.ui.RestoreHost;
import com.brirelio.pro.mapping.PaymentKind;
import com.brirelio.pro.payments.BeneficiaryUsage;
import com.brirelio.pro.payments.DebtorLookup;
import com.brirelio.pro.payments.PaymentValidationException;
import com.brirelio.pro.payments.PaymentsWorkspaceService;
import com.brirelio.pro.payments.export.PaymentExportOutcome;
import com.brirelio.pro.payments.imports.BeneficiaryImportResult;
import com.brirelio.pro.payments.imports.PaymentImportResult;
import com.brirelio.pro.payments.model.Beneficiary;
import com.brirelio.pro.payments.model.PaymentBatch;
import com.brirelio.pro.payments.model.PaymentBatchStatus;
import com.brirelio.pro.payments.model.PaymentDestinationState;
import com.brirelio.pro.payments.model.PaymentExportRecord;
import com.brirelio.pro.payments.model.PaymentsWorkspace;
import com.brirelio.pro.payments.repeat.PaymentRepeatPlan;
import com.brirelio.pro.payments.review.PaymentFinding;
import com.brirelio.pro.payments.review.PaymentReview;
import com.brirelio.pro.payments.store.PaymentsStore;
import com.brirelio.pro.payments.store.PaymentsWorkspaceLoad;
import com.brirelio.pro.profile.DebtorProfile;
import com.brirelio.pro.profile.ProfileStore;
import com.brirelio.pro.profile.active.ActiveProfileService;
import com.brirelio.pro.ui.ProfileManagementController;
import com.brirelio.pro.ui.ProfileManagerDialog;
import com.brirelio.view.AppDialogs;
import com.brirelio.view.AppEdition;
import com.brirelio.view.BusinessDataChanges;
import com.brirelio.view.CriticalOperations;
import com.brirelio.view.ExportFileNames;
import com.brirelio.view.ExternalLinks;
import com.brirelio.view.custom.Cards;
import com.brirelio.view.custom.WrappingLabel;

import java.awt.CardLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

/**
 * The SEPA credit transfer workspace.
 * <p>
 * The panel coordinates the service, table models, dialogs and user actions.
 * The caller starts {@link #open()} when the Payments tab is shown.
 */
public final class PaymentsPanel extends JPanel implements RestoreHost {

    public static final String TITLE = "Payments";

    /**
     * Both labels go on the same markUploaded button, and updateActions picks one from the upload
     * note of the selected export record.
     */
    static final String MARK_UPLOADED = "Mark as uploaded to bank";
    static final String CLEAR_UPLOADED = "Clear uploaded mark";
    static final String REPEAT_BATCH = "Repeat as new batch…";

    /**
     * Keys under which the constructor registers the two cards with the CardLayout;
     * showUnavailable and showWorkspaceCard switch between them by these names.
     */
    private static final String CARD_WORKSPACE = "workspace";
    private static final String CARD_UNAVAILABLE = "unavailable";

    /**
     * Separate keys let the save chooser (chooseDestination) and the open chooser
     * (chooseImportFile) each start in the folder last used for their own purpose.
     */
    private static final String PREF_EXPORT_DIR = "payments.lastExportDirectory";
    private static final String PREF_IMPORT_DIR = "payments.lastImportDirectory";

    // Tab indices.
    static final int TAB_PAYMENTS = 0;
    static final int TAB_BENEFICIARIES = 1;
    static final int TAB_HISTORY = 2;

    /**
     * Holds the two last-used folders and the last chosen debtor profile id; the package-private
     * constructor lets a different node be supplied.
     */
    private final Preferences prefs;
    /**
     * May be null when the panel was built without a reader; readImportFile then reports that
     * importing is unavailable instead of opening a file chooser.
     */
    private final CustomerImportFileReader importReader;
    private final CardLayout cards = new CardLayout();
    private final JLabel unavailableTitle = new JLabel();
    private final JLabel unavailableMessage = new JLabel();
    private final JButton retry = new JButton("Retry");

    /**
     * True while the unavailable card is showing; only showUnavailable sets it and only
     * showWorkspaceCard clears it.
     */
    private boolean unavailable;

    /**
     * Once set it is never cleared; worker callbacks check it so that results arriving after
     * shutdown are dropped and a service opened late is closed at once.
     */
    private boolean shutDown;
    /**
     * True only while the opening worker runs; open and reopenAfterCancelledRestore check it so
     * that a second worker is not started for the same store.
     */
    private boolean opening;
    /**
     * Set the first time the tab is shown; within this class only isEntered reads it back.
     */
    private boolean entered;
    /**
     * Changed only through setBusy, around background work; canWrite, reloadCompaniesIfIdle and
     * updateActions treat a running worker as a reason to hold back user actions.
     */
    private boolean busy;
    /**
     * Set while refresh swaps rows and reselects them; the table selection listeners ignore events
     * during that window, so a rebuild neither clears the stored review nor runs updateActions
     * midway.
     */
    private boolean refreshing;

    /**
     * Null before the open worker finishes and again after closeService; most actions return early
     * or are disabled while it is null.
     */
    private PaymentsWorkspaceService service;
    /**
     * The latest snapshot taken by refresh; it starts as an empty workspace so that lookups such
     * as findBatch in updateActions work before anything is open.
     */
    private PaymentsWorkspace workspace = PaymentsWorkspace.empty();
    /**
     * Profile id to profile, in the order ProfileStore lists them; reloadCompanies replaces the
     * whole map. Any debtor id missing from it counts as a deleted profile.
     */
    private Map<String, DebtorProfile> companies = new LinkedHashMap<>();
    /**
     * Beneficiary id to usage counts, rebuilt on each refresh; the "Used in drafts" column and the
     * remove tooltip read it instead of calling the service while painting.
     */
    private Map<String, BeneficiaryUsage> usage = new HashMap<>();

    private final JLabel banner = new WrappingLabel();
    private final JTabbedPane tabs = new JTabbedPane();

    // --- Payments tab ---------------------------------------------------
    private final RowsTableModel<PaymentBatch> batchModel = batchModel();
    private final RowsTableModel<Beneficiary> beneficiaryModel = beneficiaryModel();
    private final RowsTableModel<PaymentExportRecord> exportModel = exportModel();
    /**
     * Each table wraps one of the models above; the tab builders attach the selection and
     * double-click listeners.
     */
    private final javax.swing.JTable batchTable = PaymentsUi.table(batchModel);
    private final javax.swing.JTable beneficiaryTable = PaymentsUi.table(beneficiaryModel);
    private final javax.swing.JTable exportTable = PaymentsUi.table(exportModel);

    private final JButton newBatch = PaymentsUi.primary(new JButton("New payment batch…"));
    private final JButton editDraft = new JButton("Continue editing…");
    private final JButton deleteDraft = new JButton("Delete draft");
    private final JButton importPayments = new JButton("Import payments…");
    private final JButton repeatBatch = new JButton("Repeat as new batch…");
    private final JButton review = new JButton("Review");
    /**
     * updateActions enables this only when the selected draft has a current review that allows
     * generation; clicking it runs generateSelectedDraft.
     */
    private final JButton generate = PaymentsUi.primary(new JButton("Generate & Save XML…"));
    // --- Beneficiaries tab ----------------------------------------------
    private final JButton addBeneficiary = PaymentsUi.primary(new JButton("Add beneficiary…"));
    private final JButton editBeneficiary = new JButton("Edit…");
    private final JButton removeBeneficiary = new JButton("Remove…");
    private final JButton importBeneficiaries = new JButton("Import beneficiaries…");
    // --- Export History tab ---------------------------------------------
    private final JButton exportDetails = new JButton("Details…");
    private final JButton openExportFile = new JButton("Open XML");
    private final JButton showExportFile = new JButton("Show in folder");
    private final JButton saveCopy = new JButton("Save copy of original XML…");
    private final JButton markUploaded = new JButton(MARK_UPLOADED);
    private final JButton historyRepeat = new JButton("Repeat as new batch…");

    /**
     * These three notes are rewritten by every refresh; the accessor methods below read their
     * text.
     */
    private final JLabel batchGuidance = PaymentsUi.note("");
    private final JLabel beneficiaryGuidance = PaymentsUi.note("");
    private final JLabel historyGuidance = PaymentsUi.note("");
    /**
     * Title and body of the review card; setReview writes both and gives the title its color.
     */
    private final JLabel reviewTitle = new JLabel();
    private final JLabel reviewBody = new WrappingLabel();
    // Kept so the result card can take its place in the bottom area.
    private JPanel reviewCard;
    // Shown instead of the review card right after a file was generated.
    private final com.brirelio.view.custom.GenerationResultCard resultCard =
            new com.brirelio.view.custom.GenerationResultCard();
    /**
     * Visible only when the shown result supplies pending detail HTML; showResult toggles it.
     */
    private final JLabel resultDetail = new WrappingLabel();
    private final JLabel resultSecondary = new WrappingLabel();
    /**
     * showResult shows this button only while the shown export's file is not marked as saved, and
     * updateActions enables it only when writing is allowed.
     */
    private final JButton resultSaveCopy = new JButton("Save copy…");
    /**
     * The export result now occupying the bottom area; setReview resets it to null whenever the
     * review card takes the space back.
     */
    private PaymentExportResultView shownResult;
    /**
     * The last finished review; reviewDialogClosed compares it by identity, so a review replaced
     * or cleared while its dialog was open is not applied.
     */
    private PaymentReview lastReview;
    /**
     * Both confirmations belong to lastReview only; reviewCompleted and clearReview reset them
     * together with it.
     */
    private boolean duplicateAcknowledged;
    private boolean bankDetailsConfirmed;

    /**
     * Passes no import reader, so both import actions in a panel built this way only report that
     * importing is unavailable.
     */
    public PaymentsPanel() {
        this(AppEdition.preferences("payments"), null);
    }

    public PaymentsPanel(CustomerImportFileReader importReader) {
        this(AppEdition.preferences("payments"), importReader);
    }

    /** Package-private: uses the given Preferences node. */
    PaymentsPanel(Preferences prefs) {
        this(prefs, null);
    }

    /**
     * All field initializers, including debtorFilter, manageDebtors and businessDataListener
     * declared lower down, have already run, so buildContent can wire them here. The controls stay
     * disabled until the first refresh after opening, and the listener registered last is removed
     * in shutdown.
     */
    PaymentsPanel(Preferences prefs, CustomerImportFileReader importReader) {
        this.prefs = prefs;
        this.importReader = importReader;
        setLayout(cards);
        add(buildContent(), CARD_WORKSPACE);
        add(buildUnavailable(), CARD_UNAVAILABLE);
        setControlsEnabled(false);
        BusinessDataChanges.addListener(businessDataListener);
    }

    /** Reloads available profiles only while no Payments operation is in progress. */
    public void reloadCompaniesIfIdle() {
        // Does nothing before the workspace is open, after shutdown, and while a worker is
        // running.
        if (!shutDown && service != null && !busy) reloadCompanies();
    }

    /** Opens the workspace unless it is already open, opening or shut down. */
    public void open() {
        // A shut-down panel never reopens, and an open or opening workspace is left alone; this is
        // also what the Retry button calls.
        if (shutDown || opening || service != null) return;
        openWorkspace();
    }

    /** The Payments tab became visible: reloads the debtor profiles when idle. */
    public void workspaceShown() {
        if (shutDown) return;
        // Marks the tab as entered, then reloads the profiles when idle so that edits made
        // elsewhere show up.
        entered = true;
        reloadCompaniesIfIdle();
    }

    /** Removes the data listener and closes the workspace. Idempotent. */
    public void shutdown() {
        // After this, workers that finish see the flag and drop their results, and open returns at
        // once.
        if (shutDown) return;
        shutDown = true;
        BusinessDataChanges.removeListener(businessDataListener);
        closeService();
    }

    /** Test inspection. */
    boolean isShutDown() { return shutDown; }
    boolean isOpening() { return opening; }
    boolean isEntered() { return entered; }
    boolean isWorkspaceOpen() { return service != null; }
    boolean isUnavailableShown() { return unavailable; }
    String unavailableTitleText() { return unavailableTitle.getText(); }
    String unavailableText() { return unavailableMessage.getText(); }
    JButton retryButton() { return retry; }
    /**
     * Returns null while the banner is hidden, so a stale text left in the label is not reported.
     */
    String bannerText() { return banner.isVisible() ? banner.getText() : null; }
    String batchGuidanceText() { return batchGuidance.getText(); }
    String beneficiaryGuidanceText() { return beneficiaryGuidance.getText(); }
    JTabbedPane tabs() { return tabs; }
    JTable batchTable() { return batchTable; }
    JTable beneficiaryTable() { return beneficiaryTable; }
    JButton newBatchButton() { return newBatch; }
    JButton editDraftButton() { return editDraft; }
    JButton deleteDraftButton() { return deleteDraft; }
    JButton addBeneficiaryButton() { return addBeneficiary; }
    JButton editBeneficiaryButton() { return editBeneficiary; }
    JButton removeBeneficiaryButton() { return removeBeneficiary; }
    JButton manageDebtorsButton() { return manageDebtors; }
    JComboBox<Object> debtorFilter() { return debtorFilter; }
    JTable exportTable() { return exportTable; }
    JButton reviewButton() { return review; }
    JButton generateButton() { return generate; }
    JButton exportDetailsButton() { return exportDetails; }
    JButton openExportFileButton() { return openExportFile; }
    JButton showExportFileButton() { return showExportFile; }
    JButton saveCopyButton() { return saveCopy; }
    JButton markUploadedButton() { return markUploaded; }
    JButton importPaymentsButton() { return importPayments; }
    JButton repeatBatchButton() { return repeatBatch; }
    JButton historyRepeatButton() { return historyRepeat; }
    JButton importBeneficiariesButton() { return importBeneficiaries; }
    String historyGuidanceText() { return historyGuidance.getText(); }
    /**
     * Returns null while the result card has replaced the review card.
     */
    String reviewTitleText() { return reviewCard.isVisible() ? reviewTitle.getText() : null; }
    String reviewBodyText() { return reviewBody.getText(); }
    PaymentExportResultView shownResult() { return shownResult; }
    PaymentsWorkspaceService service() { return service; }
    /** Replaces the modal opener of the export details. */
    void setExportDetailsOpener(Consumer<PaymentExportRecord> opener) {
        // Swaps the action used by the Details button and by double-clicking in Export History;
        // the default below opens a modal details dialog.
        exportDetailsOpener = opener;
    }
    /**
     * The owner is looked up at call time, so the dialog is placed over whichever window holds the
     * panel then.
     */
    private Consumer<PaymentExportRecord> exportDetailsOpener = record ->
            new PaymentExportDetailsDialog(owner(), record).setVisible(true);

    /**
     * Returns null while the panel is not inside a window; the dialogs built with it receive that
     * null owner.
     */
    private Window owner() {
        return SwingUtilities.getWindowAncestor(this);
    }

    // ------------------------------------------------------------------
    // Layout
    // ------------------------------------------------------------------

    private JComponent buildUnavailable() {
        // A single centered card whose width stays between 440 and 560 pixels; its note tells the
        // user that nothing was changed and that Retry reopens the workspace.
        JPanel root = new JPanel(new MigLayout(
                "insets 16 20 16 20, fill", "[grow,center]", "[grow,center]"));
        JPanel card = Cards.createCard(new MigLayout(
                "insets 20 24 20 24, wrap 1", "[440:520:560,fill]"));
        unavailableTitle.setFont(unavailableTitle.getFont().deriveFont(Font.BOLD, 15f));
        card.add(unavailableTitle);
        card.add(unavailableMessage, "gaptop 6");
        card.add(PaymentsUi.note(
                        "Your existing Payments data has not been changed. "
                        + "Close the program or window that uses it and choose Retry."),
                "gaptop 6, wmin 0");
        // Retry goes through open, which starts a new worker only when no workspace is open, none
        // is opening and the panel is not shut down.
        retry.addActionListener(event -> open());
        card.add(retry, "gaptop 12, growx 0");
        root.add(card);
        return root;
    }

    private JComponent buildContent() {
        // Rows are the top bar, the banner and the tabs, and only the tabs grow; the page is
        // returned inside the scroll pane built from it.
        com.brirelio.pro.collections.ui.ResponsivePage root = new com.brirelio.pro.collections.ui.ResponsivePage(new MigLayout(
                "insets 16 20 16 20, fill, wrap 1", "[grow,fill]", "[]8[]8[grow,fill]"));

        // Columns hold the title, the "Debtor" label, the growing debtor filter and the Manage
        // debtors button.
        JPanel top = new JPanel(new MigLayout("insets 0", "[]24[]8[grow,fill]8[]", "[]"));
        top.setOpaque(false);
        JLabel title = new JLabel("Payments");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 17f));
        top.add(title);
        top.add(new JLabel("Debtor"));
        // The combo mixes DebtorProfile items with the DELETED_DEBTORS string; profiles are drawn
        // through companyLabel and the string as it is.
        debtorFilter.setRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list,
                    Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Object label = value instanceof DebtorProfile
                        ? PaymentsFormat.companyLabel((DebtorProfile) value) : value;
                return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
            }
        });
        debtorFilter.setToolTipText("Show the payment batches and export history of this debtor. "
                + "Beneficiaries are shared by all debtors.");
        // Programmatic changes to the items fire action events too, so they are ignored while
        // reloadingDebtors is set. A user choice stores the profile id (the deleted entry yields
        // null and stores nothing) and refreshes the tables.
        debtorFilter.addActionListener(event -> {
            if (reloadingDebtors) return;
            String id = filteredDebtorId();
            if (id != null) prefs.put(PREF_DEBTOR_FILTER, id);
            refresh();
        });
        top.add(debtorFilter, "wmin 160, wmax 520");
        manageDebtors.setToolTipText("Create, edit or delete the debtor profiles of the companies "
                + "you pay from. This never changes the profile used by File Generator.");
        manageDebtors.addActionListener(event -> manageDebtors());
        top.add(manageDebtors);
        root.add(top);

        // Starts hidden; with MigLayout hidemode 2 a hidden banner takes no height and no gaps.
        banner.setVisible(false);
        root.add(banner, "wmin 0, hidemode 2");

        // The order of these tabs must stay in line with TAB_PAYMENTS, TAB_BENEFICIARIES and
        // TAB_HISTORY.
        tabs.addTab("Payments", paymentsTab());
        tabs.addTab("Beneficiaries", beneficiariesTab());
        tabs.addTab("Export History", historyTab());
        root.add(tabs, "wmin 0");
        return com.brirelio.pro.collections.ui.ResponsivePage.scrollPane(root);
    }

    /** Tab 1 – payment batches, review and export. */
    private JComponent paymentsTab() {
        // With hidemode 3, whichever of the review card and result card is hidden drops out of the
        // layout, so the two trade places in the bottom rows.
        JPanel panel = new JPanel(new MigLayout(
                "insets 12 0 0 0, fill, wrap 1, hidemode 3",
                "[grow,fill]", "[]8[grow,fill]8[]12[][]"));
        panel.setOpaque(false);

        panel.add(PaymentsUi.actionRow(
                newBatch, editDraft, deleteDraft, importPayments, repeatBatch, null, review));
        panel.add(new JScrollPane(batchTable), "hmin 120");
        panel.add(batchGuidance, "wmin 0");

        // Review summary card with the generate button.
        JPanel card = Cards.createCard(new MigLayout("insets 14 16 14 16, fillx, wrap 1", "[grow,fill]"));
        reviewTitle.setFont(reviewTitle.getFont().deriveFont(Font.BOLD));
        card.add(reviewTitle, "wmin 0");
        card.add(reviewBody, "wmin 0");
        JPanel generateRow = new JPanel(new MigLayout("insets 0", "[grow][]"));
        generateRow.setOpaque(false);
        generateRow.add(new JLabel(), "growx");
        generateRow.add(generate);
        card.add(generateRow, "gaptop 6");
        // The field keeps this card so that setReview and showResult can swap its visibility with
        // the result card.
        reviewCard = card;
        panel.add(card, "wmin 0");

        // Shown instead of the review card right after a file was generated.
        panel.add(createResultCard(), "wmin 0");

        // A null draft means a new batch; openDraftEditor refuses when no debtor profile exists
        // and sends the user to Beneficiaries when none is saved.
        newBatch.addActionListener(event -> openDraftEditor(null));
        editDraft.addActionListener(event ->
                openDraftEditor(PaymentsUi.selected(batchTable, batchModel)));
        deleteDraft.addActionListener(event -> deleteSelectedDraft());
        importPayments.setToolTipText("Add payments to the selected draft, or change their amounts, "
                + "from a CSV or Excel file.");
        importPayments.addActionListener(event -> importPayments());
        repeatBatch.setToolTipText("Start a new draft from the payments of the selected exported "
                + "batch. The exported batch and its XML are not changed.");
        repeatBatch.addActionListener(event ->
                repeatBatch(PaymentsUi.selected(batchTable, batchModel)));
        review.setToolTipText("Check the selected draft and its XML before generating the file.");
        review.addActionListener(event -> reviewSelectedDraft());
        generate.addActionListener(event -> generateSelectedDraft());
        // A settled change made by the user drops the stored review and its confirmations, because
        // they belonged to the previously selected batch. During refresh the event is ignored, and
        // refresh decides for itself whether the review survives.
        batchTable.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting() && !refreshing) {
                clearReview();
                showSelectionReview();
                updateActions();
            }
        });
        // Only a draft opens the editor, and only while writing is allowed; exported batches
        // ignore the double click.
        batchTable.addMouseListener(PaymentsUi.doubleClick(() -> {
            PaymentBatch batch = PaymentsUi.selected(batchTable, batchModel);
            if (batch != null && batch.getStatus() == PaymentBatchStatus.DRAFT && canWrite()) {
                openDraftEditor(batch);
            }
        }));
        // The table is still empty here, so the card starts with the "select a draft" prompt.
        showSelectionReview();
        return panel;
    }

    /** Shown instead of the review card once a file was generated; not modal. */
    private JComponent createResultCard() {
        // Hidden until showResult; setReview hides it again.
        resultCard.setVisible(false);
        resultDetail.setVisible(false);
        // Makes the secondary line one step smaller and in the disabled foreground color through
        // the look-and-feel style property.
        resultSecondary.putClientProperty("FlatLaf.style", "font: -1; foreground: $Label.disabledForeground;");
        resultSaveCopy.setToolTipText("Save a verified copy of the exact generated XML to another folder.");
        resultSaveCopy.addActionListener(event -> saveCopyOfShownResult());
        JPanel footer = new JPanel(new MigLayout("insets 0", "[grow,fill][]"));
        footer.setOpaque(false);
        footer.add(resultSecondary, "wmin 0");
        footer.add(resultSaveCopy);
        resultCard.addFooter(resultDetail);
        resultCard.addFooter(footer);
        return resultCard;
    }

    /** Tab 3 – the kept original files of every generated payment batch. */
    private JComponent historyTab() {
        // Rows are the action buttons, the growing export table and the guidance note.
        JPanel panel = new JPanel(new MigLayout(
                "insets 12 0 0 0, fill, wrap 1", "[grow,fill]", "[]8[grow,fill]8[]"));
        panel.setOpaque(false);
        panel.add(PaymentsUi.actionRow(exportDetails, openExportFile, showExportFile, saveCopy,
                null, historyRepeat, markUploaded));
        // Compact horizontal padding so the labels fit.
        for (JButton button : new JButton[]{exportDetails, openExportFile, showExportFile,
                saveCopy, historyRepeat, markUploaded}) {
            Insets margin = button.getMargin();
            button.setMargin(new Insets(margin.top, 10, margin.bottom, 10));
        }
        panel.add(new JScrollPane(exportTable), "hmin 120");
        panel.add(historyGuidance, "wmin 0");
        exportDetails.setToolTipText("See the debtor, beneficiaries and bank details used in this file.");
        openExportFile.setToolTipText("Open the file saved to your folder for the selected export.");
        showExportFile.setToolTipText("Show the file saved to your folder for the selected export.");
        saveCopy.setToolTipText("Save a verified copy of the exact original XML to a folder you choose.");
        markUploaded.setToolTipText("Record for yourself that you uploaded this file to your bank. "
                + "This is not a confirmation that the bank received, accepted or paid it.");
        exportDetails.addActionListener(event -> showSelectedExportDetails());
        openExportFile.addActionListener(event -> openSelectedExportFile());
        showExportFile.addActionListener(event -> showSelectedExportFile());
        saveCopy.addActionListener(event -> saveCopyOfSelectedExport());
        markUploaded.addActionListener(event -> toggleUploadedMark());
        historyRepeat.setToolTipText(repeatBatch.getToolTipText());
        // Finds the batch of the selected export; with no selection the call receives null and
        // repeatBatch returns without doing anything.
        historyRepeat.addActionListener(event -> {
            PaymentExportRecord export = PaymentsUi.selected(exportTable, exportModel);
            repeatBatch(export == null ? null : workspace.findBatch(export.getBatchId()));
        });
        // Only the buttons depend on this selection, so settled changes outside a refresh just run
        // updateActions.
        exportTable.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting() && !refreshing) updateActions();
        });
        exportTable.addMouseListener(PaymentsUi.doubleClick(this::showSelectedExportDetails));
        return panel;
    }

    /** Tab 2 – the saved beneficiaries, shared by all debtors. */
    private JComponent beneficiariesTab() {
        // Same three-row layout as Export History: actions, the growing table and a note.
        JPanel panel = new JPanel(new MigLayout(
                "insets 12 0 0 0, fill, wrap 1", "[grow,fill]", "[]8[grow,fill]8[]"));
        panel.setOpaque(false);
        panel.add(PaymentsUi.actionRow(
                addBeneficiary, editBeneficiary, removeBeneficiary, null, importBeneficiaries));
        panel.add(new JScrollPane(beneficiaryTable), "hmin 120");
        panel.add(beneficiaryGuidance, "wmin 0");
        addBeneficiary.addActionListener(event -> addBeneficiary());
        editBeneficiary.addActionListener(event -> editSelectedBeneficiary());
        removeBeneficiary.addActionListener(event -> removeSelectedBeneficiary());
        importBeneficiaries.setToolTipText("Add or update saved beneficiaries from a CSV or Excel file.");
        importBeneficiaries.addActionListener(event -> importBeneficiaries());
        beneficiaryTable.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting() && !refreshing) updateActions();
        });
        // The writable check keeps read-only or busy workspaces from opening the editor;
        // editSelectedBeneficiary checks it again as well.
        beneficiaryTable.addMouseListener(PaymentsUi.doubleClick(() -> {
            if (canWrite()) editSelectedBeneficiary();
        }));
        return panel;
    }

    // ------------------------------------------------------------------
    // Workspace lifecycle
    // ------------------------------------------------------------------

    private void openWorkspace() {
        // The workspace card is shown first so a retry leaves the unavailable page, and setBusy
        // registers the open as a critical operation until done runs.
        opening = true;
        showWorkspaceCard();
        setBusy(true);
        showBanner("Opening the Payments workspace…", null);
        if (backupUi != null) backupUi.paymentsOpening();
        // Each lookup creates a new ProfileStore, so it reads the profiles as stored when the
        // service asks.
        DebtorLookup lookup = id -> new ProfileStore().findDebtorById(id);
        new SwingWorker<PaymentsWorkspaceService, Void>() {
            @Override
            protected PaymentsWorkspaceService doInBackground() throws Exception {
                // Opening the store in the default directory can throw, and get() in done then
                // hands that over as an ExecutionException. Only a RuntimeException while fetching
                // the shared backup service is caught, leaving backup null and Payments usable.
                PaymentsWorkspaceService opened = PaymentsWorkspaceService.open(
                        new PaymentsStore(PaymentsStore.defaultDirectory()), lookup);
                try {
                    backup = BackupUi.sharedService();
                } catch (RuntimeException e) {
                    backup = null; // an unavailable backup must not block Payments
                }
                return opened;
            }

            @Override
            protected void done() {
                // opening is cleared before get(), so a failed open can be retried at once from
                // the unavailable page.
                opening = false;
                setBusy(false);
                try {
                    service = get();
                } catch (InterruptedException | ExecutionException e) {
                    // The cause thrown by the worker is unwrapped from the ExecutionException, so
                    // workspaceUnavailable can recognise a WorkspaceLockedException.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    showBanner(null, null);
                    if (!shutDown) {
                        notifyBackupUnavailable();
                        workspaceUnavailable(cause);
                    }
                    return;
                }
                if (shutDown) {
                    // The panel shut down while the workspace was opening:
                    // release it immediately.
                    closeService();
                    return;
                }
                // This listener only refreshes, on the event thread; startBackup replaces it when
                // the workspace can be backed up. reloadCompanies then refreshes once and enables
                // the controls.
                service.setChangeListener(exported -> SwingUtilities.invokeLater(PaymentsPanel.this::refresh));
                showLoadState(service.getLoad());
                reloadCompanies();
                startBackup();
            }
        }.execute();
    }

    /** Registers Payments with the shared backup service. */
    private void startBackup() {
        // Does nothing without a backup service; a read-only workspace is reported as unavailable
        // to the backup UI instead of being attached.
        if (backup == null) return;
        if (!service.isWritable()) {
            // A read-only workspace is not backed up.
            notifyBackupUnavailable();
            return;
        }
        BackupService target = backup;
        // The same method reference is kept in the field so that closeService releases exactly the
        // source that was attached.
        backupSource = service::captureBackupSnapshot;
        // Replaces the plain refresh listener: the backup service hears about the change on the
        // calling thread, then the table refresh and the setup offer run on the event thread.
        service.setChangeListener(exported -> {
            target.workspaceChanged(exported);
            SwingUtilities.invokeLater(() -> {
                refresh();
                offerBackupSetup(target);
            });
        });
        target.attachPayments(backupSource);
        if (backupUi != null) backupUi.paymentsProtected();
    }

    /**
     * Optional; every use checks for null, so the panel works without a backup UI.
     */
    private BackupUi backupUi;
    private BackupService backup;
    private BackupService.PaymentsSource backupSource;

    /** Connects the shared backup UI to this workspace. */
    public void connectBackup(BackupUi backupUi) {
        this.backupUi = backupUi;
    }

    /** Lets the backup UI offer its setup after a saved change. */
    private void offerBackupSetup(BackupService target) {
        // Skipped after shutdown or when no backup UI is connected.
        if (!shutDown && backupUi != null) {
            backupUi.offerSetupAfterSavedChange(this, target);
        }
    }

    private void notifyBackupUnavailable() {
        if (backupUi != null) backupUi.paymentsUnavailable();
    }

    // ------------------------------------------------------------------
    // Restore coordination
    // ------------------------------------------------------------------

    @Override
    public void releaseForRestore() {
        // Closing the service also releases the backup registration and sets service to null, so
        // canWrite turns false and open can later start again.
        closeService();
        notifyBackupUnavailable();
        setControlsEnabled(false);
        showBanner("Restoring a backup… The Payments workspace is closed during the restore.",
                "App.warningColor");
    }

    @Override
    public void reopenAfterCancelledRestore() {
        // Same guards as open, so a cancelled restore reopens the workspace only if nothing else
        // opened it meanwhile.
        if (!shutDown && !opening && service == null) openWorkspace();
    }

    void workspaceUnavailable(Throwable cause) {
        // A WorkspaceLockedException with message "in use" gives the title "Payments is open
        // elsewhere", the body "in use" and no error color. Any other cause with a blank or null
        // message gives "Payments could not be opened" and a two-line body ending in "An
        // unexpected error occurred.", in the error color.
        boolean locked = cause instanceof WorkspaceLockedException;
        String detail = cause.getMessage() != null && !cause.getMessage().trim().isEmpty()
                ? cause.getMessage() : "An unexpected error occurred.";
        showUnavailable(locked ? "Payments is open elsewhere" : "Payments could not be opened",
                locked ? detail
                : "The Payments workspace could not be opened.\n" + detail,
                !locked);
    }

    private void showUnavailable(String title, String message, boolean error) {
        unavailable = true;
        unavailableTitle.setText(title);
        unavailableTitle.putClientProperty("FlatLaf.style", error ? "foreground: $App.errorColor;" : null);
        // The message is wrapped to 400 pixels so long exception text breaks across lines inside
        // the card.
        unavailableMessage.setText(PaymentsUi.wrapHtml(message, 400));
        retry.setEnabled(true);
        cards.show(this, CARD_UNAVAILABLE);
    }

    private void showWorkspaceCard() {
        unavailable = false;
        cards.show(this, CARD_WORKSPACE);
    }

    private void closeService() {
        // The backup source is released first, then the change listener is detached before close,
        // so no refresh or backup callback reaches a closed service; service ends up null even
        // when close throws.
        if (backup != null && backupSource != null) {
            backup.releasePayments(backupSource);
            backupSource = null;
        }
        if (service != null) {
            service.setChangeListener(null);
            try {
                service.close();
            } catch (IOException e) {
                // Closing errors are ignored.
            }
            service = null;
        }
    }

    /**
     * A workspace recovered from its previous copy gets a warning banner; an unsupported version
     * or unreadable data gets an error banner that also says the workspace is read-only; any other
     * status hides the banner.
     */
    private void showLoadState(PaymentsWorkspaceLoad load) {
        switch (load.getStatus()) {
            case RECOVERED_FROM_PREVIOUS -> showBanner(load.getMessage(), "App.warningColor");
            case UNSUPPORTED_VERSION, UNREADABLE -> showBanner(load.getMessage()
                    + " The workspace is open read-only.", "App.errorColor");
            default -> showBanner(null, null);
        }
    }

    private void showBanner(String message, String colorKey) {
        if (message == null) {
            banner.setVisible(false);
            return;
        }
        // The message is escaped before being wrapped in HTML, and a null color key clears any
        // earlier style.
        banner.setText("<html>" + PaymentsUi.escape(message) + "</html>");
        banner.putClientProperty("FlatLaf.style", colorKey == null ? null : "foreground: $" + colorKey + ";");
        banner.setVisible(true);
    }

    // ------------------------------------------------------------------
    // Refresh
    // ------------------------------------------------------------------

    static final String DELETED_DEBTORS = "Deleted debtor profiles";

    /**
     * NEW_BATCH is quoted in the guidance text and MISSING_COMPANY fills the Debtor column of
     * batches whose profile is gone.
     */
    static final String NEW_BATCH = "New payment batch…";
    static final String MANAGE_DEBTORS = "Manage debtors…";
    static final String MISSING_COMPANY = "Debtor profile no longer available";

    private final JButton manageDebtors = new JButton(MANAGE_DEBTORS);
    private final JComboBox<Object> debtorFilter = new JComboBox<>();
    /**
     * Set while the code itself changes the combo items or selection, so the filter listener
     * neither stores a preference nor refreshes for those events.
     */
    private boolean reloadingDebtors;

    /** Reloads the debtors when business data changes elsewhere. */
    private final Runnable businessDataListener =
            () -> SwingUtilities.invokeLater(this::reloadCompaniesIfIdle);

    /**
     * The dialog is modal, so the profiles are reloaded after it closes whether or not anything
     * was changed.
     */
    private void manageDebtors() {
        new ProfileManagerDialog(owner(), new ProfileManagementController(
                PaymentKind.CREDIT_TRANSFER, new ActiveProfileService()),
                ProfileManagerDialog.CreationActivation.NEVER).setVisible(true);
        reloadCompanies();
    }

    /** Preference key storing the last debtor profile selected in the tab. */
    static final String PREF_DEBTOR_FILTER = "payments.debtorFilter";

    /** Whether the debtor list was loaded at least once. */
    private boolean debtorsLoaded;

    /**
     * Rebuilds the id map, then works out the selection: the deleted entry is kept if it was
     * selected, otherwise DebtorSelection resolves from the current profile id (only after the
     * first load) and the stored preference. The items are rebuilt while events are muted, and
     * refresh runs once at the end.
     */
    private void reloadCompanies() {
        Map<String, DebtorProfile> loaded = new LinkedHashMap<>();
        for (DebtorProfile profile : new ProfileStore().listDebtorProfiles()) {
            loaded.put(profile.getId(), profile);
        }
        companies = loaded;
        // The "Deleted debtor profiles" choice survives a repository reload.
        boolean deletedShown = debtorsLoaded && DELETED_DEBTORS.equals(debtorFilter.getSelectedItem());
        // Reopens on the profile selected last: current selection → preference.
        DebtorSelection resolved = DebtorSelection.resolve(new ArrayList<>(loaded.values()),
                debtorsLoaded ? filteredDebtorId() : null, prefs.get(PREF_DEBTOR_FILTER, null));
        debtorsLoaded = true;
        // The resolved choice is written back so that the next start opens on the same profile.
        if (resolved.toStore() != null) prefs.put(PREF_DEBTOR_FILTER, resolved.toStore());
        reloadingDebtors = true;
        try {
            debtorFilter.removeAllItems();
            for (DebtorProfile profile : loaded.values()) debtorFilter.addItem(profile);
            // Only a selected deleted entry is re-added here; refresh then adds or removes it
            // through syncDeletedDebtorsEntry depending on the workspace.
            if (deletedShown) {
                debtorFilter.addItem(DELETED_DEBTORS);
                debtorFilter.setSelectedItem(DELETED_DEBTORS);
            } else {
                debtorFilter.setSelectedItem(resolved.selected());
            }
        } finally {
            reloadingDebtors = false;
        }
        refresh();
    }

    /** Debtor of the selection, or {@code null} for "Deleted debtor profiles". */
    private String filteredDebtorId() {
        // Both the deleted entry and an empty combo give null, which callers treat as "no debtor
        // profile chosen".
        Object item = debtorFilter.getSelectedItem();
        return item instanceof DebtorProfile ? ((DebtorProfile) item).getId() : null;
    }

    /** Selects the debtor with this id; {@code null} or unknown ids are ignored. */
    void filterByDebtor(String debtorId) {
        // The selection change fires the filter listener, which stores the preference and
        // refreshes.
        DebtorProfile profile = debtorId == null ? null : companies.get(debtorId);
        if (profile != null) debtorFilter.setSelectedItem(profile);
    }

    /** User-facing name of the selected filter, for guidance texts. */
    private String filteredDebtorLabel() {
        // Used inside sentences, hence the lower-case wording for the deleted entry.
        Object item = debtorFilter.getSelectedItem();
        return item instanceof DebtorProfile
                ? PaymentsFormat.companyLabel((DebtorProfile) item) : "deleted debtor profiles";
    }

    /** Whether a row belongs to the selected debtor (null debtor = deleted profiles). */
    private boolean shown(String debtorId) {
        // With profile A selected, only rows whose debtor id equals A's id show. With the deleted
        // entry selected, a row shows when its id is not a key of companies. With nothing
        // selected, no row shows.
        Object item = debtorFilter.getSelectedItem();
        if (item instanceof DebtorProfile) return ((DebtorProfile) item).getId().equals(debtorId);
        return DELETED_DEBTORS.equals(item) && !companies.containsKey(debtorId);
    }

    /**
     * A batch whose profile id is unknown, or an export without a debtor or with an unknown
     * profile, means the deleted entry is needed.
     */
    private boolean hasDeletedDebtors() {
        for (PaymentBatch batch : workspace.batches()) {
            if (!companies.containsKey(batch.getDebtorProfileId())) return true;
        }
        for (PaymentExportRecord record : workspace.exports()) {
            if (record.getDebtor() == null || !companies.containsKey(record.getDebtor().getProfileId())) {
                return true;
            }
        }
        return false;
    }

    private boolean offersDeletedDebtors() {
        for (int i = 0; i < debtorFilter.getItemCount(); i++) {
            if (DELETED_DEBTORS.equals(debtorFilter.getItemAt(i))) return true;
        }
        return false;
    }

    /** Adds or removes the "Deleted debtor profiles" entry in line with the workspace. */
    private void syncDeletedDebtorsEntry() {
        // Adds the entry when deleted-profile rows appear, and removes it when none remain, moving
        // a selection that was on it back to the resolved profile; all changes happen with the
        // filter listener muted.
        boolean needed = hasDeletedDebtors();
        boolean offered = offersDeletedDebtors();
        reloadingDebtors = true;
        try {
            if (needed && !offered) {
                debtorFilter.addItem(DELETED_DEBTORS);
            } else if (!needed && offered) {
                boolean wasShown = DELETED_DEBTORS.equals(debtorFilter.getSelectedItem());
                debtorFilter.removeItem(DELETED_DEBTORS);
                if (wasShown) {
                    // The removed entry was selected: fall back to the resolved debtor.
                    debtorFilter.setSelectedItem(DebtorSelection.resolve(
                            new ArrayList<>(companies.values()), null,
                            prefs.get(PREF_DEBTOR_FILTER, null)).selected());
                }
            }
            // With no profiles at all but orphaned rows, the combo would otherwise stay empty and
            // hide those rows, so the deleted entry is selected.
            if (debtorFilter.getSelectedItem() == null && needed && companies.isEmpty()) {
                debtorFilter.setSelectedItem(DELETED_DEBTORS);
            }
        } finally {
            reloadingDebtors = false;
        }
    }

    private void refresh() {
        // Nothing to show until the workspace is open.
        if (service == null) return;
        workspace = service.snapshot();
        // The deleted entry is brought in line before filtering, because shown() reads the combo's
        // current selection.
        syncDeletedDebtorsEntry();
        // Keep the selections across the rebuilt rows.
        String batchId = PaymentsUi.idOf(PaymentsUi.selected(batchTable, batchModel), PaymentBatch::getId);
        String beneficiaryId = PaymentsUi.idOf(PaymentsUi.selected(beneficiaryTable, beneficiaryModel),
                Beneficiary::getId);
        String exportId = PaymentsUi.idOf(PaymentsUi.selected(exportTable, exportModel), PaymentExportRecord::getId);

        List<PaymentBatch> batches = new ArrayList<>();
        for (PaymentBatch batch : workspace.batches()) {
            if (shown(batch.getDebtorProfileId())) batches.add(batch);
        }
        // Batches are newest-updated first, beneficiaries by lower-cased name with Locale.ROOT,
        // and exports newest-created first.
        Collections.sort(batches, java.util.Comparator.comparingLong(PaymentBatch::getUpdatedAt).reversed());
        List<Beneficiary> beneficiaries = new ArrayList<>(workspace.beneficiaries());
        Collections.sort(beneficiaries, java.util.Comparator.comparing(b -> b.getName().toLowerCase(Locale.ROOT)));
        List<PaymentExportRecord> exports = new ArrayList<>();
        for (PaymentExportRecord record : workspace.exports()) {
            if (shown(record.getDebtor() == null ? null : record.getDebtor().getProfileId())) exports.add(record);
        }
        Collections.sort(exports, java.util.Comparator.comparingLong(PaymentExportRecord::getCreatedAt).reversed());
        // Usage is asked of the service for every beneficiary on each refresh, and the map is
        // swapped in one step for the column renderer.
        Map<String, BeneficiaryUsage> usages = new HashMap<>();
        for (Beneficiary beneficiary : beneficiaries) {
            usages.put(beneficiary.getId(), service.usageOf(beneficiary.getId()));
        }
        usage = usages;

        // While rows are replaced and reselected, the table selection listeners ignore their
        // events; finally makes sure the flag is cleared even if a model throws.
        refreshing = true;
        try {
            batchModel.setRows(batches);
            beneficiaryModel.setRows(beneficiaries);
            exportModel.setRows(exports);
            PaymentsUi.select(batchTable, batchModel, batchId, PaymentBatch::getId);
            PaymentsUi.select(beneficiaryTable, beneficiaryModel, beneficiaryId, Beneficiary::getId);
            PaymentsUi.select(exportTable, exportModel, exportId, PaymentExportRecord::getId);
        } finally {
            refreshing = false;
        }

        // A saved review only stays while the selected draft, its
        // beneficiaries and its debtor still match what it validated.
        PaymentBatch selectedBatch = PaymentsUi.selected(batchTable, batchModel);
        String selectedBatchId = PaymentsUi.idOf(selectedBatch, PaymentBatch::getId);
        // The review is kept only when the same batch id is selected as before and isCurrent still
        // accepts it against the new snapshot and debtor; a different or missing selection resets
        // the card to its default text.
        if (selectedBatchId == null || !selectedBatchId.equals(batchId)) {
            clearReview();
            showSelectionReview();
        } else if (lastReview != null && !PaymentReviewPresentation.isCurrent(
                lastReview, selectedBatch, workspace,
                companies.get(selectedBatch.getDebtorProfileId()))) {
            clearReview();
            showSelectionReview();
        }
        batchGuidance.setText(PaymentsUi.htmlText(batchGuidance()));
        beneficiaryGuidance.setText(PaymentsUi.htmlText(beneficiaries.isEmpty()
                ? "No beneficiaries yet. Choose “Add beneficiary…” to save a supplier, contractor, "
                + "employee or other recipient with their IBAN. Beneficiaries are shared by all "
                + "your debtors."
                : "Beneficiaries are shared by all your debtors. A beneficiary used in a draft "
                + "cannot be removed until it is taken out of that draft."));
        // Three cases: exports exist but none for this debtor, none exist at all, or the filtered
        // list has rows.
        historyGuidance.setText(PaymentsUi.htmlText(exports.isEmpty() && !workspace.exports().isEmpty()
                ? "No XML generated for " + filteredDebtorLabel() + " yet."
                : exports.isEmpty()
                ? "No XML generated yet. Review a draft in the Payments tab and choose “Generate & "
                + "Save XML…”; each generated file is then kept here unchanged."
                : "Each generated file is kept unchanged in the Payments workspace, with the debtor "
                + "and bank details used. Generating a file does not send it: upload it to your bank "
                + "yourself. “Uploaded” is your own note, not a bank confirmation."));
        // The first refresh after opening is what enables the tabs and buttons.
        setControlsEnabled(true);
    }

    /** Guidance for the next step, in onboarding order. */
    private String batchGuidance() {
        // Checks run in onboarding order: no profile, then no beneficiary, then no batch, then no
        // batch for the chosen debtor. For example, with profiles and beneficiaries but zero
        // batches, the "first payments" hint is shown.
        if (companies.isEmpty()) {
            return "To start, create the debtor profile of the company you pay from (its name, IBAN "
                    + "and BIC) with “Manage debtors…” above.";
        }
        if (workspace.beneficiaries().isEmpty()) {
            return "Next, add the suppliers, contractors or employees you pay in the Beneficiaries tab.";
        }
        if (workspace.batches().isEmpty()) {
            return "Choose “New payment batch…” to prepare your first payments.";
        }
        if (batchModel.getRowCount() == 0) {
            // The workspace has data, but none for the debtor selected above.
            return "No payment batches for " + filteredDebtorLabel()
                    + ". Choose “" + NEW_BATCH + "” to prepare one, or choose another debtor above.";
        }
        return "Drafts are kept in the Payments workspace until you change or delete them. "
                + "Double-click a draft to continue editing it.";
    }

    // ------------------------------------------------------------------
    // Beneficiaries
    // ------------------------------------------------------------------

    private void addBeneficiary() {
        // A saved beneficiary triggers a refresh, then its tab is shown and the new row selected
        // by id; cancelling leaves everything as it was.
        if (!canWrite()) return;
        BeneficiaryDialog dialog = new BeneficiaryDialog(owner(), service);
        dialog.setVisible(true);
        if (dialog.saved() != null) {
            refresh();
            tabs.setSelectedIndex(TAB_BENEFICIARIES);
            PaymentsUi.select(beneficiaryTable, beneficiaryModel, dialog.saved().getId(), Beneficiary::getId);
        }
    }

    private void editSelectedBeneficiary() {
        Beneficiary beneficiary = PaymentsUi.selected(beneficiaryTable, beneficiaryModel);
        if (beneficiary == null || !canWrite()) return;
        // The current usage counts are passed in so the dialog knows how many drafts depend on
        // this beneficiary.
        BeneficiaryDialog dialog = new BeneficiaryDialog(owner(), service, beneficiary,
                service.usageOf(beneficiary.getId()));
        dialog.setVisible(true);
        if (dialog.saved() != null) {
            refresh();
            PaymentsUi.select(beneficiaryTable, beneficiaryModel, dialog.saved().getId(), Beneficiary::getId);
        }
    }

    /**
     * Both paths refresh afterwards, so the table matches the service whether or not the removal
     * went through.
     */
    void removeSelectedBeneficiary() {
        Beneficiary beneficiary = PaymentsUi.selected(beneficiaryTable, beneficiaryModel);
        if (beneficiary == null || !canWrite()) return;
        // A beneficiary in a draft skips the confirmation: the removal call is expected to fail and its
        // message explains why the beneficiary stays, shown as a warning.
        if (service.usageOf(beneficiary.getId()).getDraftBatches() > 0) {
            // A beneficiary in a draft is not confirmed; the service reports why it stays.
            try {
                service.removeBeneficiary(beneficiary.getId());
            } catch (PaymentValidationException | IOException e) {
                AppDialogs.show(this, "Beneficiary not removed", e.getMessage(), AppDialogs.Kind.WARNING);
            }
            refresh();
            return;
        }
        int choice = AppDialogs.confirm(this, "Remove beneficiary",
                "Remove " + beneficiary.getName() + " from the Payments workspace? It is not used in "
                        + "any draft. This cannot be undone.",
                AppDialogs.Kind.WARNING, JOptionPane.OK_CANCEL_OPTION);
        // OK_OPTION and YES_OPTION are both 0 in JOptionPane, so OK passes this check.
        if (choice != JOptionPane.YES_OPTION) return;
        try {
            service.removeBeneficiary(beneficiary.getId());
        } catch (PaymentValidationException | IOException e) {
            AppDialogs.show(this, "Beneficiary not removed", e.getMessage(), AppDialogs.Kind.ERROR);
        }
        refresh();
    }

    /** Removal is blocked while a remaining draft uses the beneficiary. */
    private String removalBlockedReason(Beneficiary beneficiary) {
        // With 1 draft the text is "Used in 1 draft: take it out of the draft first."; with 3 it
        // says "3 drafts". Null clears the remove tooltip.
        BeneficiaryUsage used = beneficiary == null ? null : usage.get(beneficiary.getId());
        if (used == null || used.getDraftBatches() == 0) return null;
        return "Used in " + used.getDraftBatches()
                + (used.getDraftBatches() == 1 ? " draft" : " drafts") + ": take it out of the draft first.";
    }

    // ------------------------------------------------------------------
    // Drafts
    // ------------------------------------------------------------------

    private void openDraftEditor(PaymentBatch draft) {
        // Only a draft can be edited, only while writing is allowed; a new batch also needs at
        // least one debtor profile.
        if (!canWrite() || (draft != null && draft.getStatus() != PaymentBatchStatus.DRAFT)) return;
        if (draft == null && companies.isEmpty()) return;
        if (draft == null && workspace.beneficiaries().isEmpty()) {
            AppDialogs.show(this, "No beneficiaries yet",
                    "Add the people or businesses you pay first, in the Beneficiaries tab.",
                    AppDialogs.Kind.INFO);
            tabs.setSelectedIndex(TAB_BENEFICIARIES);
            return;
        }
        // The dialog gets the current snapshot, the profile list, the filtered profile id (null
        // for the deleted entry) and the draft, or null for a new one. draftSaved then ignores a
        // null result.
        PaymentDraftDialog dialog = new PaymentDraftDialog(owner(), service, workspace,
                new ArrayList<>(companies.values()), filteredDebtorId(), draft);
        dialog.setVisible(true);
        draftSaved(dialog.saved());
    }

    /**
     * A saved draft may belong to a debtor other than the filtered one. The
     * filter then switches to that debtor, stored as the preference, or to
     * "Deleted debtor profiles" when its profile no longer exists.
     */
    void draftSaved(PaymentBatch saved) {
        // Switches the filter before refresh, so the saved batch is among the filtered rows when
        // it is selected; the events of that switch are muted so the tables are rebuilt only once.
        if (saved == null) return;
        if (!shown(saved.getDebtorProfileId())) {
            DebtorProfile debtor = companies.get(saved.getDebtorProfileId());
            reloadingDebtors = true;
            try {
                if (debtor != null) {
                    debtorFilter.setSelectedItem(debtor);
                    // Also the last selected debtor profile.
                    prefs.put(PREF_DEBTOR_FILTER, debtor.getId());
                } else {
                    if (!offersDeletedDebtors()) debtorFilter.addItem(DELETED_DEBTORS);
                    debtorFilter.setSelectedItem(DELETED_DEBTORS);
                }
            } finally {
                reloadingDebtors = false;
            }
        }
        refresh();
        tabs.setSelectedIndex(TAB_PAYMENTS);
        PaymentsUi.select(batchTable, batchModel, saved.getId(), PaymentBatch::getId);
    }

    private void deleteSelectedDraft() {
        PaymentBatch batch = PaymentsUi.selected(batchTable, batchModel);
        if (batch == null || batch.getStatus() != PaymentBatchStatus.DRAFT || !canWrite()) return;
        int choice = AppDialogs.confirm(this, "Delete draft",
                "Delete the draft “" + batch.getName() + "”? Saved beneficiaries are kept.",
                AppDialogs.Kind.WARNING, JOptionPane.OK_CANCEL_OPTION);
        if (choice != JOptionPane.YES_OPTION) return;
        try {
            service.deleteDraft(batch.getId());
        } catch (PaymentValidationException | IOException e) {
            AppDialogs.show(this, "Draft not deleted", e.getMessage(), AppDialogs.Kind.ERROR);
        }
        refresh();
    }

    // ------------------------------------------------------------------
    // Repeat
    // ------------------------------------------------------------------

    /**
     * Opens a draft editor prefilled from the source batch. The source is
     * left untouched and exported XML stays immutable.
     */
    private void repeatBatch(PaymentBatch source) {
        // Only an exported batch can be repeated.
        if (source == null || source.getStatus() != PaymentBatchStatus.EXPORTED || !canWrite()) return;
        PaymentRepeatPlan plan;
        try {
            plan = service.planRepeat(source.getId());
        } catch (PaymentValidationException e) {
            AppDialogs.show(this, "Cannot repeat this batch", e.getMessage(), AppDialogs.Kind.WARNING);
            return;
        }
        // Refused when every line lost its beneficiary: 3 lines with 3 missing is refused, 3 lines
        // with 2 missing opens the editor with the remaining one. A plan with no lines also passes
        // this check, since 0 equals 0.
        if (plan.missingLines().size() == plan.getLines().size()) {
            AppDialogs.show(this, "Cannot repeat this batch",
                    "None of the beneficiaries paid in “" + source.getName()
                            + "” still exists, so there is nothing to repeat. Create a new batch with "
                            + "your current beneficiaries instead.",
                    AppDialogs.Kind.WARNING);
            return;
        }
        // The repeat dialog ends like the normal editor, so draftSaved handles the new draft the
        // same way.
        PaymentDraftDialog dialog = PaymentDraftDialog.forRepeat(owner(), service, workspace,
                new ArrayList<>(companies.values()), plan);
        dialog.setVisible(true);
        draftSaved(dialog.saved());
    }

    // ------------------------------------------------------------------
    // Importing (CSV/XLS/XLSX)
    // ------------------------------------------------------------------

    private void importBeneficiaries() {
        // The dialog opens only after readImportFile has parsed the file into a table with at
        // least one data row.
        if (!canWrite()) return;
        readImportFile("Import beneficiaries", (file, table) -> {
            BeneficiaryImportDialog dialog = new BeneficiaryImportDialog(
                    owner(), service, file.getName(), table);
            dialog.setVisible(true);
            beneficiariesImported(dialog.result());
        });
    }

    /** The import was saved: show the summary and the result. */
    void beneficiariesImported(BeneficiaryImportResult result) {
        // Saved beneficiary details may differ from what the last review checked, so the review is
        // dropped before the refresh.
        if (result == null) return;
        clearReview();
        refresh();
        tabs.setSelectedIndex(TAB_BENEFICIARIES);
        AppDialogs.show(this, "Import complete", beneficiaryImportSummary(result),
                AppDialogs.Kind.INFO);
    }

    /** Summary of a saved beneficiary import. */
    static String beneficiaryImportSummary(BeneficiaryImportResult result) {
        // Created 1 and updated 2 gives "1 beneficiary added, 2 updated." followed by the note
        // about drafts; the updated count is not put through count().
        return count(result.getCreated(), "beneficiary", "beneficiaries") + " added, "
                + result.getUpdated() + " updated.\n"
                + "Drafts use the saved details when they are reviewed.";
    }

    private void importPayments() {
        // The draft chosen at click time is kept, so the import targets that batch even if the
        // selection changes while the file is read.
        PaymentBatch draft = PaymentsUi.selected(batchTable, batchModel);
        if (draft == null || draft.getStatus() != PaymentBatchStatus.DRAFT || !canWrite()) return;
        readImportFile("Import payments into “" + draft.getName() + "”", (file, table) -> {
            PaymentImportDialog dialog = new PaymentImportDialog(owner(), service,
                    file.getName(), table, draft.getId(), draft.getName());
            dialog.setVisible(true);
            paymentsImported(draft.getId(), dialog.result());
        });
    }

    /** The import was saved; selects the changed draft and shows the summary. */
    void paymentsImported(String batchId, PaymentImportResult result) {
        // Unlike beneficiariesImported, this also reselects the draft and redraws its card,
        // because the lines and total of the draft changed.
        if (result == null) return;
        clearReview();
        refresh();
        tabs.setSelectedIndex(TAB_PAYMENTS);
        PaymentsUi.select(batchTable, batchModel, batchId, PaymentBatch::getId);
        showSelectionReview();
        updateActions();
        AppDialogs.show(this, "Import complete", paymentImportSummary(result), AppDialogs.Kind.INFO);
    }

    /** The durable outcome, including rows the user chose to leave out. */
    static String paymentImportSummary(PaymentImportResult result) {
        // Added 2, updated 1, none created and 1 left out gives "2 payments added, 1 amount
        // changed." then "1 row was not imported, as shown in the preview." then the reminder to
        // review.
        StringBuilder text = new StringBuilder(count(result.getAdded(), "payment", "payments"))
                .append(" added, ")
                .append(count(result.getUpdated(), "amount", "amounts")).append(" changed");
        if (result.getCreatedBeneficiaries() > 0) {
            text.append(", ")
                    .append(count(result.getCreatedBeneficiaries(), "new beneficiary", "new beneficiaries"))
                    .append(" saved");
        }
        text.append('.');
        if (result.getLeftOut() > 0) {
            text.append('\n')
                    .append(count(result.getLeftOut(), "row was", "rows were"))
                    .append(" not imported, as shown in the preview.");
        }
        return text.append("\nReview the draft before generating the XML.").toString();
    }

    /**
     * Only exactly 1 takes the singular: 0 gives "0 payments", 1 gives "1 payment".
     */
    private static String count(int count, String one, String many) {
        return count + " " + (count == 1 ? one : many);
    }

    /**
     * Reads the chosen file off the EDT; {@code next} opens the import
     * dialog only once the table parsed successfully.
     */
    private void readImportFile(String title, BiConsumer<File, CustomerImportTable> next) {
        // The reader is copied to a local for the worker. The file chooser runs on the event
        // thread, reading happens in the background, and done checks again for shutdown or a
        // released service before going on to the import dialog.
        CustomerImportFileReader reader = importReader;
        if (reader == null) {
            AppDialogs.show(this, "Import unavailable",
                    "Importing is available from the main SEPA Generator window.", AppDialogs.Kind.INFO);
            return;
        }
        File file = chooseImportFile(title);
        if (file == null) return;
        setBusy(true);
        new SwingWorker<CustomerImportTable, Void>() {
            @Override
            protected CustomerImportTable doInBackground() throws Exception {
                return reader.readCustomerImportTable(file.getAbsolutePath());
            }

            @Override
            protected void done() {
                setBusy(false);
                if (shutDown || service == null) return;
                CustomerImportTable table;
                try {
                    table = get();
                } catch (InterruptedException | ExecutionException e) {
                    // Read failures are unwrapped to their cause and reported with the file name;
                    // next is not called.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    AppDialogs.show(PaymentsPanel.this, "File not read",
                            file.getName() + " could not be read.\n" + cause.getMessage(),
                            AppDialogs.Kind.ERROR);
                    return;
                }
                // A table with a header and no data rows counts as nothing to import rather than
                // as an error.
                if (table.getRows().isEmpty()) {
                    AppDialogs.show(PaymentsPanel.this, "Nothing to import",
                            file.getName() + " has a header row but no data rows.\n"
                                    + "Add one row per line below the header, then import the file "
                                    + "again.", AppDialogs.Kind.INFO);
                    return;
                }
                next.accept(file, table);
            }
        }.execute();
    }

    private File chooseImportFile(String title) {
        // The last import folder is used only if it still exists as a directory; the chosen file's
        // parent becomes the new starting folder.
        String lastDir = prefs.get(PREF_IMPORT_DIR, null);
        File startDir = lastDir == null ? null : new File(lastDir);
        JFileChooser chooser = new JFileChooser(startDir != null && startDir.isDirectory() ? startDir : null);
        chooser.setDialogTitle(title);
        chooser.setFileFilter(new FileNameExtensionFilter("CSV or Excel (*.csv, *.xls, *.xlsx)", "csv", "xls", "xlsx"));
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return null;
        File file = chooser.getSelectedFile();
        if (file.getParentFile() != null) {
            prefs.put(PREF_IMPORT_DIR, file.getParentFile().getAbsolutePath());
        }
        return file;
    }

    // ------------------------------------------------------------------
    // Review and generate
    // ------------------------------------------------------------------

    /** Background validation; {@code Generate & Save XML} reuses this result. */
    private void reviewSelectedDraft() {
        // Reviewing needs a selected draft and an idle open service, but not write access. An
        // unchanged current review is shown again instead of validating once more.
        PaymentBatch batch = PaymentsUi.selected(batchTable, batchModel);
        if (batch == null || batch.getStatus() != PaymentBatchStatus.DRAFT || busy || service == null) return;
        if (isReviewCurrent(batch)) {
            showReviewDialog(lastReview);
            return;
        }
        clearReview();
        setBusy(true);
        setReview("Reviewing…",
                "<html>Checking the payments and the XML against the official schema.</html>", null);
        // The worker uses the service present at the start, even if the field is cleared by a
        // restore or shutdown while it runs.
        PaymentsWorkspaceService current = service;
        new SwingWorker<PaymentReview, Void>() {
            @Override
            protected PaymentReview doInBackground() throws Exception {
                return current.reviewDraft(batch.getId());
            }

            @Override
            protected void done() {
                setBusy(false);
                // After shutdown the result is dropped; otherwise it is stored, summarized and
                // shown in the dialog.
                if (shutDown) return;
                try {
                    PaymentReview review = get();
                    reviewCompleted(review);
                    showReviewDialog(review);
                } catch (InterruptedException | ExecutionException e) {
                    // Failures end in an error-colored card showing the cause message;
                    // String.valueOf turns a null message into the text "null".
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    setReview("Review not completed",
                            "<html>" + PaymentsUi.escape(String.valueOf(cause.getMessage())) + "</html>",
                            "App.errorColor");
                    updateActions();
                }
            }
        }.execute();
    }

    /** Stores a fresh review and resets its confirmations. */
    void reviewCompleted(PaymentReview review) {
        // A fresh review starts with no confirmations, even if the previous one for the same draft
        // had them.
        lastReview = review;
        duplicateAcknowledged = false;
        bankDetailsConfirmed = false;
        showReviewSummary(review);
        updateActions();
    }

    /** Opens the review; only an explicit generation proceeds. */
    void showReviewDialog(PaymentReview review) {
        // The dialog starts from the current confirmations and is told whether generation is
        // possible; its choices come back through reviewDialogClosed.
        PaymentReviewDialog dialog = new PaymentReviewDialog(
                owner(), review, duplicateAcknowledged, bankDetailsConfirmed, canWrite());
        dialog.setVisible(true);
        reviewDialogClosed(review, dialog.outcome(), dialog.duplicateAcknowledged(),
                dialog.bankDetailsConfirmed());
    }

    /** Applies the choice made in the review without starting a second workflow. */
    void reviewDialogClosed(PaymentReview review, PaymentReviewDialog.Outcome outcome, boolean acknowledged,
            boolean confirmed) {
        // A different or cleared lastReview means this dialog's choices no longer apply.
        if (lastReview != review) return;
        duplicateAcknowledged = acknowledged;
        bankDetailsConfirmed = confirmed;
        showReviewSummary(review);
        updateActions();
        // GENERATE goes through generateSelectedDraft, which checks the review again; EDIT opens
        // the editor only if the batch still exists as a draft.
        if (outcome == PaymentReviewDialog.Outcome.GENERATE) {
            generateSelectedDraft();
        } else if (outcome == PaymentReviewDialog.Outcome.EDIT) {
            PaymentBatch batch = workspace.findBatch(review.getBatchId());
            if (batch != null && batch.getStatus() == PaymentBatchStatus.DRAFT) openDraftEditor(batch);
        }
    }

    /** Keeps only a compact preview of the review in the workspace. */
    private void showReviewSummary(PaymentReview review) {
        // Messages take precedence in this order: errors, unconfirmed bank details, an
        // unacknowledged duplicate, then the warning count. For example, a review without errors
        // but with 2 warnings and nothing pending tells the user to see the 2 warnings.
        int warnings = review.findings(PaymentFinding.Severity.WARNING).size();
        StringBuilder body = new StringBuilder("<html>")
                .append(PaymentsUi.escape(PaymentReviewPresentation.companyLine(review))).append("<br>")
                .append(PaymentsUi.escape(PaymentReviewPresentation.batchLine(review))).append("<br><b>")
                .append(PaymentsUi.escape(PaymentReviewPresentation.totalsLine(review)))
                .append("</b><br>");
        if (review.hasErrors()) {
            body.append("Choose “Review” to see what to correct.");
        } else if (review.requiresBankDetailConfirmation() && !bankDetailsConfirmed) {
            body.append("<b>").append(PaymentsUi.escape(PaymentReviewPresentation.bankDetailHeading(review)))
                    .append(".</b> Choose “Review” to compare the old and new details and confirm them "
                            + "before generating.");
        } else if (review.requiresDuplicateAcknowledgement() && !duplicateAcknowledged) {
            body.append("Possible duplicate payment: choose “Review” to check and confirm it before "
                    + "generating.");
        } else {
            body.append(warnings == 0 ? "No warnings. "
                    : "Choose “Review” to see the " + PaymentReviewPresentation.plural(warnings, "warning")
                            + ". ")
                    .append("The XML is checked against the official schema before it is saved.");
        }
        // Unconfirmed bank details override the status color with the warning color, as long as
        // there are no errors.
        boolean attention = !review.hasErrors() && review.requiresBankDetailConfirmation()
                && !bankDetailsConfirmed;
        setReview(PaymentReviewPresentation.status(review), body.append("</html>").toString(),
                attention ? "App.warningColor" : PaymentReviewPresentation.statusColorKey(review));
    }

    /**
     * Compares the stored review with the batch, the snapshot and the batch's current debtor
     * profile, which may be null.
     */
    private boolean isReviewCurrent(PaymentBatch batch) {
        return batch != null && lastReview != null && PaymentReviewPresentation.isCurrent(
                lastReview, batch, workspace, companies.get(batch.getDebtorProfileId()));
    }

    /**
     * Also requires the confirmations that the review calls for.
     */
    private boolean readyToGenerate(PaymentBatch batch) {
        return isReviewCurrent(batch)
                && PaymentReviewPresentation.canGenerate(lastReview, duplicateAcknowledged, bankDetailsConfirmed);
    }

    private void generateSelectedDraft() {
        // A stale review is cleared and explained before any file is chosen. Generation then needs
        // every required confirmation, and only then is a destination asked for.
        PaymentBatch batch = PaymentsUi.selected(batchTable, batchModel);
        if (batch == null || lastReview == null || !canWrite()) return;
        if (!isReviewCurrent(batch)) {
            // The data changed after its snapshot, so its findings are not
            // evidence for what is about to be exported.
            clearReview();
            showSelectionReview();
            updateActions();
            AppDialogs.show(this, "Review again",
                    "This draft, its debtor or one of its beneficiaries changed after it was reviewed. "
                            + "Choose “Review” again before generating the XML.",
                    AppDialogs.Kind.INFO);
            return;
        }
        if (!readyToGenerate(batch)) return;
        // The confirmed keys are sent to the export only when the user confirmed them in the
        // review.
        Set<String> confirmed = bankDetailsConfirmed ? lastReview.bankDetailConfirmationKeys()
                : Collections.emptySet();
        // The destination is chosen before busy is set, so cancelling the chooser leaves no
        // operation running.
        File destination = chooseDestination(ExportFileNames.suggested(false));
        if (destination == null) return;

        setBusy(true);
        setReview("Generating…", "", null);
        PaymentsWorkspaceService current = service;
        new SwingWorker<PaymentExportOutcome, Void>() {
            @Override
            protected PaymentExportOutcome doInBackground() throws Exception {
                return current.exportDraft(batch.getId(), destination.toPath(), confirmed);
            }

            @Override
            protected void done() {
                // The review is cleared whatever the outcome. On failure the tables are refreshed
                // and the card lists the validation issues or the cause message.
                setBusy(false);
                clearReview();
                if (shutDown) return;
                try {
                    showExportOutcome(get(), destination);
                } catch (InterruptedException | ExecutionException e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    refresh();
                    if (cause instanceof PaymentValidationException) {
                        setReview("XML not generated", PaymentsUi.issuesHtml(
                                ((PaymentValidationException) cause).getIssues()), "App.errorColor");
                    } else {
                        setReview("XML not generated", "<html>"
                                + PaymentsUi.escape(String.valueOf(cause.getMessage())) + "</html>",
                                "App.errorColor");
                    }
                }
            }
        }.execute();
    }

    /** Shows the result of a finished export and selects its batch. */
    void showExportOutcome(PaymentExportOutcome outcome, File destination) {
        // Refreshes first so the batch now shows as exported, selects it by id, then lets the
        // result card replace the review card.
        refresh();
        PaymentsUi.select(batchTable, batchModel, outcome.getRecord().getBatchId(), PaymentBatch::getId);
        showResult(PaymentExportResultView.of(outcome, destination));
    }

    /** Replaces the review card in the bottom area and syncs the buttons. */
    private void showResult(PaymentExportResultView view) {
        // Stores the view, fills the card and its footer, swaps the two cards, and then updates
        // the buttons and redraws.
        shownResult = view;
        view.applyTo(resultCard);
        String detail = view.pendingDetailHtml();
        resultDetail.setText(detail == null ? "" : detail);
        resultDetail.setVisible(detail != null);
        resultSecondary.setText(PaymentsUi.htmlText(view.secondaryText()));
        resultSaveCopy.setVisible(!view.isSaved());
        reviewCard.setVisible(false);
        resultCard.setVisible(true);
        updateActions();
        resultCard.revalidate();
        resultCard.repaint();
    }

    private void saveCopyOfShownResult() {
        // Works only for a shown result whose file was not saved and whose export record is still
        // in the snapshot; the suggested name uses the export's creation time.
        PaymentExportResultView view = shownResult;
        if (view == null || view.isSaved() || !canWrite()) return;
        PaymentExportRecord record = workspace.findExport(view.exportId());
        if (record == null) return;
        File destination = chooseDestination(ExportFileNames.suggested(false, record.getCreatedAt()));
        if (destination == null) return;
        try {
            // The result card is rebuilt from the new outcome even when the copy failed, and a
            // failure is also reported in a warning.
            PaymentExportOutcome outcome = service.saveCopyOfOriginal(record.getId(), destination.toPath());
            refresh();
            showResult(PaymentExportResultView.of(outcome, destination));
            if (!outcome.isSavedToDestination()) {
                AppDialogs.show(this, "Copy not saved",
                        outcome.getDestinationProblem(), AppDialogs.Kind.WARNING);
            }
        } catch (IOException e) {
            AppDialogs.show(this, "Copy not saved", e.getMessage(), AppDialogs.Kind.ERROR);
        }
    }

    // ------------------------------------------------------------------
    // Export History actions
    // ------------------------------------------------------------------

    private void showSelectedExportDetails() {
        PaymentExportRecord record = PaymentsUi.selected(exportTable, exportModel);
        if (record != null) exportDetailsOpener.accept(record);
    }

    private void openSelectedExportFile() {
        // Verifies the recorded file first: an original file opens directly, a changed one opens
        // only after the user confirms the warning, and any other state only shows the reason.
        var saved = SavedPaymentFile.verify(PaymentsUi.selected(exportTable, exportModel));
        switch (saved.state()) {
            case ORIGINAL -> ExternalLinks.openFile(saved.file(), this);
            case CHANGED -> {
                int choice = AppDialogs.confirm(this, "File has changed", saved.problem(),
                        AppDialogs.Kind.WARNING, JOptionPane.YES_NO_OPTION);
                if (choice == JOptionPane.YES_OPTION) ExternalLinks.openFile(saved.file(), this);
            }
            default -> AppDialogs.show(this, "Cannot open XML", saved.problem(), AppDialogs.Kind.INFO);
        }
    }

    private void showSelectedExportFile() {
        // Uses locate rather than verify, and only an ORIGINAL state opens the folder.
        var saved = SavedPaymentFile.locate(PaymentsUi.selected(exportTable, exportModel));
        if (saved.state() == SavedPaymentFile.State.ORIGINAL) {
            ExternalLinks.showInFolder(saved.file(), this);
        } else {
            AppDialogs.show(this, "Cannot show file", saved.problem(), AppDialogs.Kind.INFO);
        }
    }

    private void saveCopyOfSelectedExport() {
        // After a successful copy, the result card is updated only if it shows this same unsaved
        // export; the tables are refreshed in every case.
        PaymentExportRecord record = PaymentsUi.selected(exportTable, exportModel);
        if (record == null || !canWrite()) return;
        File destination = chooseDestination(ExportFileNames.suggested(false, record.getCreatedAt()));
        if (destination == null) return;
        try {
            PaymentExportOutcome outcome = service.saveCopyOfOriginal(record.getId(), destination.toPath());
            if (outcome.isSavedToDestination()) {
                if (shownResult != null && !shownResult.isSaved()
                        && shownResult.exportId().equals(record.getId())) {
                    showResult(PaymentExportResultView.of(outcome, destination));
                }
                AppDialogs.show(this, "Copy saved",
                        "The original XML was saved to\n" + destination.getAbsolutePath(),
                        AppDialogs.Kind.SUCCESS);
            } else {
                AppDialogs.show(this, "Copy not saved",
                        outcome.getDestinationProblem(), AppDialogs.Kind.WARNING);
            }
        } catch (IOException e) {
            AppDialogs.show(this, "Copy not saved", e.getMessage(), AppDialogs.Kind.ERROR);
        }
        refresh();
    }

    /** Toggles the user's own "uploaded to the bank" note. */
    void toggleUploadedMark() {
        PaymentExportRecord record = PaymentsUi.selected(exportTable, exportModel);
        if (record == null || !canWrite()) return;
        try {
            // Asks for the inverse of the record's current note; runtime failures from the service
            // are shown as well as I/O errors.
            service.setUploadReported(record.getId(), !record.isUploadReported());
        } catch (IOException | RuntimeException e) {
            AppDialogs.show(this, "Not updated", String.valueOf(e.getMessage()), AppDialogs.Kind.ERROR);
        }
        refresh();
        PaymentsUi.select(exportTable, exportModel, record.getId(), PaymentExportRecord::getId);
        updateActions();
    }

    /**
     * A name without the .xml ending gets it added, so "march" becomes "march.xml" while
     * "BATCH.XML" is kept. The folder is remembered before the replace prompt, and declining to
     * replace returns null.
     */
    private File chooseDestination(String suggestedName) {
        String lastDir = prefs.get(PREF_EXPORT_DIR, null);
        File startDir = lastDir == null ? null : new File(lastDir);
        JFileChooser chooser = new JFileChooser(
                startDir != null && startDir.isDirectory() ? startDir : null);
        chooser.setDialogTitle("Save payment XML");
        chooser.setFileFilter(new FileNameExtensionFilter("SEPA XML (*.xml)", "xml"));
        // The suggested name is placed in the chooser's current directory, which is the remembered
        // folder when it still exists.
        chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), suggestedName));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return null;
        File file = chooser.getSelectedFile();
        if (!file.getName().toLowerCase(Locale.ROOT).endsWith(".xml")) {
            file = new File(file.getParentFile(), file.getName() + ".xml");
        }
        if (file.getParentFile() != null) {
            prefs.put(PREF_EXPORT_DIR, file.getParentFile().getAbsolutePath());
        }
        if (file.exists()) {
            int choice = AppDialogs.confirm(this, "Replace file",
                    file.getName() + " already exists. Replace it?",
                    AppDialogs.Kind.WARNING, JOptionPane.YES_NO_OPTION);
            if (choice != JOptionPane.YES_OPTION) return null;
        }
        return file;
    }

    // ------------------------------------------------------------------
    // Review panel
    // ------------------------------------------------------------------

    /** Forgets the last review and its confirmations. */
    private void clearReview() {
        // Only forgets the state; callers that want the card redrawn call showSelectionReview
        // themselves.
        lastReview = null;
        duplicateAcknowledged = false;
        bankDetailsConfirmed = false;
    }

    private void showSelectionReview() {
        // Three texts: a prompt when nothing is selected, the export date for an exported batch
        // when its record is found, and the payment count and total for a draft.
        PaymentBatch batch = PaymentsUi.selected(batchTable, batchModel);
        if (batch == null) {
            setReview("Review & Export", "<html>Select a draft payment batch, then choose "
                    + "“Review” to check it before generating the XML file.</html>", null);
        } else if (batch.getStatus() == PaymentBatchStatus.EXPORTED) {
            PaymentExportRecord record = workspace.findExport(batch.getExportId());
            setReview("Exported", "<html>This payment batch was generated"
                    + (record == null ? "" : " on " + PaymentsUi.escape(
                    PaymentsFormat.timestamp(record.getCreatedAt())))
                    + " and can no longer be changed. Its original XML is kept in Export History. "
                    + "Choose “Repeat as new batch” to pay the same beneficiaries again.</html>", null);
        } else {
            setReview("Draft · " + batch.getName(), "<html>"
                    + PaymentsUi.escape(PaymentReviewPresentation.plural(
                            batch.getLines().size(), "payment") + " · "
                            + PaymentsFormat.euros(batch.total()))
                    + ". Choose “Review” to check it before generating the XML file.</html>", null);
        }
    }

    /**
     * Any new review text clears shownResult and hides the result card, so a result stays visible
     * only until the next review state.
     */
    private void setReview(String title, String bodyHtml, String colorKey) {
        // A new review state takes the card back from a just-built result.
        shownResult = null;
        resultCard.setVisible(false);
        reviewCard.setVisible(true);
        reviewTitle.setText(title);
        reviewTitle.putClientProperty("FlatLaf.style",
                colorKey == null ? null : "foreground: $" + colorKey + ";");
        reviewBody.setText(bodyHtml);
    }

    // ------------------------------------------------------------------
    // Controls
    // ------------------------------------------------------------------

    private boolean canWrite() {
        // False while closed, read-only or busy; every editing action checks it.
        return service != null && service.isWritable() && !busy;
    }

    /**
     * CriticalOperations is told only on real transitions, so two setBusy(true) calls in a row
     * count as one start and cannot leave an unmatched finish.
     */
    private void setBusy(boolean value) {
        if (value != busy) {
            if (value) CriticalOperations.started();
            else CriticalOperations.finished();
        }
        busy = value;
        setCursor(value ? java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR) : null);
        updateActions();
    }

    private void setControlsEnabled(boolean enabled) {
        // Enables or disables the tabs only; the buttons follow canWrite through updateActions.
        tabs.setEnabled(enabled);
        updateActions();
    }

    private void updateActions() {
        // Derives every button's state from write access, profile presence and the three
        // selections.
        boolean writable = canWrite();
        boolean hasCompany = !companies.isEmpty();
        PaymentBatch batch = PaymentsUi.selected(batchTable, batchModel);
        boolean draft = batch != null && batch.getStatus() == PaymentBatchStatus.DRAFT;

        newBatch.setEnabled(writable && hasCompany);
        newBatch.setToolTipText(service != null && !hasCompany
                ? "Create the debtor profile of the company you pay from first, with Manage debtors…" : null);
        editDraft.setEnabled(writable && draft);
        deleteDraft.setEnabled(writable && draft);
        // Reviewing needs only an open, idle service, so a read-only workspace can still review
        // its drafts.
        review.setEnabled(service != null && !busy && draft);
        boolean exported = batch != null && batch.getStatus() == PaymentBatchStatus.EXPORTED;
        importPayments.setEnabled(writable && draft);
        repeatBatch.setEnabled(writable && exported);
        generate.setEnabled(writable && draft && readyToGenerate(batch));
        // A disabled generate on a draft explains itself: the blocking reason of a current review,
        // or a request to review first.
        generate.setToolTipText(draft && !generate.isEnabled()
                ? (isReviewCurrent(batch)
                ? PaymentReviewPresentation.blockedReason(lastReview, duplicateAcknowledged, bankDetailsConfirmed)
                : "Choose “Review” first.") : null);

        Beneficiary beneficiary = PaymentsUi.selected(beneficiaryTable, beneficiaryModel);
        boolean beneficiarySelected = beneficiary != null;
        addBeneficiary.setEnabled(writable);
        importBeneficiaries.setEnabled(writable);
        editBeneficiary.setEnabled(writable && beneficiarySelected);
        removeBeneficiary.setEnabled(writable && beneficiarySelected);
        // Null for an unused beneficiary, which removes the tooltip.
        removeBeneficiary.setToolTipText(removalBlockedReason(beneficiary));

        PaymentExportRecord export = PaymentsUi.selected(exportTable, exportModel);
        boolean exportSelected = export != null;
        // Details and opening existing files do not need a writable
        // workspace; the two save actions do.
        boolean readable = service != null && !busy && exportSelected;
        // Viewing details and opening or showing the file need only an open, idle service and a
        // selected export.
        exportDetails.setEnabled(readable);
        openExportFile.setEnabled(readable);
        showExportFile.setEnabled(readable);
        saveCopy.setEnabled(writable && exportSelected);
        // Read-only (recovery) mode also blocks the upload-reported mark.
        markUploaded.setText(export != null && export.isUploadReported() ? CLEAR_UPLOADED : MARK_UPLOADED);
        // The upload note changes the workspace, so it needs write access like the save actions.
        markUploaded.setEnabled(writable && exportSelected);
        // Repeating an export is decided by its batch's state.
        PaymentBatch exportedBatch = export == null ? null : workspace.findBatch(export.getBatchId());
        // Repeating from history follows the batch the export points to; a batch missing from the
        // snapshot disables it.
        historyRepeat.setEnabled(writable && exportedBatch != null
                && exportedBatch.getStatus() == PaymentBatchStatus.EXPORTED);
        resultSaveCopy.setEnabled(writable);

        // Profiles and the filter stay usable in a read-only workspace, but not while busy or
        // closed.
        manageDebtors.setEnabled(service != null && !busy);
        debtorFilter.setEnabled(service != null && !busy);
    }

    // ------------------------------------------------------------------
    // Formatting helpers
    // ------------------------------------------------------------------

    private String companyName(PaymentBatch batch) {
        // Batches whose profile is gone show MISSING_COMPANY instead of a name.
        DebtorProfile profile = companies.get(batch.getDebtorProfileId());
        return profile == null ? MISSING_COMPANY : profile.getName();
    }

    /**
     * Columns are read per row on demand: name, debtor, execution date, payment count, total,
     * status label and format version.
     */
    private RowsTableModel<PaymentBatch> batchModel() {
        RowsTableModel<PaymentBatch> model = new RowsTableModel<>();
        model.column("Payment batch", PaymentBatch::getName);
        model.column("Debtor", this::companyName);
        model.column("Execution date", b -> PaymentsFormat.date(b.getExecutionDate()));
        model.column("Payments", b -> b.getLines().size());
        model.column("Total", b -> PaymentsFormat.euros(b.total()));
        model.column("Status", b -> b.getStatus().getLabel());
        model.column("Format", b -> PaymentsFormat.format(b.getVersion()));
        return model;
    }

    /**
     * Export rows take their debtor name from the record itself, so deleted profiles still show
     * their name here, and an empty string appears when the record has no debtor.
     */
    private RowsTableModel<PaymentExportRecord> exportModel() {
        RowsTableModel<PaymentExportRecord> model = new RowsTableModel<>();
        model.column("Generated", r -> PaymentsFormat.timestamp(r.getCreatedAt()));
        model.column("Payment batch", PaymentExportRecord::getBatchName);
        model.column("Debtor", r -> r.getDebtor() == null ? "" : r.getDebtor().getProfileName());
        model.column("Execution date", r -> PaymentsFormat.date(r.getExecutionDate()));
        model.column("Payments", PaymentExportRecord::getTransactionCount);
        model.column("Total", r -> PaymentsFormat.euros(r.getTotalAmount()));
        model.column("Format", r -> PaymentsFormat.format(r.getVersion()));
        // The file name is shown only when the destination state is SAVED; any other state reads
        // "Not saved yet".
        model.column("Saved file", r -> r.getDestinationState() == PaymentDestinationState.SAVED
                ? PaymentsUi.fileName(r.getDestinationPath()) : "Not saved yet");
        // Own wording, visibly not a bank status.
        model.column("Uploaded (your note)", r -> r.isUploadReported()
                ? "Yes · " + PaymentsFormat.timestamp(r.getUploadReportedAt().longValue())
                : "");
        // The last column shows the record's message ID.
        model.column("Message ID", PaymentExportRecord::getMessageId);
        return model;
    }

    private RowsTableModel<Beneficiary> beneficiaryModel() {
        RowsTableModel<Beneficiary> model = new RowsTableModel<>();
        model.column("Beneficiary", Beneficiary::getName);
        model.column("Reference", Beneficiary::getReference);
        model.column("IBAN", b -> PaymentsFormat.groupedIban(b.getIban()));
        model.column("BIC", Beneficiary::getBic);
        model.column("Default amount", b -> PaymentsFormat.euros(b.getDefaultAmount()));
        model.column("Default remittance", Beneficiary::getDefaultRemittance);
        // Reads the usage map built by refresh; an unknown beneficiary or a zero count shows an
        // empty cell.
        model.column("Used in drafts", b -> {
            BeneficiaryUsage used = usage.get(b.getId());
            return used == null || used.getDraftBatches() == 0 ? "" : String.valueOf(used.getDraftBatches());
        });
        return model;
    }
}
