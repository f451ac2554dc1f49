/*
 * Builds the Swing panel for direct-debit collections. A CardLayout swaps between the workspace
 * view and a retry screen, and the workspace view holds a creditor selector, a banner and three
 * tabs of ListTableModel tables. open() opens the store and the backup service on a SwingWorker;
 * its done() shows the load state, reloads creditor profiles and attaches automatic backup. Data
 * changes reach the tables through refresh(), which takes a service snapshot, keeps only rows of
 * the selected creditor and restores earlier selections while the refreshing flag mutes selection
 * listeners. A draft can be generated only once reviewedBatchId and lastReview match it, and the
 * busy flag, canWrite() and updateActions() decide which action buttons are enabled. Background
 * callbacks run on the event thread and check shutDown before they use the service.
 */
package com.brirelio.pro.collections.ui;

import com.formdev.flatlaf.util.UIScale;
import com.brirelio.pro.collections.CollectionsWorkspaceService;
import com.brirelio.pro.collections.CreditorLookup;
import com.brirelio.pro.collections.backup.BackupService;
import com.brirelio.pro.collections.export.CollectionIssue;
import com.brirelio.pro.collections.export.CollectionValidationException;
import com.brirelio.pro.collections.export.ExportOutcome;
import com.brirelio.pro.collections.imports.CustomerImportResult;
import com.brirelio.pro.collections.imports.CustomerImportTable;
import com.brirelio.pro.collections.imports.CustomerImportTemplate;
import com.brirelio.pro.collections.model.BatchStatus;
import com.brirelio.pro.collections.model.CollectionBatch;
import com.brirelio.pro.collections.model.CollectionsWorkspace;
import com.brirelio.pro.collections.model.Customer;
import com.brirelio.pro.collections.model.DestinationState;
import com.brirelio.pro.collections.model.ExportRecord;
import com.brirelio.pro.collections.model.Mandate;
import com.brirelio.pro.collections.model.MandateStatus;
import com.brirelio.pro.collections.repeat.RepeatPlan;
import com.brirelio.pro.collections.review.CollectionReview;
import com.brirelio.pro.collections.review.ReviewFinding;
import com.brirelio.pro.collections.store.CollectionsStore;
import com.brirelio.pro.collections.store.WorkspaceLoad;
import com.brirelio.pro.collections.store.WorkspaceLockedException;
import com.brirelio.pro.mapping.PaymentKind;
import com.brirelio.pro.profile.CreditorProfile;
import com.brirelio.pro.profile.ProfileStore;
import com.brirelio.pro.profile.active.ActiveProfileService;
import com.brirelio.pro.ui.ProfileManagementController;
import com.brirelio.pro.ui.ProfileManagerDialog;
import com.brirelio.view.AppDialogs;
import com.brirelio.view.BusinessDataChanges;
import com.brirelio.view.CriticalOperations;
import com.brirelio.view.ExportFileNames;
import com.brirelio.view.ExternalLinks;
import com.brirelio.view.InputTemplates;
import com.brirelio.view.custom.Cards;
import com.brirelio.view.custom.GenerationResultCard;
import com.brirelio.view.custom.Links;
import com.brirelio.view.custom.WrappingLabel;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

/**
 * The Collections workspace: creditor selector, Collections, Customers &
 * Mandates and Export History tabs.
 *
 * <p>The workspace store is opened on a background thread when the panel is opened.
 * If it cannot be opened, a screen with Retry and Backup & Restore is shown instead.
 * The panel registers with {@link BusinessDataChanges} and reloads the available
 * creditor profiles only when it is not busy.</p>
 */
public final class CollectionsPanel extends JPanel implements RestoreHost {

    public static final String TITLE = "Collections";

    /**
     * Names under which the two cards are added to the CardLayout; showWorkspaceCard and
     * showUnavailable switch between them by these names.
     */
    private static final String CARD_WORKSPACE = "workspace";
    private static final String CARD_UNAVAILABLE = "unavailable";

    /**
     * Preferences key for the id of the last chosen creditor profile. It is written on an explicit
     * choice in the combo, and also by reloadCreditors when a profile was picked with nothing
     * remembered yet.
     */
    private static final String PREF_CREDITOR = "collections.creditorProfileId";
    /** Visible label of the creditor-profile editor. */
    static final String MANAGE_CREDITORS = "Manage creditors\u2026";
    /**
     * Key for the folder of the last chosen XML destination. chooseDestination starts there and
     * rewrites it after each approved choice, before the replace prompt, so declining the
     * replacement still moves the remembered folder.
     */
    private static final String PREF_EXPORT_DIR = "collections.lastExportDirectory";
    /** Visible label of the manual upload marker. */
    private static final String MARK_UPLOADED = "Mark as uploaded to bank";
    /** Visible label of the undo for that marker. */
    private static final String CLEAR_UPLOADED = "Clear uploaded mark";
    /**
     * Key shared by saveTemplate and chooseImportFile, so saving a template and picking an import
     * file start in the same remembered folder.
     */
    private static final String PREF_IMPORT_DIR = "collections.lastImportDirectory";
    /**
     * Node for all remembered settings; the public constructor uses this class's package node, and
     * the package-private constructor accepts any node.
     */
    private final Preferences prefs;
    /**
     * Reader for CSV and Excel import files. importCustomers shows an "Import unavailable" notice
     * when this is null and does not open a file chooser.
     */
    private final CustomerImportFileReader importReader;
    private final CardLayout cards = new CardLayout();

    // ---- availability ----
    private final JLabel unavailableTitle = new JLabel();
    /**
     * Holds the message as HTML wrapped at 400 px, set by showUnavailable; unavailableText()
     * returns this markup, not the plain message.
     */
    private final JLabel unavailableMessage = new JLabel();
    private final JButton retry = new JButton("Retry");
    /** Reaches encrypted backups while the workspace cannot be opened. */
    private final JButton unavailableBackup = new JButton("Backup & Restore\u2026");
    /**
     * True while the retry screen shows; set by showUnavailable and cleared by showWorkspaceCard.
     */
    private boolean unavailable;
    /**
     * Set once by shutdown() and never cleared. Worker callbacks and reopen paths check it, so a
     * task that finishes after shutdown neither shows its result nor keeps a service open.
     */
    private boolean shutDown;
    /**
     * True from openWorkspace until its worker's done() runs. open() and
     * reopenAfterCancelledRestore check it, so only one open worker runs at a time.
     */
    private boolean opening;
    /**
     * Set by workspaceShown and not cleared anywhere in this class; read only through isEntered().
     */
    private boolean entered;

    /**
     * The open workspace service, or null before opening completes, after a failed open, after
     * releaseForRestore or after shutdown. canWrite() and most actions test it for null first.
     */
    private CollectionsWorkspaceService service;
    /** Automatic encrypted backups of the workspace; null when unavailable. */
    private BackupService backup;
    /**
     * The snapshot source attached to backup. It is non-null only between startBackup and
     * closeService, which releases exactly this instance and then clears it.
     */
    private BackupService.Source backupSource;
    /**
     * Optional host for backup status, set through connectBackup; every call into it is guarded by
     * a null check.
     */
    private BackupUi backupUi;
    /**
     * Posts the reload with invokeLater, so it runs on the event thread whichever thread notifies.
     * The same instance is kept in a field so shutdown can remove exactly this listener.
     */
    private final Runnable businessDataListener = () -> SwingUtilities.invokeLater(this::reloadCreditorsIfIdle);

    /**
     * Last snapshot taken by refresh(). It starts empty so the table models, customer lookups and
     * updateActions can read it before the store opens.
     */
    private CollectionsWorkspace workspace = CollectionsWorkspace.empty();
    /**
     * True while a background task runs: opening, reading an import file, reviewing or exporting.
     * canWrite() returns false while it is set, and setBusy pairs its changes with
     * CriticalOperations.
     */
    private boolean busy;
    /**
     * Set by reloadCreditors while it repopulates the combo. The combo's action listener ignores
     * events while it is set, so programmatic changes neither store a preference nor run extra
     * refreshes.
     */
    private boolean reloadingCreditors;
    /** The remembered creditor no longer exists; nothing has been reassigned. */
    private boolean creditorMissing;
    private String missingCreditorName;
    /**
     * Set while refresh() replaces table rows and restores selections; the selection listeners
     * skip their work meanwhile, and refresh decides itself whether the review summary survives.
     */
    private boolean refreshing;

    // ---- creditor and banner ----
    private final JComboBox<CreditorProfile> creditor = new JComboBox<>();
    private final JButton creditorProfiles = new JButton(MANAGE_CREDITORS);
    /**
     * Shows the opening notice, load warnings, restore notice and creditor hints; showBanner hides
     * it when given a null message.
     */
    private final JLabel banner = new WrappingLabel();
    private final JTabbedPane tabs = new JTabbedPane();

    // ---- tables ----
    private final ListTableModel<CollectionBatch> batchModel = batchModel();
    private final ListTableModel<Mandate> mandateModel = mandateModel();
    private final ListTableModel<ExportRecord> exportModel = exportModel();
    /**
     * table() sets widths and amount renderers once, from the columns already declared in the
     * model.
     */
    private final JTable batchTable = table(batchModel);
    private final JTable mandateTable = table(mandateModel);
    private final JTable exportTable = table(exportModel);

    // ---- collections tab ----
    private final JButton newCollection = primary(new JButton("New collection\u2026"));
    private final JButton editDraft = new JButton("Continue editing\u2026");
    private final JButton deleteDraft = new JButton("Delete draft");
    private final JButton repeatCollection = new JButton("Repeat as new collection\u2026");
    private final JButton review = new JButton("Review");
    private final JButton generate = primary(new JButton("Generate & Save XML\u2026"));

    // ---- customers tab ----
    private final JButton addCustomer = primary(new JButton("Add customer\u2026"));
    private final JButton editCustomer = new JButton("Edit\u2026");
    private final JButton removeCustomer = new JButton("Remove\u2026");
    /** Visible label of the bulk customer-import action. */
    static final String IMPORT_CUSTOMERS = "Import customers\u2026";
    private final JButton importCustomers = new JButton(IMPORT_CUSTOMERS);
    /** Saves an empty customer import template. */
    private final JButton customerTemplate = Links.linkButton("Get input template...");

    // ---- export history tab ----
    private final JButton exportDetails = new JButton("Details\u2026");
    /** Saves a copy of the stored original XML of the selected export. */
    private final JButton saveCopy = new JButton("Save copy of original XML\u2026");
    private final JButton openExportFile = new JButton("Open XML");
    private final JButton showExportFile = new JButton("Show in folder");
    private final JButton historyRepeat = new JButton("Repeat as new collection\u2026");
    /** The user's own note that the file was uploaded to the bank. */
    private final JButton markUploaded = new JButton(MARK_UPLOADED);

    /** Opens the export-details dialog; replaceable through {@link #setExportDetailsOpener}. */
    private Consumer<ExportRecord> exportDetailsOpener = record ->
            new CollectionExportDetailsDialog(owner(), record).setVisible(true);

    // ---- review panel ----
    private final JLabel reviewTitle = new JLabel();
    private final JLabel reviewBody = new WrappingLabel();
    /** The review card; hidden while the result card is showing. */
    private JPanel reviewCard;
    /**
     * The after-save result, shown on the same card the main generator uses. The lines
     * underneath carry the details of a pending or partial save and a secondary note.
     */
    private final GenerationResultCard resultCard = new GenerationResultCard();
    private final JLabel resultDetail = new WrappingLabel();
    private final JLabel resultSecondary = new WrappingLabel();
    private final JButton resultSaveCopy = new JButton("Save copy\u2026");
    /** What the result card currently shows; the source of truth for its buttons. */
    private ExportResultView shownResult;
    /**
     * Id of the draft whose review still stands. Selection changes, saved edits, imports, a new
     * review and any export attempt clear it; readyToGenerate requires it to equal the selected
     * draft's id.
     */
    private String reviewedBatchId;
    /** The report for {@link #reviewedBatchId}, kept so the review dialog can reopen. */
    private CollectionReview lastReview;
    /**
     * Duplicate-payment confirmation survives dismissing the review dialog, but is reset
     * whenever the draft is reviewed again.
     */
    private boolean duplicateAcknowledged;

    public CollectionsPanel(CustomerImportFileReader importReader) {
        // Settings are kept in the user preferences node of this class's package.
        this(importReader, Preferences.userNodeForPackage(CollectionsPanel.class));
    }

    /** Package-private so the remembered settings can live in another preferences node. */
    CollectionsPanel(CustomerImportFileReader importReader, Preferences prefs) {
        this.importReader = importReader;
        this.prefs = prefs;
        setLayout(cards);
        // The workspace card is added first, so CardLayout shows it initially; the unavailable
        // card appears only through showUnavailable.
        add(buildContent(), CARD_WORKSPACE);
        add(buildUnavailable(), CARD_UNAVAILABLE);
        // service is still null here, so the updateActions call inside also disables every action;
        // refresh() re-enables the controls once the workspace is open.
        setControlsEnabled(false);
        // Registered for the panel's whole life; only shutdown() removes the listener.
        BusinessDataChanges.addListener(businessDataListener);
    }

    void connectBackup(BackupUi ui) {
        // Only stored; openWorkspace, startBackup, notifyBackupUnavailable, offerBackupSetup and
        // openBackupWhileUnavailable call into it later.
        this.backupUi = ui;
    }

    /**
     * Opens the store on a background thread unless it is already open or opening. A
     * failure to open shows a retry screen instead of the workspace.
     */
    public void open() {
        // Retry lands here too. Repeated calls while opening or after a successful open do
        // nothing, and a shut-down panel is never reopened.
        if (shutDown || opening || service != null) {
            return;
        }
        openWorkspace();
    }

    /**
     * Reloads creditor profiles unless the Collections workspace is in progress.
     */
    public void reloadCreditorsIfIdle() {
        // Nothing reloads before the service exists, because openWorkspace's done() reloads the
        // creditors itself. A busy panel skips the reload; a later workspaceShown or change
        // notification calls this again.
        if (shutDown || service == null || busy) {
            return;
        }
        reloadCreditors();
    }

    /**
     * Called whenever the panel is shown; marks it as entered and reloads the creditors
     * when idle.
     */
    public void workspaceShown() {
        if (shutDown) {
            return;
        }
        // Marked entered before the idle check, so the flag is set even when the reload is
        // skipped.
        entered = true;
        reloadCreditorsIfIdle();
    }

    /**
     * Unsubscribes from business-data changes and releases the workspace.
     */
    public void shutdown() {
        // A second call does nothing, so the listener is removed and the service closed only once.
        if (shutDown) {
            return;
        }
        shutDown = true;
        BusinessDataChanges.removeListener(businessDataListener);
        // Detaches backup and closes the store. If an open worker is still running, its done()
        // sees shutDown and closes the service it opened.
        closeService();
    }

    // ---- package-private accessors ----

    boolean isShutDown() {
        return shutDown;
    }

    boolean isOpening() {
        return opening;
    }

    boolean isEntered() {
        return entered;
    }

    boolean isWorkspaceOpen() {
        return service != null;
    }

    boolean isUnavailableShown() {
        return unavailable;
    }

    /**
     * Returns the HTML-wrapped text set by showUnavailable, not the plain message.
     */
    String unavailableText() {
        return unavailableMessage.getText();
    }

    JButton retryButton() {
        return retry;
    }

    JButton unavailableBackupButton() {
        return unavailableBackup;
    }

    CollectionsWorkspaceService service() {
        return service;
    }

    JTabbedPane tabs() {
        return tabs;
    }

    JTable batchTable() {
        return batchTable;
    }

    JTable exportTable() {
        return exportTable;
    }

    JButton importCustomersButton() {
        return importCustomers;
    }

    JButton exportDetailsButton() {
        return exportDetails;
    }

    /**
     * Replaces the action that opens the export-details dialog.
     */
    void setExportDetailsOpener(Consumer<ExportRecord> opener) {
        // The consumer is called by showSelectedExportDetails with the selected record, only when
        // a service is open and the panel is idle.
        this.exportDetailsOpener = opener;
    }

    JButton historyRepeatButton() {
        return historyRepeat;
    }

    JComboBox<CreditorProfile> creditorSelector() {
        return creditor;
    }

    boolean isCreditorMissing() {
        return creditorMissing;
    }

    private Window owner() {
        // Returns null while the panel is not inside a window, so dialogs created from it then get
        // no owner.
        return SwingUtilities.getWindowAncestor(this);
    }

    // ---- unavailable card ----

    private JComponent buildUnavailable() {
        // The outer MigLayout centres a single card in both directions; the card's column is 440
        // to 560 px wide, preferring 520.
        JPanel root = new JPanel(new MigLayout("insets 16 20 16 20, fill", "[grow,center]", "[grow,center]"));
        JPanel card = Cards.createCard(new MigLayout("insets 20 24 20 24, wrap 1",
                "[440:520:560,fill]"));
        unavailableTitle.setFont(unavailableTitle.getFont().deriveFont(Font.BOLD, 15f));
        card.add(unavailableTitle);
        card.add(unavailableMessage, "gaptop 6");
        card.add(BackupPasswordDialog.muted(BackupPasswordDialog.paragraph("Your existing data has not been changed. Close the program or window that uses it and choose Retry, or restore your data from an encrypted backup.")), "gaptop 6");
        JPanel buttons = new JPanel(new MigLayout("insets 0", "[]8[]"));
        buttons.setOpaque(false);
        // Retry reuses open(), which first switches back to the workspace card and shows progress
        // in the banner.
        retry.addActionListener(event -> open());
        unavailableBackup.setToolTipText("Set up, check or restore encrypted backups");
        // Backups stay reachable from this screen even though no service is open.
        unavailableBackup.addActionListener(event -> openBackupWhileUnavailable());
        buttons.add(retry);
        buttons.add(unavailableBackup);
        card.add(buttons, "gaptop 12");
        root.add(card);
        return root;
    }

    /**
     * error colours the title with the app error colour through a FlatLaf style; false removes the
     * style so the default foreground returns. Both buttons are re-enabled each time the card
     * shows.
     */
    void showUnavailable(String title, String message, boolean error) {
        unavailable = true;
        unavailableTitle.setText(title);
        unavailableTitle.putClientProperty("FlatLaf.style",
                error ? "foreground: $App.errorColor;" : null);
        // Escaped first, so newlines in the message become line breaks and angle brackets show as
        // text.
        unavailableMessage.setText(wrapHtml(message, 400));
        retry.setEnabled(true);
        unavailableBackup.setEnabled(true);
        cards.show(this, CARD_UNAVAILABLE);
    }

    private void showWorkspaceCard() {
        unavailable = false;
        cards.show(this, CARD_WORKSPACE);
    }

    /** Keeps encrypted backups reachable while the workspace cannot be opened. */
    private void openBackupWhileUnavailable() {
        // A connected backup UI opens its own dialog at once. Otherwise the backup service is
        // looked up on a worker, with the button disabled so a second click cannot start a second
        // lookup.
        if (backupUi != null) {
            backupUi.openDialog(owner());
            return;
        }
        unavailableBackup.setEnabled(false);
        new SwingWorker<BackupService, Void>() {
            @Override
            protected BackupService doInBackground() {
                // CollectionsBackup.service() may throw; get() in done() then raises an
                // ExecutionException that carries the failure.
                return CollectionsBackup.service();
            }

            @Override
            protected void done() {
                // Re-enabled before the shutdown check, so the button is not left disabled on any
                // path.
                unavailableBackup.setEnabled(true);
                if (shutDown) {
                    return;
                }
                BackupService available;
                try {
                    available = get();
                } catch (InterruptedException | ExecutionException e) {
                    // ExecutionException wraps the real failure, so its cause supplies the
                    // message; an InterruptedException has no cause and is shown itself.
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    AppDialogs.show(CollectionsPanel.this, "Backup & Restore unavailable",
                            "The backup settings could not be read.\n" + cause.getMessage(),
                            AppDialogs.Kind.ERROR);
                    return;
                }
                // The panel is passed along with the service; it is also a RestoreHost.
                BackupDialog.show(owner(), available, CollectionsPanel.this);
            }
        }.execute();
    }

    // ---- workspace card ----

    private JComponent buildContent() {
        // Rows are the top bar, the banner, then the tabs, which take the remaining height.
        ResponsivePage root = new ResponsivePage(
            new MigLayout("insets 16 20 16 20, fill, wrap 1", "[grow,fill]", "[]8[]8[grow,fill]"));

        // creditor selector + profile management
        JPanel top = new JPanel(new MigLayout("insets 0", "[]24[]8[grow,fill]8[]", "[]"));
        top.setOpaque(false);
        JLabel title = new JLabel("Collections");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 17f));
        top.add(title);
        top.add(new JLabel("Creditor"));
        // Profiles are shown through CollectionsFormat.creditorLabel; any other value, such as
        // null in an empty combo, passes through unchanged.
        creditor.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                Object label = value instanceof CreditorProfile
                        ? CollectionsFormat.creditorLabel((CreditorProfile) value)
                        : value;
                return super.getListCellRendererComponent(list, label, index, isSelected,
                        cellHasFocus);
            }
        });
        // The combo fires on user choices and on programmatic changes. reloadCreditors sets
        // reloadingCreditors around its own changes, so only real choices are stored and refreshed
        // here.
        creditor.addActionListener(event -> {
            if (reloadingCreditors) {
                return;
            }
            CreditorProfile selected = selectedCreditor();
            // A null selection keeps the stored id and the missing-creditor state, but the tables
            // are still refreshed below.
            if (selected != null) {
                prefs.put(PREF_CREDITOR, selected.getId());
                // The user has made an explicit choice; this is no longer automatic recovery.
                creditorMissing = false;
                missingCreditorName = null;
            }
            refresh();
        });
        // The combo may shrink to 160 px and grows to at most 520 px, so a long creditor label
        // cannot push the management button off the row.
        top.add(creditor, "wmin 160, wmax 520");
        creditorProfiles.setToolTipText("Create, edit or delete creditor profiles. This never "
                + "changes the profile used by the main generator.");
        creditorProfiles.addActionListener(event -> manageCreditors());
        top.add(creditorProfiles);
        root.add(top);

        // availability banner (read-only stores, store errors); height scales with content
        banner.setVisible(false);
        // hidemode 2 gives the hidden banner zero size and drops its own gaps; the 8 px row gaps
        // of the page layout remain.
        root.add(banner, "wmin 0, hidemode 2");

        tabs.addTab("Collections", collectionsTab());
        tabs.addTab("Customers & Mandates", customersTab());
        tabs.addTab("Export History", historyTab());
        root.add(tabs, "wmin 0");
        // The page is returned inside the scroll pane built by ResponsivePage.scrollPane, not on
        // its own.
        return ResponsivePage.scrollPane(root);
    }

    private JComponent collectionsTab() {
        // hidemode 3 removes hidden components from the layout, so whichever of the review card
        // and the result card is hidden takes no space.
        JPanel panel = new JPanel(new MigLayout("insets 12 0 0 0, fill, wrap 1, hidemode 3",
                "[grow,fill]", "[]8[grow,fill]12[][]"));
        panel.setOpaque(false);
        // The null becomes a pushing filler, so Review sits at the right end, apart from the
        // create and edit actions.
        panel.add(actionRow(newCollection, editDraft, deleteDraft, repeatCollection, null,
                review));
        panel.add(new JScrollPane(batchTable), "hmin 120");

        // review summary and generation
        JPanel card = Cards.createCard(new MigLayout("insets 14 16 14 16, fillx, wrap 1",
                "[grow,fill]"));
        reviewTitle.setFont(reviewTitle.getFont().deriveFont(Font.BOLD));
        card.add(reviewTitle, "wmin 0");
        card.add(reviewBody, "wmin 0");
        JPanel generateRow = new JPanel(new MigLayout("insets 0", "[grow][]"));
        generateRow.setOpaque(false);
        generateRow.add(new JLabel(), "growx");
        generateRow.add(generate);
        card.add(generateRow, "gaptop 6");
        reviewCard = card;
        panel.add(card);
        // The same outcome card the main generator shows, in the same spot. Starts hidden;
        // the review panel is what the user sees before generating and after selecting
        // another draft.
        panel.add(createResultCard());

        newCollection.addActionListener(event -> openDraftEditor(null));
        // The selected batch is passed as is; openDraftEditor checks only creditor and
        // writability, and the button's enabled state limits this action to drafts.
        editDraft.addActionListener(event -> openDraftEditor(selected(batchTable, batchModel)));
        deleteDraft.addActionListener(event -> deleteSelectedDraft());
        repeatCollection.setToolTipText(
                "Start a new draft from the payments of the selected exported collection. "
                + "The exported collection and its XML are not changed.");
        repeatCollection.addActionListener(event -> repeatSelectedCollection());
        review.addActionListener(event -> reviewSelectedDraft());
        generate.addActionListener(event -> generateSelectedDraft());

        // Skipped while refresh() restores the selection, since refresh itself decides whether the
        // review survives; an adjusting event waits for the final one.
        batchTable.getSelectionModel().addListSelectionListener(event -> {
            if (event.getValueIsAdjusting() || refreshing) {
                return;
            }
            // A different draft replaces the previous review summary.
            reviewedBatchId = null;
            showSelectionReview();
            updateActions();
        });
        // Opens only drafts in a writable, idle workspace; double-clicking an exported row or a
        // row in a read-only workspace does nothing.
        batchTable.addMouseListener(doubleClick(() -> {
            CollectionBatch batch = selected(batchTable, batchModel);
            if (batch != null && batch.getStatus() == BatchStatus.DRAFT && canWrite()) {
                openDraftEditor(batch);
            }
        }));
        return panel;
    }

    /**
     * The reused generator card. It starts hidden and is shown only once a file has
     * been generated.
     */
    private JComponent createResultCard() {
        // The detail line starts hidden and shows only when a view supplies pending-detail HTML,
        // see showResult.
        resultCard.setVisible(false);
        resultDetail.setVisible(false);
        resultSecondary.putClientProperty("FlatLaf.style",
                "font: -1; foreground: $Label.disabledForeground;");
        resultSaveCopy.setToolTipText("Save a verified copy of the exact generated XML to "
                + "another folder.");
        // The card's own Save copy works on shownResult, not on the row selected in Export
        // History.
        resultSaveCopy.addActionListener(event -> saveCopyOfShownResult());
        JPanel footer = new JPanel(new MigLayout("insets 0", "[grow,fill][]"));
        footer.setOpaque(false);
        footer.add(resultSecondary, "wmin 0");
        footer.add(resultSaveCopy);
        resultCard.addFooter(resultDetail);
        resultCard.addFooter(footer);
        return resultCard;
    }

    private JComponent customersTab() {
        JPanel panel = new JPanel(new MigLayout("insets 12 0 0 0, fill, wrap 1",
                "[grow,fill]", "[]8[grow,fill]8[]"));
        panel.setOpaque(false);
        // The null places a filler after Remove, pushing the template link and the import button
        // to the right.
        panel.add(actionRow(addCustomer, editCustomer, removeCustomer, null, customerTemplate,
                importCustomers));
        panel.add(new JScrollPane(mandateTable), "hmin 120");
        panel.add(note("Import an existing CSV, XLS or XLSX file and match its columns, or get"
                + " the input template, add one row per mandate and import it."), "wmin 0");
        addCustomer.addActionListener(event -> addCustomer());
        editCustomer.addActionListener(event -> editSelectedCustomer());
        removeCustomer.addActionListener(event -> removeSelectedCustomer());
        importCustomers.setToolTipText(
                "Add or update customers and signed mandates from a CSV or Excel file.");
        importCustomers.addActionListener(event -> importCustomers());
        customerTemplate.setToolTipText("Save an empty CSV with the columns "
                + IMPORT_CUSTOMERS + " recognizes.");
        customerTemplate.addActionListener(event -> saveCustomerTemplate());
        // Only the Edit and Remove buttons depend on this selection, so updateActions is all that
        // runs.
        mandateTable.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting() && !refreshing) {
                updateActions();
            }
        });
        // editSelectedCustomer checks selection, creditor and writability itself, so the
        // double-click does nothing in a read-only workspace.
        mandateTable.addMouseListener(doubleClick(this::editSelectedCustomer));
        return panel;
    }

    private JComponent historyTab() {
        JPanel panel = new JPanel(new MigLayout("insets 12 0 0 0, fill, wrap 1",
                "[grow,fill]", "[]8[grow,fill]8[]"));
        panel.setOpaque(false);
        // The null pushes Repeat and the upload mark to the right of the file actions.
        panel.add(actionRow(exportDetails, openExportFile, showExportFile, saveCopy, null,
                historyRepeat, markUploaded));
        // Keep every label visible while trimming the horizontal button margins, so the
        // row of six actions stays narrower.
        for (JButton button : new JButton[] {
                exportDetails, openExportFile, showExportFile, saveCopy, historyRepeat, markUploaded
        }) {
            Insets margin = button.getMargin();
            // Only the left and right margins change; top and bottom keep the look-and-feel
            // values.
            button.setMargin(new Insets(margin.top, 10, margin.bottom, 10));
        }
        panel.add(new JScrollPane(exportTable), "hmin 120");
        panel.add(note("Each generated file is kept unchanged in the Collections workspace. "
                + "Generating a file does not mean the bank has received or accepted it. "
                + "\u201cUploaded\u201d is your own note, not a bank confirmation."), "wmin 0");
        exportDetails.setToolTipText("See the creditor, mandates and bank details "
                + "used in this file.");
        openExportFile.setToolTipText("Open the file saved to your folder for the selected export.");
        showExportFile.setToolTipText("Show the file saved to your folder for the selected export.");
        saveCopy.setToolTipText("Save a verified copy of the exact original XML to a folder you choose.");
        // Shares the Collections tab tooltip because both buttons call repeatCollection.
        historyRepeat.setToolTipText(repeatCollection.getToolTipText());
        markUploaded.setToolTipText("Record for yourself that you uploaded this file to your "
                + "bank. This is not a confirmation that the bank received, accepted or "
                + "collected it.");
        exportDetails.addActionListener(event -> showSelectedExportDetails());
        openExportFile.addActionListener(event -> openSelectedExportFile());
        showExportFile.addActionListener(event -> showSelectedExportFile());
        saveCopy.addActionListener(event -> saveCopyOfSelectedExport());
        // Maps the selected export back to its batch in the snapshot. When the batch is not found,
        // or nothing is selected, repeatCollection receives null and returns.
        historyRepeat.addActionListener(event -> {
            ExportRecord record = selected(exportTable, exportModel);
            repeatCollection(record == null ? null : workspace.findBatch(record.getBatchId()));
        });
        markUploaded.addActionListener(event -> toggleUploadedMark());
        exportTable.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting() && !refreshing) {
                updateActions();
            }
        });
        exportTable.addMouseListener(doubleClick(this::showSelectedExportDetails));
        return panel;
    }

    // ---- widgets ----

    private static JPanel actionRow(JButton... buttons) {
        // Buttons go in order into one MigLayout row; each null becomes an empty label that pushes
        // and grows, taking the spare width. Example: (a, b, null, c) places a and b at the left
        // and c at the right edge.
        JPanel row = new JPanel(new MigLayout("insets 0", ""));
        row.setOpaque(false);
        for (JButton button : buttons) {
            if (button == null) {
                row.add(new JLabel(), "pushx, growx");
            } else {
                row.add(button);
            }
        }
        return row;
    }

    /**
     * Sets the accent background and white text through a FlatLaf style and returns the same
     * button, so it can wrap a constructor in a field initializer.
     */
    private static JButton primary(JButton button) {
        button.putClientProperty("FlatLaf.style",
                "background: $Component.accentColor; foreground: #ffffff;");
        return button;
    }

    /**
     * Muted, wrapping hint text; the text is escaped and wrapped in html so the WrappingLabel can
     * break it across lines.
     */
    static JLabel note(String text) {
        JLabel note = new WrappingLabel();
        note.setText(htmlText(text));
        note.putClientProperty("FlatLaf.style", "foreground: $Label.disabledForeground;");
        return note;
    }

    /**
     * Builds a single-selection, sortable table whose columns are sized from their header names.
     * Amount columns, matched by header text, are aligned to the right.
     */
    static JTable table(AbstractTableModel model) {
        JTable table = new JTable(model) {
            @Override
            public boolean getScrollableTracksViewportWidth() {
                // Keep a readable width and let the page scroll instead of clipping columns.
                Container parent = getParent();
                // The table follows the viewport width only while its preferred width fits.
                // Example: a preferred width of 900 px in a 700 px viewport returns false, so the
                // table keeps 900 px and the scroll pane scrolls sideways instead of clipping
                // columns.
                return parent instanceof JViewport
                        && getPreferredSize().width <= parent.getWidth();
            }
        };
        // When the user drags a column edge, only the columns to its right give or take the width.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With a row sorter, view and model indices differ; selected() and select() convert
        // between them.
        table.setAutoCreateRowSorter(true);
        table.setFillsViewportHeight(true);
        // At least 26 px, or the look-and-feel row height when that is larger.
        table.setRowHeight(Math.max(table.getRowHeight(), 26));

        DefaultTableCellRenderer amounts = new DefaultTableCellRenderer();
        amounts.setHorizontalAlignment(SwingConstants.RIGHT);
        FontMetrics header = table.getFontMetrics(table.getTableHeader().getFont());
        for (int i = 0; i < model.getColumnCount(); i++) {
            String name = model.getColumnName(i);
            TableColumn column = table.getColumnModel().getColumn(i);
            // Columns are matched by header text, so renaming a column in a model also drops its
            // right alignment and its readable width.
            if ("Total".equals(name) || "Default amount".equals(name) || "Amount".equals(name)) {
                column.setCellRenderer(amounts);
            }
            // The width is the larger of the scaled readable width and the header text plus 32
            // scaled pixels. Example at scale 1: "Status" gets the default 80, but a header
            // measuring 60 px raises it to max(80, 92) = 92.
            column.setPreferredWidth(Math.max(UIScale.scale(readableWidth(name)),
                    header.stringWidth(name) + UIScale.scale(32)));
        }
        return table;
    }

    /**
     * Readable preferred width of a column, in unscaled pixels. IDs, dates and names
     * need more room than short values.
     */
    private static int readableWidth(String column) {
        // Widths in unscaled pixels by header name; any name not listed, such as "Customer
        // reference" or "Status", gets 80.
        switch (column) {
            case "Saved file":
                return 200;
            case "Message ID":
            case "End-to-end ID":
                return 220;
            case "Collection":
            case "Customer":
            case "Mandate reference":
            case "Remittance":
                return 170;
            case "Generated":
                return 170;
            case "Format":
                return 130;
            case "Account":
                return 130;
            case "Total":
            case "Default amount":
            case "Amount":
                return 100;
            default:
                return 80;
        }
    }

    private static MouseAdapter doubleClick(Runnable action) {
        return new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a click count of exactly 2 acts, so a triple click does not run the action
                // a second time; right and middle clicks are ignored.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    action.run();
                }
            }
        };
    }

    // ---- workspace lifecycle ----

    private void openWorkspace() {
        // Set first, so open() and reopenAfterCancelledRestore cannot start a second worker while
        // this one runs.
        opening = true;
        if (backupUi != null) {
            backupUi.workspaceOpening();
        }
        // Switches back to the workspace card, so a Retry from the unavailable screen shows its
        // progress in the banner.
        showWorkspaceCard();
        // Marks the panel busy and registers a critical operation until done() clears it.
        setBusy(true);
        showBanner("Opening the Collections workspace\u2026", null);
        // The lookup creates a new ProfileStore for each id it is asked about.
        CreditorLookup lookup = id -> new ProfileStore().findCreditorById(id);
        new SwingWorker<CollectionsWorkspaceService, Void>() {
            @Override
            protected CollectionsWorkspaceService doInBackground() throws Exception {
                // Any exception thrown here, including the WorkspaceLockedException that
                // workspaceUnavailable treats apart, reaches done() through get().
                CollectionsWorkspaceService opened = CollectionsWorkspaceService.open(
                        new CollectionsStore(CollectionsStore.defaultDirectory()), lookup);
                try {
                    // The backup field is assigned from the worker thread; startBackup reads it
                    // after done() runs and skips attaching when it is null.
                    backup = CollectionsBackup.service();
                } catch (RuntimeException backupFailure) {
                    // The workspace remains usable without automatic backup.
                    backup = null;
                }
                return opened;
            }

            @Override
            protected void done() {
                // Cleared on every outcome, so Retry and the restore path can open again later.
                opening = false;
                setBusy(false);
                CollectionsWorkspaceService opened;
                try {
                    opened = get();
                    // service is assigned before the shutdown check so closeService below finds
                    // and closes it.
                    service = opened;
                } catch (InterruptedException | ExecutionException e) {
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    // Hides the opening notice before the unavailable card replaces the view.
                    showBanner(null, null);
                    // Shutdown may complete while opening.
                    if (!shutDown) {
                        workspaceUnavailable(cause);
                    }
                    return;
                }
                // Shutdown finished while opening: the freshly opened service is closed at once
                // and nothing is shown.
                if (shutDown) {
                    closeService();
                    return;
                }
                // Order matters: the load banner is set first so the refresh inside
                // reloadCreditors can keep or clear it, and backup attaches only once the service
                // is in place.
                showLoadState(service.getLoad());
                reloadCreditors();
                startBackup();
            }
        }.execute();
    }

    /** Shows the retryable screen for a workspace that could not be opened. */
    void workspaceUnavailable(Throwable cause) {
        // A lock held elsewhere is shown as a plain notice with the exception's own message; any
        // other failure adds a generic first sentence and colours the title as an error.
        boolean locked = cause instanceof WorkspaceLockedException;
        notifyBackupUnavailable();
        // A null or blank message is replaced by a generic sentence.
        String detail = cause.getMessage() == null || cause.getMessage().trim().isEmpty()
                ? "An unexpected error occurred." : cause.getMessage();
        showUnavailable(
                locked ? "Collections is open elsewhere" : "Collections could not be opened",
                locked ? detail
                        : "The Collections workspace could not be opened.\n" + detail,
                !locked);
    }

    // ---- automatic backup ----

    private void startBackup() {
        // No backup service, because its lookup failed, means there is nothing to attach.
        if (backup == null) {
            return;
        }
        // A read-only workspace is reported to the backup UI as unavailable and is not attached.
        if (!service.isWritable()) {
            notifyBackupUnavailable();
            return;
        }
        // The service is captured in a local, so the snapshot source and the change listener keep
        // referring to this service.
        CollectionsWorkspaceService workspaceService = service;
        // Stored in a field so closeService can release the same source instance that was
        // attached.
        backupSource = workspaceService::captureBackupSnapshot;
        // Each saved change is passed to backup on the thread the service calls from; the setup
        // offer is handed to the event thread.
        workspaceService.setChangeListener(exported -> {
            backup.workspaceChanged(exported);
            SwingUtilities.invokeLater(this::offerBackupSetup);
        });
        backup.attach(backupSource);
        if (backupUi != null) {
            backupUi.workspaceProtected();
        }
    }

    private void notifyBackupUnavailable() {
        if (backupUi != null) {
            backupUi.workspaceUnavailable();
        }
    }

    /**
     * Ignores offers queued before shutdown, or when backup or its UI is missing.
     */
    private void offerBackupSetup() {
        if (!shutDown && backup != null && backupUi != null) {
            backupUi.offerSetupAfterSavedChange(this, backup);
        }
    }

    @Override
    public void releaseForRestore() {
        // Closes the store so a restore can replace it; the panel stays on the workspace card,
        // disabled, with a warning banner, until it is reopened.
        closeService();
        notifyBackupUnavailable();
        setControlsEnabled(false);
        showBanner("Restoring a backup\u2026 The Collections workspace is closed "
                + "during the restore.", "App.warningColor");
    }

    @Override
    public void reopenAfterCancelledRestore() {
        // Reopens only when the service was released and no open is running; does nothing after
        // shutdown.
        if (!shutDown && !opening && service == null) {
            openWorkspace();
        }
    }

    private void closeService() {
        // Backup is detached before the store closes; the change listener is cleared first so
        // later changes do not reach the released source. Without an attached source only the
        // store is closed.
        if (backup != null && backupSource != null) {
            if (service != null) {
                service.setChangeListener(null);
            }
            backup.release(backupSource);
            backupSource = null;
        }
        if (service != null) {
            try {
                service.close();
            } catch (IOException closeFailure) {
                // Closing is best effort; the service is dropped either way.
            }
            // Nulled even when close failed, so later calls treat the workspace as closed.
            service = null;
        }
    }

    private void showLoadState(WorkspaceLoad load) {
        // A recovered load warns; an unsupported or unreadable load says the workspace is
        // read-only, in the error colour; any other status clears the banner.
        switch (load.getStatus()) {
            case RECOVERED_FROM_PREVIOUS:
                showBanner(load.getMessage(), "App.warningColor");
                break;
            case UNSUPPORTED_VERSION:
            case UNREADABLE:
                showBanner(load.getMessage() + " The workspace is open read-only.",
                        "App.errorColor");
                break;
            default:
                showBanner(null, null);
        }
    }

    /**
     * A null message hides the banner; a null colour key clears the style. The key names a UI
     * default, for example "App.warningColor" becomes "foreground: $App.warningColor;".
     */
    private void showBanner(String message, String colorKey) {
        if (message == null) {
            banner.setVisible(false);
            return;
        }
        banner.setText("<html>" + escape(message) + "</html>");
        banner.putClientProperty("FlatLaf.style",
                colorKey == null ? null : "foreground: $" + colorKey + ";");
        banner.setVisible(true);
    }

    // ---- creditor profiles ----

    private void manageCreditors() {
        // Profiles created here are never activated for the main generator.
        new ProfileManagerDialog(owner(), new ProfileManagementController(
                PaymentKind.DIRECT_DEBIT,
                new ActiveProfileService()), ProfileManagerDialog.CreationActivation.NEVER)
                .setVisible(true);
        // Reloads once setVisible returns, so the combo lists the profiles as they are then.
        reloadCreditors();
    }

    /**
     * Rebuilds the combo from the stored creditor profiles. CreditorSelection.resolve weighs the
     * current and remembered ids; its selected() drives the combo and its missing() drives the
     * missing-creditor banner.
     */
    private void reloadCreditors() {
        List<CreditorProfile> profiles = new ProfileStore().listCreditorProfiles();
        CreditorProfile current = selectedCreditor();
        String remembered = prefs.get(PREF_CREDITOR, null);
        CreditorSelection resolved = CreditorSelection.resolve(profiles,
                current == null ? null : current.getId(), remembered);
        // With nothing remembered, the resolved choice is stored so the next start selects the
        // same profile.
        if (remembered == null && resolved.selected() != null) {
            // Remember the implicit first choice too.
            prefs.put(PREF_CREDITOR, resolved.selected().getId());
        }
        if (resolved.missing()) {
            // The name is taken only from a profile that is still selected; when the combo was
            // already empty, the earlier name is kept.
            if (current != null) {
                missingCreditorName = current.getName();
            }
        } else {
            missingCreditorName = null;
        }
        creditorMissing = resolved.missing();
        // Repopulating fires action events; the flag makes the combo listener ignore them, and
        // finally clears it even if adding fails.
        reloadingCreditors = true;
        try {
            creditor.removeAllItems();
            for (CreditorProfile profile : profiles) {
                creditor.addItem(profile);
            }
            // This explicit selection overrides the first item that adding to an empty combo
            // selects on its own; a null resolution leaves nothing selected.
            creditor.setSelectedItem(resolved.selected());
        } finally {
            reloadingCreditors = false;
        }
        // Rebuilds the tables for the resolved creditor.
        refresh();
    }

    private CreditorProfile selectedCreditor() {
        Object item = creditor.getSelectedItem();
        return item instanceof CreditorProfile ? (CreditorProfile) item : null;
    }

    // ---- data refresh ----

    /** Rebuilds every tab from a fresh snapshot, scoped to the selected creditor. */
    private void refresh() {
        if (service == null) {
            return;
        }
        // Every table and lookup below reads this snapshot, not the live service.
        workspace = service.snapshot();
        CreditorProfile selected = selectedCreditor();
        String creditorId = selected == null ? null : selected.getId();

        // Selected ids are saved before the models change, since replacing rows clears the table
        // selections.
        String batchId = idOf(selected(batchTable, batchModel), CollectionBatch::getId);
        String exportId = idOf(selected(exportTable, exportModel), ExportRecord::getId);

        List<CollectionBatch> batches = new ArrayList<>();
        for (CollectionBatch batch : workspace.batches()) {
            // With no creditor selected the id is null, equals then keeps no rows, and the tab
            // empties.
            if (batch.getCreditorProfileId().equals(creditorId)) {
                batches.add(batch);
            }
        }
        // Most recently updated first.
        Collections.sort(batches, Comparator.comparingLong(CollectionBatch::getUpdatedAt)
                .reversed());
        List<Mandate> mandates = new ArrayList<>();
        for (Mandate mandate : workspace.mandates()) {
            if (mandate.getCreditorProfileId().equals(creditorId)) {
                mandates.add(mandate);
            }
        }
        // Sorted by lower-cased customer name; a mandate whose customer is not in the snapshot
        // sorts first under the empty name.
        Collections.sort(mandates, Comparator.comparing(m -> customerName(m).toLowerCase()));
        List<ExportRecord> exports = new ArrayList<>();
        for (ExportRecord record : workspace.exports()) {
            // Export history of an unavailable creditor is hidden, not removed.
            if (record.getCreditor() != null && creditorId != null
                    && creditorId.equals(record.getCreditor().getProfileId())) {
                exports.add(record);
            }
        }
        // Newest export first.
        Collections.sort(exports,
                Comparator.comparingLong(ExportRecord::getCreatedAt).reversed());

        refreshing = true;
        try {
            batchModel.setRows(batches);
            mandateModel.setRows(mandates);
            exportModel.setRows(exports);
            // select does nothing for a null id or an id no longer listed, leaving that table
            // without a selection.
            select(batchTable, batchModel, batchId, CollectionBatch::getId);
            select(exportTable, exportModel, exportId, ExportRecord::getId);
        } finally {
            refreshing = false;
        }
        // When the previous draft vanished or was never selected, the review summary is reset;
        // when the same draft is still selected, its review and reviewedBatchId survive the
        // refresh.
        String selectedBatchId = idOf(selected(batchTable, batchModel), CollectionBatch::getId);
        if (selectedBatchId == null || !selectedBatchId.equals(batchId)) {
            reviewedBatchId = null;
            showSelectionReview();
        }

        // Banner priority: a vanished creditor, then no creditor at all. Otherwise the banner is
        // cleared only for a writable, normally loaded workspace, so read-only and recovery
        // warnings stay visible.
        if (selected == null && creditorMissing) {
            String which = missingCreditorName == null
                    ? "The creditor profile previously used here"
                    : "The creditor profile \u201c" + missingCreditorName + "\u201d";
            showBanner(which + " is no longer available, so no creditor is selected. "
                            + "Its customers, drafts and export history are kept in the "
                            + "workspace, but cannot be used with another creditor. Choose a "
                            + "creditor above to continue.",
                    "App.warningColor");
        } else if (selected == null) {
            showBanner("Create a creditor profile (name, IBAN, BIC and creditor identifier) to "
                    + "start collecting. Use \u201cManage creditors\u2026\u201d above.",
                    "App.warningColor");
        } else if (service.getLoad().isWritable()
                && service.getLoad().getStatus()
                != WorkspaceLoad.Status.RECOVERED_FROM_PREVIOUS) {
            showBanner(null, null);
        }
        // Re-enables the controls; updateActions inside still limits each action to what the state
        // allows.
        setControlsEnabled(true);
    }

    /**
     * A mandate whose customer is not in the snapshot yields an empty name.
     */
    private String customerName(Mandate mandate) {
        Customer customer = workspace.findCustomer(mandate.getCustomerId());
        return customer == null ? "" : customer.getName();
    }

    // ---- customers workflow ----

    private void addCustomer() {
        CreditorProfile selected = selectedCreditor();
        // Requires a selected creditor and a writable, idle workspace.
        if (selected == null || !canWrite()) {
            return;
        }
        MandateDialog dialog = new MandateDialog(owner(), service, selected.getId());
        dialog.setVisible(true);
        // Only a saved dialog refreshes; cancelling leaves the tables untouched. The new mandate
        // is selected after refresh, because refresh replaced the rows.
        if (dialog.saved() != null) {
            refresh();
            select(mandateTable, mandateModel, dialog.saved().getId(), Mandate::getId);
        }
    }

    private void editSelectedCustomer() {
        Mandate mandate = selected(mandateTable, mandateModel);
        if (mandate == null || selectedCreditor() == null || !canWrite()) {
            return;
        }
        // The edit form gets the mandate, its customer from the snapshot and the service's usage
        // record for it.
        MandateDialog dialog = new MandateDialog(owner(), service, mandate,
                workspace.findCustomer(mandate.getCustomerId()), service.usageOf(mandate.getId()));
        dialog.setVisible(true);
        if (dialog.saved() != null) {
            // A saved edit can make an earlier review outdated.
            reviewedBatchId = null;
            refresh();
            select(mandateTable, mandateModel, dialog.saved().getId(), Mandate::getId);
            // The batch selection did not change, so refresh kept the review card; these calls
            // reset it now that reviewedBatchId is cleared.
            showSelectionReview();
            updateActions();
        }
    }

    private void removeSelectedCustomer() {
        Mandate mandate = selected(mandateTable, mandateModel);
        if (mandate == null || selectedCreditor() == null || !canWrite()) {
            return;
        }
        // Label such as "name (reference)", used in the confirmation below.
        String label = customerName(mandate) + " (" + mandate.getReference() + ")";
        // A used mandate goes straight to the service without the confirmation; a refusal is shown
        // as a warning.
        if (service.usageOf(mandate.getId()).isUsed()) {
            // The service decides what happens to a mandate already used in a collection.
            try {
                service.removeCustomerWithMandate(mandate.getId());
            } catch (CollectionValidationException | IOException e) {
                AppDialogs.show(this, "Customer not removed", e.getMessage(),
                        AppDialogs.Kind.WARNING);
            }
            // Refreshes whether or not removal succeeded.
            refresh();
            return;
        }
        // The confirmation states the mandate is unused, which the usage check above has
        // established.
        int answer = AppDialogs.confirm(this, "Remove customer",
                "Remove " + label + " and its mandate from the Collections workspace? "
                        + "It is not used in any collection. This cannot be undone.",
                AppDialogs.Kind.WARNING, JOptionPane.OK_CANCEL_OPTION);
        if (answer != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            service.removeCustomerWithMandate(mandate.getId());
        } catch (CollectionValidationException | IOException e) {
            AppDialogs.show(this, "Customer not removed", e.getMessage(), AppDialogs.Kind.ERROR);
        }
        // Refreshes on success and on failure alike.
        refresh();
    }

    // ---- bulk import ----

    /**
     * Reads the chosen file on a background thread and hands the resulting table to the
     * mapping dialog.
     */
    private void importCustomers() {
        CreditorProfile selected = selectedCreditor();
        if (selected == null || !canWrite()) {
            return;
        }
        // The reader is checked before the file chooser, so no file is picked when import is
        // unavailable.
        CustomerImportFileReader reader = importFileReader();
        if (reader == null) {
            AppDialogs.show(this, "Import unavailable",
                    "Customer import is available from the main SEPA Generator window.",
                    AppDialogs.Kind.INFO);
            return;
        }
        // Picking a file also remembers its folder, even when reading it fails later.
        File file = chooseImportFile(this, "Import customers and mandates");
        if (file == null) {
            return;
        }
        // Busy disables the writing actions, and the creditor combo, while the file is read.
        setBusy(true);
        new SwingWorker<CustomerImportTable, Void>() {
            @Override
            protected CustomerImportTable doInBackground() throws Exception {
                return reader.readCustomerImportTable(file.getAbsolutePath());
            }

            @Override
            protected void done() {
                setBusy(false);
                CustomerImportTable table;
                try {
                    table = get();
                } catch (InterruptedException | ExecutionException e) {
                    // An InterruptedException has no cause and is shown itself; otherwise the
                    // wrapped failure's message is shown.
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    AppDialogs.show(CollectionsPanel.this, "File not read",
                            file.getName() + " could not be read.\n" + cause.getMessage(),
                            AppDialogs.Kind.ERROR);
                    return;
                }
                // Continues on the event thread with the creditor captured before the read began.
                showImportDialog(selected, file, table);
            }
        }.execute();
    }

    /**
     * Opens the mapping dialog for a read table and reports the outcome. An empty table
     * stops here with a message. The workspace may have closed while the file was read,
     * in which case nothing happens.
     */
    private void showImportDialog(CreditorProfile selected, File file,
            CustomerImportTable table) {
        // Returns when the workspace closed or shut down while the file was being read.
        if (service == null || shutDown) {
            return;
        }
        // A table with no data rows stops here with guidance instead of opening an empty mapping
        // dialog.
        if (table.getRows().isEmpty()) {
            AppDialogs.show(this, "Nothing to import",
                    file.getName() + " has a header row but no customer rows.\n"
                            + "Add one row per mandate below the header, then import "
                            + "the file again.",
                    AppDialogs.Kind.INFO);
            return;
        }
        CustomerImportDialog dialog = new CustomerImportDialog(owner(), service,
                selected.getId(), CollectionsFormat.creditorLabel(selected), file.getName(),
                table, new CustomerImportMappingPreferences(prefs));
        dialog.setVisible(true);
        CustomerImportResult result = dialog.result();
        // A null result means the dialog closed without importing; nothing is refreshed.
        if (result == null) {
            return;
        }
        // Reviews were computed against the workspace as it was, not as it now is.
        reviewedBatchId = null;
        refresh();
        showSelectionReview();
        updateActions();
        AppDialogs.show(this, "Import complete",
                importSummary(result.getCreatedCustomers(), result.getCreatedMandates(),
                        result.getUpdatedMandates()),
                AppDialogs.Kind.INFO);
    }

    /**
     * Names exactly what happened: "nothing was changed" only when it was true, and a
     * sentence otherwise.
     */
    static String importSummary(int createdCustomers, int createdMandates, int updatedMandates) {
        // New customers alone count as no change: (2, 0, 0) still reads "Nothing was changed.".
        // Example: (1, 3, 2) gives "3 mandates added (1 new customer), 2 mandates updated." and
        // (0, 0, 1) gives "1 mandate updated.".
        if (createdMandates == 0 && updatedMandates == 0) {
            return "Nothing was changed.";
        }
        StringBuilder text = new StringBuilder();
        if (createdMandates > 0) {
            text.append(count(createdMandates, "mandate")).append(" added");
            if (createdCustomers > 0) {
                text.append(" (").append(count(createdCustomers, "new customer"))
                        .append(')');
            }
        }
        // The comma is added only when the added part came first.
        if (updatedMandates > 0) {
            text.append(text.length() > 0 ? ", " : "")
                    .append(count(updatedMandates, "mandate")).append(" updated");
        }
        return text.append('.').toString();
    }

    private static String count(int count, String noun) {
        // The noun gets an "s" for every count except exactly 1, so 0 gives "0 mandates".
        return count + " " + noun + (count == 1 ? "" : "s");
    }

    /**
     * Shown after the template is saved, inside the confirmation that offers to open it.
     */
    static final String TEMPLATE_INSTRUCTIONS =
            "Add one row per signed mandate. Customer name, mandate reference, debtor "
            + "IBAN and signature date are required. Keep the commas between columns "
            + "(or save from Excel as .xlsx or \u201cCSV UTF-8\u201d), then choose Import\u2026.";

    /** Saves the customer and mandate import template. */
    private void saveCustomerTemplate() {
        saveTemplate(this, "Save customer and mandate template",
                "collections-customers-mandates-template.csv",
                CustomerImportTemplate.csv(), TEMPLATE_INSTRUCTIONS);
    }

    /**
     * Saves an input template and tells the user what to do with it next.
     *
     * @param instructions how to fill it in, shown once the file is saved
     */
    void saveTemplate(Component parent, String title, String fileName, byte[] csvContent,
            String instructions) {
        // Starts in the remembered import folder only if it still exists as a directory; otherwise
        // JFileChooser uses its default folder.
        String lastDir = prefs.get(PREF_IMPORT_DIR, null);
        File startDir = lastDir == null ? null : new File(lastDir);
        JFileChooser chooser = new JFileChooser(startDir != null && startDir.isDirectory()
                ? startDir : null);
        chooser.setDialogTitle(title);
        // Prefills the suggested name inside the chooser's starting folder.
        chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), fileName));
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File target = chooser.getSelectedFile();
        // The chooser does not ask about existing files, so replacing one is confirmed here.
        if (target.exists()) {
            int overwrite = AppDialogs.confirm(parent, "Replace file?",
                    "\"" + target.getName() + "\" already exists. Replace it?",
                    AppDialogs.Kind.WARNING, JOptionPane.YES_NO_OPTION);
            if (overwrite != JOptionPane.YES_OPTION) {
                return;
            }
        }
        try {
            InputTemplates.write(csvContent, target.toPath());
        } catch (IOException e) {
            AppDialogs.show(parent, "Template not saved",
                    "The template could not be saved:\n\n" + e.getMessage(),
                    AppDialogs.Kind.ERROR);
            return;
        }
        // The folder is remembered only after the template was written.
        if (target.getParentFile() != null) {
            prefs.put(PREF_IMPORT_DIR, target.getParentFile().getAbsolutePath());
        }
        // Opening the file is offered only after a successful write.
        int open = AppDialogs.confirm(parent, "Template saved",
                "Template saved to:\n" + target.getAbsolutePath() + "\n\n"
                        + instructions + "\n\nOpen it now?",
                AppDialogs.Kind.SUCCESS, JOptionPane.YES_NO_OPTION);
        if (open == JOptionPane.YES_OPTION) {
            ExternalLinks.openFile(target, parent);
        }
    }

    /** Writes the customer import template to {@code target}. */
    static void writeCustomerTemplate(Path target) throws IOException {
        InputTemplates.write(CustomerImportTemplate.csv(), target);
    }

    /**
     * The reader supplied by the embedding application; may be null.
     */
    CustomerImportFileReader importFileReader() {
        return importReader;
    }

    Preferences preferences() {
        return prefs;
    }

    /**
     * Chooses a CSV or Excel file, starting in the last import directory, and remembers
     * the directory of the chosen file.
     */
    File chooseImportFile(Component parent, String title) {
        // Starts in the remembered import folder when it is still a directory; otherwise in
        // JFileChooser's default folder.
        String lastDir = prefs.get(PREF_IMPORT_DIR, null);
        File startDir = lastDir == null ? null : new File(lastDir);
        JFileChooser chooser = new JFileChooser(startDir != null && startDir.isDirectory()
                ? startDir : null);
        chooser.setDialogTitle(title);
        // Filters by extension only; the chooser does not check file contents.
        chooser.setFileFilter(new FileNameExtensionFilter("CSV or Excel (*.csv, *.xls, *.xlsx)",
                "csv", "xls", "xlsx"));
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        // The folder is remembered as soon as a file is approved; a null return means the chooser
        // was cancelled.
        if (file.getParentFile() != null) {
            prefs.put(PREF_IMPORT_DIR, file.getParentFile().getAbsolutePath());
        }
        return file;
    }

    // ---- draft workflow ----

    private void openDraftEditor(CollectionBatch draft) {
        openDraftEditor(draft, null);
    }

    /**
     * Opens the editor on a draft, optionally focusing one mandate's payment row
     * (the "Edit" action of an issue that points at it). A new draft without
     * active mandates is refused with a clear pointer to Customers & Mandates.
     */
    private void openDraftEditor(CollectionBatch draft, String focusMandateId) {
        CreditorProfile selected = selectedCreditor();
        if (selected == null || !canWrite()) {
            return;
        }
        // Only a new draft needs active mandates; an existing draft opens regardless. The count
        // uses the last snapshot, and the view switches to Customers & Mandates at tab index 1.
        if (draft == null && activeMandateCount(selected.getId()) == 0) {
            AppDialogs.show(this, "No active mandates",
                    "Add the customers and their signed mandates first, in Customers & Mandates.",
                    AppDialogs.Kind.INFO);
            tabs.setSelectedIndex(1);
            return;
        }
        // The editor receives this panel, the service and the current snapshot.
        CollectionDraftDialog dialog = new CollectionDraftDialog(owner(), this, service,
                workspace, selected.getId(), draft);
        // focusMandate receives null for an ordinary open.
        dialog.focusMandate(focusMandateId);
        showDraftDialog(dialog);
    }

    private void repeatSelectedCollection() {
        repeatCollection(selected(batchTable, batchModel));
    }

    /**
     * Prepares a draft from every payment of the selected exported collection. The source remains
     * untouched; changes are possible only after the copy has been explicitly saved as a new draft.
     */
    private void repeatCollection(CollectionBatch batch) {
        // Only an exported batch is repeated, and only in a writable, idle workspace.
        if (batch == null || batch.getStatus() != BatchStatus.EXPORTED || !canWrite()) {
            return;
        }
        RepeatPlan plan;
        try {
            // planRepeat may refuse with a validation message, which is shown as a warning.
            plan = service.planRepeat(batch.getId());
        } catch (CollectionValidationException e) {
            AppDialogs.show(this, "Cannot repeat this collection", e.getMessage(),
                    AppDialogs.Kind.WARNING);
            return;
        }
        showDraftDialog(CollectionDraftDialog.forRepeat(owner(), this, service, workspace, plan));
    }

    /**
     * Only a saved dialog changes the panel: the review is reset, the Collections tab shown and
     * the saved batch selected. Cancelling changes nothing.
     */
    private void showDraftDialog(CollectionDraftDialog dialog) {
        dialog.setVisible(true);
        if (dialog.saved() != null) {
            reviewedBatchId = null;
            refresh();
            // Back to the Collections tab, since the editor may have been opened from elsewhere.
            tabs.setSelectedIndex(0);
            select(batchTable, batchModel, dialog.saved().getId(), CollectionBatch::getId);
            showSelectionReview();
            updateActions();
        }
    }

    private int activeMandateCount(String creditorId) {
        int count = 0;
        for (Mandate mandate : workspace.mandates()) {
            // Counts mandates of this creditor that are ACTIVE in the last snapshot; an empty or
            // unknown creditor gives 0.
            if (mandate.getCreditorProfileId().equals(creditorId)
                    && mandate.getStatus() == MandateStatus.ACTIVE) {
                count++;
            }
        }
        return count;
    }

    private void deleteSelectedDraft() {
        CollectionBatch batch = selected(batchTable, batchModel);
        // Only drafts are deleted, and only in a writable, idle workspace.
        if (batch == null || batch.getStatus() != BatchStatus.DRAFT || !canWrite()) {
            return;
        }
        int answer = AppDialogs.confirm(this, "Delete draft",
                "Delete the draft \u201c" + batch.getName() + "\u201d? "
                        + "Customers and mandates are kept.",
                AppDialogs.Kind.WARNING, JOptionPane.OK_CANCEL_OPTION);
        if (answer != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            service.deleteDraft(batch.getId());
        } catch (CollectionValidationException | IOException e) {
            AppDialogs.show(this, "Draft not deleted", e.getMessage(), AppDialogs.Kind.ERROR);
        }
        // Refreshes whether or not deletion succeeded.
        refresh();
    }

    /**
     * Reviews the selected draft on a background thread. When the same draft is unchanged
     * since its last review, the cached report is shown again instead.
     */
    private void reviewSelectedDraft() {
        CollectionBatch batch = selected(batchTable, batchModel);
        // Only a draft is reviewed, and not while another task runs.
        if (batch == null || batch.getStatus() != BatchStatus.DRAFT || busy) {
            return;
        }
        // All four must hold: a stored report, this draft is the reviewed one, the report names
        // it, and the report's update time equals the draft's. A draft whose update time differs
        // gets a fresh review.
        if (lastReview != null && batch.getId().equals(reviewedBatchId)
                && lastReview.getBatchId().equals(batch.getId())
                && lastReview.getBatchUpdatedAt() == batch.getUpdatedAt()) {
            // Same draft, unchanged since it was reviewed: reopen the existing report.
            showReviewDialog(lastReview);
            return;
        }
        // Cleared before the worker starts, so a failed review leaves no stale report, Generate
        // stays disabled and a duplicate must be confirmed again.
        reviewedBatchId = null;
        lastReview = null;
        duplicateAcknowledged = false;
        setBusy(true);
        // Replaces the card text while the review runs; this also hides any result card.
        setReview("Reviewing\u2026", "<html>Checking the payments and the XML"
                + " against the official schema.</html>", null);
        new SwingWorker<CollectionReview, Void>() {
            @Override
            protected CollectionReview doInBackground() throws Exception {
                return service.reviewDraft(batch.getId());
            }

            @Override
            protected void done() {
                setBusy(false);
                try {
                    CollectionReview result = get();
                    lastReview = result;
                    // Takes the id from the report itself.
                    reviewedBatchId = result.getBatchId();
                    showReviewSummary(result);
                    updateActions();
                    // A fresh review opens the dialog at once; the cached path above reopens it
                    // without a worker.
                    showReviewDialog(result);
                } catch (InterruptedException | ExecutionException e) {
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    // String.valueOf turns a missing message into the text "null".
                    setReview("Review not completed",
                            "<html>" + escape(String.valueOf(cause.getMessage()))
                                    + "</html>", "App.errorColor");
                    updateActions();
                }
            }
        }.execute();
    }

    /**
     * Opens the review in its own window and acts on what the user chose there.
     */
    private void showReviewDialog(CollectionReview result) {
        // The dialog receives the current duplicate confirmation and whether the workspace can be
        // written.
        CollectionReviewDialog dialog = new CollectionReviewDialog(owner(), result,
                duplicateAcknowledged, canWrite());
        dialog.setVisible(true);
        // Keep the duplicate confirmation given in the dialog.
        duplicateAcknowledged = dialog.duplicateAcknowledged();
        // The summary is redrawn because the confirmation may have changed in the dialog.
        showReviewSummary(result);
        updateActions();
        // Generating still asks for a destination before any XML is written.
        if (dialog.outcome() == CollectionReviewDialog.Outcome.GENERATE) {
            generateSelectedDraft();
        } else if (dialog.outcome() == CollectionReviewDialog.Outcome.EDIT) {
            // Looked up in the snapshot by the report's id; only a batch still in draft state
            // opens the editor, focused on the mandate chosen in the dialog.
            CollectionBatch batch = workspace.findBatch(result.getBatchId());
            if (batch != null && batch.getStatus() == BatchStatus.DRAFT) {
                openDraftEditor(batch, dialog.editMandateId());
            }
        }
    }

    /**
     * Summarises the review in the panel.
     */
    private void showReviewSummary(CollectionReview result) {
        // Counted only to word the summary's last sentence.
        int warnings = result.findings(ReviewFinding.Severity.WARNING).size();
        StringBuilder body = new StringBuilder("<html>")
                .append(escape(ReviewPresentation.creditorLine(result))).append("<br>")
                .append(escape(ReviewPresentation.collectionLine(result))).append("<br><b>")
                .append(escape(ReviewPresentation.totalsLine(result))).append("</b><br>");
        // Message priority: errors first, then an unconfirmed duplicate, then the warning count.
        if (result.hasErrors()) {
            body.append("Choose \u201cReview\u201d to see what to correct.");
        } else if (result.requiresDuplicateAcknowledgement() && !duplicateAcknowledged) {
            // Until confirmed, a possible duplicate blocks generation.
            body.append("Possible duplicate collection: choose \u201cReview\u201d to check and "
                    + "confirm it before generating.");
        } else {
            body.append(warnings == 0 ? "No warnings. "
                            : "Choose \u201cReview\u201d to see the "
                                    + ReviewPresentation.plural(warnings, "warning") + ". ")
                    .append("The XML is checked against the official schema before it is "
                            + "saved.");
        }
        // A backup note appears only when a backup service exists and BackupStatusText has a note
        // for its current status.
        String backupNote = backup == null ? null : BackupStatusText.reviewNote(backup.status());
        if (backupNote != null) {
            body.append("<br>").append(escape(backupNote));
        }
        // Title and colour come from ReviewPresentation for the same report.
        setReview(ReviewPresentation.status(result), body.append("</html>").toString(),
                ReviewPresentation.statusColorKey(result));
    }

    /**
     * A draft can be generated only after it has been reviewed. Delegates to
     * {@link ReviewPresentation#canGenerate} so a duplicate warning stays a block
     * until it is confirmed.
     */
    private boolean readyToGenerate(CollectionBatch batch) {
        // Update times are not compared here; generateSelectedDraft checks them before exporting.
        return batch != null && batch.getId().equals(reviewedBatchId) && lastReview != null
                && lastReview.getBatchId().equals(batch.getId())
                && ReviewPresentation.canGenerate(lastReview, duplicateAcknowledged);
    }

    /**
     * Exports the reviewed draft to a chosen destination on a background thread.
     */
    private void generateSelectedDraft() {
        CollectionBatch batch = selected(batchTable, batchModel);
        if (!readyToGenerate(batch) || !canWrite()) {
            return;
        }
        // A draft changed after its review is caught here and sent back to review before any file
        // is chosen.
        if (lastReview.getBatchUpdatedAt() != batch.getUpdatedAt()) {
            // The draft changed after its review; ask for a new review.
            reviewedBatchId = null;
            lastReview = null;
            showSelectionReview();
            updateActions();
            AppDialogs.show(this, "Review again",
                    "This draft changed after it was reviewed. Choose \u201cReview\u201d again "
                            + "before generating the XML.", AppDialogs.Kind.INFO);
            return;
        }
        // The destination is chosen before any work; cancelling leaves the review and its summary
        // in place.
        File destination = chooseDestination(ExportFileNames.suggested(true));
        if (destination == null) {
            return;
        }
        setBusy(true);
        // Shows progress on the review card, which also hides any earlier result.
        setReview("Generating\u2026", "", null);
        new SwingWorker<ExportOutcome, Void>() {
            @Override
            protected ExportOutcome doInBackground() throws Exception {
                return service.exportDraft(batch.getId(), destination.toPath());
            }

            @Override
            protected void done() {
                setBusy(false);
                // Any earlier review is stale after an export attempt.
                reviewedBatchId = null;
                lastReview = null;
                duplicateAcknowledged = false;
                try {
                    showExportOutcome(get(), destination);
                } catch (InterruptedException | ExecutionException e) {
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    // Refresh runs before the error text, since refresh may reset the review card;
                    // setting the error afterwards keeps it visible.
                    refresh();
                    // Validation failures list their issues, at most 12 with a count of the rest;
                    // other failures show the message.
                    if (cause instanceof CollectionValidationException) {
                        setReview("XML not generated",
                                issuesHtml(((CollectionValidationException) cause).getIssues()),
                                "App.errorColor");
                    } else {
                        setReview("XML not generated", "<html>"
                                + escape(String.valueOf(cause.getMessage())) + "</html>",
                                "App.errorColor");
                    }
                }
            }
        }.execute();
    }

    private void showExportOutcome(ExportOutcome outcome, File destination) {
        // Refresh first so the new export record is in the snapshot, then reselect the batch,
        // whose selection listener rewrites the review card, then show the result, which replaces
        // that card.
        refresh();
        select(batchTable, batchModel, outcome.getRecord().getBatchId(), CollectionBatch::getId);
        showResult(ExportResultView.of(outcome, destination));
    }

    /**
     * Presents the generated file on the shared generator card.
     */
    private void showResult(ExportResultView view) {
        // Recorded before the card changes, so Save copy acts on this view.
        shownResult = view;
        view.applyTo(resultCard);
        String detail = view.pendingDetailHtml();
        resultDetail.setText(detail == null ? "" : detail);
        // The detail line shows only when the view has pending-detail HTML.
        resultDetail.setVisible(detail != null);
        resultSecondary.setText(htmlText(view.secondaryText()));
        // "Save copy" exists only where nothing reached disk yet; the card already
        // carries open and show-in-folder once it did.
        resultSaveCopy.setVisible(!view.isSaved());
        // Swaps the cards; setReview reverses this.
        reviewCard.setVisible(false);
        resultCard.setVisible(true);
        updateActions();
        resultCard.revalidate();
        resultCard.repaint();
        // Move focus to the card title so the change of state is noticed.
        SwingUtilities.invokeLater(() -> resultCard.getTitleLabel().requestFocusInWindow());
    }

    /**
     * Saves the shown export, which was not saved yet, to a chosen destination.
     */
    private void saveCopyOfShownResult() {
        ExportResultView view = shownResult;
        // Only an unsaved result is copied, and only in a writable, idle workspace.
        if (view == null || view.isSaved() || !canWrite()) {
            return;
        }
        // The record is found in the snapshot by the view's export id; no record means nothing to
        // copy.
        ExportRecord record = workspace.findExport(view.exportId());
        if (record == null) {
            return;
        }
        // The suggested name uses the export's creation time.
        File destination = chooseDestination(ExportFileNames.suggested(true,
                record.getCreatedAt()));
        if (destination == null) {
            return;
        }
        try {
            // Runs on the event thread, not on a worker.
            ExportOutcome outcome = service.saveCopyOfOriginal(record.getId(),
                    destination.toPath());
            refresh();
            // The card reflects whether this save succeeded.
            showResult(ExportResultView.of(outcome, destination));
            if (!outcome.isSavedToDestination()) {
                AppDialogs.show(this, "Copy not saved", outcome.getDestinationProblem(),
                        AppDialogs.Kind.WARNING);
            }
        } catch (IOException e) {
            AppDialogs.show(this, "Copy not saved", e.getMessage(), AppDialogs.Kind.ERROR);
        }
    }

    // ---- export history actions ----

    /** Presents the saved collection details in a dedicated dialog. */
    private void showSelectedExportDetails() {
        ExportRecord record = selected(exportTable, exportModel);
        // Needs a selection and an open, idle service; the workspace does not have to be writable.
        if (record == null || service == null || busy) {
            return;
        }
        exportDetailsOpener.accept(record);
    }

    /** Opens the saved file, asking first when it no longer matches what was generated. */
    private void openSelectedExportFile() {
        SavedExportFile saved = SavedExportFile.verify(selected(exportTable, exportModel));
        // ORIGINAL opens directly, CHANGED opens only after the user confirms the problem text,
        // and any other state only explains why the file cannot open.
        switch (saved.state()) {
            case ORIGINAL:
                ExternalLinks.openFile(saved.file(), this);
                return;
            case CHANGED:
                int answer = AppDialogs.confirm(this, "File has changed", saved.problem(),
                        AppDialogs.Kind.WARNING, JOptionPane.YES_NO_OPTION);
                if (answer == JOptionPane.YES_OPTION) {
                    ExternalLinks.openFile(saved.file(), this);
                }
                return;
            default:
                AppDialogs.show(this, "Cannot open XML", saved.problem(), AppDialogs.Kind.INFO);
        }
    }

    /** Shows the saved file in its folder. */
    private void showSelectedExportFile() {
        SavedExportFile saved = SavedExportFile.locate(selected(exportTable, exportModel));
        // Only a file in ORIGINAL state is shown in its folder; any other state reports the
        // problem text.
        if (saved.state() != SavedExportFile.State.ORIGINAL) {
            AppDialogs.show(this, "Cannot show file", saved.problem(), AppDialogs.Kind.INFO);
            return;
        }
        ExternalLinks.showInFolder(saved.file(), this);
    }

    /** Recovers the engine's stored bytes to another destination; it cannot regenerate them. */
    private void saveCopyOfSelectedExport() {
        ExportRecord record = selected(exportTable, exportModel);
        // Copying needs a writable, idle workspace.
        if (record == null || !canWrite()) {
            return;
        }
        // The suggested name uses the export's creation time.
        File destination = chooseDestination(ExportFileNames.suggested(true,
                record.getCreatedAt()));
        if (destination == null) {
            return;
        }
        try {
            ExportOutcome outcome = service.saveCopyOfOriginal(record.getId(), destination.toPath());
            // A copy that reached disk says where; otherwise the service's destination problem is
            // shown as a warning.
            if (outcome.isSavedToDestination()) {
                if (shownResult != null && !shownResult.isSaved()
                        && shownResult.exportId().equals(record.getId())) {
                    // The card must stop reporting the earlier unsaved state of this export.
                    showResult(ExportResultView.of(outcome, destination));
                }
                AppDialogs.show(this, "Copy saved", "The original XML was saved to\n"
                        + destination.getAbsolutePath(), AppDialogs.Kind.SUCCESS);
            } else {
                AppDialogs.show(this, "Copy not saved", outcome.getDestinationProblem(),
                        AppDialogs.Kind.WARNING);
            }
        } catch (IOException e) {
            AppDialogs.show(this, "Copy not saved", e.getMessage(), AppDialogs.Kind.ERROR);
        }
        // Refreshes on every path once a destination was chosen.
        refresh();
    }

    /** Toggles the user's own upload note; this is not a bank confirmation. */
    private void toggleUploadedMark() {
        ExportRecord record = selected(exportTable, exportModel);
        if (record == null || !canWrite()) {
            return;
        }
        try {
            // Flips the stored flag of the selected record; a RuntimeException is caught as well
            // and reported like an I/O failure.
            service.setUploadReported(record.getId(), !record.isUploadReported());
        } catch (IOException | RuntimeException e) {
            AppDialogs.show(this, "Not updated", String.valueOf(e.getMessage()),
                    AppDialogs.Kind.ERROR);
        }
        refresh();
        // The row is reselected by id after the refresh.
        select(exportTable, exportModel, record.getId(), ExportRecord::getId);
        updateActions();
    }

    private File chooseDestination(String suggestedName) {
        String lastDir = prefs.get(PREF_EXPORT_DIR, null);
        File startDir = lastDir == null ? null : new File(lastDir);
        JFileChooser chooser = new JFileChooser(startDir != null && startDir.isDirectory()
                ? startDir : null);
        chooser.setDialogTitle("Save collection XML");
        chooser.setFileFilter(new FileNameExtensionFilter("SEPA XML (*.xml)", "xml"));
        // Prefills the suggested name inside the chooser's starting folder.
        chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), suggestedName));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        // ".xml" is appended when missing, ignoring case. Example: "march" becomes "march.xml",
        // while "MARCH.XML" is kept.
        if (!file.getName().toLowerCase().endsWith(".xml")) {
            file = new File(file.getParentFile(), file.getName() + ".xml");
        }
        // The folder is remembered before the replace prompt, so declining the replacement still
        // updates it.
        if (file.getParentFile() != null) {
            prefs.put(PREF_EXPORT_DIR, file.getParentFile().getAbsolutePath());
        }
        // The chooser does not ask about existing files, so replacing one is confirmed here;
        // declining returns null like a cancel.
        if (file.exists()) {
            int answer = AppDialogs.confirm(this, "Replace file",
                    file.getName() + " already exists. Replace it?", AppDialogs.Kind.WARNING,
                    JOptionPane.YES_NO_OPTION);
            if (answer != JOptionPane.YES_OPTION) {
                return null;
            }
        }
        return file;
    }

    // ---- review panel ----

    private void showSelectionReview() {
        CollectionBatch batch = selected(batchTable, batchModel);
        // Three cases set the card. A reviewed draft matches none of them and keeps its summary.
        if (batch == null) {
            setReview("Review & Export", "<html>Select a draft collection, then choose "
                    + "\u201cReview\u201d to check it before generating the XML file.</html>",
                    null);
        } else if (batch.getStatus() == BatchStatus.EXPORTED) {
            // The export record may be missing from the snapshot; the date is then left out of the
            // sentence.
            ExportRecord record = workspace.findExport(batch.getExportId());
            setReview("Exported", "<html>This collection was generated"
                    + (record == null ? "" : " on " + escape(
                            CollectionsFormat.timestamp(record.getCreatedAt())))
                    + " and can no longer be changed. Its original XML is kept in Export"
                    + " History. To collect again, choose \u201cRepeat as new collection\u201d.</html>",
                    null);
        } else if (!batch.getId().equals(reviewedBatchId)) {
            // One line reads "1 payment"; any other count, including 0, reads "payments".
            setReview("Draft \u00b7 " + batch.getName(),
                    "<html>" + batch.getLines().size() + (batch.getLines().size() == 1
                            ? " payment" : " payments") + " \u00b7 "
                            + escape(CollectionsFormat.euros(batch.total()))
                            + ". Choose \u201cReview\u201d to check it before generating the"
                            + " XML file.</html>", null);
        }
    }

    /** Shows a review note, hiding the generator card if a result was on it. */
    private void setReview(String title, String bodyHtml, String colorKey) {
        // Clears shownResult and hides the result card, so any text set here replaces a shown
        // result.
        shownResult = null;
        resultCard.setVisible(false);
        reviewCard.setVisible(true);
        reviewTitle.setText(title);
        reviewTitle.putClientProperty("FlatLaf.style",
                colorKey == null ? null : "foreground: $" + colorKey + ";");
        reviewBody.setText(bodyHtml);
    }

    // ---- state and helpers ----

    private boolean canWrite() {
        // Writing needs an open, writable service and no running task.
        return service != null && service.isWritable() && !busy;
    }

    private void setBusy(boolean value) {
        // CriticalOperations hears only real transitions, so repeated setBusy(false) calls do not
        // finish an operation twice.
        if (value != busy) {
            if (value) {
                CriticalOperations.started();
            } else {
                CriticalOperations.finished();
            }
        }
        busy = value;
        // A wait cursor communicates "working" without disabling the whole panel;
        // the individual buttons do that where it matters.
        setCursor(value ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
        updateActions();
    }

    /**
     * creditor and creditorProfiles are set here and then overwritten by updateActions, which ties
     * them to an open, idle service.
     */
    private void setControlsEnabled(boolean enabled) {
        creditor.setEnabled(enabled);
        creditorProfiles.setEnabled(enabled);
        tabs.setEnabled(enabled);
        updateActions();
    }

    private void updateActions() {
        boolean hasCreditor = selectedCreditor() != null;
        // Most writing actions also need a selected creditor.
        boolean writable = canWrite() && hasCreditor;
        CollectionBatch batch = selected(batchTable, batchModel);
        boolean draft = batch != null && batch.getStatus() == BatchStatus.DRAFT;

        newCollection.setEnabled(writable);
        editDraft.setEnabled(writable && draft);
        deleteDraft.setEnabled(writable && draft);
        // Repeat is enabled only for an exported batch.
        repeatCollection.setEnabled(writable && batch != null
                && batch.getStatus() == BatchStatus.EXPORTED);
        review.setEnabled(writable && draft);
        // Generate also needs a standing review that allows generation.
        generate.setEnabled(writable && draft && readyToGenerate(batch));

        addCustomer.setEnabled(writable);
        boolean customerSelected = selected(mandateTable, mandateModel) != null;
        editCustomer.setEnabled(writable && customerSelected);
        removeCustomer.setEnabled(writable && customerSelected);
        importCustomers.setEnabled(writable);

        boolean exportSelected = selected(exportTable, exportModel) != null;
        ExportRecord selectedExport = selected(exportTable, exportModel);
        // Relabels the mark button to match the selected record's current flag.
        markUploaded.setText(selectedExport != null && selectedExport.isUploadReported()
                ? CLEAR_UPLOADED : MARK_UPLOADED);
        // The mark and the copy need a writable, idle workspace but no creditor; details, open and
        // show need only an open, idle service, so they also work read-only.
        markUploaded.setEnabled(canWrite() && exportSelected);
        saveCopy.setEnabled(canWrite() && exportSelected);
        exportDetails.setEnabled(service != null && !busy && exportSelected);
        openExportFile.setEnabled(service != null && !busy && exportSelected);
        showExportFile.setEnabled(service != null && !busy && exportSelected);
        // Repeat from history needs the export's batch to be in the snapshot and still marked
        // exported.
        CollectionBatch exportedBatch = selectedExport == null ? null
                : workspace.findBatch(selectedExport.getBatchId());
        historyRepeat.setEnabled(writable && exportedBatch != null
                && exportedBatch.getStatus() == BatchStatus.EXPORTED);
        // Enabled state only; showResult decides whether this button is visible.
        resultSaveCopy.setEnabled(canWrite());

        // The creditor controls depend only on an open, idle workspace, so a missing
        // creditor can always be resolved.
        creditor.setEnabled(service != null && !busy);
        creditorProfiles.setEnabled(service != null && !busy);
    }

    static String issuesHtml(List<CollectionIssue> issues, int widthPx) {
        // Fixed pixel width, for labels that do not wrap otherwise.
        return issuesHtml(issues, "<div style='width:" + widthPx + "px'>");
    }

    /** No pixel width: for the scrollable review dialog, which has no fixed content width. */
    static String issuesHtml(List<CollectionIssue> issues) {
        return issuesHtml(issues, "<div>");
    }

    private static String issuesHtml(List<CollectionIssue> issues, String openDiv) {
        // Lists at most 12 issues as bullets. Example: 15 issues give 12 bullets then "… and 3
        // more."; exactly 12 give all 12 with no tail, since the check trips only on a 13th issue.
        StringBuilder html = new StringBuilder("<html>").append(openDiv);
        int shown = 0;
        for (CollectionIssue issue : issues) {
            if (shown++ == 12) {
                html.append("\u2026 and ").append(issues.size() - 12).append(" more.");
                break;
            }
            html.append("\u2022 ").append(escape(issue.getMessage())).append("<br>");
        }
        return html.append("</div></html>").toString();
    }

    static String wrapHtml(String text, int widthPx) {
        // Escapes the text, so newlines become line breaks, and wraps it at the given width.
        return "<html><div style='width:" + widthPx + "px'>" + escape(text) + "</div></html>";
    }

    static String htmlText(String text) {
        // Null or empty text gives an empty string rather than an empty html block.
        return text == null || text.isEmpty() ? "" : "<html>" + escape(text) + "</html>";
    }

    static String escape(String text) {
        if (text == null) {
            return "";
        }
        // & is replaced first, so the entities added afterwards are not escaped again; newline
        // becomes <br> last, so that tag stays markup. Only &, <, > and newlines are converted.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\n", "<br>");
    }

    private static <T> T selected(JTable table, ListTableModel<T> model) {
        int view = table.getSelectedRow();
        // Converts the sorted view row to the model row; returns null when nothing is selected.
        return view < 0 ? null : model.rowAt(table.convertRowIndexToModel(view));
    }

    private static <T> String idOf(T row, Function<T, String> id) {
        // Returns null for a null row.
        return row == null ? null : id.apply(row);
    }

    private static <T> void select(JTable table, ListTableModel<T> model, String id,
            Function<T, String> idOf) {
        // A null id leaves the current selection untouched.
        if (id == null) {
            return;
        }
        for (int i = 0; i < model.getRowCount(); i++) {
            // Searches in model order and converts the hit to its view row; selecting fires the
            // table's selection listener unless refreshing is set.
            if (id.equals(idOf.apply(model.rowAt(i)))) {
                int view = table.convertRowIndexToView(i);
                table.getSelectionModel().setSelectionInterval(view, view);
                // Scrolls the first cell of the row into view.
                table.scrollRectToVisible(table.getCellRect(view, 0, true));
                return;
            }
        }
    }

    // ---- table models ----

    private ListTableModel<CollectionBatch> batchModel() {
        ListTableModel<CollectionBatch> model = new ListTableModel<>();
        model.column("Collection", CollectionBatch::getName);
        model.column("Collection date", b -> CollectionsFormat.date(b.getCollectionDate()));
        // Returns an Integer, so this column reports Integer.class and sorts numerically.
        model.column("Payments", b -> b.getLines().size());
        model.column("Total", b -> CollectionsFormat.euros(b.total()));
        model.column("Status", b -> b.getStatus().getLabel());
        model.column("Scheme", b -> String.valueOf(b.getScheme()));
        // Format is empty for a batch with no version.
        model.column("Format", b -> b.getVersion() == null ? ""
                : b.getVersion().getSchemaId());
        return model;
    }

    private ListTableModel<Mandate> mandateModel() {
        ListTableModel<Mandate> model = new ListTableModel<>();
        // Customer columns read the workspace field when rows render, so they reflect the latest
        // snapshot taken by refresh.
        model.column("Customer", this::customerName);
        model.column("Customer reference", m -> {
            Customer customer = workspace.findCustomer(m.getCustomerId());
            return customer == null || customer.getExternalId() == null
                    ? "" : customer.getExternalId();
        });
        model.column("Mandate reference", Mandate::getReference);
        // The IBAN is shown masked by CollectionsFormat.
        model.column("Account", m -> CollectionsFormat.maskIban(m.getDebtorIban()));
        model.column("Scheme", m -> String.valueOf(m.getScheme()));
        model.column("Signed", m -> CollectionsFormat.date(m.getSignatureDate()));
        model.column("Status", m -> m.getStatus().getLabel());
        model.column("Default amount", m -> CollectionsFormat.euros(m.getDefaultAmount()));
        return model;
    }

    private ListTableModel<ExportRecord> exportModel() {
        ListTableModel<ExportRecord> model = new ListTableModel<>();
        model.column("Generated", r -> CollectionsFormat.timestamp(r.getCreatedAt()));
        model.column("Collection", ExportRecord::getBatchName);
        model.column("Collection date", r -> CollectionsFormat.date(r.getCollectionDate()));
        // The count is a number, so the column sorts numerically when rows are present.
        model.column("Payments", ExportRecord::getTransactionCount);
        model.column("Total", r -> CollectionsFormat.euros(r.getTotalAmount()));
        model.column("Scheme", r -> String.valueOf(r.getScheme()));
        model.column("Format", r -> r.getVersion().getSchemaId());
        // Only a file that was actually saved is named here.
        model.column("Saved file", r -> r.getDestinationState() == DestinationState.SAVED
                ? fileName(r.getDestinationPath()) : "Not saved yet");
        // Empty for a record without the user's upload note; otherwise "Yes" and the time it was
        // noted.
        model.column("Uploaded (your note)", r -> r.isUploadReported()
                ? "Yes \u00b7 " + CollectionsFormat.timestamp(r.getUploadReportedAt()) : "");
        model.column("Message ID", ExportRecord::getMessageId);
        return model;
    }

    /**
     * Cuts after the last slash or backslash, whichever comes later. Example: C:\out\a.xml gives
     * a.xml; a path without separators is returned whole, and null or empty gives "".
     */
    private static String fileName(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /** Minimal read-only table model with a list of column value extractors. */
    static final class ListTableModel<T> extends AbstractTableModel {
        /**
         * Header names and value extractors are kept in parallel lists; index i of each describes
         * column i.
         */
        private final List<String> names = new ArrayList<>();
        private final List<Function<T, Object>> values = new ArrayList<>();
        /**
         * Replaced as a whole by setRows, never changed in place.
         */
        private List<T> rows = new ArrayList<>();

        /**
         * Columns must be declared before a JTable is built on the model, since table() sizes
         * columns once.
         */
        void column(String name, Function<T, Object> value) {
            names.add(name);
            values.add(value);
        }

        void setRows(List<T> newRows) {
            // Copies the given list, so later changes to the caller's list do not reach the table,
            // then tells listeners that all rows changed.
            rows = new ArrayList<>(newRows);
            fireTableDataChanged();
        }

        T rowAt(int index) {
            // Takes a model index; callers convert from view indices first.
            return rows.get(index);
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return names.size();
        }

        @Override
        public String getColumnName(int column) {
            return names.get(column);
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Numeric columns sort as numbers; everything else is treated as text.
            Object sample = rows.isEmpty() ? null : getValueAt(0, column);
            return sample instanceof Number ? Integer.class : String.class;
        }

        @Override
        public Object getValueAt(int rowIndex, int column) {
            Object value = values.get(column).apply(rows.get(rowIndex));
            // Null values show as empty text rather than "null".
            return value == null ? "" : value;
        }
    }
}
