package com.brirelio.view.main;

import com.brirelio.pro.collections.ui.BackupUi;
import com.brirelio.pro.collections.ui.CollectionsPanel;
import com.brirelio.pro.collections.ui.CustomerImportFileReader;
import com.brirelio.pro.license.ui.LicenseIndicator;
import com.brirelio.pro.payments.ui.PaymentsPanel;
import com.brirelio.pro.profile.active.ActiveProfileService;
import com.brirelio.pro.ui.AddressReadinessAction;
import com.brirelio.pro.ui.ColumnMappingsSettingsAction;
import com.brirelio.pro.ui.ExternalXmlValidatorAction;
import com.brirelio.pro.ui.MigrateSepaXmlAction;
import com.brirelio.pro.ui.PaymentProfilesDialog;
import com.brirelio.pro.ui.ValidationReportAction;
import com.brirelio.view.AppDialogs;
import com.brirelio.view.AppLinks;
import com.brirelio.view.AppearanceDialog;
import com.brirelio.view.CriticalOperations;
import com.brirelio.view.ExternalLinks;
import com.brirelio.view.GenerationView;
import com.brirelio.view.IGenerator;
import com.brirelio.view.custom.ScreenFit;
import com.brirelio.view.main.center.FormPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The main window: the workspace tabs with the backup and licence indicators, the five
 * workspaces, the menus that reach the tools and settings, and a status line.
 *
 * <p>Every way out (File &gt; Exit, closing the window, the native Quit, the end of the licence)
 * finishes the pending backup and closes both workspaces before the program ends.
 */
public final class MainFrame extends JFrame {

    static final String TITLE = "SEPA Generator Pro";

    private final JLabel statusLine = new JLabel(" ");
    private final BackupUi backupUi = new BackupUi();
    private final CollectionsPanel collections;
    private final PaymentsPanel payments;
    private final FormPanel form;
    private final IGenerator generator;
    private final ValidationReportAction validationReport;
    private final LicenseIndicator licenseIndicator;
    private final Workspaces workspaces;
    private boolean exiting;

    /**
     * Builds the window; {@link #showWindow()} then shows it. Call both on the event thread.
     *
     * @param generatorFactory makes the generator, given the File Generator form as the view its
     *                         results go to. When the generator is also a
     *                         {@link CustomerImportFileReader}, the Payments and Collections
     *                         imports read their files through it.
     */
    public MainFrame(Function<GenerationView, ? extends IGenerator> generatorFactory) {
        super(TITLE);
        form = new FormPanel(this::getGenerator, this::setStatus);
        generator = generatorFactory.apply(form);
        CustomerImportFileReader reader = generator instanceof CustomerImportFileReader
                ? (CustomerImportFileReader) generator : null;
        collections = new CollectionsPanel(reader);
        payments = new PaymentsPanel(reader);
        // Connected before they open, so both report their state to the backup.
        backupUi.connect(collections);
        backupUi.connectPayments(payments);
        validationReport = new ValidationReportAction(this, form);
        form.addValidationReport(validationReport);
        licenseIndicator = new LicenseIndicator(this, this::exitApplication);

        workspaces = new Workspaces(new WorkspacePreferences(), this::workspaceShown);
        workspaces.cards.addWorkspace(Workspace.HOME, new HomePanel(workspaces::show, backupUi));
        workspaces.cards.addWorkspace(Workspace.PAYMENTS, payments);
        workspaces.cards.addWorkspace(Workspace.COLLECTIONS, collections);
        workspaces.cards.addWorkspace(Workspace.FILE_GENERATOR, form);
        workspaces.cards.addWorkspace(Workspace.XML_TOOLS, new XmlToolsPanel(this));

        JPanel header = new JPanel(new MigLayout("insets 6 10 6 10", "[]push[]8[]", "[]"));
        header.add(workspaces.navigation);
        header.add(backupUi.indicator());
        header.add(licenseIndicator);
        JPanel status = new JPanel(new MigLayout("insets 4 12 4 12", "[grow,fill]", "[]"));
        statusLine.putClientProperty("FlatLaf.style", "foreground: $Label.disabledForeground;");
        status.add(statusLine, "wmin 0");
        JPanel content = new JPanel(new BorderLayout());
        content.add(header, BorderLayout.NORTH);
        content.add(workspaces.cards, BorderLayout.CENTER);
        content.add(status, BorderLayout.SOUTH);
        setContentPane(content);
        setJMenuBar(menus());
        refreshStatus();

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                requestExit();
            }
        });
        NativeQuit.install(this::requestExit);
        setMinimumSize(new Dimension(900, 620));
        setSize(1180, 800);
        setLocationRelativeTo(null);
        ScreenFit.fit(this);
    }

    /**
     * Shows the window on the last workspace, opens both data workspaces (the backup covers them
     * only once both are open) and starts the backup and licence checks.
     */
    public void showWindow() {
        setVisible(true);
        workspaces.show(workspaces.preferences.lastWorkspace());
        collections.open();
        payments.open();
        backupUi.start(this);
        licenseIndicator.startBackgroundRevalidation();
    }

    /** The generator every action works through. */
    public IGenerator getGenerator() {
        return generator;
    }

    /** Shows a one-off state in the status line. */
    public void setStatus(AppStatus status) {
        statusLine.setText(status.text());
    }

    /** Shows the state the File Generator form implies again. */
    public void refreshStatus() {
        setStatus(form.status());
    }

    private void workspaceShown(Workspace workspace) {
        if (workspace == Workspace.PAYMENTS) {
            payments.open();
            payments.workspaceShown();
        } else if (workspace == Workspace.COLLECTIONS) {
            collections.open();
            collections.workspaceShown();
        }
    }

    private JMenuBar menus() {
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("File");
        file.add(item("Exit", this::requestExit));
        bar.add(file);

        JMenu tools = new JMenu("Tools");
        tools.add(item(ExternalXmlValidatorAction.LABEL + "\u2026", new ExternalXmlValidatorAction(this)::trigger));
        tools.add(item(AddressReadinessAction.LABEL + "\u2026", new AddressReadinessAction(this)::trigger));
        tools.add(item(MigrateSepaXmlAction.LABEL + "\u2026", new MigrateSepaXmlAction(this)::trigger));
        tools.addSeparator();
        tools.add(item("Validation report of the File Generator input\u2026", () -> {
            workspaces.show(Workspace.FILE_GENERATOR);
            validationReport.trigger();
        }));
        bar.add(tools);

        JMenu settings = new JMenu("Settings");
        settings.add(item("Company profiles\u2026",
                () -> new PaymentProfilesDialog(this, new ActiveProfileService()).setVisible(true)));
        settings.add(item("Column mappings\u2026", () -> ColumnMappingsSettingsAction.open(this)));
        settings.add(item("Appearance\u2026", () -> new AppearanceDialog(this).setVisible(true)));
        settings.add(item("Backup & Restore\u2026", () -> backupUi.openDialog(this)));
        bar.add(settings);

        JMenu help = new JMenu("Help");
        help.add(link("Guides", AppLinks.GUIDES));
        help.add(link("Website", AppLinks.WEBSITE));
        help.add(link("SEPA Generator Pro", AppLinks.PRO));
        help.add(link("Support", AppLinks.PRO_SUPPORT));
        help.add(link("Privacy", AppLinks.PRIVACY));
        help.add(link("Contact", AppLinks.CONTACT));
        help.add(link("Check for updates", AppLinks.CHECK_UPDATES));
        help.addSeparator();
        help.add(item("License\u2026", licenseIndicator::doClick));
        bar.add(help);
        return bar;
    }

    private static JMenuItem item(String text, Runnable action) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(e -> action.run());
        return item;
    }

    private JMenuItem link(String text, String uri) {
        return item(text, () -> ExternalLinks.open(uri, this));
    }

    /** Exit asked for by the user: asks first while a task is still running. */
    private void requestExit() {
        if (CriticalOperations.inProgress() && AppDialogs.confirm(this, "Exit",
                "A task is still running. Exit anyway?", AppDialogs.Kind.WARNING,
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        exitApplication();
    }

    /** Ends the program after the pending backup, closing both workspaces; cannot be cancelled. */
    private void exitApplication() {
        if (exiting) {
            return;
        }
        exiting = true;
        backupUi.finishBeforeExit(this, () -> {
            collections.shutdown();
            payments.shutdown();
            backupUi.stop();
            dispose();
            System.exit(0);
        });
    }

    /** The tab strip, the workspace cards and the remembered choice, switched together. */
    static final class Workspaces {
        final WorkspaceCards cards = new WorkspaceCards();
        final WorkspaceNavigation navigation;
        final WorkspacePreferences preferences;
        private final Consumer<Workspace> shown;

        Workspaces(WorkspacePreferences preferences, Consumer<Workspace> shown) {
            this.preferences = preferences;
            this.shown = shown;
            this.navigation = new WorkspaceNavigation(this::show);
        }

        void show(Workspace workspace) {
            if (!cards.show(workspace)) {
                return;
            }
            navigation.select(workspace);
            preferences.remember(workspace);
            shown.accept(workspace);
        }
    }
}
